package net.brivomex.cubegen;

/**
 * Cartesian Slater-type primitive: coefficient * x^i y^j z^k * r^n * exp(-alpha r).
 */
public class SlaterPrimitive extends Primitive
{
	/** the cartesian angular exponent of x of this primitive,
		governing the shape of the primitive
	*/
	protected int	i;

	/** the cartesian angular exponent of y of this primitive,
		governing the shape of the primitive
	*/
	protected int	j;

	/** the cartesian angular exponent of z of this primitive,
		governing the shape of the primitive
	*/
	protected int	k;

	/** the radial exponent of this primitive function, governing the shape
		of the primitive
	*/
	protected int	r;

	/** Constructs a Slater Primitive.

		@param c the coefficient preceding this primitive function
		@param a the coefficient of the <i>exponent</i> of this primitive
		@param i the x axis polynomial (cartesian) exponent
		@param j the y axis polynomial (cartesian) exponent
		@param k the z axis polynomial (cartesian) exponent
		@param r the power of the radius multiplying this function
	 */
	public SlaterPrimitive( double c, double a, int i, int j, int k, int r ) {
		super( c, a );
		this.i = i;
		this.j = j;
		this.k = k;
		this.r = r;
	}

	/***************************************************************
	 * Returns the value of this primitive at the point specified by the
	 * parameters. An i of -2 selects the 2z^2-x^2-y^2 angular part, a j of
	 * -2 selects the x^2-y^2 angular part.
	 *
	 * @see net.brivomex.cubegen.Primitive#valueAt(double,
	 *      double, double, double, double)
	 */
	@Override
	public double valueAt( double x, double y, double z, double r2, double r ) {
		double result;
		// The -2 markers take precedence over the ordinary powers, and k is ignored for them.
		// Other negative exponents make their loop run zero times, adding a factor of 1.
		if( i == -2 ) {
			result = 2*z*z-y*y-x*x;
		}
		else if( j == -2) {
			result = x*x-y*y;
		}
		else {
			result = 1.0;
			for( int kk = 0; kk < i; kk++ ) {
				result *= x;
			}
			for( int kk = 0; kk < j; kk++ ){
				result *= y;
			}
			for( int kk = 0; kk < k; kk++ ){
				result *= z;
			}
		}
		// The parameter r (distance) shadows the field, so this.r is the power. e.g. this.r=2 and
		// r=1.5 give 2.25. The exponential uses the plain distance, not r2.
		double rn = 1.0;
		for( int kk = 0; kk < this.r; kk++ ) {
			rn *= r;
		}
		return coefficient*result*rn*Math.exp( -alpha*r );
	}

	/** Returns the azimuthal quantum number <i>l</i> as the sum of the
		absolute values of the (<i>i</i>, <i>j</i>, <i>k</i>) exponents.

		@return the l value of this primitive
	*/
	@Override
	public int getL() {
		// Taking absolute values makes either -2 marker count as l=2, e.g. (i,j,k) = (-2,0,0)
		// gives 2.
		return Math.abs(i)+Math.abs(j)+Math.abs(k);
	}
}
