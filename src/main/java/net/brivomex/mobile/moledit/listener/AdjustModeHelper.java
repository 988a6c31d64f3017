/*
 * Handles adjust-mode gestures on the molecule view. A drag draws a red rectangle on the overlay,
 * and releasing it replaces the selection with what lies inside. A tap toggles the nearest object
 * or clears the selection, and a double tap selects a whole bonded fragment. Every handler
 * rebuilds and redraws the view, and all except the drag handler refresh the status bar.
 */
package net.brivomex.mobile.moledit.listener;

import java.util.ArrayList;

import net.brivomex.applet.graph.molecule.MoleculeGraph;
import net.brivomex.applet.scenery.SelectableScenery;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Bond;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.mobile.moledit.controller.MolViewController;
import net.brivomex.mobile.moledit.view.StatusBarHelper;

public class AdjustModeHelper {
    final private float SELECTION_RECT_WIDTH = 3.0f;
    /**
     * Packs ARGB bytes: alpha 255, red 255, green 0, blue 0 gives opaque red, 0xFFFF0000.
     */
    final private static int SELECTION_RECT_COLOR = (255 << 24) | (255 << 16) | (0 << 8) | (0 << 0);

    private MolViewController.MolViewInterface molView;
    private StatusBarHelper.StatusBarInterface statusBar;

    public AdjustModeHelper(MolViewController.MolViewInterface molView, StatusBarHelper.StatusBarInterface statusBar) {
        this.molView = molView;
        this.statusBar = statusBar;
    }

    public void handleSelectionDrag(int x1, int y1, int x2, int y2) {
        // While dragging only the overlay changes; the selection is untouched until release.
        molView.getOverlayView().drawRectangle(x1, y1, x2, y2, SELECTION_RECT_WIDTH, SELECTION_RECT_COLOR);
        molView.drawView();
    }

    public void handleSelectionDragRelease(int x1, int y1, int x2, int y2) {
        Molecule molecule = molView.getModel().getMolecule();
        // Deselecting first makes the rectangle replace the selection rather than extend it.
        molecule.deselectAll();
        molecule.selectRectangle(x1, y1, x2, y2);

        // Clearing the overlay stops the rectangle from lingering after release.
        molView.getOverlayView().clear();

        molView.rebuildView();
        molView.drawView();
        statusBar.updateStatusText(molecule, "Adjust");
    }

    public void handleMouseUp(int x, int y) {
        Molecule molecule = molView.getModel().getMolecule();

        SelectableScenery object = molecule.getObjectNearest(x, y, molView.getPerspective());

        // A tap on empty space clears everything; a tap on an object flips only that object.
        if (object == null) {
            molecule.deselectAll();
        }
        else {
            object.setSelected(!object.isSelected());
        }

        molView.rebuildView();
        molView.drawView();
        statusBar.updateStatusText(molecule, "Adjust");
    }

    public void handleDoubleClick(int x, int y) {
        Molecule molecule = molView.getModel().getMolecule();

        SelectableScenery object = molecule.getObjectNearest(x, y, molView.getPerspective());

        // A double tap on empty space selects all. On an object, the selection is reset to that
        // object and then spread through its bonds.
        if (object == null) {
            molecule.selectAll();
        }
        else {
            molecule.deselectAll();
            object.setSelected(true);

            selectMolecule();
        }

        molView.rebuildView();
        molView.drawView();
        statusBar.updateStatusText(molecule, "Adjust");
    }

    /**
     * Starts from every selected atom and spreads the selection through the bond graph.
     */
    private void selectMolecule() {
        Molecule molecule = molView.getModel().getMolecule();

        ArrayList atoms = molecule.getSelection(Atom.class);
        MoleculeGraph graph = molecule.getGraph();

        for (int i = 0; i < atoms.size(); i++) {
            selectAttached((Atom)atoms.get(i), molecule, graph);
        }
    }

    /**
     * Depth-first walk: it marks the bond to each neighbour, then recurses only into neighbours
     * not yet selected, so each atom is expanded once and rings end the walk.
     */
    private void selectAttached(Atom atom, Molecule molecule, MoleculeGraph graph) {
        int valenceCount = graph.getSubstituentCount(atom);
        Atom substituents[] = graph.getSubstituents(atom);

        for (int k = 0; k < valenceCount; k++) {
            Bond bond = molecule.getBondBetween(atom, substituents[k]);

            bond.setSelected(true);

            if (substituents[k].isSelected() == false) {
                substituents[k].setSelected(true);
                selectAttached(substituents[k], molecule, graph);
            }
        }
    }
}
