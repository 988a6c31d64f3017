package net.brivomex.mechanics.util;

/**
 * Polak-Ribiere conjugate gradient minimization with a Brent line search. All vectors use indices
 * 1..n, and element 0 is unused, so p needs length n + 1.
 */
public abstract class ConjugateGradient extends Minimizer
{
	private final int ITMAX = 2000;
	private final double EPS = 1.0e-10;
	private final double GOLD = 1.618034;
	private final double CGOLD = 0.3819660;
	private final double GLIMIT = 100.0;
	private final double TINY = 1.0e-20;
	private final double ZEPS = 1.0e-10;
	private final double LINTOL = 2.0e-4;
	/**
	 * Largest coordinate move of the first trial step of each line search.
	 */
	private final double FIRSTSTEP = 0.1;

	private double[] pcom, xicom, xt;
	private int ncom;


	public ConjugateGradient(){}


	/**
	 * Moves p to a minimum of func. Stops when one line search lowers the value by a relative
	 * amount below ftol, or when the gradient vanishes.
	 */
	public void minimize(
		double[] p,
		int n,
		double ftol
	)
	{
		double	g[] = new double[n+1],
		h[] = new double[n+1],
		xi[] = new double[n+1];

		pcom = new double[n+1];
		xicom = new double[n+1];
		xt = new double[n+1];
		ncom = n;

		double fp = func(p);
		fret = fp;
		dfunc(p, xi);
		for ( int j=1; j<=n; j++ )
		{
			g[j] = -xi[j];
			xi[j] = h[j] = g[j];
		}

		for ( int its=1; its<=ITMAX; its++ )
		{
			this.iter = its;
			fret = linmin(p, xi);
			if ( 2.0*Math.abs(fret-fp) <= ftol*(Math.abs(fret)+Math.abs(fp)+EPS) )
				return;
			fp = fret;
			dfunc(p, xi);

			double gg = 0.0, dgg = 0.0;
			for ( int j=1; j<=n; j++ )
			{
				gg += g[j]*g[j];
				// Polak-Ribiere: (g_new - g_old) . g_new, with xi holding the new gradient
				dgg += (xi[j]+g[j])*xi[j];
			}
			if ( gg == 0.0 )
				return;
			double gam = Math.max(dgg/gg, 0.0);
			for ( int j=1; j<=n; j++ )
			{
				g[j] = -xi[j];
				xi[j] = h[j] = g[j] + gam*h[j];
			}
		}

		System.out.println("Too many iterations in conjugate gradient optimization");
	}

	/**
	 * Minimizes along xi from p; p moves to the minimum and xi becomes the step taken.
	 */
	private double linmin(double[] p, double[] xi)
	{
		double big = 0.0;
		for ( int j=1; j<=ncom; j++ )
		{
			pcom[j] = p[j];
			xicom[j] = xi[j];
			big = Math.max(big, Math.abs(xi[j]));
		}
		if ( big == 0.0 )
			return f1dim(0.0);

		double[] b = { 0.0, FIRSTSTEP/big, 0.0 };
		double[] fb = new double[3];
		mnbrak(b, fb);
		double xmin = brent(b, fb);

		for ( int j=1; j<=ncom; j++ )
		{
			xi[j] *= xmin;
			p[j] += xi[j];
		}
		return f1dim(xmin);
	}

	private double f1dim(double x)
	{
		for ( int j=1; j<=ncom; j++ )
			xt[j] = pcom[j] + x*xicom[j];
		return func(xt);
	}

