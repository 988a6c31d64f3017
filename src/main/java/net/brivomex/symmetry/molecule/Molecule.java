/*
 * Keeps a molecule's atoms in one list that callers read and change directly.
 */
package net.brivomex.symmetry.molecule;

import java.util.ArrayList;

public class Molecule {
    private ArrayList<Atom> atoms = new ArrayList<Atom>();

    public ArrayList<Atom> getAtoms() {
        return atoms;
    }
}
