/*
 * Converts a Model and its camera into a flat big-endian ByteBuffer and back, using a versioned
 * layout. modelToByteBuffer writes a header (magic number, version, name), then the unit cell,
 * atoms, bonds, z-matrix rows, selection, super-cell and Miller-plane options, and finally five
 * camera vectors. byteBufferToModel reads the same sequence up to the camera block, skipping any
 * section newer than the stored version. It leaves the buffer positioned at the camera data, which
 * byteBufferToPerspective must then read from the same buffer. getChecksum reuses the writer to
 * fingerprint a model with CRC32.
 */
package net.brivomex.applet.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.zip.CRC32;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.perspective.FrustumPerspective;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.UnitCell;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.AtomProperties;
import net.brivomex.applet.scenery.molecule.Bond;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.scenery.molecule.SuperCell;
import net.brivomex.applet.zmatrix.ZMatrixDescription;
import net.brivomex.applet.zmatrix.ZMatrixEntry;

/**
 * Model serialization methods, including support for backward compatibility
 */
public class SerializationUtil {
    /**
     * Version written by modelToByteBuffer. The reader gates each later section on the stored
     * value: 1 adds selection data, 2 adds the z-matrix optimisation and scan fields, and 3 adds
     * the super-cell and Miller-plane options.
     */
    private final static int CURRENT_VERSION = 3;
    /**
     * Written as the first int. A buffer whose first int differs is treated as headerless version
     * 0 data.
     */
    private final static int MAGIC_NUMBER = -1291356163;

