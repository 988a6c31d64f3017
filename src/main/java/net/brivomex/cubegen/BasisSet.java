package net.brivomex.cubegen;

import java.lang.reflect.Array;

/**Stores a set of AtomicOrbitals.*/

public class BasisSet {
    /**
     * Not final: this is the current capacity, and it doubles each time the array fills.
     */
    private int MAX_AOS = 500;

    private int numAtomicOrbitals;
    private AtomicOrbital[] atomicOrbitals;

    /**Creates an empty BasisSet.*/
    public BasisSet()
    {
	atomicOrbitals = new AtomicOrbital[MAX_AOS];
    }
    
    /**Adds an atomicOrbital to this basis set.*/
    public void addAtomicOrbital(AtomicOrbital ao) 
    {
	// Example: the 501st add grows the capacity from 500 to 1000 and copies the existing 500
	// entries.
	if (numAtomicOrbitals==MAX_AOS)
	{
	    //  we have exceeded the maximum # of aos, so resize arrays
	    MAX_AOS *= 2;
	    AtomicOrbital[] newAO = new AtomicOrbital[MAX_AOS];
	    System.arraycopy(atomicOrbitals, 0, newAO, 0,
		numAtomicOrbitals);
	    atomicOrbitals = newAO;
	}
	atomicOrbitals[numAtomicOrbitals++] = ao;
    }
    
    /**Returns the atomic orbitals that make up this basis set.*/
    public AtomicOrbital[] getAtomicOrbitals() {return atomicOrbitals;}
    
    /**Returns the number of AtomicOrbitals in this BasisSet.*/
    public int getNumAtomicOrbitals() {return numAtomicOrbitals;}
    
    //  =========== methods related to converting STOs to GTOs =======

    /**Converts a set of basis functions of STOs to a set of basis functions
    	of GTOs.
    	Currently this method supports only s and p shells.*/
    public BasisSet convertToGTOs()
    {
	//  primitive type 0 is Slater, 1 is Gaussian
	if (atomicOrbitals[0].getPrimitiveType() != 0)
	    throw new RuntimeException("Can only convert from STOs to GTOs");
	
	BasisSet basisSet = new BasisSet();
	// Only the first primitive of each Slater orbital is converted. Each becomes a six-Gaussian
	// orbital on the same center.
	for (int i=0; i<numAtomicOrbitals; i++)
	{
	    GaussianPrimitive[] primitives = convertToGTO(
		(SlaterPrimitive)atomicOrbitals[i].getPrimitives()[0]);
	    AtomicOrbital ao = new AtomicOrbital(atomicOrbitals[i].getAtomicCenter(),
		1);
	    for (int j=0; j<primitives.length; j++)
		ao.addPrimitive(primitives[j]);
	    basisSet.addAtomicOrbital(ao);
	}
	
	return basisSet;
    }
    
    /**Returns a set of GaussianPrimitives corresponding to the primitive.
       Currently supports s- and p-type orbitals but not d-type yet.*/
    private GaussianPrimitive[] convertToGTO(SlaterPrimitive sto)
    {
	Class classDouble = Double.TYPE;
	// This copy has zero x, y, z powers, so the fit covers only the radial part. The original
	// powers are reapplied after solving.
	SlaterPrimitive stoNorm = new SlaterPrimitive(sto.coefficient, sto.alpha,
	    0, 0, 0, sto.r);
	
	//  do a preliminary fit to a set of six s-type Gaussians 
	GaussianPrimitive[] gto = new GaussianPrimitive[6];
	for (int i=0; i<6; i++)
	    gto[i] = new GaussianPrimitive(1.0, sto.alpha, 0, 0, 0);
	
	//  set alphas of Gaussians
	double a = Math.sqrt(sto.alpha);
	// Exponents scale from sqrt(alpha). For alpha = 4, a = 2 gives 32, 16, 8, 2, 0.667 and 0.333.
	gto[0].alpha = 16*a;
	gto[1].alpha = 8*a;
	gto[2].alpha = 4*a;
	gto[3].alpha = a;
	gto[4].alpha = a/3.0;
	gto[5].alpha = a/6.0;
	
	// Only s (power sum 0) and p (power sum 1) Slater functions pass.
	if ((sto.i+sto.j+sto.k) > 1)
	    throw new RuntimeException("Cannot fit STO d-type orbitals to GTOs");
	
	//  set up matrices and vectors required to use gauss-jordan routine
	int idGrid = 50;
	// Least-squares fit: data holds the six Gaussians sampled at 50 radial points, and b_big holds
	// the Slater values at those points.
	double[][] data = (double[][])Array.newInstance(classDouble, idGrid, 6);
	double[][] a_big = (double[][])Array.newInstance(classDouble, 6, 6);
	double[] b_big = new double[idGrid];
	double[][] c_big = (double[][])Array.newInstance(classDouble, 6, 1);	//  orthonormal coeffs

	//  get r, r2 values from 0 to 4*sqrt(sto.alpha)
	double r2Grid[] = new double[idGrid];
	double rGrid[] = new double[idGrid];
	double max_r = 4*a;
	for (int i=0; i<idGrid; i++)
	{
	    // The grid starts at r = 0 and stops one step short of max_r. For a = 2, max_r = 8 and the
	    // step is 0.16.
	    rGrid[i] = i*max_r/idGrid;
	    r2Grid[i] = rGrid[i]*rGrid[i];
	}

	//  load up data matrix with sto and gaussian primitive values
	for (int i=0; i<idGrid; i++)
	{
	    b_big[i] = stoNorm.valueAt(0.0, 0.0, 0.0, r2Grid[i], rGrid[i]);
	    for (int j=0; j<6; j++)
		data[i][j] = gto[j].valueAt(0.0, 0.0, 0.0, r2Grid[i], rGrid[i]);
	}
	
	//  set up A matrix = D~D, where ~ indicates transpose
	for (int j1=0; j1<6; j1++)
	{
	    for (int j2=0; j2<6; j2++)
	    {
		a_big[j1][j2] = 0;
		for (int i=0; i<idGrid; i++)
		    a_big[j1][j2] += data[i][j1]*data[i][j2];   
	    }
	}

	//  set up C matrix = D~b
	for (int j1=0; j1<6; j1++)
	{
	    c_big[j1][0] = 0;
	    for (int i=0; i<idGrid; i++)
		c_big[j1][0] += data[i][j1]*b_big[i];
	}
	//  now solve Ax=B for x
	MathUtil.gaussj(a_big, 6, c_big, 1);
	
	//  incorporate coefficients into Gaussians' coefficients
	for (int i=0; i<6; i++)
	{
	    // Coefficients start at 1.0, so each one ends up equal to its fitted weight.
	    gto[i].coefficient *= c_big[i][0];
	    //  also set range of i,j,k value for Gaussian
	    gto[i].i = sto.i;
	    gto[i].j = sto.j;
	    gto[i].k = sto.k;
	}

	return gto;
	
    }
}
