/*
 * Reads and writes Gaussian-style input. load drops an optional route/title/charge header, then
 * either passes four-column Cartesian rows to XYZFormat or builds atoms row by row from a Z-matrix
 * whose values may be literals or named variables, and finally lets GaussianConnectivityFormat
 * read the same text. save walks the molecule's Z-matrix, writes each row with 1-based references
 * and generated B/A/D names, stores each value in the shared variables map, then writeVariables
 * prints the sorted variable block and optional fixed and scan lines. The input is held in one
 * string so each pass can rewind and reread it.
 */
package net.brivomex.applet.translator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import net.brivomex.applet.misc.QuickSort;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.EditUtil;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.applet.zmatrix.ZMatrixDescription;
import net.brivomex.applet.zmatrix.ZMatrixEntry;

public class GaussianFormat extends Translator {
	/*
	 * Counters used to number the variables written for the Z-matrix
	 */
	private int bondLengthVariables, bondAngleVariables,
			dihedralAngleVariables;
	/**
	 * Maps variable name to value: load fills it with Doubles from the input, while save clears it
	 * and refills it with padded Strings, which writeVariables casts back to String.
	 */
	protected HashMap<String, Object> variables = new HashMap<String, Object>();
	/**
	 * Maps each atom label exactly as written, digits included, to its 0-based row, so later rows
	 * can refer to it by name; a third row labelled C2 maps to 2.
	 */
	private HashMap<String, Integer> atomNames = new HashMap<String, Integer>();

	/**
	 * Controls whether writeVariables adds the fixed and scan coordinate lines after the variable
	 * list.
	 */
	protected boolean writeRedundantInternals = true;
	/**
	 * When false, load skips the variable block, so any row that names a variable fails with an
	 * undefined variable error.
	 */
	protected boolean doReadVariables = true;
	/**
	 * When true, load rereads the text with GaussianConnectivityFormat after the geometry is
	 * built.
	 */
	protected boolean doReadConnectivity = true;
	/**
	 * When true, save writes labels such as C3 (symbol plus 1-based row) in a five-wide column
	 * instead of the bare symbol in a three-wide one.
	 */
	protected boolean appendAtomIndex = false;

