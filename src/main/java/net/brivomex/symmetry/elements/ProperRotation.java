package net.brivomex.symmetry.elements;

import net.brivomex.symmetry.util.Point3D;

public class ProperRotation extends Rotation {
    /**
     * Degree of the infinite axis of a linear molecule: the operation leaves points in place.
     */
    public static final int C_INFINITY = -1;

    public ProperRotation(Point3D point, Point3D axis, int n) {
        super(point, axis, n);

        if (n == C_INFINITY) {
            distance = 0;
        }
    }

    /**
     * Turns p by 2π/n about the axis through point; C4 about z through the origin sends (1,0,0) to
     * (0,1,0).
     */
    public Point3D doOperation(Point3D p) {
        if (n == C_INFINITY) {
            return p;
        }
        return p.rotate(point, axis, 2 * Math.PI / n);
    }

    public String getName() {
        if (n == C_INFINITY) {
            return "C-infinity";
        }
        return "C" + n;
    }
}
