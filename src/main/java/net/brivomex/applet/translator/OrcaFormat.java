/*
 * Writes a molecule's z-matrix as rows of internal coordinates, followed by a %geom block when any
 * coordinate is fixed or scanned; load always throws. save writes one row per z-matrix entry, with
 * values measured from the current atom positions. It then calls calcDegFreedom, which fills the
 * four dim fields that save, writeConstraints and writeScan all read. The counts must be set
 * before either writer runs. An entry's length counts only when atom2 is present, its angle only
 * with atom3, and its dihedral only with atom4.
 */
package net.brivomex.applet.translator;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.UnitCell;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.EditUtil;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.applet.zmatrix.ZMatrixDescription;
import net.brivomex.applet.zmatrix.ZMatrixEntry;

public class OrcaFormat extends Translator {
	/**
	 * Counts of coordinates left free to optimize, total internal degrees of freedom, fixed
	 * coordinates and scanned coordinates; each calcDegFreedom call overwrites all four, so they
	 * hold the values from the most recent save.
	 */
	private int dimOpt;
	private int dimFreedom;
	private int dimFixed;
	private int dimScanned;

	public void load(Reader inStream, Model model) throws IOException {
		throw new IOException("load OrcaFormat not implemented");
	}

	public void save(Writer out, Model model) throws IOException {
		Molecule molecule = model.getMolecule();
		UnitCell unitCell = model.getUnitCell();

		BufferedWriter bufout = new BufferedWriter(out);
		ZMatrixDescription zmatrix = molecule.getZMatrix();

		/* write the z-matrix */
		for (int i = 0; i < zmatrix.size(); i++) {
			ZMatrixEntry zmEntry = zmatrix.getEntry(i); // row by row of the zmat

			Atom a1 = zmEntry.atom;
			Atom a2 = zmEntry.atom2;
			Atom a3 = zmEntry.atom3;
			Atom a4 = zmEntry.atom4;

			// these are the actual values
			double length = 0;
			double angle = 0;
			double dihedral = 0;
			// Values whose reference atom is missing stay 0, so a row without atom2 prints zero
			// for all three values, and one with atom2 but no atom3 prints only a real length.
			if (a1 != null) {
				if (a2 != null) length = EditUtil.getBondLength(a1, a2);
				if (a3 != null) angle = EditUtil.getBondAngle(a1, a2, a3);
				if (a4 != null) dihedral = EditUtil.getDihedralAngle(a1, a2, a3, a4);
			}

			// Row layout: the symbol left-justified in 3 columns, then the three reference atoms
			// as one-based z-matrix positions in 6 columns each (0 when absent), then length,
			// angle and dihedral in 11 columns each; a reference at position 0 prints as 1.
			if (a1 != null) {
				bufout.write(FormatUtil.padValue(a1.atomProperties.symbol, 3,
						FormatUtil.LeftJustified));
				if (a2 != null) {
					bufout.write(FormatUtil.padValue(zmatrix.indexOf(a2) + 1, 6, FormatUtil.RightJustified));
				} else {
					bufout.write(FormatUtil.padValue(0, 6, FormatUtil.RightJustified));
				}
				if (a3 != null) {
					bufout.write(FormatUtil.padValue(zmatrix.indexOf(a3) + 1, 6, FormatUtil.RightJustified));
				} else {
					bufout.write(FormatUtil.padValue(0, 6, FormatUtil.RightJustified));
				}
				if (a4 != null) {
					bufout.write(FormatUtil.padValue(zmatrix.indexOf(a4) + 1, 6, FormatUtil.RightJustified));
				} else {
					bufout.write(FormatUtil.padValue(0, 6, FormatUtil.RightJustified));
				}
				bufout.write(FormatUtil.padValue(length, 11, FormatUtil.RightJustified));
				bufout.write(FormatUtil.padValue(angle, 11, FormatUtil.RightJustified));
				bufout.write(FormatUtil.padValue(dihedral, 11, FormatUtil.RightJustified));
			}
			// The newline is written even for an entry without an atom, which leaves an empty row.
			bufout.newLine();
		}

		// Sets the counts that the test below and both writers depend on, so it must run first.
		calcDegFreedom(molecule);
		// A molecule with nothing fixed or scanned ends right after its rows, with no %geom block.
		if ((dimFixed > 0) || (dimScanned > 0)) {
			bufout.write("----");
			bufout.newLine();
			bufout.write("%geom");
			bufout.newLine();
			if (dimFixed > 0) writeConstraints(bufout, molecule, unitCell);
			if (dimScanned > 0) writeScan(bufout, molecule, unitCell);
			bufout.write("end");
			bufout.newLine();
		}

		bufout.flush();
	}

