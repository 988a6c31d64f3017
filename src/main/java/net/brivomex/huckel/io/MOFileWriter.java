/*
 * Writes a molecule and its wavefunction as plain text in sections: [HEADER], [ATOMS], [BONDS],
 * [AO_ORDER], [GTO], and one [MOn] block per orbital. Bonds and basis functions refer to atoms by
 * a 1-based position that indexOf finds. The basis set for the whole [GTO] section is taken from
 * the first orbital. Output passes through a BufferedWriter around the caller's writer, which is
 * flushed at the end but not closed.
 */
package net.brivomex.huckel.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

import net.brivomex.cubegen.Atom;
import net.brivomex.cubegen.AtomicOrbital;
import net.brivomex.cubegen.BasisSet;
import net.brivomex.cubegen.Bond;
import net.brivomex.cubegen.MolecularOrbital;
import net.brivomex.cubegen.Molecule;
import net.brivomex.cubegen.Primitive;
import net.brivomex.cubegen.Wavefunction;

public class MOFileWriter {

  public static void save(Writer writer, Molecule molecule, Wavefunction wavefunction) throws IOException {

    BufferedWriter out = new BufferedWriter(writer);

    out.write("[HEADER]");
    out.newLine();
    out.write("Version 2");
    out.newLine();
    out.write("Type UNIVERSAL");
    out.newLine();
    out.write("DefaultType MO 1");
    out.newLine();
    // The header always declares eV energies, and each orbital energy below is converted to match.
    out.write("ValenceOnly TRUE");
    out.newLine();
    out.write("EnergyUnits EV");
    out.newLine();
    out.newLine();

    out.write("[ATOMS]");
    out.newLine();
    for(int i=0; i<molecule.natom; i++) {
      Atom atom = molecule.atoms[i];
      out.write(atom.atomProperties.atomicNumber + " ");
      out.write(atom.x + " ");
      out.write(atom.y + " ");
      out.write(""+atom.z);
      out.newLine();
    }
    out.newLine();

    out.write("[BONDS]");
    out.newLine();
    for(int i=0; i<molecule.nbond; i++) {
      Bond bond = molecule.bonds[i];
      // Bonds hold atom references, so each end is mapped back to its 1-based position in the atom
      // array.
      out.write(Integer.toString(indexOf(molecule, bond.atom1)+1) + " ");
      out.write(Integer.toString(indexOf(molecule, bond.atom2)+1) + " ");
      out.write(Integer.toString(bond.bondOrder));
      out.newLine();
    }
    out.newLine();
    
    out.write("[AO_ORDER]");
    out.newLine();
    out.write("DOrbitals XX YY ZZ XY XZ YZ");
    out.newLine();
    out.write("FOrbitals XXX YYY ZZZ YYX XXY XXZ ZZX ZZY YYZ XYZ");
    out.newLine();
    out.write("Y2m -2 -1 0 1 2");
    out.newLine();
    out.write("Y3m -3 -2 -1 0 1 2 3");
    out.newLine();
    out.newLine();

    // todo: assumes same basis set for all MOs
    BasisSet basisSet = wavefunction.getMolecularOrbital(0).getBasisSet();
    // The basis comes from orbital 0, so a wavefunction with no orbitals makes getMolecularOrbital
    // throw before [GTO] is written.
    AtomicOrbital[] aos = basisSet.getAtomicOrbitals();
    int numAtomicOrbitals = basisSet.getNumAtomicOrbitals();
    out.write("[GTO]");
    out.newLine();
    // Each iteration writes one shell: the center's index, then the angular label with the
    // primitive count, then one line of alpha and coefficient per primitive.
    for(int i=0; i<numAtomicOrbitals; i++) {
      AtomicOrbital ao = aos[i];
      Atom atom = ao.getAtomicCenter();
      out.write(Integer.toString(indexOf(molecule, atom)+1));
      out.newLine();

      // getSPDF maps l from 0 to 3 to S, P, D and F, and any other l gives an empty label.
      out.write(getSPDF(ao.getL()) + " ");
      Primitive[] primitives = ao.getPrimitives();
      int numPrimitives = ao.getNumPrimitives();
      out.write(numPrimitives + " ");
      out.newLine();
      for(int j=0; j<numPrimitives; j++) {
        out.write(primitives[j].getAlpha() + " ");

        // d-function coefficients are written divided by sqrt(3)
        double c = primitives[j].getCoefficient();
        // For example, a d coefficient of 1.0 is written as about 0.577.
        if (ao.getL() == 2) c = c/java.lang.Math.sqrt(3);
        out.write(Double.toString(c));

        out.newLine();
      }
      // skip the remaining components of this shell
      int numOrbitals = ao.getL()*2;

      // The components of a shell must sit next to each other in the orbital array: adding 2l plus
      // the loop's own step skips 2l+1 entries, so three p orbitals yield one P shell.
      i += numOrbitals;
      out.newLine();
    }
    out.newLine();

    for(int i=0; i<wavefunction.getNumMolecularOrbitals(); i++) {
      MolecularOrbital mo = wavefunction.getMolecularOrbital(i);

      out.write("[MO");
      out.write(Integer.toString(i+1));
      out.write("]");
      out.newLine();

      // The energy is converted to eV so it agrees with the EnergyUnits line in the header.
      out.write(Double.toString(mo.getEnergyAs(Wavefunction.EnergyUnits.eV)));
      out.newLine();
      out.write(Integer.toString(mo.getOccupancy()));
      out.newLine();

      double[] coefficients = mo.getCoefficients();
      // Coefficients are written one per line with 1-based indices, in the orbital's array order.
      for(int j=0; j<coefficients.length; j++) {
        out.write(Integer.toString(j+1) + " ");
        out.write(Double.toString(coefficients[j]));
        out.newLine();
      }
      out.newLine();
    }

    // Flushing pushes the buffered text into the caller's writer, which stays open for the caller
    // to close.
    out.flush();
  }

  private static int indexOf(Molecule molecule, Atom atom) {
    for (int i = 0; i < molecule.natom; i++) {
      // Atoms are matched by reference, so an equal but distinct Atom object is not found and
      // leads to the exception below.
      if (molecule.atoms[i] == atom) return i;
    }
    throw new RuntimeException("Could not find atom in molecule");
  }

  private static String getSPDF(int l) {
    switch(l) {
      case 0:
        return "S";
      case 1:
        return "P";
      case 2:
        return "D";
      case 3:
        return "F";
      default:
        return "";
    }
  }

}
