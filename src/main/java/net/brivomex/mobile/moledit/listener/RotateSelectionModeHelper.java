/*
 * Rotates the selected atoms about their centroid as the finger drags. Pixel deltas become angles,
 * a drag the full viewport height giving one full turn. These angles are expressed along the
 * screen axes in world space and turned into one rotation about world x, y and z through the
 * centroid. That rotation moves each selected atom's world position in place.
 */
package net.brivomex.mobile.moledit.listener;

import java.util.ArrayList;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.transformation.Rotation;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.mobile.gl.GLPerspective;
import net.brivomex.mobile.moledit.controller.MolViewController;

public class RotateSelectionModeHelper {
    /**
     * Scratch rotations and COM are reused on every drag event instead of being allocated each
     * time; COM is zeroed at the start of each call.
     */
    private Rotation tempRotation = new Rotation(0, 0, 0, 0, 0, 0, 0);
    private Rotation tempRotation2 = new Rotation(0, 0, 0, 0, 0, 0, 0);
    private MolViewController.MolViewInterface molView;
    private Coordinates COM = new Coordinates();

    public RotateSelectionModeHelper(MolViewController.MolViewInterface molView) {
        this.molView = molView;
    }

    public void handleDrag(int x1, int y1, int x2, int y2, boolean shiftKeyDown) {
        GLPerspective P = molView.getPerspective();

        // Example: an 800-pixel viewport gives 2π/800 rad per pixel, so a 100-pixel drag turns
        // π/4, that is 45 degrees.
        double step = 2.0 * Math.PI / P.getViewportHeight();

        COM.x = COM.y = COM.z = 0;
        Molecule molecule = molView.getModel().getMolecule();
        ArrayList row = molecule.getSelection(Atom.class);

        int n = row.size();

        for (int i = 0; i < row.size(); i++) {
            Coordinates vec = ((Atom)row.get(i)).getCentroid();
            Coordinates.add(vec, COM, COM);
        }
        Coordinates.mult(COM, 1.0 / (double) n, COM);


        Coordinates right = P.getScreenXAxis();
        Coordinates down = P.getScreenYAxis();
        Coordinates into = P.getScreenZAxis();

        double xTurn = 0, yTurn = 0, zTurn = 0;

        // With shift, horizontal motion spins about the viewing axis; otherwise vertical motion
        // tilts about the screen x axis and horizontal motion about the screen y axis.
        if (shiftKeyDown) {
            zTurn = (x2 - x1) * step;
        }
        else {
            xTurn = (y1 - y2) * step;
            yTurn = (x1 - x2) * step;
        }

        // Converts the turn from screen axes into world x, y and z angle components.
        double xAngle = xTurn * right.x + yTurn * down.x + zTurn * into.x;
        double yAngle = xTurn * right.y + yTurn * down.y + zTurn * into.y;
        double zAngle = xTurn * right.z + yTurn * down.z + zTurn * into.z;

        // Composes the x, y and z rotations in that order, all centred on COM.
        tempRotation.initRotation(COM.x, COM.y, COM.z, 1, 0, 0, xAngle);
        tempRotation2.initRotation(COM.x, COM.y, COM.z, 0, 1, 0, yAngle);
        tempRotation.mult(tempRotation2);
        tempRotation2.initRotation(COM.x, COM.y, COM.z, 0, 0, 1, zAngle);
        tempRotation.mult(tempRotation2);

        for (int i = 0; i < n; i++) {
            Atom atom = (Atom)row.get(i);
            tempRotation.transform(atom.vert_world, atom.vert_world);
        }
        molView.rebuildView();
        molView.drawView();
    }
}