	/**
	 * From the points x[0] and x[1], finds x[0], x[1], x[2] with f[1] below f[0] and f[2], so
	 * x[1] brackets a minimum.
	 */
	private void mnbrak(double[] x, double[] f)
	{
		f[0] = f1dim(x[0]);
		f[1] = f1dim(x[1]);
		if ( f[1] > f[0] )
		{
			double t = x[0]; x[0] = x[1]; x[1] = t;
			t = f[0]; f[0] = f[1]; f[1] = t;
		}
		x[2] = x[1] + GOLD*(x[1]-x[0]);
		f[2] = f1dim(x[2]);
		while ( f[1] > f[2] )
		{
			// parabolic extrapolation through the three points, limited to GLIMIT steps
			double r = (x[1]-x[0])*(f[1]-f[2]);
			double q = (x[1]-x[2])*(f[1]-f[0]);
			double d = q-r;
			double u = x[1] - ((x[1]-x[2])*q - (x[1]-x[0])*r)
				/ (2.0*Math.copySign(Math.max(Math.abs(d), TINY), d));
			double ulim = x[1] + GLIMIT*(x[2]-x[1]);
			double fu;
			if ( (x[1]-u)*(u-x[2]) > 0.0 )
			{
				fu = f1dim(u);
				if ( fu < f[2] )
				{
					x[0] = x[1]; f[0] = f[1];
					x[1] = u; f[1] = fu;
					return;
				}
				else if ( fu > f[1] )
				{
					x[2] = u; f[2] = fu;
					return;
				}
				u = x[2] + GOLD*(x[2]-x[1]);
				fu = f1dim(u);
			}
			else if ( (x[2]-u)*(u-ulim) > 0.0 )
			{
				fu = f1dim(u);
				if ( fu < f[2] )
				{
					x[1] = x[2]; f[1] = f[2];
					x[2] = u; f[2] = fu;
					u = x[2] + GOLD*(x[2]-x[1]);
					fu = f1dim(u);
				}
			}
			else if ( (u-ulim)*(ulim-x[2]) >= 0.0 )
			{
				u = ulim;
				fu = f1dim(u);
			}
			else
			{
				u = x[2] + GOLD*(x[2]-x[1]);
				fu = f1dim(u);
			}
			x[0] = x[1]; f[0] = f[1];
			x[1] = x[2]; f[1] = f[2];
			x[2] = u; f[2] = fu;
		}
	}

	/**
	 * Brent's method on the bracket x[0], x[1], x[2]; returns the abscissa of the minimum.
	 */
	private double brent(double[] x, double[] f)
	{
		double a = Math.min(x[0], x[2]), b = Math.max(x[0], x[2]);
		double v = x[1], w = v, xx = v;
		double fx = f[1], fv = fx, fw = fx;
		double d = 0.0, e = 0.0;

		for ( int it=1; it<=100; it++ )
		{
			double xm = 0.5*(a+b);
			double tol1 = LINTOL*Math.abs(xx) + ZEPS;
			double tol2 = 2.0*tol1;
			if ( Math.abs(xx-xm) <= (tol2-0.5*(b-a)) )
				break;
			if ( Math.abs(e) > tol1 )
			{
				// trial parabolic step
				double r = (xx-w)*(fx-fv);
				double q = (xx-v)*(fx-fw);
				double p = (xx-v)*q - (xx-w)*r;
				q = 2.0*(q-r);
				if ( q > 0.0 )
					p = -p;
				q = Math.abs(q);
				double etemp = e;
				e = d;
				if ( Math.abs(p) >= Math.abs(0.5*q*etemp) || p <= q*(a-xx) || p >= q*(b-xx) )
				{
					e = (xx >= xm) ? a-xx : b-xx;
					d = CGOLD*e;
				}
				else
				{
					d = p/q;
					double u = xx+d;
					if ( u-a < tol2 || b-u < tol2 )
						d = Math.copySign(tol1, xm-xx);
				}
			}
			else
			{
				e = (xx >= xm) ? a-xx : b-xx;
				d = CGOLD*e;
			}
			double u = (Math.abs(d) >= tol1) ? xx+d : xx+Math.copySign(tol1, d);
			double fu = f1dim(u);
			if ( fu <= fx )
			{
				if ( u >= xx ) a = xx; else b = xx;
				v = w; w = xx; xx = u;
				fv = fw; fw = fx; fx = fu;
			}
			else
			{
				if ( u < xx ) a = u; else b = u;
				if ( fu <= fw || w == xx )
				{
					v = w; w = u;
					fv = fw; fw = fu;
				}
				else if ( fu <= fv || v == xx || v == w )
				{
					v = u;
					fv = fu;
				}
			}
		}
		return xx;
	}
}
