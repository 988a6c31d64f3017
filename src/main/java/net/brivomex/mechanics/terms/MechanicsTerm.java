package net.brivomex.mechanics.terms;

import java.util.ArrayList;

import net.brivomex.mechanics.main.ForceField;
import net.brivomex.mechanics.molecule.Atom;
import net.brivomex.mechanics.molecule.Molecule;

/**
 * Superclass of all classes representing a molecular mechanics term
 *  in the force field. The force field and molecule are shared by all terms.
 */

public abstract class MechanicsTerm {
    /**
     * Shared by every term, so setForceField must be called before any term is built or evaluated.
     */
    protected static ForceField forceField;
    protected static Molecule molecule;
    /**
     * Filled on the first ring lookup and then reused by all terms until setMolecule.
     */
    private static ArrayList<ArrayList<Atom>> rings;

    public static void setForceField(ForceField ff) {
        forceField = ff;
    }

    public static void setMolecule(Molecule mol) {
        molecule = mol;
        rings = null;
    }

    public abstract double evaluate();

    public static double getMass(Atom atom) {
        return forceField.mass[atom.atom_class];
    }

    /**
     * Size of the smallest ring holding every non-null atom given, or 0 if no ring does. Pass null
     * for a3 or a4 to test fewer atoms.
     */
    protected int getRingSizeContaining(Atom a1, Atom a2, Atom a3, Atom a4) {
        if (rings == null) {
            rings = molecule.getGraph().getRings();
        }
        int minSize = 0;
        for (int i = 0; i < rings.size(); i++) {
            ArrayList<Atom> ring = rings.get(i);
            if (ring.contains(a1) && ring.contains(a2)) {
                if (a3 == null || ring.contains(a3)) {
                    if (a4 == null || ring.contains(a4)) {
                        // 0 means no ring found yet, so it is raised before taking the minimum.
                        if (minSize == 0)
                        {
                            minSize = 9999;
                        }
                        minSize = Math.min(minSize, ring.size());
                    }
                }
            }
        }
        return minSize;
    }


}
