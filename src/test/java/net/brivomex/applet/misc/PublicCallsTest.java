package net.brivomex.applet.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.mechanics.util.BFGS;
import net.brivomex.mobile.gl.GLPerspective;
import net.brivomex.mobile.moledit.controller.MolViewController;
import net.brivomex.mobile.moledit.listener.RotateSelectionModeHelper;
import net.brivomex.mobile.moledit.listener.TranslateSelectionModeHelper;
import net.brivomex.mobile.moledit.misc.UndoBuffer;
import net.brivomex.mobile.moledit.view.OverlayViewHelper;
import net.brivomex.mobile.util.PlatformImplementation;

public class PublicCallsTest {

    @BeforeClass
    public static void platform() {
        PlatformImplementation.setPlatform(PlatformImplementation.PLATFORM_ANDROID);
        PlatformImplementation.setReflectionProvider(new PlatformImplementation.StandardReflectionProvider());
    }

    @Test
    public void fragmentManagerBuildsEachFragmentOfTheText() {
        String text = "Rings:Cyclopropane\n3\nC 0 0 0\nC 1.5 0 0\nC 0.75 1.3 0\n\n1 2 1\n2 3 1\n3 1 1\n=====\n"
                + "Groups:Hydroxyl\n2\nO 0 0 0\nH 0.96 0 0\n\n1 2 1\n=====\n"
                + "RINGS:Cyclobutene\n4\nC 0 0 0\nC 1.5 0 0\nC 1.5 1.5 0\nC 0 1.5 0\n\n1 2 2\n2 3 1\n3 4 1\n4 1 1\n=====\n";
        FragmentManager fragments = new FragmentManager(text);

        assertEquals("[Rings, Groups]", fragments.getCategoryNames().toString());
        assertEquals("[Cyclopropane, Cyclobutene]", fragments.getFragmentNameLists().get(0).toString());
        Molecule ring = fragments.getFragment(0, 1);
        assertEquals(4, ring.getAtoms().size());
        assertEquals(4, ring.getBonds().size());
        assertEquals(2, ring.getBondBetween(ring.getAtoms().get(0), ring.getAtoms().get(1)).getBondOrder());
        assertEquals(1.5, ring.getAtoms().get(2).vert_world.y, 0);
        assertEquals("O", fragments.getFragment(1, 0).getAtoms().get(0).atomProperties.symbol);
    }

    @Test
    public void bfgsFindsTheRosenbrockMinimum() {
        BFGS bfgs = new BFGS() {
            protected double func(double[] p) {
                return 100 * Math.pow(p[2] - p[1] * p[1], 2) + Math.pow(1 - p[1], 2);
            }

            protected void dfunc(double[] p, double[] g) {
                g[1] = -400 * p[1] * (p[2] - p[1] * p[1]) - 2 * (1 - p[1]);
                g[2] = 200 * (p[2] - p[1] * p[1]);
            }
        };
        double[] x = { 0, -1.2, 1 };
        bfgs.minimize(x, 2, 1e-12);

        assertEquals(1, x[1], 1e-4);
        assertEquals(1, x[2], 1e-4);
        assertEquals(0, bfgs.fret, 1e-8);
    }

    /** The parts of a mol view the selection helpers use: the model, the camera and a redraw. */
    private static class View implements MolViewController.MolViewInterface {
        Model model = new Model();
        GLPerspective perspective = new GLPerspective();
        int redraws;

        public Model getModel() { return model; }
        public void setModel(Model model) { this.model = model; }
        public Molecule getDefaultFragment() { return null; }
        public void setDefaultFragment(Molecule frag) {}
        public String getDefaultAtom() { return "C"; }
        public void setDefaultAtom(String atom) {}
        public GLPerspective getPerspective() { return perspective; }
        public void setPerspective(GLPerspective perspective) { this.perspective = perspective; }
        public UndoBuffer getUndoBuffer() { return null; }
        public OverlayViewHelper.OverlayViewInterface getOverlayView() { return null; }
        public void reset() {}
        public void rebuildView() {}
        public void drawView() { redraws++; }
    }

    private static double[] xyz(Atom atom) {
        return new double[] { atom.vert_world.x, atom.vert_world.y, atom.vert_world.z };
    }

    @Test
    public void moleculeGraphCountsBondsAlongTheShortestPath() {
        // methylcyclopropane: the methyl carbon is two bonds from either other ring carbon
        Molecule mol = new Molecule();
        Atom s = mol.addAtom("C", 0, 0, 0), a = mol.addAtom("C", 1.5, 0, 0), b = mol.addAtom("C", 0.75, 1.3, 0);
        Atom methyl = mol.addAtom("C", 0.75, 2.8, 0);
        mol.addBond(s, a, 1);
        mol.addBond(s, b, 1);
        mol.addBond(a, b, 1);
        mol.addBond(b, methyl, 1);
        mol.getGraph().update();
        assertEquals(2, mol.getGraph().distanceBetween(s, methyl));
        assertEquals(2, mol.getGraph().distanceBetween(a, methyl));
    }

    @Test
    public void selectionHelpersMoveOnlySelectedAtoms() {
        View view = new View();
        view.perspective.setViewportDim(600, 800);
        Molecule mol = view.model.getMolecule();
        Atom left = mol.addAtom("C", -1, 0, 0);
        Atom right = mol.addAtom("C", 1, 0, 0);
        Atom other = mol.addAtom("O", 0, 3, 0);
        mol.setSelected(left, true);
        mol.setSelected(right, true);

        // 200 of 800 px along screen x (world x here) moves by 0.5
        new TranslateSelectionModeHelper(view).handleDrag(100, 400, 300, 400, false);
        assertArrayEquals(new double[] { -0.5, 0, 0 }, xyz(left), 1e-12);
        assertArrayEquals(new double[] { 1.5, 0, 0 }, xyz(right), 1e-12);

        // with shift, 200 px spins a quarter turn about the viewing axis through the selection centre
        new RotateSelectionModeHelper(view).handleDrag(100, 400, 300, 400, true);
        assertArrayEquals(new double[] { 0.5, 1, 0 }, xyz(left), 1e-12);
        assertArrayEquals(new double[] { 0.5, -1, 0 }, xyz(right), 1e-12);
        assertArrayEquals(new double[] { 0, 3, 0 }, xyz(other), 0);
        assertEquals(2, view.redraws);
    }
}
