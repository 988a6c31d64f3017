/*
 * Tests point group detection and single symmetry elements. The molecule helper builds a Molecule
 * from symbols and flat coordinates, all turned the same way about an oblique axis, and best takes
 * the first group SymmetryUtil finds at tolerance 0.1. The tests cover group names for four
 * molecules, symmetrizing a distorted molecule, and how elements map atoms, count operations, are
 * named and compare equal.
 */
package net.brivomex.symmetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.SymmetryUtil;
import net.brivomex.mobile.util.PlatformImplementation;
import net.brivomex.symmetry.elements.Element;
import net.brivomex.symmetry.elements.ImproperRotation;
import net.brivomex.symmetry.elements.Inversion;
import net.brivomex.symmetry.elements.ProperRotation;
import net.brivomex.symmetry.elements.Reflection;
import net.brivomex.symmetry.molecule.Atom;
import net.brivomex.symmetry.util.Point3D;

public class SymmetryTest {
    private static final Point3D Z = new Point3D(0, 0, 1);

    @BeforeClass
    public static void setUpPlatform() {
        PlatformImplementation.setPlatform(PlatformImplementation.PLATFORM_ANDROID);
        PlatformImplementation.setReflectionProvider(new PlatformImplementation.StandardReflectionProvider());
    }

