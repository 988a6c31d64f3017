package net.brivomex.cubegen;

/**Table-based approximation of exp(-x) for non-negative x.*/
public class FastMath {
    static final double dx = 0.003;
    private static final int MAX_EXP_VALUES = 2000;

    private static boolean initialized = false;
    //  pre-calculated exponential values exp(-x) for x=0,dx,2*dx,...
    private static double[] expValues;
    
    static void init() {
	expValues = new double[MAX_EXP_VALUES];
	//  actually store exp(-x) not exp(x) for FastExp
	for (int i=0; i<MAX_EXP_VALUES; i++)
	    expValues[i] = Math.exp(-i*dx);
	
	initialized = true;
    } 
    
    static double exp(double a) {
	if(!initialized) {
	    init();
	}
	
	//  a is negative in our applications
	int index = (int)(-a/dx);
	
	// The table spans 2000 steps of 0.003, so only arguments above -6.0 are accepted. Lookup
	// truncates without interpolation, e.g. -0.0059 maps to exp(-0.003).
	if (index >= MAX_EXP_VALUES)
	    throw new RuntimeException("Out-of-range argument passed to FastExp");
	else if (index < 0)
	    throw new RuntimeException("Position argument passed to FastExp");
	
	return expValues[index];
    }
}
