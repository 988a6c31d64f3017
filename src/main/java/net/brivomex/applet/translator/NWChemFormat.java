package net.brivomex.applet.translator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.HashMap;

import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.zmatrix.ZMatrixDescription;
import net.brivomex.applet.zmatrix.ZMatrixEntry;

/**
 * Reads only the geometry block, or the bare z-matrix that save writes. A Cartesian block goes to
 * XYZFormat, and a z-matrix block goes to the inherited Gaussian parser.
 */
public class NWChemFormat extends GaussianFormat {

	private boolean cartesianCoords = false;

	public NWChemFormat() {
	}

	public void load(Reader inStream, Model model) throws IOException {
		String line = null;

		// get to the record containing "geometry" (case-insensitive)
		BufferedReader reader = new BufferedReader(inStream);
		// Without such a record the text is read as the bare z-matrix and variables that save writes.
		reader.mark(1 << 20);
		while (true) {
			if ((line = reader.readLine()) == null) { reader.reset(); super.load(reader, model); return; }

			if (line.toLowerCase().indexOf("geometry") != -1) {
				break;
			}
		}

		// next line says if Cartesian or z-matrix
		line = reader.readLine();
		// Lowercasing and trimming let "ZMATRIX", "  zmatrix" and "zm..." all select the z-matrix branch.
		line = line.toLowerCase().trim();
		boolean lineIsZMatrix = line.startsWith("zm");
		cartesianCoords = false;
		String strippedLines = "";
		if (lineIsZMatrix == false) {
			// cartesian, so this line is already the first line of coordinates
			strippedLines += line + "\n";
			// This field is reset to false at the start of each load, so it does not carry over to
			// later loads on this instance.
			cartesianCoords = true;
		}

		// create the (stingy version of) input data stream
		// stop reading when "end" is found
		line = reader.readLine();
		// Any line containing "end" (case-insensitive) anywhere closes the block, and that line is not
		// kept.
		while (line.toLowerCase().indexOf("end") == -1) {
			strippedLines += line + "\n";
			if ((line = reader.readLine()) == null) { throw new IOException("Invalid file format"); }
		}
		Reader stingyReader = new StringReader(strippedLines);

		if (cartesianCoords) {
			(new XYZFormat()).load(stingyReader, model);
		} else {
			// The flag is cleared before delegating and stays false for later calls on this
			// instance.
			doReadConnectivity = false;
			super.load(stingyReader, model);
		}
	}

	public void save(Writer out, Model model) throws IOException {
		// The flag is set before the inherited save runs and is never restored.
		writeRedundantInternals = false;
		super.save(out, model);
	}

	// writes both the variables and the constants section
	protected void writeVariables(Writer out, HashMap<String, Object> idsMap, Molecule molecule) throws IOException {
		BufferedWriter bufout = new BufferedWriter(out);
		ZMatrixDescription zmatrix = molecule.getZMatrix();
		boolean writeVariableHeader = true;
		boolean writeConstantHeader = false;

		for (int i = 0; i < zmatrix.size(); i++) {
			ZMatrixEntry zmEntry = zmatrix.getEntry(i); // row by row of the zmat

			Atom a2 = zmEntry.atom2;
			Atom a3 = zmEntry.atom3;
			Atom a4 = zmEntry.atom4;

			// write "variables" section
			if (a2 != null && zmEntry.opt_length == ZMatrixEntry.optimize) {
				if (writeVariableHeader) {
					bufout.write("variables");
					bufout.newLine();
					writeVariableHeader = false;
				}
				// No separator is added here, so the idsMap string is written directly after the
				// variable name.
				bufout.write(zmEntry.lengthVar + (String) idsMap.get(zmEntry.lengthVar));
				bufout.newLine();
			} else if (a2 != null) {
				writeConstantHeader = true;
			}

			if (a3 != null && zmEntry.opt_angle == ZMatrixEntry.optimize) {
				if (writeVariableHeader) {
					bufout.write("variables");
					bufout.newLine();
					writeVariableHeader = false;
				}
				bufout.write(zmEntry.angleVar + (String) idsMap.get(zmEntry.angleVar));
				bufout.newLine();
			} else if (a3 != null) {
				writeConstantHeader = true;
			}

			if (a4 != null && zmEntry.opt_dihedral == ZMatrixEntry.optimize) {
				if (writeVariableHeader) {
					bufout.write("variables");
					bufout.newLine();
					writeVariableHeader = false;
				}
				bufout.write(zmEntry.dihedralVar + (String) idsMap.get(zmEntry.dihedralVar));
				bufout.newLine();
			} else if (a4 != null) {
				writeConstantHeader = true;
			}
		}
		// This flush must run before the early return so that buffered "variables" lines reach
		// out.
		bufout.flush();

		if (!writeConstantHeader) { return; }
		// write "constants" section for the remaining variables
		bufout.write("constants");
		bufout.newLine();

		for (int i = 0; i < zmatrix.size(); i++) {
			ZMatrixEntry zmEntry = zmatrix.getEntry(i); // row by row of the zmat

			Atom a2 = zmEntry.atom2;
			Atom a3 = zmEntry.atom3;
			Atom a4 = zmEntry.atom4;

			if (a2 != null && zmEntry.opt_length == ZMatrixEntry.fix) {
				bufout.write(zmEntry.lengthVar + (String) idsMap.get(zmEntry.lengthVar));
				bufout.newLine();
			} else if (a2 != null && (zmEntry.opt_length == ZMatrixEntry.scan1 || zmEntry.opt_length == ZMatrixEntry.scan2)) {
				bufout.write(zmEntry.lengthVar + " %f");
				bufout.newLine();
			}

			if (a3 != null && zmEntry.opt_angle == ZMatrixEntry.fix) {
				bufout.write(zmEntry.angleVar + (String) idsMap.get(zmEntry.angleVar));
				bufout.newLine();
			} else if (a3 != null && (zmEntry.opt_angle == ZMatrixEntry.scan1 || zmEntry.opt_angle == ZMatrixEntry.scan2)) {
				bufout.write(zmEntry.angleVar + " %f");
				bufout.newLine();
			}

			if (a4 != null && zmEntry.opt_dihedral == ZMatrixEntry.fix) {
				bufout.write(zmEntry.dihedralVar + (String) idsMap.get(zmEntry.dihedralVar));
				bufout.newLine();
			} else if (a4 != null && (zmEntry.opt_dihedral == ZMatrixEntry.scan1 || zmEntry.opt_dihedral == ZMatrixEntry.scan2)) {
				bufout.write(zmEntry.dihedralVar + " %f");
				bufout.newLine();
			}
		}
		bufout.flush();
	}
}