    /**
     * Serialises in a fixed field order that byteBufferToModel mirrors, so any change here must be
     * matched there together with a version bump. Bonds, z-matrix rows and selections refer to
     * atoms and bonds by their index in mol.getAtoms() and mol.getBonds(), so they only make sense
     * against that list order. The returned buffer is not flipped; its position sits after the
     * camera data.
     */
    public static ByteBuffer modelToByteBuffer(Model model,
            FrustumPerspective frustum) {
        Molecule mol = model.getMolecule();
        UnitCell uc = model.getUnitCell();

        ArrayList<Atom> atoms = mol.getAtoms();
        ArrayList<Bond> bonds = mol.getBonds();

        // Uses the platform default charset, and the reader decodes with new String the same way,
        // so the stored length is a byte count, not a character count.
        byte[] nameBuffer = model.getMoleculeName().getBytes();

        int natoms = atoms.size();
        int nbonds = bonds.size();
        int nselected = mol.getSelection().size();

        // Precomputed capacity; any put below would throw BufferOverflowException if this came out
        // too small. Example with 2 atoms, 1 bond, an empty name and nothing selected: 12 + 76 +
        // 76 + 16 + 224 + 8 + 120 + 36 + 16 = 584 bytes.
        int size = 0;
        size += 4 * 3; // magic, version, name length
        size += nameBuffer.length;
        size += 4 + 4 * 3 * 8; // UC
        size += 4 + natoms * 12 * 3; // Atom
        size += 4 + nbonds * 12; // Bond
        // Budgets 112 bytes per row, while each row below writes 88 bytes (ten ints and six
        // doubles). That leaves 24 spare zero bytes per atom at the end of the buffer.
        size += natoms * 14 * 8; // ZMatrix
        size += nselected * 4 + 8; // Selection
        size += 3 * 8 * 5; // camera
        size += 9 * 4; // super cell
        size += 4 * 4; // Miller plane

        ByteBuffer bb = ByteBuffer.allocate(size);

        bb.putInt(MAGIC_NUMBER);
        bb.putInt(CURRENT_VERSION);
        bb.putInt(nameBuffer.length);
        // A zero-length name writes only its length. The reader likewise skips the name read when
        // the length is not positive, so the Model keeps its default name.
        if (nameBuffer.length > 0)
            bb.put(nameBuffer);

        // Periodicity count, centroid, then the three direct lattice vectors as x, y, z doubles,
        // in the order UnitCell.reset takes them on the reading side.
        bb.putInt(uc.getNPeriodic());
        bb.putDouble(uc.getCentroid().x);
        bb.putDouble(uc.getCentroid().y);
        bb.putDouble(uc.getCentroid().z);
        Coordinates[] vectors = uc.getDirectLattice();
        for (int i = 0; i < 3; ++i) {
            bb.putDouble(vectors[i].x);
            bb.putDouble(vectors[i].y);
            bb.putDouble(vectors[i].z);
        }

        bb.putInt(natoms);
        for (int i = 0; i < natoms; ++i) {
            Atom atom = atoms.get(i);

            // Each atom record is 36 bytes: atomic number, world position, charge and
            // hybridization. The element symbol is not stored; the reader rebuilds it from the
            // atomic number.
            bb.putInt(atom.atomProperties.atomicNumber);
            bb.putDouble(atom.vert_world.x);
            bb.putDouble(atom.vert_world.y);
            bb.putDouble(atom.vert_world.z);

            bb.putInt(atom.charge);
            bb.putInt(atom.hybridization);
        }

        bb.putInt(nbonds);
        for (int i = 0; i < nbonds; ++i) {
            Bond bond = bonds.get(i);

            // Endpoints are stored as positions in the atom list; indexOf gives -1 for an atom not
            // found there.
            bb.putInt(atoms.indexOf(bond.getAtom1()));
            bb.putInt(atoms.indexOf(bond.getAtom2()));
            bb.putInt(bond.getBondOrder());
        }

        ZMatrixDescription zmat = mol.getZMatrix();
        // Regenerated when its row count differs from the atom count, because the reader reads
        // exactly natoms rows and has no separate row count.
        if (zmat.size() != natoms)
            zmat.update();

        for (int i = 0; i < natoms; ++i) {
            ZMatrixEntry entry = zmat.getEntry(i);

            // A -1 index, as indexOf gives for an atom not found, is read back as a null reference
            // atom.
            bb.putInt(atoms.indexOf(entry.atom));
            bb.putInt(atoms.indexOf(entry.atom2));
            bb.putInt(atoms.indexOf(entry.atom3));
            bb.putInt(atoms.indexOf(entry.atom4));

            // Version 2 appends these fields
            bb.putInt(entry.opt_length);
            bb.putInt(entry.opt_angle);
            bb.putInt(entry.opt_dihedral);
            bb.putDouble(entry.lengthScan_start);
            bb.putDouble(entry.lengthScan_stop);
            bb.putInt(entry.lengthScan_steps);
            bb.putDouble(entry.angleScan_start);
            bb.putDouble(entry.angleScan_stop);
            bb.putInt(entry.angleScan_steps);
            bb.putDouble(entry.dihedralScan_start);
            bb.putDouble(entry.dihedralScan_stop);
            bb.putInt(entry.dihedralScan_steps);
        }

        // Version 1 selection data
        {
            // Stored as indices into the atom list and then the bond list, each preceded by its
            // count.
            ArrayList<Atom> selectedAtoms = mol.getSelection(Atom.class);
            bb.putInt(selectedAtoms.size());
            for (int i = 0; i < selectedAtoms.size(); ++i)
                bb.putInt(mol.getAtoms().indexOf(selectedAtoms.get(i)));

            ArrayList<Bond> selectedBonds = mol.getSelection(Bond.class);
            bb.putInt(selectedBonds.size());
            for (int i = 0; i < selectedBonds.size(); ++i)
                bb.putInt(mol.getBonds().indexOf(selectedBonds.get(i)));
        }

        // Version 3 properties
        {
            boolean hasSuperCell = model.getSuperCell() != null;
            // Flags are written as 1 or 0; the reader treats any positive value as set.
            bb.putInt(hasSuperCell ? 1 : 0);
            if (hasSuperCell) {
                // Six ints in the order the reader names them: a low, a high, b low, b high, c
                // low, c high.
                int[] bounds = model.getSuperCell().getBounds();
                for (int i = 0; i < 6; ++i)
                    bb.putInt(bounds[i]);
                bb.putInt(model.getSuperCell().getShowRedundantEdgeAtoms() ? 1
                        : 0);
                bb.putInt(model.getSuperCell().getGenerateBonds() ? 1 : 0);
            }

            bb.putInt(model.getUnitCell().getDisplayMillerPlane() ? 1 : 0);
            // h, k and l follow only when the plane is displayed, so the reader must test the flag
            // before reading them.
            if (model.getUnitCell().getDisplayMillerPlane()) {
                int[] plane = model.getUnitCell().getMilerPlane()
                        .getMillerIndex();
                for (int i = 0; i < 3; ++i)
                    bb.putInt(plane[i]);
            }
        }

        // Camera data
        writeCoordinates(frustum.origin, bb);
        writeCoordinates(frustum.VRP, bb);
        writeCoordinates(frustum.VPN, bb);
        writeCoordinates(frustum.VUP, bb);
        writeCoordinates(frustum.COP, bb);

        return bb;
    }

