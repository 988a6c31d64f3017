package net.brivomex.symmetry.elements;

import net.brivomex.symmetry.util.Point3D;

/**
 * Reflection through the plane perpendicular to the axis, followed by rotation by 2π/n.
 */
public class ImproperRotation extends Rotation {
    public ImproperRotation(Point3D point, Point3D axis, int n) {
        super(point, axis, n);
    }

    /**
     * For S4 about z through the origin, (1,0,1) reflects to (1,0,-1) and then turns to (0,1,-1).
     */
    public Point3D doOperation(Point3D p) {
        return Reflection.reflect(p, point, axis).rotate(point, axis, 2 * Math.PI / n);
    }

    public String getName() {
        return "S" + n;
    }
}
