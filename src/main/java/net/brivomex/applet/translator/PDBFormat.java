/*
 * Reads and writes fixed-column atom and connectivity records. load turns each ATOM or HETATM line
 * into an atom and each CONECT line into single bonds, using a serial-to-index table so CONECT
 * lines can refer to atoms read earlier. Automatic updates stay off until every line is read; then
 * the graph and z-matrix are rebuilt once and observers are notified. save numbers atoms from 1 in
 * z-matrix order and writes one CONECT line per bond of nonzero order, using those numbers and the
 * same columns load reads.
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
import net.brivomex.applet.scenery.molecule.AtomProperties;
import net.brivomex.applet.scenery.molecule.Bond;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.applet.zmatrix.ZMatrixDescription;

public class PDBFormat extends Translator {
	public PDBFormat() {
	}

	public void load(Reader inStream, Model model) throws IOException {
		Molecule molecule = model.getMolecule();
		molecule.reset();
		molecule.setAutoUpdate(false);

		String line;
		ArrayList<Atom> atoms = molecule.getAtoms();
		int sn;
		// maps atom serial numbers (minus one) to indices in the atom list
		int[] map = new int[100000];

		BufferedReader reader = new BufferedReader(inStream);
		while (true) {
			line = reader.readLine();
			if (line == null) {
				break;
			}
			// Lines shorter than the six-character record name can't be classified and are
			// skipped.
			if (line.length() < 6) {
				continue;
			}
			// The record name is trimmed and compared ignoring case, so "ATOM  " and "atom" both
			// match.
			String s = line.substring(0, 6).trim();
			boolean atomFound = s.equalsIgnoreCase("ATOM");
			if (atomFound || s.equalsIgnoreCase("HETATM")) {
				String symbol = "";
				// The element symbol sits in columns 77-78; a line shorter than 78 characters
				// leaves it empty.
				if (line.length() >= 78) {
					symbol = line.substring(76, 78).trim();
				}
				// Two-letter symbols are set to capital-then-lowercase, so CL becomes Cl.
				if (symbol.length() > 1) {
					symbol = symbol.substring(0, 1)
							+ symbol.substring(1).toLowerCase();
				}
				AtomProperties ap = AtomProperties.getStockAtomProperties(symbol);
				if (ap == null) {
					// fall back to the atom name
					String name = line.substring(12, 16).trim();
					// A name starting with a digit uses its second character, otherwise its first,
					// so CA yields C.
					if (Character.isDigit(name.charAt(0))) {
						symbol = name.substring(1, 2);
					} else {
						symbol = name.substring(0, 1);
					}
					if (symbol.length() > 1) {
						symbol = symbol.substring(0, 1) + symbol.substring(1).toLowerCase();
					}
				}
				// Serial from columns 7-11 and coordinates from columns 31-38, 39-46 and 47-54; a
				// blank or malformed field throws NumberFormatException out of load.
				sn = Integer.parseInt(line.substring(6, 11).trim());
				molecule.addAtom(symbol, (Double.valueOf(line.substring(30, 38).trim())).doubleValue(),
						(Double.valueOf(line.substring(38, 46).trim())).doubleValue(),
						(Double.valueOf(line.substring(46, 54).trim())).doubleValue());

				// map holds the index of the atom just added. Serials must lie in 1..99999, the
				// range of the five-column field, or this index throws.
				map[sn - 1] = atoms.size() - 1;

			} else if (s.equalsIgnoreCase("CONECT")) {
				// The source serial is in columns 7-11, and up to four bonded serials follow in
				// columns 12-16, 17-21, 22-26 and 27-31; blank fields are skipped.
				sn = Integer.parseInt(line.substring(6, 11).trim());

				sn--; // serial numbers are 1-based
				// A serial of 0 or less ends work on this whole line through continue, so none of
				// its later fields are read.
				if (sn < 0) {
					continue;
				}
				Atom a1;
				a1 = atoms.get(map[sn]);

				// Several bonds per line?
				if ((line.length() > 11) &&
						!(line.substring(11, 16).trim().equals(""))) {
					sn = Integer.parseInt(line.substring(11, 16).trim());
					sn--;
					if (sn < 0) {
						continue;
					}
					// Every bond read from CONECT gets order 1.
					molecule.addBond(a1, atoms.get(map[sn]), 1);
				}
				// Several bonds per line?
				if ((line.length() > 16) &&
						!(line.substring(16, 21).trim().equals(""))) {
					sn = Integer.parseInt(line.substring(16, 21).trim());
					sn--;
					if (sn<0) {
						continue;
					}
					molecule.addBond(a1, atoms.get(map[sn]), 1);
				}

				// Several bonds per line?
				if ((line.length() > 21) &&
						!(line.substring(21, 26).trim().equals(""))) {
					sn = Integer.parseInt(line.substring(21, 26).trim());
					sn--;
					if (sn < 0) {
						continue;
					}
					molecule.addBond(a1, atoms.get(map[sn]), 1);
				}

				// Several bonds per line?
				if ((line.length() > 26) &&
						!(line.substring(26, 31).trim().equals(""))) {
					sn = Integer.parseInt(line.substring(26, 31).trim());
					sn--;
					if (sn < 0) {
						continue;
					}
					molecule.addBond(a1,atoms.get(map[sn]), 1);
				}
			}
		}
		molecule.setAutoUpdate(true);
		molecule.getGraph().update();
		molecule.getZMatrix().update();

		molecule.notifyObservers();
	}

	public void save(Writer outStream, Model model) throws IOException {
		Molecule molecule = model.getMolecule();

		BufferedWriter out = new BufferedWriter(outStream);

		ZMatrixDescription zm = molecule.getZMatrix();
		Atom[] atoms = zm.toArray();
		ArrayList<Bond> bonds = molecule.getBonds();

		// When the z-matrix yields no array, nothing at all is written.
		if (atoms == null) {
			return;
		}
		// Columns: serial 7-11, the symbol as atom name 13-16, residue UNK 18-20, residue number 1
		// in 23-26, coordinates to three decimals in 31-38, 39-46 and 47-54, element 77-78 and
		// charge 79-80.
		for (int i = 0; i < atoms.length; i++) {
			out.write("ATOM  " +
					FormatUtil.padValue((i + 1), 5, FormatUtil.RightJustified) + " " +
					FormatUtil.padValue(((atoms[i]).atomProperties.symbol), 4, FormatUtil.LeftJustified) +
					" UNK  " +
					FormatUtil.padValue(1, 4, FormatUtil.RightJustified) +
					"    " +
					FormatUtil.padValue(FormatUtil.formatDecimal(atoms[i].vert_world.x, 3), 8, FormatUtil.RightJustified) +
					FormatUtil.padValue(FormatUtil.formatDecimal(atoms[i].vert_world.y, 3), 8, FormatUtil.RightJustified) +
					FormatUtil.padValue(FormatUtil.formatDecimal(atoms[i].vert_world.z, 3), 8, FormatUtil.RightJustified) +
					"                      " +
					FormatUtil.padValue(atoms[i].atomProperties.symbol, 2, FormatUtil.RightJustified) +
					FormatUtil.padValue(atoms[i].charge, 2, FormatUtil.RightJustified));
			out.newLine();
		}

		for (int i = 0; i < bonds.size(); i++) {
			Bond bond = bonds.get(i);
			// Bonds of order 0 produce no record.
			if (bond.getBondOrder() == 0) {
				continue;
			}
			// Positions become the same one-based serials as the ATOM lines, smaller first, so a
			// bond between positions 4 and 1 writes "CONECT    2    5".
			int i1 = zm.indexOf(bond.getAtom1());
			int i2 = zm.indexOf(bond.getAtom2());
			int min = Math.min(i1, i2) + 1;
			int max = Math.max(i1, i2) + 1;

			out.write("CONECT" +
					FormatUtil.padValue(min, 5, FormatUtil.RightJustified) +
					FormatUtil.padValue(max, 5, FormatUtil.RightJustified));
			out.newLine();
		}
		out.flush();
	}
}
