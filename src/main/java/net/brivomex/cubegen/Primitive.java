package net.brivomex.cubegen;

// subclasses can be either GTO Primitives or STO Primitives
public abstract class Primitive {

	/**
	 * Integer tags for the two primitive kinds; subclasses supply getL and valueAt.
	 */
	public static final int PRIMITIVE_STO = 0;
	public static final int PRIMITIVE_GTO = 1;

	/** the coefficient attached to this primitive function */
	protected	double coefficient;

	/** the exponential coefficient of the radial function underlying this
		AtomicOrbital primitive.
	*/
	protected	double alpha;


	/** Constructs a Primitive.

		@param c the coefficient preceding this primitive function
		@param a the coefficient of the <i>exponent</i> of this primitive
	*/
	public Primitive( double c, double a ) {
		// Stored as given. valueAt callers must pass x, y, z relative to the primitive's center,
		// with r2 and r consistent with them, since implementations use them without recomputing.
		coefficient = c;
		alpha = a;
	}

	/** returns the exponential coefficient of this primitive's radial exponent
	*/
	public double	getAlpha() { return alpha; }

	/** returns the coefficient preceding this primitive
	*/
	public double	getCoefficient() { return coefficient; }

	/** returns the l value of this primitive, governing the shape of its
		angular distribution
	*/
	public abstract int getL();

	/** Returns the value of the atomic orbital's primitive function at the
		three dimensional point defined with the information given. Both
		the Cartesian coordinates and the squared and plain radius are given
		in order to avoid repeatedly calculating them.

		@param x the x position where the primitive should be calculated, !!
			IMPORTANT !! relative to the center of the object bearing this
			primitive
		@param y as above, y
		@param z as above, z
		@param r2 the square of the distance from the center
		@param r the distance from the center
	*/
	public abstract double valueAt( double x, double y, double z, double r2,
		double r );

	/** Multiplies coefficient by the multiplier.  e.g., &lt;code&gt;p.scale(-1)
		&lt;/code&gt; negates the coefficient of p.

		@param coeff amount to change coefficent by
	*/
	public void scaleCoefficient( double coeff ) {
		// Scaling is cumulative, e.g. calls with 2 and then 3 multiply the coefficient by 6.
		coefficient *= coeff;
	}

}
