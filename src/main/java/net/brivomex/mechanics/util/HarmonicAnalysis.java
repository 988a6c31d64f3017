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
	 * displacement per column, rows in the Hessian's atom order) from results.hessian. Atoms of
	 * class 20 (lone pairs) are not in the Hessian.
	 */
	public static void doHarmonicAnalysis(Molecule molecule, MechanicsResults results)
	{
		int n = results.hessian.numRows;
		double a[][] = new double[n+1][n+1];
		double d[] = new double[n+1];
		double v[][] = new double[n+1][n+1];

		for ( int i=1; i<=n; i++ )
			for ( int j=1; j<=n; j++ )
				a[i][j] = results.hessian.get(i-1, j-1);

		MatrixUtil.jacobi(a, n, d, v);
		MatrixUtil.eigsrt(d, v, n);

		// 1/sqrt(mass) of each row turns a mass-weighted mode into a Cartesian displacement
		double invSqrtMass[] = new double[n+1];
		ArrayList<Atom> atoms = molecule.getAtoms();
		int row = 1;
		for ( int i=0; i<atoms.size() && row<=n; i++ )
		{
			Atom atom = atoms.get(i);
			if ( atom.atom_class == 20 )
				continue;
			for ( int k=0; k<3; k++ )
				invSqrtMass[row++] = 1.0/Math.sqrt(MechanicsTerm.getMass(atom));
		}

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
