/*
 * Minimizes a function by a quasi-Newton search, where func gives the value and dfunc fills a
 * gradient array. Each iteration runs a backtracking line search along the current direction, then
 * updates a running inverse-Hessian approximation from the change in position and gradient. Arrays
 * are 1-based with slot 0 unused. minimize moves x in place and stores the final value in fret and
 * the iteration count in iter.
 */
package net.brivomex.mechanics.util;

public abstract class BFGS extends Minimizer
{
	private final int ITMAX = 2000;
	private final double EPS = 3.0e-8;
	/**
	 * 4 * EPS = 1.2e-7, the relative per-coordinate move below which minimize stops.
	 */
	private final double TOLX = 4*EPS;
	private final double STPMX = 100.0;
	private final double ALF = 1.0e-4;


	public BFGS(){}


	public void minimize(
		double[] x,
		int n,
		double gtol
	)
	{
		int	check[] = new int[1];

		double	fp, sum;

		double	dg[] = new double[n+1],
		g[] = new double[n+1],
		hdg[] = new double[n+1];

		double	hessian[][] = new double[n+1][n+1],
		xnew[] = new double[n + 1],
		xi[] = new double[n + 1];

		fp = func(x);
		dfunc(x, g);

		sum = 0.0;
		for ( int i=1; i<=n; i++ )
		{
			for ( int j=1; j<=n; j++ )
				hessian[i][j]=0.0;
			// Starting from the identity makes the first direction steepest descent.
			hessian[i][i] = 1.0;
			xi[i] = -g[i];
			sum += x[i] * x[i];
		}
		// Caps a single step length: with n = 3 and |x| = 2 the cap is 100 * max(2, 3) = 300.
		double stpmax = STPMX * Math.max(
			Math.sqrt( sum ),
			(double) n
		);

		double fvalue[] = new double[1];
		for (int its=1; its<=ITMAX; its++)
		{
			this.iter = its;
			lnsrch(n, x, fp, g, xi, xnew, fvalue, stpmax, check);
			fret = fvalue[0];

			double test = 0.0;
			for ( int i=1; i<=n; i++ )
			{
				xi[i] = xnew[i] - x[i];
				x[i] = xnew[i];

			}
			for ( int i=1; i<=n; i++ )
			{
				double temp=Math.abs(xi[i])/
					Math.max(Math.abs(x[i]), 1.0);
				if ( temp > test )
					test=temp;
			}
			// A line search that gives up returns xnew equal to x, so every xi is 0, test is 0 and
			// this exit is taken.
			if ( test < TOLX )
			{
				System.out.println(
					"Exiting from BFGS"
					+ " minimization due to small"
					+ " atomic motions."
				);
				return;
			}

			for ( int i=1; i<=n; i++ )
				dg[i]=g[i];
			dfunc(x, g);

			// gtol is a relative tolerance on the change in function value, tested after the
			// gradient has been refreshed.
			if ( 2.0*Math.abs(fret-fp) <= gtol*(Math.abs(fret)
				+ Math.abs(fp)+ EPS))
				return;

			for ( int i=1; i<=n; i++ )
				dg[i] = g[i] - dg[i];

			for ( int i=1; i<=n; i++ )
			{
				hdg[i] = 0.0;
				for ( int j=1; j<=n; j++ )
					hdg[i] += hessian[i][j]*dg[j];
			}

			double fae = 0.0, fad = 0.0, fac = fae;
			double sumdg = 0.0, sumxi = 0.0;

			for ( int i=1; i<=n; i++ )
			{
				fac += dg[i]*xi[i];
				fae += dg[i]*hdg[i];
				sumdg += dg[i]*dg[i];
				sumxi += xi[i]*xi[i];
			}
			// The update runs only when the step and gradient change are aligned well enough, so
			// 1/fac stays bounded.
			if ( fac > Math.sqrt(EPS*sumdg*sumxi) )
			{
				fac = 1.0/fac;
				fad = 1.0/fae;
				for ( int i=1; i<=n; i++ )
					dg[i] = fac*xi[i]-fad*hdg[i];
				// Only the upper triangle is computed and then mirrored, which keeps the matrix
				// symmetric.
				for ( int i=1; i<=n; i++ )
					for ( int j=i; j<=n; j++ )
					{
						hessian[i][j] += fac*xi[i]*xi[j]
							-fad*hdg[i]*hdg[j]
							+fae*dg[i]*dg[j];
							hessian[j][i] = hessian[i][j];
					}
			}

			// The next direction is minus the approximation times the new gradient.
			for ( int i=1; i<=n; i++ )
			{
				xi[i] = 0.0;
				for ( int j=1; j<=n; j++)
					xi[i] -= hessian[i][j]*g[j];
			}
			fp = fret;
		}

		// Reached after ITMAX iterations without meeting either test; x holds the last accepted
		// point.
		System.out.println("Too many iterations in BFGS optimization");
	}

