/*
 * Turns build-mode gestures into molecule edits. A tap replaces the nearest atom with the default
 * element or adds a new default atom. A drag bonds two atoms, creating an atom at any end that
 * hits none, or cycles the order of an existing bond. Screen points become world coordinates
 * through the perspective's inverse transform, at a depth taken from the molecule centroid or a
 * hit atom. The undo buffer archives the model before each edit.
 */
package net.brivomex.mobile.moledit.listener;

import net.brivomex.applet.graph.molecule.MoleculeGraph;
import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.SelectableScenery;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Bond;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.CleanupUtil;
import net.brivomex.mobile.gl.GLPerspective;
import net.brivomex.mobile.moledit.controller.MolViewController;

public class BuildModeHelper {
    private MolViewController.MolViewInterface molView;

    public BuildModeHelper(MolViewController.MolViewInterface molView) {
        this.molView = molView;
    }

    public void handleClick(int x, int y) {
        Model model = molView.getModel();
        Molecule molecule = model.getMolecule();

        GLPerspective perspective = molView.getPerspective();

        SelectableScenery scenery = molecule.getObjectNearest(x, y, perspective);

        // Archives before the edit, so a tap on empty space is still undoable as an atom addition.
        molView.getUndoBuffer().archiveModelForUndo();

        // A bond or nothing under the tap falls through to adding a new atom.
        if (scenery instanceof Atom) {
            // Replace this atom
            molecule.replaceAtom((Atom)scenery, molView.getDefaultAtom());
        }
        else {
            addDefaultAtomAt(x, y);
        }

        molView.rebuildView();
        molView.drawView();
    }

    public void handleDrag(int x1, int y1, int x2, int y2) {
        Molecule molecule = molView.getModel().getMolecule();
        GLPerspective perspective = molView.getPerspective();
        SelectableScenery scenery1 = molecule.getObjectNearest(x1, y1, perspective);
        SelectableScenery scenery2 = molecule.getObjectNearest(x2, y2, perspective);

        // Depth for a new end atom starts at the centroid depth and is replaced by the depth of
        // whichever end atom was hit; if both ends hit, atom2's depth wins but no atom is added.
        int zVal = (int) molecule.getProjectedCentroid().z;
        Atom atom1 = null, atom2 = null;


        if (scenery1 instanceof Atom) {
            atom1 = (Atom)scenery1;
            zVal = (int) atom1.vert_projected.z;
        }

        if (scenery2 instanceof Atom) {
            atom2 = (Atom)scenery2;
            zVal = (int) atom2.vert_projected.z;
        }

        // A drag with neither end on an atom does nothing and records no undo entry.
        if (atom1 == null && atom2 == null) return;

        molView.getUndoBuffer().archiveModelForUndo();

        if (atom1 == null) {
            atom1 = addDefaultAtomAt(x1, y1);
        }
        if (atom2 == null) {
            // The end atom is placed at zVal, so it lies at the depth of the atom the drag started
            // from.
            atom2 = addDefaultAtomAt(x2, y2, zVal);
        }

        // A drag that starts and ends on the same atom changes nothing, though the undo entry was
        // already recorded.
        if (atom1 != atom2) {
            Bond bond = molecule.getBondBetween(atom1, atom2);

            if (bond == null) {
                // A hydrogen that already has one bond gets an order-0 bond instead of a single
                // bond.
                if (isSaturatedH(atom1) || isSaturatedH(atom2)) {
                    molecule.addBond(atom1, atom2, 0);
                }
                else {
                    molecule.addBond(atom1, atom2, 1);
                }
            }
            else {
                // Repeated drags cycle the order 0→1→2→3→0.
                if (bond.getBondOrder() < 3) {
                    bond.setBondOrder(bond.getBondOrder() + 1);
                }
                else {
                    bond.setBondOrder(0);
                }
            }

        }

        molView.rebuildView();
        molView.drawView();
    }

    public Coordinates getWorldClickPosition(double x, double y) {
        Model model = molView.getModel();
        Molecule molecule = model.getMolecule();

        double zVal;

        if (molecule.getAtoms().size() > 0) {
            zVal = molecule.getProjectedCentroid().z;
        }
        else {
            // An empty molecule has no centroid, so a fixed depth of 990 is used.
            zVal = 990.0;
        }

        return getWorldClickPosition(x, y, zVal);
    }

    public Coordinates getWorldClickPosition(double x, double y, double offset) {
        Perspective P = molView.getPerspective();

        // The offset is passed as the screen-space z of the click before inverting the projection.
        Coordinates clickPoint = new Coordinates(x, y, offset);
        Coordinates targetPoint = new Coordinates();
        P.inverseTransform(clickPoint, targetPoint);

        return targetPoint;
    }

    private Atom addDefaultAtomAt(double x, double y, double zVal) {
        Coordinates targetPoint = getWorldClickPosition(x, y, zVal);
        Model model = molView.getModel();
        Molecule molecule = model.getMolecule();

        return molecule.addAtom(molView.getDefaultAtom(), targetPoint.x, targetPoint.y, targetPoint.z);
    }

    private Atom addDefaultAtomAt(double x, double y) {
        Coordinates targetPoint = getWorldClickPosition(x, y);

        Model model = molView.getModel();
        Molecule molecule = model.getMolecule();
        Perspective perspective = molView.getPerspective();

        // For the first atom only, the perspective origin is set to (0, 0, z) at that atom's
        // depth.
        if (molecule.getAtoms().size() == 0) {
            perspective.setOrigin(new Coordinates(0, 0, targetPoint.z));
        }

        return molecule.addAtom(molView.getDefaultAtom(), targetPoint.x, targetPoint.y, targetPoint.z);
    }

    private boolean isSaturatedH(Atom atom) {
        MoleculeGraph graph = molView.getModel().getMolecule().getGraph();

        // True only for hydrogen (atomic number 1) whose valence count is exactly 1.
        return (atom.atomProperties.atomicNumber == 1) && (CleanupUtil.getValenceCount(atom, graph) == 1);
    }
}
