package net.brivomex.cubegen;

/**Represents a general Gaussian primitive*/

public class GaussianPrimitive extends Primitive {
    //  x, y, and z powers
    protected int i,j,k;
    
    //  the cutoff exponent for Gaussian wavefunctions
    //   exp(-rcut) = 10^(-rcut/2.303)
    //   let rcut = 6 so
    //   10^(-6/2.303) = 0.0025 for Gaussians
    private static double RCUT_EXPONENT = 6.0;
    
    /**Constructs a GaussianPrimitive with alpha value a and coefficient c
       and with x, y, and z powers equal to i, j, and k respectively.*/
    public GaussianPrimitive(double c, double a, int i, int j, int k)
    {
	super(c,a);
	this.i = i;
	this.j = j;
	this.k = k;
    }
    
    /**Returns the value of the primitive at (x,y,z) by multiplying 
       it's coefficients by r raised to the appropriate powers, and
       multiplying by the exponential, where the alpha values are 
       already stored in the exponent.*/
    public double valueAt(double x, double y, double z, double r2, double r)
    {
	double exponent = alpha*r2;
	if (exponent > RCUT_EXPONENT) return 0.0;
	//  raise x,y, and z to the appropriate powers
	//**NOTE: cannot assume that i,j,k are same for every primitive!
	//**so we have to do a lot of unnecessary multiplies
	double coeffX = 1.0;
	// Example: i=1, j=0, k=0 gives coefficient*x*exp(-alpha*r2), a p_x shape. All zeros give an s
	// function.
	for (int ii=0; ii<i; ii++) coeffX *= x;
	double coeffY = 1.0;
	for (int jj=0; jj<j; jj++) coeffY *= y;
	double coeffZ = 1.0;
	for (int kk=0; kk<k; kk++) coeffZ *= z;
	return coefficient * coeffX * coeffY * coeffZ *
	    FastMath.exp(-exponent);
    }

    /**Accessor method for x power.*/
    public int getXPow() {return i;}
    
    /**Accessor method for y power.*/
    public int getYPow() {return j;}
    
    /**Accessor method for z power.*/
    public int getZPow() {return k;}
    
    /**Returns i+j+k.*/
    public int getL() {return i+j+k;}
}
