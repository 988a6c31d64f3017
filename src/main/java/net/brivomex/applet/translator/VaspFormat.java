/*
 * Reads and writes a plain-text periodic structure layout: a title line, a scale factor, three
 * lattice-vector lines, a line of per-type atom counts, a coordinate-mode line, then one position
 * line per atom. load parses that layout in order, rebuilds the unit cell from the scaled vectors
 * and adds atoms type by type. save sorts a copy of the atom list by symbol, groups runs of equal
 * atomic number into types and writes the same layout back. The title line carries the type
 * symbols after a colon, which is where load looks for them.
 */
package net.brivomex.applet.translator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.misc.QuickSort;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.UnitCell;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.applet.zmatrix.ZMatrixDescription;

public class VaspFormat extends Translator {

    /**
     * Refreshed from the "cartesianCoordinates" option at the start of each save and read only
     * there.
     */
    private boolean cartesianCoordinates = false;

    public void load(Reader reader, Model model) throws IOException {

        Molecule molecule = model.getMolecule();
        UnitCell unitcell = model.getUnitCell();

        molecule.reset();
        // Auto-update is off while atoms are added; it is switched back on afterwards, and the
        // graph and z-matrix are updated and observers notified once.
        molecule.setAutoUpdate(false);

        BufferedReader in = new BufferedReader(reader);
        String line = in.readLine();
        int i, j;

        // Symbols are taken only from text after the first colon of the title, one per atom type
        // in count order, e.g. "sys: Si O" gives [Si, O].
        int i1 = line.indexOf(':');
        String[] atomSymbols = null;
        if (i1 != -1) {
            String subStr = line.substring(i1 + 1);
            subStr = subStr.trim();
            atomSymbols = subStr.split("\\s+");
            System.out.println(atomSymbols.length);
        }
        line = in.readLine();
        // The scale factor multiplies each lattice-vector component; a factor of 2.0 turns a line
        // "1 0 0" into the vector (2, 0, 0).
        double scaleFactor = Double.parseDouble(line);
        Coordinates[] transV = new Coordinates[3];
        Coordinates angles = new Coordinates(0, 0, 0);
        for (i=0; i<3; i++) {
            transV[i] = new Coordinates();
            line = in.readLine();
            line = line.trim();
            String[] tmp = line.split("\\s+");
            transV[i].x = scaleFactor * Double.parseDouble(tmp[0]);
            transV[i].y = scaleFactor * Double.parseDouble(tmp[1]);
            transV[i].z = scaleFactor * Double.parseDouble(tmp[2]);
        }

        // Three periodic directions are always set, with zero angles passed alongside the explicit
        // vectors.
        unitcell.reset(3, angles, transV[0], transV[1], transV[2]);

        line = in.readLine();
        line = line.trim();
        String[] tmp = line.split("\\s+");
        // The number of count tokens fixes the number of atom types; "4 8" means four atoms of the
        // first type, then eight of the second.
        int nAtomTypes = tmp.length;
        int[] numAtoms = new int[nAtomTypes];
        for (i=0; i<nAtomTypes; i++) {
            numAtoms[i] = Integer.parseInt(tmp[i]);
        }
        line = in.readLine();
        // Only the first letter is checked, case-insensitively, so "Direct" and "d" both select
        // fractional input.
        line = line.toLowerCase();
        boolean direct = line.startsWith("d");
        Coordinates coord = new Coordinates();
        Coordinates fcoord = new Coordinates();
        for (i=0; i<nAtomTypes; i++) {
            for (j=0; j<numAtoms[i]; j++) {
                line = in.readLine();
                line = line.trim();
                tmp = line.split("\\s+");
                coord.x = Double.parseDouble(tmp[0]);
                coord.y = Double.parseDouble(tmp[1]);
                coord.z = Double.parseDouble(tmp[2]);
                if (direct) {
                    fcoord.x = coord.x;
                    fcoord.y = coord.y;
                    fcoord.z = coord.z;
                    // Fractional positions are converted with the cell just built, so the reset
                    // must come before this loop; otherwise the values are used as written.
                    unitcell.toCartesianCoord(fcoord, coord);
                }
                // A type beyond the parsed symbols, or any type when the title has no colon, falls
                // back to "C".
                String symbol = "C";
                if (atomSymbols != null && i < atomSymbols.length)
                    symbol = atomSymbols[i];
                molecule.addAtom(symbol, coord.x, coord.y, coord.z);
            }
        }

        molecule.setAutoUpdate(true);
        molecule.getGraph().update();
        molecule.getZMatrix().update();
        molecule.notifyObservers();


    }

