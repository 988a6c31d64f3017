package net.brivomex.symmetry.elements;

import net.brivomex.symmetry.molecule.Atom;
import net.brivomex.symmetry.util.Point3D;

public abstract class Element {
    protected double distance;

    public abstract Point3D doOperation(Point3D p);
    public abstract String getName();
    public abstract int getDegree();

    /**
     * Returns a new atom of the same element at the image of a's position; a is left unchanged.
     */
    public Atom doOperation(Atom a) {
        Point3D p = doOperation(a.getPosition());
        return new Atom(a.getNumber(), p.x, p.y, p.z);
    }

    /**
     * The number of operations this element adds to a point group, as PointGroup's table counts
     * them ("2C3", "3sigma").
     */
    public int getNumUniqueOperations() {
        return 1;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }
}