	/**
	 * Backtracks along xi from x until func drops enough. It writes the accepted point to xnew and
	 * its value to fvalue[0], and sets check[0] to 1 when the step shrinks below alamin.
	 */
	void lnsrch(
		int n,
		double[] x,
		double fold,
		double[] g,
		double[] xi,
		double[] xnew,
		double[] fvalue,
		double stpmax,
		int[] check
	)
	{
		final double ALF = 1.0e-4, TOLX = 1.2e-7;
		int i;
		double a, alam, alam2=0.0, alamin, b, disc, f2 = 0.0;
		double rhs1, rhs2, slope, sum, temp, test, tmplam;

		check[0] = 0;
		sum=0.0;
		for ( i=1; i<=n; i++ )
			sum += xi[i]*xi[i];
		sum = Math.sqrt( sum );
		// Rescales xi in place so that its length never exceeds stpmax.
		if ( sum > stpmax )
			for ( i=1; i<=n;	i++ )
				xi[i] *= stpmax/sum;
		slope = 0.0;
		for ( i=1; i<=n; i++ )
			slope += g[i]*xi[i];
		// A non-negative slope means xi does not point downhill, so x is returned unchanged.
		if ( slope >= 0.0 )
		{
			System.out.println("Roundoff problem in lnsrch.");
			for ( i=1; i<=n; i++ )
				xnew[i] = x[i];
			fvalue[0] = fold;
			return;
		}
		test = 0.0;
		for ( i=1; i<=n; i++ )
		{
			temp = Math.abs(xi[i])/Math.max(Math.abs(x[i]), 1.0);
			if ( temp > test )
				test = temp;
		}
		// The smallest step fraction before each coordinate would move less than TOLX relative to
		// its size.
		alamin = TOLX/test;
		alam = 1.0;
		for (;;)
		{
			for ( i=1; i<=n; i++ )
				xnew[i] = x[i] + alam*xi[i];
			fvalue[0] = func(xnew);
		
			// Below alamin the search gives up and returns x itself.
			if ( alam < alamin )
			{
				for ( i=1; i<=n; i++ )
					xnew[i] = x[i];
				check[0] = 1;
				return;
			}
			else if ( fvalue[0] <= fold + ALF*alam*slope)
				return;
			else
			{
				// The first backtrack fits a quadratic: with slope -2, fold 10 and f(1) = 12 it
				// gives 2 / (2 * (12 - 10 + 2)) = 0.25.
				if ( alam == 1.0 )
					tmplam = -slope/(2.0*(fvalue[0]-fold-slope));
				else
				{
					// cubic fit through the last two trial steps
					rhs1 = fvalue[0]-fold-alam*slope;
					rhs2 = f2-fold-alam2*slope;
					a = (rhs1/(alam*alam) - rhs2/(alam2*alam2))/(alam-alam2);
					b = (-alam2*rhs1/(alam*alam) + rhs2*alam/(alam2*alam2))/(alam-alam2);
					if ( a == 0.0 )
						tmplam = -slope/(2.0*b);
					else
					{
						disc = b*b-3.0*a*slope;
						if ( disc < 0.0 )
							tmplam = 0.5*alam;
						else if ( b <= 0.0 )
							tmplam = (-b+Math.sqrt(disc))/(3.0*a);
						else
							tmplam = -slope/(b+Math.sqrt(disc));
					}
					// Later steps shrink to at most half of the previous step.
					if ( tmplam > 0.5*alam )
						tmplam = 0.5*alam;
				}
			}

			f2 = fvalue[0];
			alam2 = alam;
			// A step also never shrinks below a tenth of the previous one, so 0.25 from the first
			// backtrack stays 0.25.
			alam = Math.max(tmplam, 0.1*alam);
		}
	}

}