    /**
     * Builds a new Model from data in the current layout or an older one. It rewinds first, so the
     * caller's position is ignored, and it leaves the position at the start of the camera block.
     * Stored indices are resolved against mol.getAtoms() and mol.getBonds(), which are fetched
     * only after the atoms and bonds have been added in stored order.
     */
    public static Model byteBufferToModel(ByteBuffer bb) {
        Model model = new Model();
        Molecule mol = model.getMolecule();
        UnitCell uc = model.getUnitCell();

        // Suspend updates while loading
        mol.setAutoUpdate(false);

        ((Buffer) bb).rewind();
        int version;
        if (bb.getInt() == MAGIC_NUMBER) {
            version = bb.getInt();
        } else {
            // No header: unversioned data starts at the beginning
            ((Buffer) bb).rewind();
            version = 0;
        }

        int size = bb.getInt();
        if (size > 0) {
            byte[] nameBuffer = new byte[size];
            bb.get(nameBuffer);
            model.setMoleculeName(new String(nameBuffer));
        }

        int nperiodic = bb.getInt();
        Coordinates centroid = new Coordinates();
        centroid.x = bb.getDouble();
        centroid.y = bb.getDouble();
        centroid.z = bb.getDouble();

        Coordinates vectors[] = new Coordinates[3];
        for (int i = 0; i < 3; ++i) {
            vectors[i] = new Coordinates();
            vectors[i].x = bb.getDouble();
            vectors[i].y = bb.getDouble();
            vectors[i].z = bb.getDouble();
        }
        // All twelve values are read before the unit cell is reset in a single call.
        uc.reset(nperiodic, centroid, vectors[0], vectors[1], vectors[2]);

        int natoms = bb.getInt();
        for (int i = 0; i < natoms; ++i) {
            int atomicNumber = bb.getInt();
            double x = bb.getDouble();
            double y = bb.getDouble();
            double z = bb.getDouble();

            // The symbol comes from the stored atomic number; charge and hybridization are then
            // set directly on the returned atom.
            Atom atom = mol.addAtom(AtomProperties
                    .getSymbolFromAtomicNumber(atomicNumber), x, y, z);

            atom.charge = bb.getInt();
            atom.hybridization = bb.getInt();
        }

        // Fetched after all atoms are added, so stored indices map to positions in this list.
        ArrayList<Atom> atoms = mol.getAtoms();
        ArrayList<Bond> bonds = mol.getBonds();

        size = bb.getInt();
        for (int i = 0; i < size; ++i) {
            int atom1 = bb.getInt();
            int atom2 = bb.getInt();
            int order = bb.getInt();

            mol.addBond(atoms.get(atom1), atoms.get(atom2), order);
        }

        ZMatrixDescription zmat = mol.getZMatrix();
        // Cleared so that only the rows read below make up the z-matrix, whatever the atom and
        // bond additions left there.
        zmat.reset();
        for (int i = 0; i < natoms; ++i) {
            int atom1 = bb.getInt();
            int atom2 = bb.getInt();
            int atom3 = bb.getInt();
            int atom4 = bb.getInt();

            ZMatrixEntry entry = new ZMatrixEntry();
            // -1 stands for an absent reference atom.
            entry.atom = (atom1 == -1) ? null : atoms.get(atom1);
            entry.atom2 = (atom2 == -1) ? null : atoms.get(atom2);
            entry.atom3 = (atom3 == -1) ? null : atoms.get(atom3);
            entry.atom4 = (atom4 == -1) ? null : atoms.get(atom4);

            // Rows from versions 0 and 1 hold only the four indices, so the optimisation flags and
            // scan ranges keep ZMatrixEntry's defaults.
            if (version >= 2) {
                entry.opt_length = bb.getInt();
                entry.opt_angle = bb.getInt();
                entry.opt_dihedral = bb.getInt();
                entry.lengthScan_start = bb.getDouble();
                entry.lengthScan_stop = bb.getDouble();
                entry.lengthScan_steps = bb.getInt();
                entry.angleScan_start = bb.getDouble();
                entry.angleScan_stop = bb.getDouble();
                entry.angleScan_steps = bb.getInt();
                entry.dihedralScan_start = bb.getDouble();
                entry.dihedralScan_stop = bb.getDouble();
                entry.dihedralScan_steps = bb.getInt();
            }

            zmat.addEntry(entry);
        }

        // Version 1 selection data
        if (version >= 1) {
            size = bb.getInt();
            for (int i = 0; i < size; ++i) {
                int index = bb.getInt();
                // Negative atom indices are skipped rather than selected.
                if (index >= 0)
                    mol.setSelected(atoms.get(index), true);
            }

            size = bb.getInt();
            for (int i = 0; i < size; ++i)
                mol.setSelected(bonds.get(bb.getInt()), true);
        }

        if (version >= 3) {
            boolean hasSuperCell = bb.getInt() > 0;
            if (hasSuperCell) {
                int a_low = bb.getInt();
                int a_high = bb.getInt();
                int b_low = bb.getInt();
                int b_high = bb.getInt();
                int c_low = bb.getInt();
                int c_high = bb.getInt();
                boolean showRedundentAtoms = (bb.getInt() != 0) ? true : false;
                boolean generateBonds = (bb.getInt() != 0) ? true : false;

                // Built against the molecule and unit cell already loaded above, so it must follow
                // those sections.
                model
                        .setSuperCell(new SuperCell(mol, uc, a_low, a_high,
                                b_low, b_high, c_low, c_high,
                                showRedundentAtoms, generateBonds));
            }

            boolean showMillerIndex = bb.getInt() > 0;
            if (showMillerIndex) {
                int h = bb.getInt();
                int k = bb.getInt();
                int l = bb.getInt();

                model.getUnitCell().setDisplayMillerPlane(true);
                model.getUnitCell().setMillerPlane(h, k, l);
            }
        }

        // Re-enable updates
        mol.setAutoUpdate(true);
        mol.getGraph().update();
        mol.notifyObservers();

        return model;
    }