	private void calcDegFreedom(Molecule molecule) {
		ZMatrixDescription zmatrix = molecule.getZMatrix();

		int numAtoms = molecule.getAtoms().size();
		// Two atoms have one internal coordinate; otherwise 3N-6 is used, so 3 atoms give 3 and 4
		// atoms give 6, while a single atom gives -3.
		if (numAtoms == 2) {
			dimFreedom = 1;
		} else {
			dimFreedom = numAtoms * 3 - 6;
		}

		dimScanned = 0;
		dimFixed = 0;
		for (int i = 0; i < zmatrix.size(); i++) {
			ZMatrixEntry zmEntry = zmatrix.getEntry(i);

			Atom a2 = zmEntry.atom2;
			Atom a3 = zmEntry.atom3;
			Atom a4 = zmEntry.atom4;

			// Each coordinate adds to at most one count, scan1 and scan2 count alike, and
			// coordinates marked optimize add nothing.
			if (a2 != null && zmEntry.opt_length == ZMatrixEntry.fix) {
				dimFixed++;
			} else if (a2 != null && zmEntry.opt_length == ZMatrixEntry.scan1) {
				dimScanned++;
			} else if (a2 != null && zmEntry.opt_length == ZMatrixEntry.scan2) {
				dimScanned++;
			}

			if (a3 != null && zmEntry.opt_angle == ZMatrixEntry.fix) {
				dimFixed++;
			} else if (a3 != null && zmEntry.opt_angle == ZMatrixEntry.scan1) {
				dimScanned++;
			} else if (a3 != null && zmEntry.opt_angle == ZMatrixEntry.scan2) {
				dimScanned++;
			}

			if (a4 != null && zmEntry.opt_dihedral == ZMatrixEntry.fix) {
				dimFixed++;
			} else if (a4 != null
					&& zmEntry.opt_dihedral == ZMatrixEntry.scan1) {
				dimScanned++;
			} else if (a4 != null && zmEntry.opt_dihedral == ZMatrixEntry.scan2) {
				dimScanned++;
			}
		}

		// Example: 4 atoms give 6 freedoms; with one fixed length and one scanned angle, dimOpt is
		// 6 - 1 - 1 = 4.
		dimOpt = dimFreedom - dimFixed - dimScanned;

	}