	public void load(Reader reader, Model model) throws IOException {
		Molecule molecule = model.getMolecule();
		molecule.reset();
		// Auto-update stays off while atoms are added one at a time and is switched back on at the
		// end, so the graph and Z-matrix are rebuilt only once.
		molecule.setAutoUpdate(false);

		BufferedReader br = new BufferedReader(reader);

		ArrayList<Atom> moleculeAtoms = molecule.getAtoms();

		String content = "";

		String line = null;

		// The whole input is buffered into one string so it can be scanned several times: for the
		// header, the coordinate test, the variables and the connectivity.
		while ((line = br.readLine()) != null) {
			content = content + line + "\n";
		}

		StringReader sr = new StringReader(content);
		br = new BufferedReader(sr);

		while ((line = br.readLine()) != null) {
			// The first line with '#' is the route line; the four lines after it match the header
			// save writes, e.g. '# HF/3-21G', blank, 'Exported molecule', blank, '0  1'. Without a
			// '#' line the full text is kept.
			if (line.indexOf("#") != -1) {
				// reposition the reader after the section describing what
				// will be reported in the output log.
				for (int i = 0; i < 4; i++) {
					br.readLine();
				}
				content = "";
				while ((line = br.readLine()) != null) {
					content = content + line + "\n";
				}
				sr = new StringReader(content);
				break;
			}
		}

		// Rewinding returns to the start of whichever string is now in sr, the header-stripped
		// copy or the original text the search loop read to its end.
		sr.reset();
		br = new BufferedReader(sr);
		// A first line with four tokens means XYZ coordinates rather than a
		// Z-matrix.
		br.mark(128);
		// The mark lets the reset below hand XYZFormat the same first line; 'C 0.0 0.0 0.0' has
		// four tokens, while a Z-matrix row has one, three, five or seven.
		StringTokenizer st = new StringTokenizer(br.readLine());
		br.reset();

		if (st.countTokens() == 4) {
			XYZFormat xyzFormat = new XYZFormat();
			xyzFormat.load(br, model);
			// Parse other atom data from connectivity table
			if (doReadConnectivity) {
				GaussianConnectivityFormat connectivityFormat = new GaussianConnectivityFormat();
				// The connectivity reader gets the rewound full text, not the BufferedReader that
				// XYZFormat has consumed.
				sr.reset();
				connectivityFormat.load(sr, model);
			}
			return;
		}
		sr.reset();
		br = new BufferedReader(sr);

		// readVariables resets sr to where it marked it, the start, and br has buffered nothing
		// yet, so the readLine below returns the first Z-matrix row.
		if (doReadVariables)
			readVariables(sr, variables);

		line = br.readLine();

		Atom newAtom;
		double a = 0, b = 0, d = 0;
		int ref1 = 0, ref2 = 0, ref3 = 0, atomCount = 0;
		String atomName;

		// Rows end at end of input, at a blank line, or at a line containing 'variables' in any
		// letter case.
		while (line != null && !line.equals("")
				&& line.toLowerCase().indexOf("variables") == -1) {
			StreamTokenizer tokenizer = new StreamTokenizer(
					new StringReader(line));
			// Commas act as separators, so 'C,1,B1' parses like 'C 1 B1'.
			tokenizer.whitespaceChars(',', ',');

			tokenizer.nextToken();

			atomName = tokenizer.sval;

			// The label is stored before trailing digits are stripped, so other rows can refer to
			// 'C2' while the atom itself is created as element 'C'.
			atomNames.put(atomName, new Integer(atomCount));

			while (Character.isDigit(atomName.charAt(atomName.length() - 1))) {
				atomName = atomName.substring(0, atomName.length() - 1);
			}

			// Row n (0-based) carries min(n, 3) reference/value pairs: row 1 a distance, row 2
			// also an angle, row 3 onward also a dihedral.
			if (atomCount > 0) {
				tokenizer.nextToken();
				ref1 = parseAtomName(tokenizer, atomNames);
				tokenizer.nextToken();
				a = parseToken(tokenizer, variables);

				if (atomCount > 1) {
					tokenizer.nextToken();
					ref2 = parseAtomName(tokenizer, atomNames);
					tokenizer.nextToken();
					b = parseToken(tokenizer, variables);

					if (atomCount > 2) {
						tokenizer.nextToken();
						ref3 = parseAtomName(tokenizer, atomNames);
						tokenizer.nextToken();
						d = parseToken(tokenizer, variables);
					}
				}
			}

			switch (atomCount) {
			case 0:
				molecule.addAtom(atomName, 0.0, 0.0, 0.0);

				break;
			case 1:

				// References must point at rows already built; for row 1 only atom 0 is accepted.
				if (ref1 >= atomCount) {
					throw new IOException("Invalid Z Matrix");
				}

				newAtom = new Atom(atomName, molecule);

				EditUtil.getXYZCoords(newAtom.vert_world,
						moleculeAtoms.get(ref1), a);

				molecule.addAtom(newAtom);

				break;
			case 2:

				if (ref1 >= atomCount || ref2 >= atomCount) {
					throw new IOException("Invalid Z Matrix");
				}

				newAtom = new Atom(atomName, molecule);
				EditUtil.getXYZCoords(newAtom.vert_world,
						moleculeAtoms.get(ref1), a,
						moleculeAtoms.get(ref2), b);

				molecule.addAtom(newAtom);

				break;
			default:

				if (ref1 >= atomCount || ref2 >= atomCount
						|| ref3 >= atomCount) {
					throw new IOException("Invalid Z Matrix");
				}

				newAtom = new Atom(atomName, molecule);
				EditUtil.getXYZCoords(newAtom.vert_world,
						moleculeAtoms.get(ref1), a,
						moleculeAtoms.get(ref2), b,
						moleculeAtoms.get(ref3), d);

				molecule.addAtom(newAtom);
			}

			// atomCount is both the row index stored in atomNames and the bound used in the
			// reference checks.
			atomCount++;

			line = br.readLine();
		}

		// Parse other atom data from connectivity table
		if (doReadConnectivity) {
			GaussianConnectivityFormat connectivityFormat = new GaussianConnectivityFormat();
			sr.reset();
			connectivityFormat.load(sr, model);
		}
		// The deferred updates run once here, after every atom has been added.
		molecule.setAutoUpdate(true);
		molecule.getGraph().update();
		molecule.getZMatrix().update();
		molecule.notifyObservers();
	}

