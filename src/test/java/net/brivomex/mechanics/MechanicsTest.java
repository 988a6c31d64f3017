package net.brivomex.mechanics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.brivomex.android.util.AndroidUtil;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.CleanupUtil;
import net.brivomex.applet.util.EditUtil;
import net.brivomex.applet.util.MechanicsUtil;
import net.brivomex.mechanics.graph.Graph;
import net.brivomex.mechanics.graph.Node;
import net.brivomex.mechanics.main.Mechanics;
import net.brivomex.mobile.util.PlatformImplementation;

@RunWith(RobolectricTestRunner.class)
public class MechanicsTest {

    @Before
    public void setUp() {
        PlatformImplementation.setPlatform(PlatformImplementation.PLATFORM_ANDROID);
        PlatformImplementation.setReflectionProvider(new PlatformImplementation.StandardReflectionProvider());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the app copies its assets (mm2.prm) to the cache directory that MobileUtil reads
        AndroidUtil.setActivity(activity);
        AndroidUtil.openFiles();
    }

    /** Atoms on a circle of radius 1.4 (slightly puckered), bonds given as {i, j, order} triples. */
    private static Molecule molecule(String symbols, int... bonds) {
        Molecule mol = new Molecule();
        String[] s = symbols.split(",");
        for (int i = 0; i < s.length; i++)
            mol.addAtom(s[i], 1.4 * Math.cos(i * Math.PI / 3), 1.4 * Math.sin(i * Math.PI / 3), 0.1 * (i % 2));
        for (int i = 0; i < bonds.length; i += 3)
            mol.addBond(mol.getAtoms().get(bonds[i]), mol.getAtoms().get(bonds[i + 1]), bonds[i + 2]);
        return mol;
    }