	private void writeConstraints(BufferedWriter bufout, Molecule molecule, UnitCell unitCell) throws IOException {
		// When the fixed and scanned coordinates use up every freedom, for example 3 atoms with
		// two fixed and one scanned, only this single line is written and no Constraints list
		// follows.
		if (dimOpt == 0) {
			bufout.write("invertConstraints true");
			bufout.newLine();
			return;
		}

		bufout.write("Constraints");
		bufout.newLine();

		ZMatrixDescription zmatrix = molecule.getZMatrix();

		for (int i = 0; i < zmatrix.size(); i++) {
			ZMatrixEntry zmEntry = zmatrix.getEntry(i); // row by row of the zmat

			Atom a1 = zmEntry.atom;
			Atom a2 = zmEntry.atom2;
			Atom a3 = zmEntry.atom3;
			Atom a4 = zmEntry.atom4;

			// Indices here are the zero-based positions returned by indexOf, not the one-based
			// numbers in the rows above; a fixed length between the first two entries writes "{ B
			// 0    1    C }", with each index padded to 4 columns.
			if (a2 != null && zmEntry.opt_length == ZMatrixEntry.fix) {
				bufout.write("{ B "
						+ FormatUtil.padValue(zmatrix.indexOf(a1), 4, FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(zmatrix.indexOf(a2), 4, FormatUtil.LeftJustified) + " C }");
				bufout.newLine();
			}

			if (a3 != null && zmEntry.opt_angle == ZMatrixEntry.fix) {
				bufout.write("{ A "
						+ FormatUtil.padValue(zmatrix.indexOf(a1), 4, FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(zmatrix.indexOf(a2), 4, FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(zmatrix.indexOf(a3), 4, FormatUtil.LeftJustified) + " C }");
				bufout.newLine();
			}

			if (a4 != null && zmEntry.opt_dihedral == ZMatrixEntry.fix) {
				bufout.write("{ D "
						+ FormatUtil.padValue(zmatrix.indexOf(a1), 4, FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(zmatrix.indexOf(a2), 4, FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(zmatrix.indexOf(a3), 4, FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(zmatrix.indexOf(a4), 4, FormatUtil.LeftJustified) + " C }");
				bufout.newLine();
			}
		}

		// Closes only the Constraints list; save writes the separate end for %geom.
		bufout.write("end");
		bufout.newLine();
	}

	/**
	 * Only scan1 coordinates produce lines here. A scan2 coordinate still counts toward
	 * dimScanned, so when every scanned coordinate is scan2 this writes just Scan and end.
	 */
	private void writeScan(BufferedWriter bufout, Molecule molecule, UnitCell unitCell) throws IOException {
		bufout.write("Scan");
		bufout.newLine();

		ZMatrixDescription zmatrix = molecule.getZMatrix();

		for (int i = 0; i < zmatrix.size(); i++) {
			ZMatrixEntry zmEntry = zmatrix.getEntry(i); // row by row of the zmat

			Atom a1 = zmEntry.atom;
			Atom a2 = zmEntry.atom2;
			Atom a3 = zmEntry.atom3;
			Atom a4 = zmEntry.atom4;

			// Each line gives the zero-based atom indices, then start, stop and steps+1, so a
			// stored step count of 10 is written as 11.
			if (a2 != null && zmEntry.opt_length == ZMatrixEntry.scan1) {
				StringBuilder sbLine;
				sbLine  = new StringBuilder();
				sbLine.append("B ");
				sbLine.append(FormatUtil.padValue(zmatrix.indexOf(a1), 4, FormatUtil.LeftJustified));
				sbLine.append(" ");
				sbLine.append(FormatUtil.padValue(zmatrix.indexOf(a2),4, FormatUtil.LeftJustified));
				sbLine.append(" = ");
				sbLine.append(FormatUtil.padValue(zmEntry.lengthScan_start, 6, FormatUtil.LeftJustified));
				sbLine.append(", ");
				sbLine.append(FormatUtil.padValue(zmEntry.lengthScan_stop, 6, FormatUtil.LeftJustified));
				sbLine.append(", ");
				sbLine.append(FormatUtil.padValue(zmEntry.lengthScan_steps+1, 4, FormatUtil.LeftJustified));
				bufout.write(sbLine.toString());
				bufout.newLine();
			}
			if (a3 != null && zmEntry.opt_angle == ZMatrixEntry.scan1) {
				bufout.write("A "
						+ FormatUtil.padValue(zmatrix.indexOf(a1), 4, FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(zmatrix.indexOf(a2), 4, FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(zmatrix.indexOf(a3), 4, FormatUtil.LeftJustified)
						+ " = "
						+ FormatUtil.padValue(zmEntry.angleScan_start, 6, FormatUtil.LeftJustified)
						+ ", "
						+ FormatUtil.padValue(zmEntry.angleScan_stop, 6, FormatUtil.LeftJustified)
						+ ", "
						+ FormatUtil.padValue(zmEntry.angleScan_steps+1, 4, FormatUtil.LeftJustified));
				bufout.newLine();
			}
			if (a4 != null && zmEntry.opt_dihedral == ZMatrixEntry.scan1) {
				bufout.write("D "
						+ FormatUtil.padValue(zmatrix.indexOf(a1), 4, FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(zmatrix.indexOf(a2), 4, FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(zmatrix.indexOf(a3), 4, FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(zmatrix.indexOf(a4), 4, FormatUtil.LeftJustified)
						+ " = "
						+ FormatUtil.padValue(zmEntry.dihedralScan_start, 6, FormatUtil.LeftJustified)
						+ ", "
						+ FormatUtil.padValue(zmEntry.dihedralScan_stop, 6, FormatUtil.LeftJustified)
						+ ", "
						+ FormatUtil.padValue(zmEntry.dihedralScan_steps+1, 4, FormatUtil.LeftJustified));
				bufout.newLine();
			}
		}

		// Closes only the Scan list; the %geom block gets its own end from save.
		bufout.write("end");
		bufout.newLine();
	}

}