	public void save(Writer output, Model model) throws IOException {
		Molecule molecule = model.getMolecule();
		BufferedWriter bw = new BufferedWriter(output);
		// Counters and the map start empty so names run from B1, A1 and D1 on each save and no
		// values from an earlier load or save are printed.
		bondLengthVariables = 0;
		bondAngleVariables = 0;
		dihedralAngleVariables = 0;
		variables.clear();

		// The header matches what load skips: the '#' route line plus four more lines.
		if (getOption("writeHeader").equalsIgnoreCase("true")) {
			bw.write("# HF/3-21G");
			bw.newLine();
			bw.newLine();
			bw.write("Exported molecule");
			bw.newLine();
			bw.newLine();
			bw.write("0  1");
			bw.newLine();
		}

		ZMatrixDescription description = molecule.getZMatrix();

		Atom atom, atom_ref1, atom_ref2, atom_ref3;

		for (int i = 0; i < description.size(); i++) {
			ZMatrixEntry entry = description.getEntry(i);
			atom = entry.atom;
			atom_ref1 = entry.atom2;
			atom_ref2 = entry.atom3;
			atom_ref3 = entry.atom4;

			if (atom != null) {
				// A carbon in row 3 is written as 'C3' padded to 5 characters, or as 'C' padded to
				// 3.
				if (appendAtomIndex)
					bw.write(FormatUtil.padValue(atom.atomProperties.symbol
							+ Integer.toString(i + 1), 5,
							FormatUtil.LeftJustified));
				else
					bw.write(FormatUtil.padValue(atom.atomProperties.symbol, 3,
							FormatUtil.LeftJustified));
			}

			// Each reference column is the referenced atom's 1-based row followed by the variable
			// name, e.g. '   1' then '    B1'.
			if (atom_ref1 != null) {
				bw.write(FormatUtil.padValue(description.indexOf(atom_ref1) + 1,
						4, FormatUtil.RightJustified));

				double length = EditUtil.getBondLength(atom, atom_ref1);
				// The counters are instance fields reset at the start of each save, so numbering
				// starts again from 1.
				entry.lengthVar = "B" + (++bondLengthVariables);

				// For scanned coordinates the variable holds the scan start value rather than the
				// current geometry; writeVariables adds the matching step line.
				if (entry.opt_length == ZMatrixEntry.scan1
						|| entry.opt_length == ZMatrixEntry.scan2) {
					variables.put(entry.lengthVar, FormatUtil.padValue(
							entry.lengthScan_start, 13,
							FormatUtil.RightJustified));
				} else {
					variables.put(entry.lengthVar, FormatUtil.padValue(length,
							13, FormatUtil.RightJustified));
				}

				bw.write(FormatUtil.padValue(entry.lengthVar, 6,
						FormatUtil.RightJustified));
			}

			if (atom_ref2 != null) {
				bw.write(FormatUtil.padValue(
						description.indexOf(atom_ref2) + 1, 4,
						FormatUtil.RightJustified));

				double angle = EditUtil.getBondAngle(atom, atom_ref1, atom_ref2);
				// Angle names count only rows with a second reference, so A1 belongs to the third
				// row.
				entry.angleVar = "A" + (++bondAngleVariables);

				if (entry.opt_angle == ZMatrixEntry.scan1
						|| entry.opt_angle == ZMatrixEntry.scan2) {
					variables.put(entry.angleVar, FormatUtil.padValue(
							entry.angleScan_start, 13,
							FormatUtil.RightJustified));
				} else {
					variables.put(entry.angleVar, FormatUtil.padValue(angle,
							13, FormatUtil.RightJustified));
				}

				bw.write(FormatUtil.padValue(entry.angleVar, 6,
						FormatUtil.RightJustified));
			}

			if (atom_ref3 != null) {
				bw.write(FormatUtil.padValue(
						description.indexOf(atom_ref3) + 1, 4,
						FormatUtil.RightJustified));

				double dihedral = EditUtil.getDihedralAngle(atom, atom_ref1,
						atom_ref2, atom_ref3);
				// Likewise D1 belongs to the fourth row, the first with three references.
				entry.dihedralVar = "D" + (++dihedralAngleVariables);

				if (entry.opt_dihedral == ZMatrixEntry.scan1
						|| entry.opt_dihedral == ZMatrixEntry.scan2) {
					variables.put(entry.dihedralVar, FormatUtil.padValue(
							entry.dihedralScan_start, 13,
							FormatUtil.RightJustified));
				} else {
					variables.put(entry.dihedralVar, FormatUtil.padValue(
							dihedral, 13, FormatUtil.RightJustified));
				}

				bw.write(FormatUtil.padValue(entry.dihedralVar, 6,
						FormatUtil.RightJustified));
			}

			bw.newLine();
		}

		// Written after all rows so the variable block follows the Z-matrix, with every name
		// assigned above now in the map.
		writeVariables(bw, variables, molecule);

		bw.flush();
	}

