/*
 * Reads and writes bond lists as triples of first atom index, second atom index and bond order,
 * with 1-based indices. Loading adds each bond to the molecule, and saving numbers the atoms by
 * their z-matrix position.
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
import net.brivomex.applet.scenery.molecule.Bond;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.applet.zmatrix.ZMatrixDescription;

public class ConnectionFormat extends Translator {

  @Override
public void load(Reader in, Model model) throws IOException
  {
	Molecule molecule = model.getMolecule();

    BufferedReader br = new BufferedReader(in);
    // Line ends are not significant here, so triples may wrap across lines or share a line; only
    // the order of the tokens matters.
    StreamTokenizer st = new StreamTokenizer(br);
    ArrayList<Atom> atoms = molecule.getAtoms();
    // Auto update stays off while bonds are added; the finally block restores it and rebuilds
    // graph and z-matrix even if a bad row throws midway.
    molecule.setAutoUpdate(false);
    try {
	
    while (st.nextToken() != StreamTokenizer.TT_EOF) {
      int jndx1 = (int) st.nval;
      st.nextToken();
      int jndx2 = (int) st.nval;
      st.nextToken();
      int iOpt = (int) st.nval;

      // A row '1 3 2' bonds atoms 0 and 2 with order 2; an index of 0 or past the atom count makes
      // get throw.
      Atom atom1 = atoms.get(jndx1-1);
      Atom atom2 = atoms.get(jndx2-1);
      
      molecule.addBond(atom1, atom2, iOpt);
    }
    } finally {
    molecule.setAutoUpdate(true);
	molecule.getGraph().update();
	molecule.getZMatrix().update();
    }
  }

  @Override
public void save(Writer out, Model model) throws IOException
  {
	  Molecule molecule = model.getMolecule();
	  
    BufferedWriter bw = new BufferedWriter(out);
    ArrayList<Bond >bonds = molecule.getBonds();
    ZMatrixDescription zmatrix = molecule.getZMatrix();
    
    for (int i = 0; i < bonds.size(); i++) {
      Bond bond = bonds.get(i);

      bw.write(FormatUtil.padValue(zmatrix.indexOf(bond.getAtom1()) + 1, 6, FormatUtil.LeftJustified));
      bw.write(FormatUtil.padValue(zmatrix.indexOf(bond.getAtom2()) + 1, 6, FormatUtil.LeftJustified));
      bw.write(FormatUtil.padValue(bond.getBondOrder(), 6, FormatUtil.LeftJustified));
      bw.newLine();
    }

    bw.flush();
  }

}