    /**
     * Save the model to an external device
     *
     * @param writer                        The Writer object desired
     * @param model                        The Database containing all of the *current* relevant data
     */
    public void save(Writer writer, Model model) throws IOException {

        Molecule molecule 			= model.getMolecule();
        UnitCell unitcell 			= model.getUnitCell();

        int i;

        // Comparison ignores case, so "TRUE" also selects Cartesian output.
        cartesianCoordinates = getOption("cartesianCoordinates").equalsIgnoreCase("true");

        AtomSymbolSort atomSymbolSort = new AtomSymbolSort();
        // The clone is sorted so the molecule's own atom order is left as it was.
        ArrayList atomList = (ArrayList)molecule.getAtoms().clone();
        atomSymbolSort.sort(atomList);

        // With no atoms nothing is written at all, not even the header.
        if (atomList.size() == 0)
            return;

        // Each entry is the 1-based position of the sorted atom within the z-matrix, in sorted
        // order, and is handed to updateRestricted.
        int[] zmindex = new int[atomList.size()];
        ZMatrixDescription zmatrix = molecule.getZMatrix();
        for (i=0; i<atomList.size(); i++) {
            zmindex[i] = zmatrix.indexOf( (Atom)atomList.get(i) );
            zmindex[i]++;
        }
        zmatrix.updateRestricted(zmindex);

        int[] numAtoms = new int[200];
        String[] atomTypes = new String[200];
        // Counts the number of distinct types; a new type starts whenever the atomic number
        // changes between neighbours, e.g. sorted C, C, H, O gives types [C, H, O] with counts [2,
        // 1, 1].
        int connect = 1;
        numAtoms[0] = 1;
        atomTypes[0] = ((Atom)atomList.get(0)).atomProperties.symbol;
        for (i=1; i<atomList.size(); i++) {
            Atom atom1 = (Atom)atomList.get(i-1);
            Atom atom2 = (Atom)atomList.get(i);
            if (atom1.atomProperties.atomicNumber != atom2.atomProperties.atomicNumber) {
                connect++;
                atomTypes[connect-1] = atom2.atomProperties.symbol;
            }
            numAtoms[connect-1]++;
        }

        BufferedWriter out = new BufferedWriter(writer);

        out.write("BrivoMex-generated system: ");
        for (i=0; i<connect; i++) {
            out.write(FormatUtil.padValue( atomTypes[i], 4, FormatUtil.RightJustified));
        }
        out.newLine();

        // The scale is written as 1.0, so the lattice vectors that follow are already absolute.
        out.write("1.0");
        out.newLine();
        for (i=0; i<3; i++) {
            out.write(FormatUtil.padValue(unitcell.getDirectLattice()[i].x, 12, FormatUtil.RightJustified));
            out.write(FormatUtil.padValue(unitcell.getDirectLattice()[i].y, 12, FormatUtil.RightJustified));
            out.write(FormatUtil.padValue(unitcell.getDirectLattice()[i].z, 12, FormatUtil.RightJustified));
            out.newLine();
        }

        for (i=0; i<connect; i++) {
            out.write(FormatUtil.padValue(numAtoms[i], 4, FormatUtil.RightJustified));
        }
        out.newLine();

        // The keyword starts with "D" or "C", matching the first-letter test that load applies.
        if (cartesianCoordinates)
            out.write("Cartesian");
        else
            out.write("Direct");
        out.newLine();

        Coordinates fcoord = new Coordinates();
        // Cartesian output is shifted so positions are relative to the cell centroid; direct
        // output is converted from world coordinates without that shift.
        Coordinates refpt = unitcell.getCentroid();
        for (i=0; i<atomList.size(); i++) {
            Atom atom = (Atom)atomList.get(i);
            if (cartesianCoordinates) {
                out.write(FormatUtil.padValue(atom.vert_world.x - refpt.x, 12, FormatUtil.RightJustified));
                out.write(FormatUtil.padValue(atom.vert_world.y - refpt.y, 12, FormatUtil.RightJustified));
                out.write(FormatUtil.padValue(atom.vert_world.z - refpt.z, 12, FormatUtil.RightJustified));
            } else {
                unitcell.toDirectCoord(atom.vert_world, fcoord);
                out.write(FormatUtil.padValue(fcoord.x, 12, FormatUtil.RightJustified));
                out.write(FormatUtil.padValue(fcoord.y, 12, FormatUtil.RightJustified));
                out.write(FormatUtil.padValue(fcoord.z, 12, FormatUtil.RightJustified));
            }
            out.newLine();
        }

        out.flush();

    }

    /**
     * Orders atoms by String.compareTo on their symbols, so uppercase sorts before lowercase and,
     * for example, "C" < "Ca" < "Cl" < "H".
     */
    private class AtomSymbolSort extends QuickSort<Atom> {

        protected int compare(Atom atom1, Atom atom2) {
            return atom1.atomProperties.symbol.compareTo(atom2.atomProperties.symbol);
        }

    }

}
