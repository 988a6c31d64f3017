/*
 * Moves the selected atoms by a world-space vector built from the drag's pixel deltas. A normal
 * drag moves along the screen right and down axes, while a shift drag turns vertical motion into
 * movement along the viewing axis. The same translation is applied to each selected atom's world
 * position, then the view is rebuilt and redrawn.
 */
package net.brivomex.mobile.moledit.listener;

import java.util.ArrayList;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.transformation.Translation;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.mobile.gl.GLPerspective;
import net.brivomex.mobile.moledit.controller.MolViewController;

public class TranslateSelectionModeHelper {
    private Translation tempTranslation = new Translation(0, 0, 0);
    private MolViewController.MolViewInterface molView;

    public TranslateSelectionModeHelper(MolViewController.MolViewInterface molView) {
        this.molView = molView;

    }

    public void handleDrag(int x1, int y1, int x2, int y2, boolean shiftKeyDown) {
        GLPerspective P = molView.getPerspective();
        // A drag the full viewport height moves 2 units; for example, a 50-pixel drag on a
        // 500-pixel viewport moves 0.2.
        double step = 2.0 / P.getViewportHeight();

        Coordinates right = P.getScreenXAxis();
        Coordinates down = P.getScreenYAxis();
        Coordinates into = P.getScreenZAxis();

        double xTurn, yTurn, zTurn;
        xTurn = yTurn = zTurn = 0;

        Molecule molecule = molView.getModel().getMolecule();

        ArrayList row = molecule.getSelection(Atom.class);
        int n = row.size();

        Coordinates translationVec = new Coordinates();
        for (int i = 0; i < n; i++) {
            Atom atom = (Atom)row.get(i);
            Coordinates.add(translationVec, atom.vert_projected, translationVec);
        }
        Coordinates.mult(translationVec, 1.0 / (double) n, translationVec);

        if (shiftKeyDown) {
            zTurn = (y1 - y2) * step;
        }
        else {
            // Example on a 500-pixel viewport: a drag from (100,200) to (150,180) gives xTurn = 50
            // × 0.004 = 0.2 and yTurn = 20 × 0.004 = 0.08.
            xTurn = (x2 - x1) * step;
            yTurn = (y1 - y2) * step;
        }

        // Combines the screen-axis amounts into one world-space displacement.
        double xDir = xTurn * right.x + yTurn * down.x + zTurn * into.x;
        double yDir = xTurn * right.y + yTurn * down.y + zTurn * into.y;
        double zDir = xTurn * right.z + yTurn * down.z + zTurn * into.z;

        tempTranslation.initTranslation(xDir, yDir, zDir);

        // Every selected atom gets the same shift, so the selection keeps its shape.
        for (int i = 0; i < n; i++) {
            Atom atom = (Atom)row.get(i);
            tempTranslation.transform(atom.vert_world, atom.vert_world);
        }

        molView.rebuildView();
        molView.drawView();
    }
}
