package net.brivomex.applet.translator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.ArrayList;

import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.applet.zmatrix.ZMatrixDescription;
import net.brivomex.applet.zmatrix.ZMatrixEntry;

/**
 * Each row holds four 1-based atom indices, where 0 means no atom.
 */
public class ZMatrixFormat extends Translator {

	/**
	 * Load the z-matrix connectivity into the model
	 *
	 * @param reader         The Reader object desired
	 * @param model         The Database to load the data into
	 */
	public void load(Reader reader, Model model) throws IOException {

		Molecule molecule = model.getMolecule();

		BufferedReader in = new BufferedReader(reader);
		StreamTokenizer st = new StreamTokenizer(in);

		ZMatrixDescription zmatrix = molecule.getZMatrix();
		// Indices resolve against the molecule's atom list, so atoms must already be loaded. An
		// index past the list end throws.
		ArrayList atome_ptr = molecule.getAtoms();

		// Entries from the file replace the existing z-matrix entirely.
		zmatrix.reset();

		while (true) {
			Atom a, b, c, d;
			int itoken = st.nextToken();
			if (itoken == StreamTokenizer.TT_EOF)
				break;
			// Token types are not checked. Each value is truncated to an int.
			int i1 = (int)st.nval;        // Atom 1 (may be zero)
			itoken = st.nextToken();
			int i2 = (int)st.nval;        // Atom 2 (may be zero)
			itoken = st.nextToken();
			int i3 = (int)st.nval;        // Atom 3 (may be zero)
			itoken = st.nextToken();
			int i4 = (int)st.nval;        // Atom 4 (may be zero)
			a = (i1 > 0 ? (Atom)atome_ptr.get(i1-1) : null);
			b = (i2 > 0 ? (Atom)atome_ptr.get(i2-1) : null);
			c = (i3 > 0 ? (Atom)atome_ptr.get(i3-1) : null);
			d = (i4 > 0 ? (Atom)atome_ptr.get(i4-1) : null);
			ZMatrixEntry entry = new ZMatrixEntry();
			entry.atom = a;
			entry.atom2 = b;
			entry.atom3 = c;
			entry.atom4 = d;
			zmatrix.addEntry(entry);
		}

		molecule.getGraph().update();
		// A file with no rows falls back to update() rather than leaving the z-matrix empty.
		if (zmatrix.size() == 0)
			zmatrix.update();

	}

	/**
	 * Save the model to an external device
	 *
	 * @param writer                        The Writer object desired
	 * @param model                        The Database containing all of the *current* relevant data
	 */
	public void save(Writer writer, Model model) throws IOException {

		Molecule molecule = model.getMolecule();

		BufferedWriter out = new BufferedWriter(writer);

		ZMatrixDescription zmatrix = molecule.getZMatrix();

		for (int i=0; i<zmatrix.size(); i++) {
			ZMatrixEntry zentry = zmatrix.getEntry(i);

			// Indices are z-matrix positions plus one, left-justified in six columns.
			out.write(FormatUtil.padValue(zmatrix.indexOf(zentry.atom)+1, 6, FormatUtil.LeftJustified));
			out.write(FormatUtil.padValue(zmatrix.indexOf(zentry.atom2)+1, 6, FormatUtil.LeftJustified));
			out.write(FormatUtil.padValue(zmatrix.indexOf(zentry.atom3)+1, 6, FormatUtil.LeftJustified));
			out.write(FormatUtil.padValue(zmatrix.indexOf(zentry.atom4)+1, 6, FormatUtil.LeftJustified));

			out.newLine();
		}

		out.flush();

	}

}
