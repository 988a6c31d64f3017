/*
 * Inversion through a centre: doOperation sends p to 2·point − p, so a centre at the origin maps
 * (1,2,3) to (-1,-2,-3); two inversions are equal when their centres are.
 */
package net.brivomex.symmetry.elements;

import net.brivomex.symmetry.util.Point3D;

public class Inversion extends Element {
    private Point3D point;

    public Inversion(Point3D point) {
        this.point = new Point3D(point);
        distance = -1;
    }

    public Point3D doOperation(Point3D p) {
        return point.mult(2).sub(p);
    }

    public Point3D getPosition() {
        return point;
    }

    public boolean equals(Object o) {
        return o instanceof Inversion && point.equals(((Inversion) o).point);
    }

    public int getDegree() {
        return 1;
    }

    public String getName() {
        return "i";
    }
}
