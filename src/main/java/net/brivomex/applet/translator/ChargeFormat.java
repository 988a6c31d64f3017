/*
 * Reads and writes per-atom charge rows, where each row holds an integer charge and an optional
 * second integer kept as the atom's hybridization. Save writes the rows back in z-matrix order,
 * each value left-justified in width 3.
 */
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

public class ChargeFormat extends Translator {

  @Override
public void load(Reader in, Model model) throws IOException
  {		
	Molecule molecule = model.getMolecule();

    BufferedReader br = new BufferedReader(in);
    StreamTokenizer st = new StreamTokenizer(br);
    // Line ends are reported so that a row holding only a charge can be told apart from one with a
    // second value.
    st.eolIsSignificant(true);

    int n = 0;
    ArrayList<Atom> atoms = molecule.getAtoms();

    while (st.nextToken() != StreamTokenizer.TT_EOF) {

      if (st.ttype == StreamTokenizer.TT_EOL) {
	// TODO: warn user?
	continue;
      }

      int charge = (int) st.nval;
      st.nextToken();
      int iOpt;
      // If the token after the charge is already the line end, the second value is 0; otherwise it
      // is read and the line end after it is consumed.
      if (st.ttype != StreamTokenizer.TT_EOL) {
	iOpt = (int) st.nval;
	st.nextToken();
      } else {
	iOpt = 0;
      }

      // Row n sets the nth atom of getAtoms; a row beyond the last atom makes get throw
      // IndexOutOfBoundsException.
      Atom atom = atoms.get(n++);
      atom.charge = charge;
      atom.hybridization = iOpt;
    }
  }

  @Override
public void save(Writer out, Model model) throws IOException
  {
	Molecule molecule = model.getMolecule();
	
    BufferedWriter bw = new BufferedWriter(out);
    Atom atoms[] = molecule.getZMatrix().toArray();

    for (int i = 0; i < atoms.length; i++) {
      bw.write(FormatUtil.padValue(atoms[i].charge, 3, FormatUtil.LeftJustified));
      bw.write(FormatUtil.padValue(atoms[i].hybridization, 3, FormatUtil.LeftJustified));
      bw.newLine();
    }

    bw.flush();
  }

}
