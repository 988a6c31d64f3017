package net.brivomex.symmetry.molecule;

import java.util.ArrayList;

import net.brivomex.applet.scenery.molecule.AtomProperties;
import net.brivomex.symmetry.util.Point3D;

public class Atom {
    private int number;
    private Point3D position;
    private boolean symmetryUnique;

    public Atom(int number, double x, double y, double z) {
        this.number = number;
        position = new Point3D(x, y, z);
    }

    public Point3D getPosition() {
        return position;
    }

    public void setPosition(Point3D position) {
        this.position = position;
    }

    public double getMass() {
        return AtomProperties.getStockAtomProperties(number).atomicMass;
    }

    public int getNumber() {
        return number;
    }

    public double distance(Atom other) {
        return position.distance(other.position);
    }

    /**
     * Returns the nearest atom of the same element. If every distance is NaN (an image through a
     * degenerate element) the first atom of that element is returned, so the NaN reaches the
     * caller's rating.
     */
    public Atom findClosestAtom(ArrayList<Atom> atoms) {
        Atom closest = null;
        double minimum = 0;
        for (Atom atom : atoms) {
            double distance = distance(atom);
            if (atom.number == number && (closest == null || distance < minimum)) {
                closest = atom;
                minimum = distance;
            }
        }
        return closest;
    }

    public boolean isSymmetryUnique() {
        return symmetryUnique;
    }

    public void setSymmetryUnique(boolean symmetryUnique) {
        this.symmetryUnique = symmetryUnique;
    }
}
