/*
 * Builds the overlap and Hamiltonian matrices of a Hückel-type calculation from per-atom basis
 * sets and parameters, and turns its eigenvectors into a Wavefunction. calcMatrices fills the
 * matrices in one global orbital order, atom by atom. mergeBasisSet concatenates the basis sets in
 * that same order, so coefficient row k in generateWavefunction matches orbital k of the merged
 * basis. basisSets and huckelParameters must line up by atom index, and the matrices must be
 * square with one row per orbital over all atoms.
 */
package net.brivomex.huckel.util;

import java.util.ArrayList;

import net.brivomex.cubegen.AtomicOrbital;
import net.brivomex.cubegen.BasisSet;
import net.brivomex.cubegen.MOFileReader;
import net.brivomex.cubegen.MolecularOrbital;
import net.brivomex.cubegen.Wavefunction;
import net.brivomex.huckel.parameters.HuckelParameters;

import org.ejml.data.DenseMatrix64F;

public class HuckelUtil {
    /**
     * ir counts orbitals over all atoms and gives the row. For each row, ic restarts at 0 and
     * walks the orbitals of atoms 0 through i, so it covers the lower triangle plus the whole
     * block of atom i. Every value is written to both (ir, ic) and (ic, ir).
     */
    public static void calcMatrices(DenseMatrix64F overlapMatrix, DenseMatrix64F hamiltonian,
                                    int numAtoms, ArrayList<BasisSet> basisSets, ArrayList<HuckelParameters> huckelParameters) {
        AtomicOrbital o1, o2;
        BasisSet basis1, basis2;
        AtomicOrbital[] ao1, ao2;
        int numAtomicOrbitals1, numAtomicOrbitals2;
        HuckelParameters h1, h2;
        int l1, l2;
        double kij;
        int ir = 0;
        for (int i = 0; i < numAtoms; ++i) {
            // Checked once per atom; Thread.interrupted clears the interrupt flag, and the run
            // ends with a RuntimeException.
            if (Thread.interrupted())
                throw new RuntimeException("Overlap calculation aborted");
            basis1 = basisSets.get(i);
            ao1 = basis1.getAtomicOrbitals();
            numAtomicOrbitals1 = basis1.getNumAtomicOrbitals();
            h1 = huckelParameters.get(i);
            for (int j = 0; j < numAtomicOrbitals1; ++j) {
                o1 = ao1[j];
                l1 = o1.getL();
                int ic = 0;
                for (int i2 = 0; i2 <= i; ++i2) {
                    basis2 = basisSets.get(i2);
                    ao2 = basis2.getAtomicOrbitals();
                    numAtomicOrbitals2 = basis2.getNumAtomicOrbitals();
                    h2 = huckelParameters.get(i2);
                    for (int j2 = 0; j2 < numAtomicOrbitals2; ++j2) {
                        o2 = ao2[j2];
                        l2 = o2.getL();
                        double overlap = OverlapUtil.overlap(o1, o2);
                        overlapMatrix.set(ir, ic, overlap);
                        overlapMatrix.set(ic, ir, overlap);
                        // Diagonal entries take the parameter energy for the orbital's l.
                        // Off-diagonal entries are 1.75 times the overlap times the mean of the
                        // two energies; e.g. overlap 0.5 with −11.4 and −13.6 gives
                        // 1.75·0.5·(−12.5) = −10.9375.
                        if (ir == ic)
                            kij = h1.ip[l1];
                        else
                            kij = 1.75 * overlap * (h1.ip[l1] + h2.ip[l2]) / 2;
                        hamiltonian.set(ir, ic, kij);
                        hamiltonian.set(ic, ir, kij);
                        ++ic;
                    }
                }
                ++ir;
            }
        }
    }

    /**
     * Appends orbitals in list order and then in the order within each set, matching the row order
     * calcMatrices uses.
     */
    public static BasisSet mergeBasisSet(ArrayList<BasisSet> basisSets) {
        BasisSet ret = new BasisSet();
        for (BasisSet basisSet : basisSets) {
            AtomicOrbital[] ao = basisSet.getAtomicOrbitals();
            int numAtomicOrbitals = basisSet.getNumAtomicOrbitals();
            for (int i = 0; i < numAtomicOrbitals; ++i)
                ret.addAtomicOrbital(ao[i]);
        }
        return ret;
    }


    public static Wavefunction generateWavefunction(DenseMatrix64F evals,
                                                    DenseMatrix64F molecularOrbitals,
                                                    BasisSet merged,
                                                    int numElectrons) {
        Wavefunction wfn = new Wavefunction();
        // Column ir of molecularOrbitals is orbital ir, and evals gives its energy. Occupancy goes
        // to the lowest indices first, so evals must already be sorted ascending, as diag_general
        // leaves them.
        int n = evals.numRows;
        int ie = 0;
        // Orbitals are taken in eigenvalue order and filled in pairs. Example: 5 electrons give
        // orbitals 0, 1 and 2 occupancies 2, 2 and 1.
        for (int ir = 0; ir < n; ++ir) {
            // eV to hartree
            double eig = evals.get(ir) * MOFileReader.EV_HARTREE;
            // Occupancy is numElectrons minus the electrons already placed, clamped to 0..2, so a
            // non-positive count leaves every orbital empty.
            MolecularOrbital mo = new MolecularOrbital(eig, Math.max(0, Math.min(2, numElectrons - ie)), merged);
            wfn.addMolecularOrbital(mo);
            for (int ir2 = 0; ir2 < n; ++ir2)
                mo.setCoefficient(ir2, molecularOrbitals.get(ir2, ir));
            ie += 2;
        }
        wfn.setValenceOnly(true);
        wfn.setEnergyUnits(Wavefunction.EnergyUnits.eV);
        return wfn;
    }
}