    private static Molecule stretchedEthane() {
        Molecule mol = new Molecule();
        Atom c1 = mol.addAtom("C", 0, 0, 0);
        Atom c2 = mol.addAtom("C", 1.8, 0, 0);
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI / 3;
            Atom h = mol.addAtom("H", i % 2 == 0 ? -0.5 : 2.3, 1.2 * Math.cos(angle), 1.2 * Math.sin(angle));
            mol.addBond(i % 2 == 0 ? c1 : c2, h, 1);
        }
        mol.addBond(c1, c2, 1);
        return mol;
    }

    /** As MolViewController.cleanupComprehensiveMechanics does, with the harmonic analysis. */
    private static Mechanics.MechanicsResults comprehensiveMechanics(Molecule mol) {
        CleanupUtil.cleanupAddH(mol);
        CleanupUtil.cleanupHybridization(mol);
        mol.getZMatrix().update();
        return CleanupUtil.cleanupGeometryMechanics(mol, true, true, true, false);
    }

    private static double distance(Molecule mol, int i, int j) {
        return mol.getAtoms().get(i).vert_world.distanceFrom(mol.getAtoms().get(j).vert_world);
    }

    private static String classes(Molecule mol) {
        StringBuilder sb = new StringBuilder();
        for (Atom atom : mol.getAtoms())
            sb.append(atom.mmAtomClass).append(atom.mmLonePairs > 0 ? "/" + atom.mmLonePairs : "").append(' ');
        return sb.toString().trim();
    }

    @Test
    public void stretchedEthaneMinimizesToMM2BondLengths() {
        Molecule mol = stretchedEthane();
        // energy only (the app's mechanicsEnergy), then the mechanics cleanup
        double before = CleanupUtil.cleanupGeometryMechanics(mol, false, false, false, false).energy;
        Mechanics.MechanicsResults results = CleanupUtil.cleanupGeometryMechanics(mol, true, false, false, false);

        assertFalse(results.error);
        assertTrue(results.energy < before);
        assertEquals(1.53, distance(mol, 0, 1), 0.01);
        for (int i = 2; i < 8; i++)
            assertEquals(1.11, distance(mol, i % 2 == 0 ? 0 : 1, i), 0.01);
    }

    @Test
    public void harmonicAnalysisGivesEthaneVibrations() {
        Molecule mol = stretchedEthane();
        // as the comprehensive mechanics cleanup before the Vibrations list
        Mechanics.MechanicsResults results = CleanupUtil.cleanupGeometryMechanics(mol, true, true, true, false);

        int skip = mol.getTranslationalRotationalDOF();
        assertEquals(6, skip);
        assertEquals(24, results.frequencies.numRows);
        for (int i = 0; i < 24; i++) {
            double frequency = results.frequencies.get(i, 0);
            if (i < skip)
                assertTrue(frequency + " at " + i, Math.abs(frequency) < 50);
            else
                assertTrue(frequency + " at " + i, frequency > 200 && frequency < 3200);
            if (i > 0)
                assertTrue(frequency >= results.frequencies.get(i - 1, 0));
        }
        // the six highest modes are the C-H stretches
        assertTrue(results.frequencies.get(18, 0) > 2700);
        assertEquals(8, MechanicsUtil.generateVibrationalModeString(results, 23).split(":").length);

        // ethanol's oxygen carries two massless lone pairs, which follow the atoms
        mol = molecule("C,C,O", 0, 1, 1, 1, 2, 1);
        results = comprehensiveMechanics(mol);
        assertEquals(27, results.frequencies.numRows);
        assertTrue(results.frequencies.get(0, 0) > -50 && results.frequencies.get(5, 0) < 50);
        assertTrue(results.frequencies.get(6, 0) > 150);
        assertEquals(9, MechanicsUtil.generateVibrationalModeString(results, 26).split(":").length);
        // the energy alone (mechanicsEnergy) ignores the lone-pair angles of its own run only
        double energy = CleanupUtil.cleanupGeometryMechanics(mol, true, false, false, false).energy;
        CleanupUtil.cleanupGeometryMechanics(mol, false, false, false, false);
        assertEquals(energy, CleanupUtil.cleanupGeometryMechanics(mol, true, false, false, false).energy, 0.01);
    }

    @Test
    public void comprehensiveMechanicsCleansUpSmallRings() {
        // cyclohexane, then cyclopropane, whose three-ring parameters need its own rings
        for (int n : new int[] { 6, 3 }) {
            int[] bonds = new int[3 * n];
            for (int i = 0; i < n; i++) {
                bonds[3 * i] = i;
                bonds[3 * i + 1] = (i + 1) % n;
                bonds[3 * i + 2] = 1;
            }
            Molecule mol = molecule(n == 6 ? "C,C,C,C,C,C" : "C,C,C", bonds);
            Mechanics.MechanicsResults results = comprehensiveMechanics(mol);

            assertFalse(results.error);
            assertEquals(3 * n, mol.getAtoms().size());
            assertTrue(results.summary.contains("Total energy"));
            // MM2 steric energy: chair cyclohexane about 6.5, cyclopropane about 5 kcal/mol
            assertTrue(n + ": " + results.energy, results.energy > 2 && results.energy < 8);
            for (int i = 0; i < n; i++)
                assertEquals(n == 6 ? 1.536 : 1.51, distance(mol, i, (i + 1) % n), 0.015);
        }

        // benzene's ring is its pi system: every bond between single and double, and the bond
        // orders held in the Hessian leave translations and rotations near zero
        Molecule mol = molecule("C,C,C,C,C,C", 0, 1, 2, 1, 2, 1, 2, 3, 2, 3, 4, 1, 4, 5, 2, 5, 0, 1);
        Mechanics.MechanicsResults results = comprehensiveMechanics(mol);
        for (int i = 0; i < 6; i++)
            assertEquals(1.397, distance(mol, i, (i + 1) % 6), 0.005);
        assertTrue(results.frequencies.get(0, 0) > -50 && results.frequencies.get(5, 0) < 50);
    }

    @Test
    public void graphSearchCountsTheShortestPathAcrossARing() {
        // a five-membered ring s-a-c-d-b, e on d: both ways round reach d in two steps
        Node s = new Node(), a = new Node(), b = new Node(), c = new Node(), d = new Node(), e = new Node();
        Graph graph = new Graph();
        for (Node node : new Node[] { s, a, b, c, d, e })
            graph.addNode(node);
        graph.addEdge(s, a);
        graph.addEdge(s, b);
        graph.addEdge(a, c);
        graph.addEdge(b, d);
        graph.addEdge(c, d);
        graph.addEdge(d, e);
        assertEquals(3, graph.BFS(s, e));
    }

    @Test
    public void ringsFusedInARowAreOneRingSystem() {
        // a ladder of three squares: t0 lies in the first only, t3 in the third only
        Node[] t = new Node[4], b = new Node[4];
        Graph graph = new Graph();
        for (int i = 0; i < 4; i++) {
            graph.addNode(t[i] = new Node());
            graph.addNode(b[i] = new Node());
            graph.addEdge(t[i], b[i]);
            if (i > 0) {
                graph.addEdge(t[i - 1], t[i]);
                graph.addEdge(b[i - 1], b[i]);
            }
        }
        assertTrue(graph.inSameCycle(t[0], t[3]));
    }

    @Test
    public void vanDerWaalsRepulsionKeepsRisingInsideHalfTheContactDistance() {
        // two unbonded sp3 carbons, whose MM2 contact distance is 3.8
        double[] energies = new double[2];
        for (int i = 0; i < 2; i++) {
            Molecule mol = new Molecule();
            mol.addAtom("C", 0, 0, 0).mmAtomClass = 1;
            mol.addAtom("C", 1.6 - 0.4 * i, 0, 0).mmAtomClass = 1;
            energies[i] = MechanicsUtil.optmizeGeometry(mol, false, false, false, false).energy;
        }
        assertTrue(energies[0] + " at 1.6, " + energies[1] + " at 1.2", energies[1] > energies[0]);
    }

    @Test
    public void lonePairsLetWaterAndDimethylEtherReachTheirMM2Minimum() {
        // the perturbation before each run is random, so each cleanup is tried a few times
        for (int run = 0; run < 5; run++) {
            // a lone O, as a tap builds it
            Molecule water = new Molecule();
            water.addAtom("O", 0, 0, 0);
            assertEquals(0.2, comprehensiveMechanics(water).energy, 0.05);

            // drawn as a user draws it: a bond to the right, then one down
            Molecule mol = new Molecule();
            List<Atom> atoms = mol.getAtoms();
            mol.addBond(mol.addAtom("C", 0, 0, 0), mol.addAtom("O", 1.4, 0, 0), 1);
            mol.addBond(atoms.get(1), mol.addAtom("C", 1.4, -1.4, 0), 1);
            Mechanics.MechanicsResults results = comprehensiveMechanics(mol);
            assertEquals(112, EditUtil.getBondAngle(atoms.get(0), atoms.get(1), atoms.get(2)), 1.5);
            assertTrue(String.valueOf(results.energy), results.energy < 10);
        }
    }

    @Test
    public void mm2ClassesOfCommonGroups() {
        String[][] cases = {
                // symbols, expected classes (heavy atoms, then the added hydrogens)
                { "C,C,O", "1 1 6/2 5 5 5 5 5 21" },
                { "C,C,O,N", "1 3 7 9 5 5 5 28 28" },
                { "C,C,O,O", "1 3 7 6/2 5 5 5 24" },
                { "C,N", "1 8/1 5 5 5 23 23" },
                { "C,C,C", "1 4 4 5 5 5 5" },
                { "C,C,Cl", "1 1 12 5 5 5 5 5" },
                { "C,C,S", "1 1 15 5 5 5 5 5 5" },
                { "C,C,C,C,C,C", "2 2 2 2 2 2 5 5 5 5 5 5" },
        };
        int[][] bonds = {
                { 0, 1, 1, 1, 2, 1 },
                { 0, 1, 1, 1, 2, 2, 1, 3, 1 },
                { 0, 1, 1, 1, 2, 2, 1, 3, 1 },
                { 0, 1, 1 },
                { 0, 1, 1, 1, 2, 3 },
                { 0, 1, 1, 1, 2, 1 },
                { 0, 1, 1, 1, 2, 1 },
                { 0, 1, 2, 1, 2, 1, 2, 3, 2, 3, 4, 1, 4, 5, 2, 5, 0, 1 },
        };
        for (int i = 0; i < cases.length; i++) {
            Molecule mol = molecule(cases[i][0], bonds[i]);
            CleanupUtil.cleanupAddH(mol);
            CleanupUtil.cleanupAtomClasses(mol, "mm2");
            assertEquals(cases[i][0], cases[i][1], classes(mol));
        }
    }
}
