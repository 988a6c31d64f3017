/*
 * Shared base for rotation axes: it keeps a unit axis through a point, axis ends at plus and minus
 * sizeFactor along it, and a label position past one end that depends on the degree n and on the
 * pixels-per-Ångström scale. transform projects the ends, takes the new scale from the
 * perspective, recomputes the label and projects it; paint draws the axis cylinder and paintLabel
 * writes the projected name.
 */
package net.brivomex.applet.scenery.symmetry;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.mobile.awt.Color;
import net.brivomex.mobile.g2d.Graphics2D;
import net.brivomex.mobile.gl.g3d.Graphics3D;
import net.brivomex.mobile.preferences.Preferences;

public abstract class Rotation extends Element {
    private static final int DEFAULT_SIZE_FACTOR = 4;
    protected int n;
    protected Coordinates point, axis, axis_start, axis_end, name_coords, projected_axis_start, projected_axis_end, projected_name_coords;
    protected double lineWidth = 0.08;

    public Rotation(Coordinates point, Coordinates axis, int n) {
        // n is set first because initializeAxesAndName below calls getName, which the subclasses
        // build from n.
        this.n = n;

        this.point = new Coordinates(point);

        this.axis = new Coordinates(axis);
        this.axis.unit();

        axis_start = new Coordinates();
        axis_end = new Coordinates();

        name_coords = new Coordinates();

        projected_axis_start = new Coordinates();
        projected_axis_end = new Coordinates();

        projected_name_coords = new Coordinates();

        this.sizeFactor = DEFAULT_SIZE_FACTOR;

        initializeAxesAndName();
    }

    /**
     * With point at the origin, axis (0,0,1) and sizeFactor 4, axis_start is (0,0,4) and axis_end
     * is (0,0,-4).
     */
    private void initializeAxesAndName() {
        Coordinates offset = new Coordinates();

        Coordinates.mult(axis, sizeFactor, offset);
        Coordinates.add(point, offset, axis_start);

        Coordinates.mult(axis, -sizeFactor, offset);
        Coordinates.add(point, offset, axis_end);

        // now update the location for the name
        Coordinates remainderOffset = new Coordinates();
        double internalSizeFactor;

        // Names containing C get a label offset of 8/scaleFactor*(n-1) beyond axis_end; the others
        // get 8/scaleFactor*(n-2) past axis_start. For C3 at 40 pixels per unit the offset is 0.4,
        // so in the example above the label sits at (0,0,-4.4).
        if (getName().contains("C")) {
            internalSizeFactor = 8.0 / scaleFactor * (n - 1);
        }
        else {
            internalSizeFactor = 8.0 / scaleFactor * (n - 2);
        }

        Coordinates.mult(axis, internalSizeFactor, remainderOffset);

        if (!getName().contains("C")) {
            Coordinates.add(axis_start, remainderOffset, name_coords);
        }
        else {
            Coordinates.mult(remainderOffset, -1, remainderOffset);
            Coordinates.add(axis_end, remainderOffset, name_coords);
        }
    }

    public int getDegree() {
        return n;
    }

    public Coordinates getPoint() {
        return point;
    }

    public Coordinates getAxis() {
        return axis;
    }

    /**
     * Rebuilds the axis ends and label at once, so paint uses the new length without waiting for
     * transform.
     */
    public void setSizeFactor(double sizeFactor) {
        super.setSizeFactor(sizeFactor);

        // now update the coordinates
        initializeAxesAndName();
    }

    public String toString() {
        return getName() + " towards " + axis;
    }

    public void transform(Perspective perspective) {
        // the name position depends on the current scaling factor
        perspective.transform(axis_start, projected_axis_start);
        perspective.transform(axis_end, projected_axis_end);

        // scaleFactor must change before initializeAxesAndName so the label offset uses the
        // current zoom.
        scaleFactor = perspective.pixelsPerAngstrom;

        initializeAxesAndName();

        perspective.transform(name_coords, projected_name_coords);
    }

    public Coordinates getCentroid() {
        return centroid = point;
    }

    public Coordinates getProjectedCentroid() {
        // Midpoint of the projected axis ends, written into the inherited projectedCentroid
        // object.
        Coordinates.add(projected_axis_start, projected_axis_end, projectedCentroid);

        Coordinates.mult(projectedCentroid, .5, projectedCentroid);

        return projectedCentroid;
    }

    public void paint(Graphics3D g3d)
    {
		// Draws with whatever colix the subclass set; this method does not check isVisible itself.
		g3d.fillCylinder(colix, colix, 0, (float)lineWidth, (float)axis_start.x, (float)axis_start.y, (float)axis_start.z, (float)axis_end.x, (float)axis_end.y, (float)axis_end.z);
    }

    public void paintLabel(Graphics2D<?> g2d)
    {
		Preferences preferences = Preferences.getInstance();
		int textColor = preferences.backgroundColor == Color.BLACK ? Graphics3D.WHITE : Graphics3D.BLACK;

        if (isVisible)
            g2d.drawStringAtPoint(getName(), (float)projected_name_coords.x, (float)projected_name_coords.y, true, false, textColor);
    }
}
