/*
 * Reads and writes fixed-column MOL V2000 files. load skips three header lines, reads the atom and
 * bond counts, then builds atoms and bonds from their blocks; save writes atoms in Z-matrix order
 * and numbers bond ends by that same order.
 */
package net.brivomex.applet.translator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Bond;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.applet.zmatrix.ZMatrixDescription;

public class MOLFormat extends Translator {
	public MOLFormat() {
	}

	public void load(Reader reader, Model model) throws IOException {
		Molecule molecule = model.getMolecule();
		molecule.reset();
		molecule.setAutoUpdate(false);
		ArrayList<Atom> atoms = molecule.getAtoms();

		BufferedReader br = new BufferedReader(reader);

		// Three header lines are skipped; the counts line holds the atom count in columns 0-2 and
		// the bond count in columns 3-5.
		for (int i = 0; i < 3; i++) {
			br.readLine();
		}

		String line = br.readLine();
		int atomCount = Integer.parseInt(line.substring(0, 3).trim());
		int bondCount = Integer.parseInt(line.substring(3, 6).trim());

		for (int i = 0; i < atomCount; i++) {
			line = br.readLine();
			double x = Double.valueOf(line.substring(0, 10).trim()).doubleValue();
			double y = Double.valueOf(line.substring(10, 20).trim()).doubleValue();
			double z = Double.valueOf(line.substring(20, 30).trim()).doubleValue();
			String symbol = line.substring(31, 34).trim();

			// Two-letter symbols are normalised, e.g. 'CL' becomes 'Cl'.
			if (symbol.length() > 1)
				symbol = symbol.substring(0, 1) + symbol.substring(1).toLowerCase();

			int charge = Integer.parseInt(line.substring(36, 39).trim());

			// Charge codes map as 4 - code: 3 gives +1, 5 gives -1, and 0 stays 0.
			if (charge > 0)
				charge = 4 - charge;

			Atom atom = molecule.addAtom(symbol, x, y, z);
			atom.charge = charge;
		}

		for (int i = 0; i < bondCount; i++) {
			line = br.readLine();

			// Bond ends are 1-based in the file; bonds naming an atom past atomCount are skipped.
			int atom1 = Integer.parseInt(line.substring(0, 3).trim()) - 1;
			int atom2 = Integer.parseInt(line.substring(3, 6).trim()) - 1;
			int bondOrder = Integer.parseInt(line.substring(6, 9).trim());

			if (atom1 >= atomCount || atom2 >= atomCount)
				continue;

			molecule.addBond(atoms.get(atom1), atoms.get(atom2), bondOrder);
		}

		molecule.setAutoUpdate(true);
		molecule.getGraph().update();
		molecule.getZMatrix().update();
		molecule.notifyObservers();
	}

	public void save(Writer output, Model model) throws IOException {
		Molecule molecule = model.getMolecule();
		boolean bFlatten = getOption("flatten_molecule").equalsIgnoreCase("true");
		BufferedWriter bw = new BufferedWriter(output);
		ZMatrixDescription description = molecule.getZMatrix();
		Atom[] atoms = description.toArray();
		ArrayList<Bond> bonds = molecule.getBonds();

		if (atoms == null)
			return;

		int bondCount = 0;

		// Bonds of order 0 are left out of both the count and the bond block, so the counts line
		// matches the lines written.
		for (int i = 0; i < bonds.size(); i++) {
			if (bonds.get(i).getBondOrder() > 0)
				bondCount++;
		}

		bw.write(" ");
		bw.newLine();
		bw.write("  BrivoMex");
		bw.newLine();
		bw.newLine();

		String line = FormatUtil.padValue(atoms.length, 3, FormatUtil.RightJustified) + FormatUtil.padValue(bondCount, 3, FormatUtil.RightJustified)
				+ "  0        0              1 V2000";

		bw.write(line);
		bw.newLine();

		for (int i = 0; i < atoms.length; i++) {
			// Charge goes back through the inverse mapping, +1 as 3; with flatten_molecule every z
			// is written as 0.
			line = "  " + FormatUtil.padValue(atoms[i].vert_world.x, 8, FormatUtil.RightJustified) + "  " + FormatUtil.padValue(atoms[i].vert_world.y, 8, FormatUtil.RightJustified)
					+ "  " + FormatUtil.padValue(bFlatten ? 0.0 : atoms[i].vert_world.z, 8, FormatUtil.RightJustified) + " "
					+ FormatUtil.padValue(atoms[i].atomProperties.symbol, 3, FormatUtil.LeftJustified) + " 0"
					+ FormatUtil.padValue(atoms[i].charge == 0 ? 0 : 4 - atoms[i].charge, 3, FormatUtil.RightJustified) + "  0  0  0  0  0  0  0  0  0  0";

			bw.write(line);
			bw.newLine();
		}

		for (int i = 0; i < bonds.size(); i++) {
			Bond bond = bonds.get(i);

			if (bond.getBondOrder() == 0)
				continue;

			// Atom numbers are positions in the Z-matrix order used for the atom block, plus 1.
			line = FormatUtil.padValue(description.indexOf(bond.getAtom1()) + 1, 3, FormatUtil.RightJustified)
					+ FormatUtil.padValue(description.indexOf(bond.getAtom2()) + 1, 3, FormatUtil.RightJustified)
					+ FormatUtil.padValue(bond.getBondOrder(), 3, FormatUtil.RightJustified) + "  0";

			bw.write(line);
			bw.newLine();
		}

		bw.write("M  END");
		bw.newLine();
		bw.flush();
	}
}
