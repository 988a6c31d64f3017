/*
 * Builds a molecule of charge-coloured spheres from an encoded list: one PartialChargeAtom per
 * entry, each copied from the matching atom of the given molecule.
 */
package net.brivomex.applet.scenery.properties;

import java.util.ArrayList;

import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.FormatUtil;

public class PartialCharge extends Molecule {
  
  /**
   * Entries are colon-separated, and each is split on commas. The first field is a 1-based atom
   * number and the third is the charge; the second is never read. An atom number of 0 or above the
   * atom count makes get throw.
   */
  public PartialCharge( String encoded, Molecule molecule ) {
    ArrayList<String> tokens = FormatUtil.split(encoded, ':');
    
    
    ArrayList<Atom> atoms = molecule.getAtoms();
    
    
    for (int i = 0; i < tokens.size(); i++) {
      ArrayList<String> entries = FormatUtil.split(tokens.get(i),',');
     
      int offset = 0;
      int atomno = Integer.valueOf( entries.get(offset+0) ).intValue();
      double partialCharge = Double.valueOf( entries.get(offset+2) ).doubleValue();
      
      Atom atom = atoms.get(atomno-1);
      
      PartialChargeAtom a = new PartialChargeAtom(atom, partialCharge);
      addAtom(a);
    }
    
  }
  
  @Override
  public void setDisplayAtoms( boolean state ) {
    // Only records the flag.
    displayAtoms = state;
  }
}