	/**
	 * A number token is used as is, a word is looked up in variables, and a '-' token negates the
	 * variable read next, so with B1=1.5 the text '-B1' gives -1.5. Unknown names and other token
	 * types throw IOException.
	 */
	private double parseToken(StreamTokenizer tokenizer,
			HashMap<String, Object> variables) throws IOException {
		int sign = 1;
		Double value;

		switch (tokenizer.ttype) {
		default:
			throw new IOException("Invalid Z Matrix");
		case StreamTokenizer.TT_WORD:
			value = (Double) variables.get(tokenizer.sval);

			if (value == null) {
				throw new IOException("Undefined variable: " + tokenizer.sval);
			}

			return sign * value.doubleValue();
		case StreamTokenizer.TT_NUMBER:
			return tokenizer.nval;
		case 45:
		}

		// A leading minus sign negates the variable that follows
		sign = -1;
		tokenizer.nextToken();

		value = (Double) variables.get(tokenizer.sval);

		if (value == null) {
			throw new IOException("Undefined variable: " + tokenizer.sval);
		}

		return sign * value.doubleValue();
	}

	/**
	 * Accepts a reference as a label from atomNames or as a 1-based row number and returns a
	 * 0-based index: '1' gives 0, and a label recorded for row 1 gives 1.
	 */
	private int parseAtomName(StreamTokenizer tokenizer,
			HashMap<String, Integer> atomNames) throws IOException {
		int value = 0;

		switch (tokenizer.ttype) {
		default:
			throw new IOException("Invalid Z Matrix");
		case StreamTokenizer.TT_WORD:
			Integer atomIndex = atomNames.get(tokenizer.sval);

			if (atomIndex == null) {
				throw new IOException("Undefined atom name: " + tokenizer.sval);
			}

			value = atomIndex;

			break;
		case StreamTokenizer.TT_NUMBER:
			value = (int) tokenizer.nval - 1;
		}

		return value;
	}

	/**
	 * Peeks one character and restores the position; true only for an empty line starting with
	 * '\n' or '\r', false for text and for end of input, where nothing was read so no reset is
	 * made.
	 */
	private boolean isBlankLine(Reader reader) throws IOException {
		boolean result = true;
		reader.mark(1);

		int ch = reader.read();

		if (ch == '\n' || ch == '\r') {
			result = true;
		} else {
			result = false;
		}

		if (ch != -1)
			reader.reset();

		return result;
	}

