/*
 * Draws a straight arrow in world space as a cylinder shaft ending in a cone. initArrow copies the
 * given tail and head, keeps the head as the cone's tip, and pulls the shaft's end 0.2 units back
 * along the arrow so the cone fills that last stretch. transform projects the tail, shaft end and
 * tip, and the centroids are the midpoints of the tail and shaft end. Arrows shorter than 0.01 are
 * flagged and never painted.
 */
package net.brivomex.applet.scenery;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.mobile.gl.g3d.Graphics3D;
import net.brivomex.mobile.preferences.Preferences;

public class Arrow extends Scenery {
    protected Coordinates tail_world;
    protected Coordinates head_world;
    protected Coordinates tip_world;
    protected Coordinates tail_projected;
    protected Coordinates head_projected;
    protected Coordinates tip_projected;

    /**
     * Set when head and tail are under 0.01 apart; paint then returns without drawing.
     */
    protected boolean zeroMagnitude;

    /**
     * Leaves every coordinate null, so a subclass must call initArrow before transform, paint or
     * the centroid methods.
     */
    public Arrow() {
    }


    public Arrow(Coordinates tail, Coordinates head) {
        initArrow(tail, head);
    }

    protected void initArrow(Coordinates tail, Coordinates head) {
        this.tail_world = new Coordinates(tail);
        this.head_world = new Coordinates(head);
        this.tip_world = new Coordinates();
        this.tail_projected = new Coordinates();
        this.head_projected = new Coordinates();
        this.tip_projected = new Coordinates();

        Coordinates shaft = new Coordinates();

        Coordinates.subtract(head, tail, shaft);

        if (shaft.length() < 0.01) {
            zeroMagnitude = true;
        }

        // the cone occupies the last 0.2 units before the given head
        shaft.unit();
        // Tail (0,0,0) and head (1,0,0) give unit (1,0,0), scaled to (0.2,0,0), so the shaft ends
        // at (0.8,0,0) and the tip stays at (1,0,0).
        Coordinates.mult(shaft, 0.2, shaft);
        Coordinates.subtract(head, shaft, shaft);
        // The tip takes the copied head, replacing the empty placeholder made above, and the head
        // field becomes the shaft's end.
        this.tip_world = this.head_world;
        this.head_world = shaft;
    }

    @Override
    public void transform(Perspective perspective) {
        perspective.transform(tail_world, tail_projected);
        perspective.transform(head_world, head_projected);
        perspective.transform(tip_world, tip_projected);
    }

    @Override
    public Coordinates getCentroid() {
        // The midpoint of tail and shaft end excludes the cone; the result is written into the
        // inherited centroid object and that same object is returned on each call.
        Coordinates.add(tail_world, head_world, centroid);
        Coordinates.mult(centroid, 0.5, centroid);
        return centroid;
    }

    @Override
    public Coordinates getProjectedCentroid() {
        Coordinates.add(tail_projected, head_projected, projectedCentroid);
        Coordinates.mult(projectedCentroid, 0.5, projectedCentroid);
        return projectedCentroid;
    }

    @Override
    public void paint(Graphics3D g3d) {
        if (zeroMagnitude) {
            return;
        }

        float arrowDiameter = (float) Preferences.getInstance().bondSize;
        int color = 0xFF0000FF; // opaque blue
        g3d.setColix(color);
        g3d.fillCylinder(color, color, 0, arrowDiameter, (float) head_world.x, (float) head_world.y, (float) head_world.z, (float) tail_world.x, (float) tail_world.y, (float) tail_world.z);
        // The cone's base is three times the shaft diameter and runs from the shaft's end to the
        // tip, so it sits flush on the cylinder.
        g3d.fillCone(color, 0, 3 * arrowDiameter, (float) head_world.x, (float) head_world.y, (float) head_world.z, (float) tip_world.x, (float) tip_world.y, (float) tip_world.z);

    }

}
