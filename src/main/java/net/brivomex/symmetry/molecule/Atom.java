package net.brivomex.symmetry.molecule;

import java.util.ArrayList;

import net.brivomex.symmetry.util.Point3D;

public class Atom {
    /**
     * Standard atomic weights indexed by atomic number, 1 (H) to 103 (Lr).
     */
    private static final double[] MASSES = { 0,
        1.008, 4.0026, 6.94, 9.0122, 10.81, 12.011, 14.007, 15.999, 18.998, 20.180,
        22.990, 24.305, 26.982, 28.085, 30.974, 32.06, 35.45, 39.948, 39.098, 40.078,
        44.956, 47.867, 50.942, 51.996, 54.938, 55.845, 58.933, 58.693, 63.546, 65.38,
        69.723, 72.630, 74.922, 78.971, 79.904, 83.798, 85.468, 87.62, 88.906, 91.224,
        92.906, 95.95, 98, 101.07, 102.91, 106.42, 107.87, 112.41, 114.82, 118.71,
        121.76, 127.60, 126.90, 131.29, 132.91, 137.33, 138.91, 140.12, 140.91, 144.24,
        145, 150.36, 151.96, 157.25, 158.93, 162.50, 164.93, 167.26, 168.93, 173.05,
        174.97, 178.49, 180.95, 183.84, 186.21, 190.23, 192.22, 195.08, 196.97, 200.59,
        204.38, 207.2, 208.98, 209, 210, 222, 223, 226, 227, 232.04,
        231.04, 238.03, 237, 244, 243, 247, 247, 251, 252, 257,
        258, 259, 262 };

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
        return MASSES[number];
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