	/**
	 * Skips lines until one containing 'variables' or a blank line, then parses 'name value' or
	 * 'name=value' lines until a blank line, '$' or end of input. The caller's reader is marked on
	 * entry and reset before each return.
	 */
	private void readVariables(Reader reader, HashMap<String, Object> variables)
			throws IOException {
		variables.clear();
		reader.mark(0);

		BufferedReader br = new BufferedReader(reader);
		String line;

		while (!isBlankLine(br)) {
			line = br.readLine();

			// Input ended without a variable block; the map stays empty and the reader goes back
			// to its mark.
			if (line == null) {
				reader.reset();
				return;
			} else if (line.toLowerCase().indexOf("variables") != -1) {
				// Got the VARIABLES line
				break;
			}
		}

		// Skip a blank line that follows the VARIABLES line.
		if (isBlankLine(br))
			br.readLine();

		// With line ends significant, an empty line shows up as an immediate TT_EOL and ends the
		// block.
		StreamTokenizer tokenizer = new StreamTokenizer(br);

		tokenizer.whitespaceChars('=', '=');
		tokenizer.eolIsSignificant(true);

		int ch;

		do {
			ch = tokenizer.nextToken();

			if (ch == StreamTokenizer.TT_EOF || ch == StreamTokenizer.TT_EOL
					|| ch == '$') {
				break;
			}

			String varName = tokenizer.sval;
			tokenizer.nextToken();
			// Only the first number after the name is kept; 'B1 = 1.09 F' stores 1.09 and the loop
			// below drops 'F'.
			variables.put(varName, new Double(tokenizer.nval));

			while (tokenizer.nextToken() != StreamTokenizer.TT_EOL) {
				// stay here until we hit the end of line
			}
		} while (true);

		reader.reset();
	}

