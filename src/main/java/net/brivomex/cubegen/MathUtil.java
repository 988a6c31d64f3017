package net.brivomex.cubegen;

/** Utility class containing several mathematical routines used in computing
	orbital values.
*/
public class MathUtil
{
	/**
	 * The tables are filled on demand; each Top is the highest index filled so far, and later
	 * entries stay 0.0 until requested. With 19 slots, factorial takes j up to 18 and factorial2
	 * maps to slots up to 18. Larger indexes throw ArrayIndexOutOfBoundsException.
	 */
	private static int factorialTop = 4;
	private static int doubleFactorialTop = 4;
	private static double factorialTable[] = { 1.0, 1.0, 2.0, 6.0, 24.0, 0.0,
		0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
	private static double doubleFactorialTable[] = { 1.0, 1.0, 3.0, 15.0,
		105.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
		0.0, 0.0 };

	/** Computes the factorial function of a fairly small integer. Uses static
		double table.

		@param j the number to return the factorial of
	*/
	public static double factorial( int j )
	{
		// Each missing entry is built from the one before it, e.g. asking for 6 fills 5! = 120,
		// then 6! = 720.
		while (factorialTop < j) {
			factorialTop++;
			factorialTable[factorialTop] = factorialTable[factorialTop-1]*
				(double)factorialTop;
		}
		return factorialTable[j];
	}

	/** Compute the Double Factorial function.

		@param j the number to return the double factorial of
		@return j!!, the double factorial
	*/
	public static double factorial2( int j )
	{
		// Slot n holds (2n-1)!!, and j goes to slot (j+1)/2, e.g. j=5 goes to slot 3 = 15 and j=-1
		// goes to slot 0 = 1.
		int j2 = (j+1)/2;
		while( doubleFactorialTop < j2 ) {
			doubleFactorialTop++;
			doubleFactorialTable[doubleFactorialTop] =
				(double)(2*doubleFactorialTop-1)*doubleFactorialTable[doubleFactorialTop-1];
		}
		return doubleFactorialTable[j2];
	}

	/** returns the result of binomial( n, k ) = n!/(k! (n-k)!) 
		
		@param n upstairs value
		@param k downstairs value
		@return result of binomial( n, k ) = n!/(k! (n-k)!)
	*/
	public static double binomial( int n, int k )
	{
		// This uses the factorial table, so n is limited to 18, and k > n gives a negative index
		// and throws.
		return factorial(n)/factorial(k)/factorial(n-k);
	}

	/** Computes the associated Legendre Polynomials Plm( x ) for all l and m
		up to lmax, and returns the results in the array pl.

		@param lmax the maximum l value
		@param x the argument of the Legendre polynomials
		@param pl array which will be used to return the results
			of the Legendre polynomials
	*/
	public static void plgndr( int lmax, double x, double pl[] )
	{
		// Results are packed by order (the outer l): order l holds degrees l..lmax in turn. For l
		// == lmax one extra value is also written, so pl needs (lmax+1)(lmax+2)/2 + 1 entries.
		int m, l;
		double pll, pmm, pmmp1, somx2;
		if( Math.abs(x) > 1.0 ) {
			throw new RuntimeException( "Bad arguments in routine plgndr" );
		}
		int i = 0;
		for( l = 0; l <= lmax; l++ ) {
			// For l=0 this is factorial2(-1) = 1, which starts P_0^0 at 1.
			pmm = factorial2(2*l-1);
			somx2 = 1.0-x*x;
			if( l > 0 ) {
				// (-1)^l (1-x^2)^(l/2). Even l uses a whole power and avoids the square root.
				pmm *= ( l%2 == 0 ? ipow(somx2,l/2) :
					-ipow(Math.sqrt(somx2),l) );
			}
			pl[i++] = pmm;
			pmmp1 = pmm*x*(2*l+1);
			pl[i++] = pmmp1;
			for( m = l+2; m <= lmax; m++ ) {
				// Upward recurrence in degree within one order: (m-l)P_m = (2m-1)x P_(m-1) -
				// (m+l-1)P_(m-2), using the two entries just written.
				pll = ((2*m-1)*x*pl[i-1]-(m+l-1)*pl[i-2])/(double)(m-l);
				pl[i++] = pll;
			}
		}
		return;
	}

	/** Computes the Spherical Harmonic Ylm( theta, phi ) up to an lmax (see
		plgndr)

		@param lmax the maximum l value
		@param cosTheta cosine of the zenith angle, passed to plgndr
		@param phi azimuthal angle, in radians
		@param y array holding the real parts (y[0]) and imaginary parts
			(y[1]) of the harmonics
	*/
	public static void Ylm( int lmax, double cosTheta, double phi, double[][] y )
	{
		int k, ll, m;
		double cp, sp, cphi, sphi, cphim1, cphip1, sphim1, sphip1;
		double[] yryi = y[0];
		double[] yii = y[1];
  
		// cosTheta goes straight to plgndr as its x, so it must already lie in [-1, 1]; otherwise a
		// RuntimeException is thrown.
		plgndr( lmax, cosTheta, yryi );
	  
		cp = Math.cos( phi );
		sp = Math.sin( phi );
		// cos(m phi) and sin(m phi) come from the recurrence f(m) = 2 cos(phi) f(m-1) - f(m-2).
		// The *m1 variables hold step m-1 and the *p1 variables hold step m-2.
		cphim1 = sphim1 = cphip1 = sphip1 = 0.0;
		ll = 0;
		for( m = 0; m <= lmax; m++ ) {
			cphi = sphi = 0.0;
			if( m == 0 ) {
				cphi = 1.0;
			} else if( m == 1 ) {
				cphi = cp;
				sphi = sp;
			} else {
				cphi = 2*cp*cphim1 - cphip1;
				sphi = 2*cp*sphim1 - sphip1;
			}
			cphip1 = cphim1;
			sphip1 = sphim1;
			cphim1 = cphi;
			sphim1 = sphi;
			for( k = m; k <= lmax; k++ ) {
				// Unlike the single-l Ylm, no sqrt((2l+1)/4pi) factor is applied. The imaginary
				// part must be taken before yryi[ll] is overwritten with the real part.
				yryi[ll] = yryi[ll] * Math.sqrt( factorial(k-m)/
					factorial(k+m) );
				yii[ll] = yryi[ll]*sphi;
				yryi[ll] = yryi[ll]*cphi;
				ll++;
			}
		}
	}

	/** Computes the associated Legendre Polynomial Plm( x ) for a single l
		and m and returns the result of this function.

		@param lmax	 the maximum l required for this m.
		@param m		the positive m value.
		@param x		where the Pl<sup>m</sup> should be computed.
	*/
	public static double plgndr( int lmax, int m, double  x )
	{
		double fact, pll, pmm, pmmp1, somx2;

		if( m < 0 || m > lmax || Math.abs( x ) > 1.0 ) {
			throw new RuntimeException(
				"Bad arguments in routine plgndr" );
		}

		// Builds P_m^m as the product of -(2i-1)sqrt(1-x^2), e.g. m=2 gives 3(1-x^2). It then
		// recurs upward in degree to lmax.
		pmm = 1.0;
		if( m > 0 ) {
			somx2 = Math.sqrt( (1-x)*(x+1) );
			fact = 1;
			for( int i = 1; i <= m; i++ ) {
				pmm *= -fact*somx2;
				fact += 2.0;
			}
		}
		if( lmax == m ) {
			return pmm;
		}
		pmmp1 = x*(2*m+1)*pmm;
		if( lmax == (m+1) ) {
			return pmmp1;
		}
		pll = 0.0;
		for( int ll = m+2; ll <= lmax; ll++ ) {
			pll = (x*(2*ll-1)*pmmp1-(ll+m-1)*pmm)/(ll-m);
			pmm = pmmp1;
			pmmp1 = pll;
		}
		return pll;
	}

	/** Computes the Spherical Harmonic Ylm( theta, phi ) for one l and m,
		returning the real and imaginary parts in yryi.

		@param l the l value
		@param m the m value; negative values are allowed
		@param cosTheta cosine of the zenith angle, passed to plgndr
		@param phi azimuthal angle, in radians
		@param yryi	array receiving the real part (yryi[0]) and the
			imaginary part (yryi[1])
	*/
	public static void Ylm( int l, int m, double cosTheta, double phi,
			double [] yryi )
	{
		boolean mneg = (m < 0);
		if( mneg ) m = -m;
		// Needs |m| <= l, or factorial gets a negative index.
		double fac = Math.sqrt( (2*l+1)/(4.0*Math.PI)*
			factorial(l-m)/factorial(l+m) );

		double cp = Math.cos( (double)m*phi );
		double sp = Math.sin( (double)m*phi );

		double ylm = fac*MathUtil.plgndr( l, m, cosTheta );
		if( mneg ) {
			// Y_l^-m = (-1)^m times the conjugate of Y_l^m. Here m already holds |m|.
			fac = ( m%2 == 0 ? 1 : -1 );
			yryi[0] = fac*ylm*cp;
			yryi[1] = -fac*ylm*sp;
		} else {
			yryi[0] = ylm*cp;
			yryi[1] = ylm*sp;
		}
	}

    /** Performs a basic Gauss-Jordan matrix solve. Returns the
     *  solution of the matrix a*x = b in the matrix b.
     *
     * @param a	array of coefficients of the matrix A
     * @param n 	size of matrix A (nxn)
     * @param b 	the input "b" matrix describing line results of matrix solve
     * @param m	the width of matrix b
     */
    public static void gaussj( double a[][], int n, double b[][], int m )
    {
        // Full-pivoting Gauss-Jordan. On return a holds the inverse of A and b holds the
        // solutions, both overwritten in place.
        int icol = 0, irow = 0;
        int i,j,k,l,ll;
        double big;
        int ipiv[] = new int[n];
        int indxr[] = new int[n];
        int indxc[] = new int[n];

        for (j=0; j<n; j++) ipiv[j] = 0;
        for (i=0; i<n; i++) {
            big = 0.0;
            for (j=0; j<n; j++)
                if (ipiv[j] != 1)
                    for (k=0; k<n; k++) {
                        if (ipiv[k] == 0) {
                            // Takes the largest remaining entry in a row and column not yet
                            // pivoted. With >=, an all-zero remainder still picks an entry, which
                            // the singularity test below then rejects.
                            if (Math.abs(a[j][k]) >= big) {
                                big = Math.abs(a[j][k]);
                                irow = j;
                                icol = k;
                            }
                        }
                    }
            ipiv[icol] = ipiv[icol] + 1;
            // Moves the pivot onto the diagonal. indxr and indxc record the swap so the columns of
            // the inverse can be swapped back at the end.
            if (irow != icol) {
                for (l=0; l<n; l++) {
                    double temp = a[irow][l];
                    a[irow][l] = a[icol][l];
                    a[icol][l] = temp;
                }
                for (l=0; l<m; l++) {
                    double temp = b[irow][l];
                    b[irow][l] = b[icol][l];
                    b[icol][l] = temp;
                }
            }
            indxr[i] = irow;
            indxc[i] = icol;
            if (a[icol][icol] == 0.0) throw new RuntimeException(
                                "gaussj: Singular Matrix");
            double pivinv = 1.0/a[icol][icol];
            // The diagonal is set to 1 before scaling so the row ends up holding the inverse's
            // entries in place.
            a[icol][icol] = 1.0;
            for (l=0; l<n; l++) a[icol][l] *= pivinv;
            for (l=0; l<m; l++) b[icol][l] *= pivinv;
            for (ll=0; ll<n; ll++) {
                if (ll != icol) {
                    double dum = a[ll][icol];
                    a[ll][icol] = 0.0;
                    for (l=0; l<n; l++) a[ll][l] -= a[icol][l]*dum;
                    for (l=0; l<m; l++) b[ll][l] -= b[icol][l]*dum;
                }
            }
        }
        // Undoes the recorded interchanges in reverse order to restore the column order.
        for (l=(n-1); l>=0; l--) {
            if (indxr[l] != indxc[l])
                for (k=0; k<n; k++) {
                    double temp = a[k][indxr[l]];
                    a[k][indxr[l]] = a[k][indxc[l]];
                    a[k][indxc[l]] = temp;
                }
        }
    }

    /** returns the result of the double number x taken to the non-negative
     * integer power ip */
    public static double ipow( double x, int ip )
    {
		// ip of zero or less returns 1.0.
		double result = 1.0;
		for( int i = 0; i < ip; i++ ) {
			result *= x;
        }
		return result;
    }
}
