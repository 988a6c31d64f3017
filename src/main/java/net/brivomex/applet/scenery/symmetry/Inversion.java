/*
 * Models inversion through a centre point: each coordinate maps to its mirror image through that
 * point, and the centre is drawn as a sphere with an "i" label near its projected position.
 */
package net.brivomex.applet.scenery.symmetry;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.mobile.awt.Color;
import net.brivomex.mobile.g2d.Graphics2D;
import net.brivomex.mobile.gl.g3d.Graphics3D;
import net.brivomex.mobile.preferences.Preferences;

public class Inversion extends Element {
    private Coordinates point, projected_point;

    public Inversion(Coordinates point) {
        this.point = new Coordinates(point);
        // Inversion starts with distance -1; Element only stores and returns this value.
        distance = -1;
        projected_point = new Coordinates();
    }

    /**
     * Computes 2c - p into a new object; for centre (1,0,0) and p (3,1,0) the result is (-1,-1,0).
     */
    public Coordinates doOperation(Coordinates coords) {
        Coordinates new_point = new Coordinates();

        new_point.x = 2 * point.x - coords.x;
        new_point.y = 2 * point.y - coords.y;
        new_point.z = 2 * point.z - coords.z;

        return new_point;
    }

    public Coordinates getPosition() {
        return point;
    }

    /**
     * Only the centre is projected; paintLabel places its text from this projection, so transform
     * must run before paintLabel.
     */
    public void transform(Perspective perspective) {
        perspective.transform(point, projected_point);
    }

    public Coordinates getCentroid() {
        return centroid = point;
    }

    public Coordinates getProjectedCentroid() {
        return projectedCentroid = projected_point;
    }

    public void paint(Graphics3D g3d) {
        if (isVisible) {
            g3d.setColix(0xFFFF0000);
            // The sphere radius is Element.ERROR, 0.2.
            g3d.fillSphere((float)ERROR, (float)point.x, (float)point.y, (float)point.z);
        }
    }

    public void paintLabel(Graphics2D<?> g2d)
    {
		Preferences preferences = Preferences.getInstance();
		// The text is white when the background preference is black and black otherwise.
		int textColor = preferences.backgroundColor == Color.BLACK ? Graphics3D.WHITE : Graphics3D.BLACK;

        if (isVisible)
            g2d.drawStringAtPoint(getName(), (float)projected_point.x - 2, (float)projected_point.y - 15, true, false, textColor);
    }

    public int getDegree() {
        return 1;
    }

    public String getName() {
        return "i";
    }
}