	/**
	 * Values must be Strings, as save stores them; values left as Doubles by load would fail the
	 * cast.
	 */
	protected void writeVariables(Writer writer,
			final HashMap<String, Object> variables, Molecule molecule)
			throws IOException {
		String temp;
		boolean needBlank;
		boolean writeEquals = getOption("writeEqualsSign").equalsIgnoreCase(
				"true");

		BufferedWriter bw = new BufferedWriter(writer);
		bw.newLine();

		ArrayList<String> var_collection = new ArrayList<String>();
		var_collection.addAll(variables.keySet());

		// Orders names so all B come first, then A, then D, each by numeric suffix: B2, A1, B1, D1
		// becomes B1, B2, A1, D1. Each name must be one letter followed by an integer, or parseInt
		// throws.
		new QuickSort<String>() {
			protected int compare(String a, String b) {

				String name1 = a.toUpperCase();
				String name2 = b.toUpperCase();
				int ch1 = name1.charAt(0);
				int ch2 = name2.charAt(0);

				int id1 = Integer.parseInt(a.substring(1));
				int id2 = Integer.parseInt(b.substring(1));

				if (ch1 != ch2) {
					if (ch1 == 'B')
						return -1;
					else if (ch1 == 'A' && ch2 == 'D')
						return -1;
					else
						return 1;
				} else {
					if (id1 < id2)
						return -1;
					else
						return 1;
				}
			}
		}.sort(var_collection);

		String new_name;

		for (int i = 0; i < var_collection.size(); i++) {
			new_name = var_collection.get(i);
			temp = (String) variables.get(new_name);

			// Without the equals sign the 13-wide right-justified value still leaves spaces after
			// the name.
			if (writeEquals)
				bw.write(new_name + "=" + temp);
			else
				bw.write(new_name + temp);

			bw.newLine();
		}

		bw.flush();

		if (writeRedundantInternals == false)
			return;

		// A single blank line separates the variable list from the first row with any non-optimize
		// setting; needBlank makes it appear at most once.
		needBlank = true;
		ZMatrixDescription description = molecule.getZMatrix();
		Atom atom, atom_ref1, atom_ref2, atom_ref3;

		for (int i = 0; i < description.size(); i++) {
			ZMatrixEntry entry = description.getEntry(i);
			atom = entry.atom;
			atom_ref1 = entry.atom2;
			atom_ref2 = entry.atom3;
			atom_ref3 = entry.atom4;

			if (needBlank
					&& (entry.opt_length != ZMatrixEntry.optimize
							|| entry.opt_angle != ZMatrixEntry.optimize || entry.opt_dihedral != ZMatrixEntry.optimize)) {
				bw.newLine();
				needBlank = false;
			}

			// The row guards limit fixed lines to rows that have that coordinate; a fixed bond
			// reads e.g. '3    1    F' with 1-based rows.
			if (entry.opt_length == ZMatrixEntry.fix && i > 0) {
				bw.write(FormatUtil.padValue(description.indexOf(atom) + 1, 4,
						FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(
								description.indexOf(atom_ref1) + 1, 4,
								FormatUtil.LeftJustified) + " F");
				bw.newLine();
			}

			if (entry.opt_angle == ZMatrixEntry.fix && i > 1) {
				bw.write(FormatUtil.padValue(description.indexOf(atom) + 1, 4,
						FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(
								description.indexOf(atom_ref1) + 1, 4,
								FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(
								description.indexOf(atom_ref2) + 1, 4,
								FormatUtil.LeftJustified) + " F");
				bw.newLine();
			}

			if (entry.opt_dihedral == ZMatrixEntry.fix && i > 2) {
				bw.write(FormatUtil.padValue(description.indexOf(atom) + 1, 4,
						FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(
								description.indexOf(atom_ref1) + 1, 4,
								FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(
								description.indexOf(atom_ref2) + 1, 4,
								FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(
								description.indexOf(atom_ref3) + 1, 4,
								FormatUtil.LeftJustified) + " F");
				bw.newLine();
			}

			// Scan lines give the step count and step size: start 1.0, stop 1.5 and 5 steps write
			// 5 then 0.1.
			if (entry.opt_length == ZMatrixEntry.scan1
					|| entry.opt_length == ZMatrixEntry.scan2) {
				double diff = entry.lengthScan_stop - entry.lengthScan_start;
				bw.write(FormatUtil.padValue(description.indexOf(atom) + 1, 4,
						FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(
								description.indexOf(atom_ref1) + 1, 4,
								FormatUtil.LeftJustified)
						+ " S "
						+ FormatUtil.padValue(entry.lengthScan_steps, 4,
								FormatUtil.LeftJustified)
						+ FormatUtil.padValue(diff / entry.lengthScan_steps, 7,
								FormatUtil.LeftJustified));
				bw.newLine();
			}

			if (entry.opt_angle == ZMatrixEntry.scan1
					|| entry.opt_angle == ZMatrixEntry.scan2) {
				double diff = entry.angleScan_stop - entry.angleScan_start;
				bw.write(FormatUtil.padValue(description.indexOf(atom) + 1, 4,
						FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(
								description.indexOf(atom_ref1) + 1, 4,
								FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(
								description.indexOf(atom_ref2) + 1, 4,
								FormatUtil.LeftJustified) + " S "
						+ FormatUtil.padValue(entry.angleScan_steps, 4,
								FormatUtil.LeftJustified)
						+ FormatUtil.padValue(diff / entry.angleScan_steps, 7,
								FormatUtil.LeftJustified));
				bw.newLine();
			}

			if (entry.opt_dihedral == ZMatrixEntry.scan1
					|| entry.opt_dihedral == ZMatrixEntry.scan2) {
				double diff = entry.dihedralScan_stop
						- entry.dihedralScan_start;
				bw.write(FormatUtil.padValue(description.indexOf(atom) + 1, 4,
						FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(
								description.indexOf(atom_ref1) + 1, 4,
								FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(
								description.indexOf(atom_ref2) + 1, 4,
								FormatUtil.LeftJustified)
						+ " "
						+ FormatUtil.padValue(
								description.indexOf(atom_ref3) + 1, 4,
								FormatUtil.LeftJustified)
						+ " S "
						+ FormatUtil.padValue(entry.dihedralScan_steps, 4,
								FormatUtil.LeftJustified)
						+ FormatUtil.padValue(diff / entry.dihedralScan_steps,
								7, FormatUtil.LeftJustified));
				bw.newLine();
			}
		}

		bw.flush();
	}

}
