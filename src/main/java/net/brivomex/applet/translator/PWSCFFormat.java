/*
 * Writes a Quantum Espresso PWscf geometry block: three rows holding the cell's direct lattice
 * vectors, a blank line, then one line per atom with its symbol and position. Positions are
 * crystal coordinates from the unit cell by default, or Cartesian coordinates shifted so the cell
 * centroid becomes the origin when the cartesianCoordinates option is "true"; getOption lowercases
 * the name, so its case does not matter. Loading throws a RuntimeException.
 */
package net.brivomex.applet.translator;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.UnitCell;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.FormatUtil;

/**
 * Save format for Quantum Espresso PWscf input file.
 */
public class PWSCFFormat extends Translator {

    /**
     * Flag which controls whether atomic coordinates are written in cartesian or crystal coordinates.
     */
    private boolean cartesianCoordinates = false;

    @Override
    public void load(Reader reader, Model model) throws IOException {
        throw new RuntimeException("PWSCFFormat::load not implemented");
    }

    @Override
    public void save(Writer writer, Model model) throws IOException {
        Molecule mol = model.getMolecule();
        UnitCell uc = model.getUnitCell();

        // getOption returns "" for an absent option, so crystal coordinates are the default.
        // The flag is set afresh on every save from the current option value.
        cartesianCoordinates = getOption("cartesianCoordinates").equalsIgnoreCase("true");

        ArrayList<Atom> atoms = mol.getAtoms();
        BufferedWriter bw = new BufferedWriter(writer);

        // Row i holds lattice vector i, with x, y and z each right-justified in 12 columns.
        for (int i = 0; i < 3; i++) {
            bw.write(FormatUtil.padValue(uc.getDirectLattice()[i].x, 12, FormatUtil.RightJustified));
            bw.write(FormatUtil.padValue(uc.getDirectLattice()[i].y, 12, FormatUtil.RightJustified));
            bw.write(FormatUtil.padValue(uc.getDirectLattice()[i].z, 12, FormatUtil.RightJustified));
            bw.newLine();
        }
        bw.newLine();

        // One Coordinates object is reused for every atom; toDirectCoord overwrites it on each
        // pass.
        Coordinates direct = new Coordinates();
        Coordinates center = uc.getCentroid();

        for (int i = 0; i < atoms.size(); i++) {
            Atom a = atoms.get(i);
            // The symbol takes a 4-column left-justified field ahead of the three 12-column
            // numbers.
            bw.write(FormatUtil.padValue(a.atomProperties.symbol, 4, FormatUtil.LeftJustified));
            if (cartesianCoordinates) {
                // Cartesian output is relative to the cell centroid, e.g. centroid (2,2,2) and
                // atom (3,2,2) give 1, 0, 0.
                bw.write(FormatUtil.padValue(a.vert_world.x - center.x, 12, FormatUtil.RightJustified));
                bw.write(FormatUtil.padValue(a.vert_world.y - center.y, 12, FormatUtil.RightJustified));
                bw.write(FormatUtil.padValue(a.vert_world.z - center.z, 12, FormatUtil.RightJustified));
            }
            else {
                uc.toDirectCoord(a.vert_world, direct);
                bw.write(FormatUtil.padValue(direct.x, 12, FormatUtil.RightJustified));
                bw.write(FormatUtil.padValue(direct.y, 12, FormatUtil.RightJustified));
                bw.write(FormatUtil.padValue(direct.z, 12, FormatUtil.RightJustified));
            }
            bw.newLine();
        }

        // Pushes the buffered text on to the caller's writer, which stays open.
        bw.flush();
    }
}
