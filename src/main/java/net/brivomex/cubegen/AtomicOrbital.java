package net.brivomex.cubegen;

/**Stores a linear combination of primitive basis functions and
   knows how to evaluate the atomic orbital at any point in space.*/

public class AtomicOrbital {
    private static final int MAX_PRIMITIVES = 50;
    private static final double RCUT_RADIUS = 8.0;

    private Atom atomicCenter;
    private int primitiveType;
    private Primitive[] primitives;
    private int numPrimitives;
    
    private double rcut2;		//squared cutoff radius

    /**Constructs a placeholder for AtomicOrbital of the given primitiveType.
       primitiveType should be 0 (Slater) or 1 (Gaussian).*/
    public AtomicOrbital(Atom atomicCenter, int primitiveType)
    {
	this.atomicCenter = atomicCenter;
	this.primitiveType = primitiveType;
	primitives = new Primitive[MAX_PRIMITIVES];
	numPrimitives = 0;
	
	// With a null center no cutoff is computed and rcut2 stays 0, so the instance only holds
	// primitives.
	if (atomicCenter == null)
	    return;
	
	//  calculate cutoff radius
	double rcut = atomicCenter.atomProperties.atomicNumber == 1 ? 0.6 : atomicCenter.atomProperties.covalentRadius;
	// Example: hydrogen gives rcut = 0.6*8.0 = 4.8, so rcut2 = 23.04. Other atoms use 8 times
	// their covalent radius.
	rcut *= RCUT_RADIUS;
	rcut2 = rcut*rcut;
    }
    
    /**Add a primitive to this primitive set.
       It is assumed that the primitive type is the same as 
    	the primitive type of this AtomicOrbital.
    	Currently supports up to MAX_PRIMITIVES per atomic orbital.*/
    public void addPrimitive(Primitive p) {
	// The array is fixed at MAX_PRIMITIVES entries and never grows, unlike BasisSet.
	if (numPrimitives==MAX_PRIMITIVES) 
	    throw new RuntimeException("Maximum number of primitives exceeded");
	primitives[numPrimitives++] = p;
    }

    /**Returns the value of this atomic orbital at (x,y,z).
       The cutoff radius for any atomic orbital is RCUT_RADIUS
       times the covalent radius of the atom involved (times 0.6
       for hydrogen).*/
    public double valueAt(double x, double y, double z)
    {
	x -= atomicCenter.x;
	y -= atomicCenter.y;
	z -= atomicCenter.z;
	double r2 = x*x + y*y + z*z;
	// Comparing squared distances skips a square root for every point outside the cutoff. Such
	// points contribute exactly zero.
	if (r2 > rcut2) return 0.0;
	//  calculate r only if required (Slater primitives)
	double r = primitiveType==0 ? Math.sqrt(r2) : 0.0;
	double sum = 0.0;
	for (int i=0; i<numPrimitives; i++)
	    sum += primitives[i].valueAt(x,y,z,r2,r);
	
	return sum;
    }

    /**Accessor method for atomicCenter.*/
    public Atom getAtomicCenter() {return atomicCenter;}
    
    /**Accessor method for primitiveType.*/
    public int getPrimitiveType() {return primitiveType;}

    /**Accessor method for primitives.*/
    public Primitive[] getPrimitives() {return primitives;}

    /**Accessor method for numPrimitives.*/
    public int getNumPrimitives() {return numPrimitives;}

    /**Returns the angular momentum quantum number l of the primitives
       in this AtomicOrbital.  It is assumed that all primitives have
       the same angular momentum quantum number.*/
    public int getL()
    {
	// Requires at least one primitive, because an empty orbital would read a null slot.
	return primitives[0].getL();
    }

}