    /**
     * Reads the five camera vectors from the buffer's current position, so it belongs after
     * byteBufferToModel on the same buffer. On a freshly rewound buffer it would read header bytes
     * instead. The given perspective is reset in place.
     */
    public static void byteBufferToPerspective(ByteBuffer bb,
            FrustumPerspective perspective) {
        // Camera data
        Coordinates origin = new Coordinates();
        Coordinates VRP = new Coordinates();
        Coordinates VPN = new Coordinates();
        Coordinates VUP = new Coordinates();
        Coordinates COP = new Coordinates();

        readCoordinates(origin, bb);
        readCoordinates(VRP, bb);
        readCoordinates(VPN, bb);
        readCoordinates(VUP, bb);
        readCoordinates(COP, bb);

        perspective.reset(origin, VRP, VPN, VUP, COP);
    }

    /**
     * Serialises with a newly constructed FrustumPerspective, so the camera bytes come from that
     * object rather than any view in use. The whole backing array is hashed, including the spare
     * bytes after the written data.
     */
    public static long getChecksum(Model model) {
        FrustumPerspective frustum = new FrustumPerspective();
        ByteBuffer bb = SerializationUtil.modelToByteBuffer(model, frustum);

        CRC32 crc = new CRC32();
        crc.update(bb.array());
        return crc.getValue();
    }

    /**
     * Writes x, y, z as three doubles, 24 bytes, in the order readCoordinates expects.
     */
    private static void writeCoordinates(Coordinates coord, ByteBuffer bb) {
        bb.putDouble(coord.x);
        bb.putDouble(coord.y);
        bb.putDouble(coord.z);
    }

    private static void readCoordinates(Coordinates coord, ByteBuffer bb) {
        coord.x = bb.getDouble();
        coord.y = bb.getDouble();
        coord.z = bb.getDouble();
    }
}