    /**
     * Builds the app's molecule, turned to a general orientation so the inertia tensor has
     * off-diagonal terms.
     */
    private static Molecule molecule(String symbols, double... xyz) {
        Molecule molecule = new Molecule();
        String[] symbol = symbols.split(" ");
        for (int i = 0; i < symbol.length; i++) {
            // Every atom is turned about the same axis through the origin by the same amount, so
            // distances and symmetry are kept and only the orientation changes.
            Point3D p = new Point3D(xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2])
                    .rotate(Point3D.O, new Point3D(0.3, -0.7, 0.5), 0.9);
            molecule.addAtom(symbol[i], p.x, p.y, p.z);
        }
        return molecule;
    }

    private static PointGroup best(Molecule molecule) {
        return SymmetryUtil.findPointGroups(molecule, 0.1).get(0);
    }

    private static void assertAt(double x, double y, double z, Atom atom) {
        assertEquals(new Point3D(x, y, z), atom.getPosition());
    }

    @Test
    public void water() {
        // The molecule lies in the yz plane; its C2 axis and two mirror planes are the three
        // elements expected.
        PointGroup group = best(molecule("O H H", 0, 0, 0.1173, 0, 0.7572, -0.4692, 0, -0.7572, -0.4692));
        assertEquals("C2v", group.getName());
        assertEquals(3, SymmetryUtil.getSymmetryElements(group).size());
    }

    @Test
    public void ammonia() {
        // s is 0.94 * sin 60°, so the three hydrogens sit 0.94 from the z axis, 120° apart, at
        // equal height.
        double s = 0.94 * Math.sqrt(3) / 2;
        assertEquals("C3v", best(molecule("N H H H", 0, 0, 0.1, 0.94, 0, -0.27, -0.47, s, -0.27, -0.47, -s, -0.27)).getName());
    }

    @Test
    public void methane() {
        double a = 0.629;
        // The hydrogens sit on alternate cube corners, each 0.629 * sqrt(3), about 1.089, from the
        // carbon.
        assertEquals("Td", best(molecule("C H H H H", 0, 0, 0, a, a, a, a, -a, -a, -a, a, -a, -a, -a, a)).getName());
    }

    @Test
    public void benzene() {
        double[] xyz = new double[36];
        for (int k = 0; k < 12; k++) {
            // Index k + 6 lies at the same angle as k, so each hydrogen is on its carbon's ray.
            double r = k < 6 ? 1.39 : 2.47;
            xyz[3 * k] = r * Math.cos(k * Math.PI / 3);
            xyz[3 * k + 1] = r * Math.sin(k * Math.PI / 3);
        }
        assertEquals("D6h", best(molecule("C C C C C C H H H H H H", xyz)).getName());
    }

    @Test
    public void distortedAmmoniaIsSymmetrizedBack() {
        // The hydrogens are moved by about 0.02 from true C3v, which is within tolerance 0.1 but
        // leaves a nonzero distance.
        Molecule ammonia = molecule("N H H H", 0, 0, 0.1, 0.96, 0.02, -0.27, -0.47, 0.80, -0.25, -0.45, -0.82, -0.27);
        PointGroup group = best(ammonia);
        assertEquals("C3v", group.getName());
        assertTrue(group.getDistance() > 1e-6);

        SymmetryUtil.symmetrizeMolecule(ammonia, group, 0.1);
        group = best(ammonia);
        assertEquals("C3v", group.getName());
        assertEquals(0, group.getDistance(), 1e-6);
    }

    @Test
    public void operationsGiveNewAtomsAtTheImage() {
        // Atom number 1 at (1, 0, 1).
        Atom atom = new Atom(1, 1, 0, 1);
        // A quarter turn about z takes (1, 0, 1) to (0, 1, 1); the next lines show the source atom
        // is left unmoved.
        Atom image = new ProperRotation(Point3D.O, Z, 4).doOperation(atom);
        assertAt(0, 1, 1, image);
        assertNotSame(atom, image);
        assertEquals(1, image.getNumber());
        assertAt(1, 0, 1, atom);
        // A half turn about the z line through (1, 1, 0) takes x from 1 to 1 and y from 0 to 2.
        assertAt(1, 2, 1, new ProperRotation(new Point3D(1, 1, 0), Z, 2).doOperation(atom));
        // S4 turns to (0, 1, 1), then reflects through z = 0.
        assertAt(0, 1, -1, new ImproperRotation(Point3D.O, Z, 4).doOperation(atom));
        // The plane is z = 2; the normal of length 7 still acts as a unit z normal.
        assertAt(1, 0, 3, new Reflection(new Point3D(5, 5, 2), new Point3D(0, 0, 7)).doOperation(atom));
        // Inversion gives 2 * centre - point = (2 - 1, 2 - 0, 0 - 1).
        assertAt(1, 2, -1, new Inversion(new Point3D(1, 1, 0)).doOperation(atom));
        // Order -1 is C-infinity, which leaves the atom in place.
        assertAt(1, 0, 1, new ProperRotation(Point3D.O, Z, -1).doOperation(atom));
    }

    @Test
    public void elementsCountAndMatchAsThePointGroupTableNeeds() {
        Element[] elements = { new ProperRotation(Point3D.O, Z, 2), new ProperRotation(Point3D.O, Z, 5),
                new ProperRotation(Point3D.O, Z, 6), new ImproperRotation(Point3D.O, Z, 4),
                new ImproperRotation(Point3D.O, Z, 10), new ProperRotation(Point3D.O, Z, -1) };
        // Each count equals the powers k < n coprime to n; for example C6 keeps k = 1 and 5, as
        // its other powers are C3 or C2 operations.
        int[] operations = { 1, 4, 2, 2, 4, 1 };
        String[] names = { "C2", "C5", "C6", "S4", "S10", "C-infinity" };
        for (int i = 0; i < elements.length; i++) {
            assertEquals(operations[i], elements[i].getNumUniqueOperations());
            assertEquals(names[i], elements[i].getName());
        }

        Point3D down = new Point3D(0.01, 0, -1);
        // Equality accepts an axis that is reversed and tilted about 0.6°.
        assertTrue(new ProperRotation(Point3D.O, Z, 2).equals(new ProperRotation(Point3D.O, down, 2)));
        assertFalse(new ProperRotation(Point3D.O, Z, 2).equals(new ProperRotation(Point3D.O, Z, 4)));
        // The same axis and order still differ when one rotation is proper and the other improper.
        assertFalse(new ProperRotation(Point3D.O, Z, 4).equals(new ImproperRotation(Point3D.O, Z, 4)));
        assertFalse(new ProperRotation(Point3D.O, Z, 2).equals(new ProperRotation(Point3D.O, new Point3D(1, 0, 1), 2)));
        // Mirror planes with opposite normals count as the same plane.
        assertTrue(new Reflection(Point3D.O, Z).equals(new Reflection(Point3D.O, down)));
    }
}
