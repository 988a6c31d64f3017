package net.brivomex.mechanics.util;

import java.util.ArrayList;

import net.brivomex.mechanics.main.Mechanics.MechanicsResults;
import net.brivomex.mechanics.molecule.Atom;
import net.brivomex.mechanics.molecule.Molecule;
import net.brivomex.mechanics.terms.MechanicsTerm;

import org.ejml.data.DenseMatrix64F;

/**
 * Normal modes from the mass-weighted Hessian.
 */
public class HarmonicAnalysis
{
	/**
	 * cm-1 per sqrt(kcal/mol/A^2/amu): sqrt(4.184e26 s^-2) / (2 pi c).
	 */
	private static final double WAVENUMBER = Math.sqrt(4.184e26) / (2*Math.PI*2.99792458e10);

	/**
	 * Fills results.frequencies (n x 1, cm-1, ascending; a negative eigenvalue gives a negative,
	 * i.e. imaginary, frequency) and results.eigenvectors (n x n, one normalized Cartesian
	 * displacement per column, rows in the atom order without the lone pairs) from
	 * results.hessian, whose rows run over all atoms. Lone pairs (class 20) have no mass, so they
	 * stay at their energy minimum as the atoms move: their coordinates are eliminated from the
	 * Hessian (its Schur complement) before the modes are found.
	 */
	public static void doHarmonicAnalysis(Molecule molecule, MechanicsResults results)
	{
		ArrayList<Atom> atoms = molecule.getAtoms();
		int size = results.hessian.numRows;
		double h[][] = new double[size][size];
		for ( int i=0; i<size; i++ )
			for ( int j=0; j<size; j++ )
				h[i][j] = results.hessian.get(i, j);

		for ( int k=0; k<size; k++ )
		{
			if ( atoms.get(k/3).atom_class != 20 )
				continue;
			for ( int i=0; i<size; i++ )
				for ( int j=0; j<size; j++ )
					if ( i != k && j != k )
						h[i][j] -= h[i][k]*h[k][j]/h[k][k];
		}

		// the atoms that move, as 1-based rows of the reduced matrix
		int n = 0;
		int index[] = new int[size+1];
		double invSqrtMass[] = new double[size+1];
		for ( int i=0; i<size; i++ )
		{
			if ( atoms.get(i/3).atom_class == 20 )
				continue;
			index[++n] = i;
			// 1/sqrt(mass) turns a mass-weighted mode into a Cartesian displacement
			invSqrtMass[n] = 1.0/Math.sqrt(MechanicsTerm.getMass(atoms.get(i/3)));
		}

		double a[][] = new double[n+1][n+1];
		double d[] = new double[n+1];
		double v[][] = new double[n+1][n+1];
		for ( int i=1; i<=n; i++ )
			for ( int j=1; j<=n; j++ )
				a[i][j] = h[index[i]][index[j]];

		MatrixUtil.jacobi(a, n, d, v);
		MatrixUtil.eigsrt(d, v, n);

		results.frequencies = new DenseMatrix64F(n, 1);
		results.eigenvectors = new DenseMatrix64F(n, n);
		for ( int j=1; j<=n; j++ )
		{
			results.frequencies.set(j-1, 0,
				Math.signum(d[j])*WAVENUMBER*Math.sqrt(Math.abs(d[j])));

			double norm = 0.0;
			for ( int i=1; i<=n; i++ )
				norm += Math.pow(v[i][j]*invSqrtMass[i], 2);
			norm = Math.sqrt(norm);
			for ( int i=1; i<=n; i++ )
				results.eigenvectors.set(i-1, j-1, v[i][j]*invSqrtMass[i]/norm);
		}
	}
}
