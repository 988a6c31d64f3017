package net.brivomex.mechanics.util;

/**
 * Matrix routines on 1-based arrays: element [0] of each index is unused.
 */
public class MatrixUtil
{
	/**
	 * Eigenvalues and eigenvectors of the symmetric n x n matrix a by Jacobi rotations. The
	 * eigenvalues go to d[1..n] and the normalized eigenvectors to the columns of v. The elements
	 * of a above the diagonal are destroyed.
	 */
	public static void jacobi(double[][] a, int n, double[] d, double[][] v)
	{
		double b[] = new double[n+1], z[] = new double[n+1];

		for ( int ip=1; ip<=n; ip++ )
		{
			for ( int iq=1; iq<=n; iq++ )
				v[ip][iq] = 0.0;
			v[ip][ip] = 1.0;
			b[ip] = d[ip] = a[ip][ip];
			z[ip] = 0.0;
		}

		for ( int sweep=1; sweep<=50; sweep++ )
		{
			double sm = 0.0;
			for ( int ip=1; ip<n; ip++ )
				for ( int iq=ip+1; iq<=n; iq++ )
					sm += Math.abs(a[ip][iq]);
			if ( sm == 0.0 )
				return;

			// the first three sweeps rotate only the larger elements
			double tresh = (sweep < 4) ? 0.2*sm/(n*n) : 0.0;

			for ( int ip=1; ip<n; ip++ )
			{
				for ( int iq=ip+1; iq<=n; iq++ )
				{
					double g = 100.0*Math.abs(a[ip][iq]);
					// an element negligible beside both diagonal values is set to zero
					if ( sweep > 4 && Math.abs(d[ip])+g == Math.abs(d[ip])
						&& Math.abs(d[iq])+g == Math.abs(d[iq]) )
						a[ip][iq] = 0.0;
					else if ( Math.abs(a[ip][iq]) > tresh )
					{
						double h = d[iq]-d[ip];
						double t;
						if ( Math.abs(h)+g == Math.abs(h) )
							t = a[ip][iq]/h;
						else
						{
							double theta = 0.5*h/a[ip][iq];
							t = 1.0/(Math.abs(theta)+Math.sqrt(1.0+theta*theta));
							if ( theta < 0.0 )
								t = -t;
						}
						double c = 1.0/Math.sqrt(1+t*t);
						double s = t*c;
						double tau = s/(1.0+c);
						h = t*a[ip][iq];
						z[ip] -= h;
						z[iq] += h;
						d[ip] -= h;
						d[iq] += h;
						a[ip][iq] = 0.0;
						for ( int j=1; j<ip; j++ )
							rotate(a, j, ip, j, iq, s, tau);
						for ( int j=ip+1; j<iq; j++ )
							rotate(a, ip, j, j, iq, s, tau);
						for ( int j=iq+1; j<=n; j++ )
							rotate(a, ip, j, iq, j, s, tau);
						for ( int j=1; j<=n; j++ )
							rotate(v, j, ip, j, iq, s, tau);
					}
				}
			}
			for ( int ip=1; ip<=n; ip++ )
			{
				b[ip] += z[ip];
				d[ip] = b[ip];
				z[ip] = 0.0;
			}
		}

		System.out.println("Too many iterations in jacobi");
	}

	private static void rotate(double[][] a, int i, int j, int k, int l, double s, double tau)
	{
		double g = a[i][j];
		double h = a[k][l];
		a[i][j] = g - s*(h + g*tau);
		a[k][l] = h + s*(g - h*tau);
	}

	/**
	 * Sorts the eigenvalues d[1..n] into ascending order and the columns of v with them.
	 */
	public static void eigsrt(double[] d, double[][] v, int n)
	{
		for ( int i=1; i<n; i++ )
		{
			int k = i;
			for ( int j=i+1; j<=n; j++ )
				if ( d[j] < d[k] )
					k = j;
			if ( k != i )
			{
				double p = d[k];
				d[k] = d[i];
				d[i] = p;
				for ( int j=1; j<=n; j++ )
				{
					p = v[j][i];
					v[j][i] = v[j][k];
					v[j][k] = p;
				}
			}
		}
	}
}
