/*
 * Reads and writes Tinker XYZ files. load takes the atom count from the first token, skips the
 * title, then reads one atom per line (number, symbol, x, y, z, type, connected numbers) until a
 * blank line or end of input. Lone-pair lines and lines that do not parse are dropped, and a
 * reference table maps each file number to the atom's position in the molecule so bonds can be
 * added once all atoms exist. save writes atoms in z-matrix order, shifted so the first atom sits
 * at the origin, numbered to leave room for each atom's lone pairs, which follow their parent as
 * "Lp" lines; optional PISYSTEM and FROZEN lines close the file.
 */
package net.brivomex.applet.translator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.ArrayList;

import net.brivomex.applet.graph.molecule.MoleculeGraph;
import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Bond;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.applet.util.RingUtil;
import net.brivomex.applet.zmatrix.ZMatrixDescription;

/**
 * a little program to pull in a tinker xyz file (since we compute
 * bond order and aromaticity, we don't need much here!)
 * expected format:
 * natoms title
 * 1 name x y z [connections]
 * 2 ...
 * .
 * .
 * n
 */
public class TinkerFormat extends Translator {

    /**
     * When true and at least one aromatic ring exists, save appends a PISYSTEM line.
     */
    public boolean writePiSystem = true;

    @Override
    public void load(Reader reader, Model model) throws IOException {
        Molecule mol = model.getMolecule();
        // Auto-update stays off while atoms and bonds are added; it is switched back on at the
        // end, after which the graph and z-matrix are updated explicitly.
        mol.reset();
        mol.setAutoUpdate(false);

        BufferedReader br = new BufferedReader(reader);

        StreamTokenizer st = new StreamTokenizer(br);
        // Line ends come back as tokens, which is how the parser knows where a title, an atom line
        // and a connection list stop.
        st.eolIsSignificant(true);
        int ch = st.nextToken();
        if (ch != StreamTokenizer.TT_NUMBER) {
            throw new IOException("Invalid file format");
        }
        // The count only sizes the connection and reference arrays; the atom loop stops at a blank
        // line or end of input instead.
        int numberAtoms = (int) st.nval;

        while ((ch = st.nextToken()) != StreamTokenizer.TT_EOL) {
            // eat through title
        }

        // Rows are molecule positions, entries are file numbers, and a row ends at the first 0;
        // Java zero-fills the array, so a row is terminated even where no 0 is written.
        int connections[][] = new int[numberAtoms][8];
        // Indexed by file number from 1 to numberAtoms, so slot 0 is never filled by an atom line.
        int reference[] = new int[numberAtoms + 1];

        int atomNum = 1, index = 0, connNum = 0;
        String symbol;
        double x, y, z;
        int lonePairs = 0;

        for (; ; ) {
            boolean haveAtom = false;
            // A line that starts with a blank line end or end of input ends the atom loop; a line
            // starting with a word such as PISYSTEM is skipped as a non-atom.
            if ((ch = st.nextToken()) == StreamTokenizer.TT_NUMBER) {
                haveAtom = true;
                atomNum = (int) st.nval;
            }
            else {
                if (ch == StreamTokenizer.TT_EOL || ch == StreamTokenizer.TT_EOF) {
                    break;
                }
            }

            // Each field is read only while all earlier ones succeeded, so after the first failure
            // no more tokens are taken and the rest of the line is eaten below.
            if (haveAtom && st.nextToken() == StreamTokenizer.TT_WORD) {
                symbol = st.sval;
            }
            else {
                haveAtom = false;
                symbol = "";
            }
            if (haveAtom && st.nextToken() == StreamTokenizer.TT_NUMBER) {
                x = st.nval;
            }
            else {
                haveAtom = false;
                x = 0;
            }
            if (haveAtom && st.nextToken() == StreamTokenizer.TT_NUMBER) {
                y = st.nval;
            }
            else {
                haveAtom = false;
                y = 0;
            }
            if (haveAtom && st.nextToken() == StreamTokenizer.TT_NUMBER) {
                z = st.nval;
            }
            else {
                haveAtom = false;
                z = 0;
            }
            // A fifth number, the atom type, must be present for the line to count as an atom.
            if (haveAtom && st.nextToken() == StreamTokenizer.TT_NUMBER) {
                double atomType = st.nval;
            }
            else {
                haveAtom = false;
            }
            // Lp lines are not added as atoms but raise lonePairs, which shifts the molecule
            // position of every later atom.
            if (symbol.equalsIgnoreCase("Lp")) {
                haveAtom = false;
                lonePairs++;
            }
            // A second letter in upper case is dropped, e.g. "CA" becomes "C", while "Cl" is kept.
            if (symbol.length() > 1 && Character.isUpperCase(symbol.charAt(1))) {
                symbol = symbol.substring(0, 1);
            }
            // A trailing charge sign is dropped, e.g. "Na+" becomes "Na".
            if (symbol.endsWith("+") || symbol.endsWith("-")) {
                symbol = symbol.substring(0, symbol.length() - 1);
            }
            if (haveAtom) {
                mol.addAtom(symbol, x, y, z);
                reference[atomNum] = atomNum - lonePairs - 1;
                connNum = 0;
                // Every remaining token on the line is taken as a connected file number.
                for (; ; ) {
                    ch = st.nextToken();
                    if (ch == StreamTokenizer.TT_EOL) {
                        connections[reference[atomNum]][connNum] = 0;
                        break;
                    }
                    else {
                        if (ch == StreamTokenizer.TT_EOF) {
                            break;
                        }
                    }
                    index = (int) st.nval;
                    connections[reference[atomNum]][connNum++] = index;
                }
            }
            else {
                while ((ch = st.nextToken()) != StreamTokenizer.TT_EOL && ch != StreamTokenizer.TT_EOF) {
                    // eat all tokens
                }
            }
        }
        ArrayList<Atom> atoms = mol.getAtoms();

        // An optional PISYSTEM line after the blank line is read and its atom list is not used.
        if (st.nextToken() == StreamTokenizer.TT_WORD && st.sval.equalsIgnoreCase("PISYSTEM")) {
            while ((ch = st.nextToken()) != StreamTokenizer.TT_EOL && ch != StreamTokenizer.TT_EOF) {
                // eat rest of line
            }
        }
        // A bond is added only from the atom with the lower molecule position, so a pair listed on
        // both lines gives one single bond. Lone-pair numbers keep reference 0, which is never
        // greater than i, so connections to lone pairs add no bond.
        for (int i = 0; i < atoms.size(); i++) {
            index = connections[i][0];
            for (int jj = 0; index != 0; index = connections[i][++jj]) {
                if (reference[index] > i) {
                    mol.addBond(atoms.get(i), atoms.get(reference[index]), 1);
                }
            }
        }

        // Updates run only after every atom and bond is in place, then observers are notified.
        mol.setAutoUpdate(true);
        mol.getGraph().update();
        mol.getZMatrix().update();
        mol.notifyObservers();
    }

