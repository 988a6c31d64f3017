/*
 * Computes a wavefunction for a molecule from per-atom parameter and basis libraries. Both
 * libraries are static: they are read from bundled resources on first use and then reused.
 * doHuckel looks up each atom's entries, builds the matrices H and S, diagonalizes them into
 * energies and vectors, and packs these into a Wavefunction with the summed nvalence.
 */
package net.brivomex.huckel;

import java.io.IOException;
import java.util.ArrayList;

import net.brivomex.applet.util.UnsynchronizedBufferedReader;
import net.brivomex.cubegen.BasisSet;
import net.brivomex.cubegen.Molecule;
import net.brivomex.cubegen.Wavefunction;
import net.brivomex.huckel.parameters.BasisSetLibrary;
import net.brivomex.huckel.parameters.HuckelParameterLibrary;
import net.brivomex.huckel.parameters.HuckelParameters;
import net.brivomex.huckel.util.HuckelUtil;
import net.brivomex.huckel.util.MatrixUtil;
import net.brivomex.mobile.util.MobileUtil;

import org.ejml.data.DenseMatrix64F;

public class Huckel {

  private static BasisSetLibrary basisLibrary = new BasisSetLibrary();
  private static HuckelParameterLibrary huckelLibrary = new HuckelParameterLibrary();

  public static Wavefunction huckel(Molecule molecule) {
    // A failed library read reaches the caller as a RuntimeException, not as a null result.
    if (readParameterLibrary() == false) throw new RuntimeException("Cannot read huckel or basis library.");
    return doHuckel(molecule);
  }

  private static boolean readParameterLibrary() {
    // If either library is not yet initialized, both are read again from their resources.
    if (huckelLibrary.isInitialized() && basisLibrary.isInitialized()) return true;

    try {
      UnsynchronizedBufferedReader huckelReader = new UnsynchronizedBufferedReader(MobileUtil.getInstance().getResource("eht_parms.dat"));
      UnsynchronizedBufferedReader basisReader = new UnsynchronizedBufferedReader(MobileUtil.getInstance().getResource("sto3g.dat"));
      huckelLibrary.readLibrary(huckelReader);
      basisLibrary.readLibrary(basisReader);
    } catch (IOException ioe) {
      // The exception is only printed, and the caller learns of the failure from the false return.
      System.out.println(ioe.toString());
      return false;
    }
    return true;
  }

  private static Wavefunction doHuckel(Molecule molecule) {
    ArrayList<HuckelParameters> parameters = new ArrayList<HuckelParameters>();
    ArrayList<BasisSet> basisSets = new ArrayList<BasisSet>();
    int nbasis = 0;
    int nvalence = 0;

    // Both lists are filled in atom order, so index i in each one refers to molecule.atoms[i].
    for (int i = 0; i < molecule.natom; i++) {
      parameters.add(huckelLibrary.getParameters(molecule.atoms[i]));
      basisSets.add(basisLibrary.getParameters(molecule.atoms[i]));

      // nbasis sums the orbital counts of all atoms: atoms with 4, 1 and 1 orbitals give 6, and so
      // 6 x 6 matrices.
      nbasis += basisSets.get(i).getNumAtomicOrbitals();
      nvalence += parameters.get(i).nvalence;
    }

    DenseMatrix64F S = new DenseMatrix64F(nbasis, nbasis);
    DenseMatrix64F H = new DenseMatrix64F(nbasis, nbasis);
    HuckelUtil.calcMatrices(H, S, molecule.natom, basisSets, parameters);

    DenseMatrix64F energies = new DenseMatrix64F(nbasis, 1);
    DenseMatrix64F vectors = new DenseMatrix64F(nbasis, nbasis);
    // Fills the nbasis x 1 energies and the nbasis x nbasis vectors allocated above from S and H;
    // calcMatrices must have run first.
    MatrixUtil.diag_general(S, H, energies, vectors);

    // mergeBasisSet combines the per-atom basis sets into the single basis that goes with the
    // returned wavefunction.
    return HuckelUtil.generateWavefunction(energies, vectors, HuckelUtil.mergeBasisSet(basisSets), nvalence);
  }

}
