/*
 * Round-trips a small model and a camera through SerializationUtil's byte buffer form and checks
 * its checksum. One test sets non-default values on atoms, bonds, selection, a Z-matrix scan, the
 * unit cell and the supercell. It writes model and perspective into one buffer, reads both back
 * from it and compares fields, and the checksum equality then covers the fields not asserted one
 * by one. The other test shows that two identical builds share a checksum and that moving an atom
 * changes it.
 */
package net.brivomex.applet.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.UnitCell;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Bond;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.scenery.molecule.SuperCell;
import net.brivomex.applet.zmatrix.ZMatrixEntry;
import net.brivomex.mobile.gl.GLPerspective;
import net.brivomex.mobile.util.PlatformImplementation;

public class SerializationUtilTest {

    @BeforeClass
    public static void platform() {
        PlatformImplementation.setPlatform(PlatformImplementation.PLATFORM_ANDROID);
        PlatformImplementation.setReflectionProvider(new PlatformImplementation.StandardReflectionProvider());
    }

    /**
     * Three atoms and two bonds, with a charge and a hybridization set away from their defaults so
     * that a round trip dropping them would show.
     */
    private static Model hydroxide() {
        Model model = new Model();
        model.setMoleculeName("hydroxide in ice");
        Molecule mol = model.getMolecule();
        Atom o = mol.addAtom("O", 0.1, 0.2, 0.3);
        Atom h = mol.addAtom("H", 1.06, 0.2, 0.3);
        Atom h2 = mol.addAtom("H", -0.14, 1.13, 0.3);
        o.charge = -1;
        h2.hybridization = Atom.sp2;
        mol.addBond(o, h, 1);
        mol.addBond(o, h2, 1);
        return model;
    }

    @Test
    public void modelAndCameraSurviveSaveAndRestoreOfInstanceState() {
        Model model = hydroxide();
        Molecule mol = model.getMolecule();
        // Entry 2 belongs to the third atom; its angle is set to scan from 90 to 120 in 4 steps.
        ZMatrixEntry entry = mol.getZMatrix().getEntry(2);
        entry.opt_angle = ZMatrixEntry.scan1;
        entry.angleScan_start = 90;
        entry.angleScan_stop = 120;
        entry.angleScan_steps = 4;
        Bond bond = mol.getBonds().get(1);
        // One atom and one bond are selected, so the restored selection must hold exactly two
        // items.
        mol.setSelected(mol.getAtoms().get(2), true);
        mol.setSelected(bond, true);
        UnitCell cell = model.getUnitCell();
        // Three periodic directions, with origin (-1, -1, -1) and axes of length 4, 5 and 6 along
        // x, y and z.
        cell.reset(3, new Coordinates(-1, -1, -1), new Coordinates(4, 0, 0), new Coordinates(0, 5, 0),
                new Coordinates(0, 0, 6));
        cell.setMillerPlane(1, 1, 0);
        cell.setDisplayMillerPlane(true);
        // Bounds 0..1, 0..2, 0..1 are what getBounds must return after restore.
        model.setSuperCell(new SuperCell(mol, cell, 0, 1, 0, 2, 0, 1, true, false));
        GLPerspective view = new GLPerspective();
        view.rotateObserver(0, 0, 0, 0, 1, 0, 0.5);
        view.translateObserver(1, 2, 10);

        // as MasterViewController.onSaveInstanceState and onRestoreInstanceState
        byte[] saved = SerializationUtil.modelToByteBuffer(model, view).array();
        ByteBuffer buffer = ByteBuffer.wrap(saved);
        Model restored = SerializationUtil.byteBufferToModel(buffer);
        GLPerspective restoredView = new GLPerspective();
        SerializationUtil.byteBufferToPerspective(buffer, restoredView);

        Molecule mol2 = restored.getMolecule();
        assertEquals("hydroxide in ice", restored.getMoleculeName());
        assertEquals(3, mol2.getAtoms().size());
        Atom o2 = mol2.getAtoms().get(0);
        assertEquals("O", o2.atomProperties.symbol);
        assertEquals(-1, o2.charge);
        assertEquals(Atom.sp2, mol2.getAtoms().get(2).hybridization);
        assertEquals(-0.14, mol2.getAtoms().get(2).vert_world.x, 0);
        Bond bond2 = mol2.getBonds().get(1);
        // Identity, not equality: the restored bond must point at the restored atom objects.
        assertTrue(bond2.getAtom1() == o2 && bond2.getAtom2() == mol2.getAtoms().get(2));
        assertTrue(mol2.isSelected(mol2.getAtoms().get(2)) && mol2.isSelected(bond2));
        assertEquals(2, mol2.getSelection().size());
        assertEquals(ZMatrixEntry.scan1, mol2.getZMatrix().getEntry(2).opt_angle);
        assertEquals(3, restored.getUnitCell().getNPeriodic());
        assertArrayEquals(new int[] { 1, 1, 0 }, restored.getUnitCell().getMilerPlane().getMillerIndex());
        assertArrayEquals(new int[] { 0, 1, 0, 2, 0, 1 }, restored.getSuperCell().getBounds());
        // every model field round trips: the restored model writes the same bytes
        assertEquals(SerializationUtil.getChecksum(model), SerializationUtil.getChecksum(restored));

        // Each observer vector must come back within 1e-12 of its saved value.
        for (Coordinates[] pair : new Coordinates[][] { { view.origin, restoredView.origin },
                { view.VRP, restoredView.VRP }, { view.VPN, restoredView.VPN }, { view.VUP, restoredView.VUP },
                { view.COP, restoredView.COP } })
            assertEquals(0, pair[0].distanceFrom(pair[1]), 1e-12);
    }

    @Test
    public void checksumChangesWhenAnAtomMoves() {
        Model model = hydroxide();
        long checksum = SerializationUtil.getChecksum(model);
        // Two separate builds of the same model must match, so the checksum depends on content and
        // not on object identity.
        assertEquals(checksum, SerializationUtil.getChecksum(hydroxide()));

        // A 0.01 shift in one x coordinate is enough to change the checksum.
        model.getMolecule().getAtoms().get(1).vert_world.x += 0.01;
        assertNotEquals(checksum, SerializationUtil.getChecksum(model));
    }
}