    @Override
    public void save(Writer writer, Model model) throws IOException {
        Molecule mol = model.getMolecule();
        BufferedWriter bw = new BufferedWriter(writer);
        ZMatrixDescription zMatrix = mol.getZMatrix();

        // Atoms are written in z-matrix order; zMatrix.indexOf turns bond partners back into
        // positions in this array.
        Atom[] atoms = zMatrix.toArray();
        ArrayList<Bond> bonds = mol.getBonds();

        // A null array means nothing at all is written.
        if (atoms == null) {
            return;
        }

        ArrayList rings = mol.getGraph().getRings();

        ArrayList aRings = new ArrayList();
        for (int i = 0; i < rings.size(); i++) {
            if (RingUtil.isAromatic((ArrayList) rings.get(i))) {
                aRings.add(rings.get(i));
            }
        }

        // The first atom's position is subtracted from every coordinate, so it is written at 0, 0,
        // 0.
        double xOffset = atoms[0].vert_world.x;
        double yOffset = atoms[0].vert_world.y;
        double zOffset = atoms[0].vert_world.z;

        int[] atomType = new int[atoms.length];
        int numLonePairs = 0;
        int[] atomNums = new int[atoms.length];

        // Numbers leave room for lone pairs: atoms A with 2 lone pairs, then B and C get 1, 4 and
        // 5, and A's lone pairs take 2 and 3.
        for (int i = 0; i < atoms.length; i++) {
            atomType[i] = atoms[i].mmAtomClass;
            atomNums[i] = i + 1 + numLonePairs;
            numLonePairs += atoms[i].mmLonePairs;
        }

        //write number of atoms ...
        bw.write((atoms.length + numLonePairs) + " BrivoMex Mechanics");
        bw.newLine();

        for (int i = 0; i < atoms.length; i++) {
            Atom a = atoms[i];
            bw.write(FormatUtil.padValue(atomNums[i], 3, FormatUtil.LeftJustified) + " ");
            bw.write(FormatUtil.padValue(a.atomProperties.symbol, 3, FormatUtil.LeftJustified));
            bw.write(FormatUtil.padValue(a.vert_world.x - xOffset, 10, FormatUtil.RightJustified));
            bw.write(FormatUtil.padValue(a.vert_world.y - yOffset, 10, FormatUtil.RightJustified));
            bw.write(FormatUtil.padValue(a.vert_world.z - zOffset, 10, FormatUtil.RightJustified));
            bw.write(FormatUtil.padValue(atomType[i], 4, FormatUtil.RightJustified) + " ");
            // Every bond of order above zero that touches this atom is written as its partner's
            // file number, followed by the numbers of this atom's own lone pairs.
            for (int j = 0; j < bonds.size(); j++) {
                Bond b = bonds.get(j);
                if (b.getBondOrder() > 0) {
                    if (zMatrix.indexOf(b.getAtom1()) == i) {
                        bw.write(" " + FormatUtil.padValue(atomNums[zMatrix.indexOf(b.getAtom2())], 3, FormatUtil.RightJustified));
                    }
                    else {
                        if (zMatrix.indexOf(b.getAtom2()) == i) {
                            bw.write(" " + FormatUtil.padValue(atomNums[zMatrix.indexOf(b.getAtom1())], 3, FormatUtil.RightJustified));
                        }
                    }
                }
            }
            for (int j = 0; j < a.mmLonePairs; j++) {
                bw.write(" " + FormatUtil.padValue(atomNums[i] + j + 1, 3, FormatUtil.RightJustified));
            }
            bw.newLine();
            // Each lone pair is placed 0.6 from its parent on the side away from its bonds,
            // opposite the sum of the unit vectors along them (+x for an atom with none; where
            // they cancel out, along the normal of their plane or across their line). Two are
            // turned either way out of the plane of the bonds, the tetrahedral angle apart. Each is
            // written with type 20.
            Coordinates away = new Coordinates(), side = new Coordinates(), u = new Coordinates();
            // Tracing two bonds: at the first, away is still zero, so side stays zero and away
            // becomes u1; at the second, side becomes u1 × u2, the normal of the first two
            // non-parallel bonds. A bond whose direction cannot be made a unit vector is left out.
            for (Bond b : bonds) {
                Atom other = b.getAtom1() == a ? b.getAtom2() : (b.getAtom2() == a ? b.getAtom1() : null);
                if (other != null && b.getBondOrder() > 0 && Coordinates.subtract(a.vert_world, other.vert_world, u).unit()) {
                    if (side.length() < 1e-6) {
                        Coordinates.crossprod(away, u, side);
                    }
                    Coordinates.add(away, u, away);
                }
            }
            // For two opposite bonds, u1 + u2 and u1 × u2 are both zero, so away is taken across
            // the last bond direction.
            if (away.length() < 1e-6) {
                away = side.length() < 1e-6 ? perpendicular(u) : new Coordinates(side);
            }
            // With no bonds every fallback is zero, and x is set to 1.
            if (!away.unit()) {
                away.x = 1;
            }
            // For a single bond, away equals u and their cross product is zero, so side falls back
            // to a vector across away.
            if (side.length() < 1e-6 && Coordinates.crossprod(away, u, side).length() < 1e-6) {
                side = perpendicular(away);
            }
            side.unit();
            // write lone pairs ...
            for (int j = 0; j < a.mmLonePairs; j++) {
                bw.write(FormatUtil.padValue(atomNums[i] + j + 1, 3, FormatUtil.LeftJustified) + " ");
                bw.write(FormatUtil.padValue("Lp", 3, FormatUtil.LeftJustified));
                // Lone pairs are spread evenly around away: one lies along it (t = 0), two sit at
                // about -54.7° and +54.7°, and three at -109.47°, 0° and +109.47°.
                double t = (j - (a.mmLonePairs - 1) / 2.0) * 109.471220634 * Math.PI / 180;
                // At t = ±54.7° the offset is about 0.347 along away and ±0.490 along side, 0.6
                // from the parent.
                Coordinates lp = Coordinates.add(Coordinates.mult(away, 0.6 * Math.cos(t), new Coordinates()), side, 0.6 * Math.sin(t), new Coordinates());
                bw.write(FormatUtil.padValue(a.vert_world.x - xOffset + lp.x, 10, FormatUtil.RightJustified));
                bw.write(FormatUtil.padValue(a.vert_world.y - yOffset + lp.y, 10, FormatUtil.RightJustified));
                bw.write(FormatUtil.padValue(a.vert_world.z - zOffset + lp.z, 10, FormatUtil.RightJustified));
                bw.write(FormatUtil.padValue(20, 3, FormatUtil.RightJustified) + " ");
                // A lone pair lists only its parent's number as its connection.
                bw.write(" " + FormatUtil.padValue(atomNums[i], 3, FormatUtil.RightJustified));
                bw.newLine();
            }
        }

        // The PISYSTEM line starts on a new line; the break lists an atom once even if it lies in
        // several aromatic rings.
        if (writePiSystem && aRings.size() > 0) {
            bw.newLine();
            bw.write("PISYSTEM");
            for (int i = 0; i < atoms.length; i++) {
                for (int j = 0; j < aRings.size(); j++) {
                    MoleculeGraph.Ring r = (MoleculeGraph.Ring) aRings.get(j);
                    if (r.contains(atoms[i])) {
                        bw.write(" " + FormatUtil.padValue(atomNums[i], 3, FormatUtil.RightJustified));
                        break; // look for the next atom
                    }
                }
            }
        }
        // FROZEN lists every atom that is not selected; lone pairs are never listed.
        if (getOption("writeFrozenAtoms").equalsIgnoreCase("true")) {
            bw.newLine();
            bw.write("FROZEN");
            for (int i = 0; i < atoms.length; i++) {
                if (!mol.isSelected(atoms[i])) {
                    bw.write(" " + FormatUtil.padValue(atomNums[i], 3, FormatUtil.LeftJustified));
                }
            }
        }

        // Flushes the buffered text into the caller's writer without closing it.
        bw.flush();

    }

    /**
     * A vector across the given unit vector (zero for a zero vector).
     */
    private static Coordinates perpendicular(Coordinates v) {
        // The helper axis is x unless v points mostly along x (|x| ≥ 0.9), when y is used, so for
        // a unit vector the two are never nearly parallel; the result is not normalized here.
        return Coordinates.crossprod(v, Math.abs(v.x) < 0.9 ? new Coordinates(1, 0, 0) : new Coordinates(0, 1, 0), new Coordinates());
    }
}
