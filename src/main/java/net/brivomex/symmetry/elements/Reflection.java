package net.brivomex.symmetry.elements;

import net.brivomex.symmetry.Symmetry;
import net.brivomex.symmetry.util.Point3D;

public class Reflection extends Element {
    private Point3D point, normal;

    public Reflection(Point3D point, Point3D normal) {
        this.point = new Point3D(point);
        this.normal = new Point3D(normal);
        this.normal.unit();
    }

    /**
     * Mirrors p through the plane through point perpendicular to normal: p - 2((p - point)·n)n
     * with n = normal/|normal|. A zero normal gives NaN, so such a plane never rates as an
     * element.
     */
    static Point3D reflect(Point3D p, Point3D point, Point3D normal) {
        Point3D n = normal.mult(1 / normal.length());
        return p.sub(n.mult(2 * p.sub(point).dotProd(n)));
    }

    public Point3D doOperation(Point3D p) {
        return reflect(p, point, normal);
    }

    public Point3D getPoint() {
        return point;
    }

    public Point3D getNormal() {
        return normal;
    }

    /**
     * The same plane: parallel or opposite normals (within Symmetry's angular tolerance) through
     * the same point.
     */
    public boolean equals(Object o) {
        if (!(o instanceof Reflection))
            return false;
        Reflection other = (Reflection) o;
        return point.equals(other.point)
                && 1 - Math.abs(normal.dotProd(other.normal)) < Symmetry.DOT_TOLERANCE;
    }

    public int getDegree() {
        return 1;
    }

    public String getName() {
        return "sigma";
    }
}
