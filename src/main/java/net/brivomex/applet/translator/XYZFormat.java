/*
 * Reads and writes a line-based atom list in which each line holds a symbol or atomic number,
 * three coordinates and an optional charge. load tokenizes the stream, adds one atom per complete
 * line and collects up to three "Tv" lines as unit-cell translation vectors, then resets the cell
 * and refreshes the molecule's graph and z-matrix. save writes atoms in z-matrix order relative to
 * a reference point, optionally preceded by a count header and followed by "Tv" lines. A count
 * header line and a blank line are both skipped on load, so the output of save can be read back.
 */
package net.brivomex.applet.translator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.Writer;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.UnitCell;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.AtomProperties;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.FormatUtil;

public class XYZFormat extends Translator {

    /**
     * When true, save labels each atom with its symbol plus a 1-based index, e.g. "C3", which load
     * strips back to "C".
     */
    protected boolean appendAtomIndex = false;
    /**
     * Refreshed from the "writeUnitCell" option at each save.
     */
    private boolean writeUnitCell = false;

    public void load(Reader reader, Model model) throws IOException {

        Molecule molecule = model.getMolecule();
        UnitCell unitcell = model.getUnitCell();

        molecule.reset();
        molecule.setAutoUpdate(false);

        StreamTokenizer in = new StreamTokenizer(new BufferedReader(reader));

        // End-of-line tokens mark where one atom record ends and let blank lines be detected.
        in.eolIsSignificant(true);

        // Commas become separators, so "C,0,0,1" parses the same as "C 0 0 1".
        in.whitespaceChars(',', ',');

        Coordinates[] transV = new Coordinates[3];
        transV[0] = new Coordinates(1.0, 0.0, 0.0);
        transV[1] = new Coordinates(0.0, 1.0, 0.0);
        transV[2] = new Coordinates(0.0, 0.0, 1.0);
        // Counts "Tv" lines read so far; it indexes transV and becomes the periodic dimension of
        // the cell.
        int nper = 0;

        done:
        while (true) {
            String symbol;
            double x, y, z;
            int charge;

            boolean flag = false;
            int itoken = in.nextToken();

            // A blank line ends the input only after at least one atom was read, so blank lines
            // before the atoms are skipped.
            if (itoken == StreamTokenizer.TT_EOL &&
                    molecule.getAtoms().size() > 0)
                break;

            if (itoken == StreamTokenizer.TT_WORD) {
                symbol = in.sval;
                // Trailing digits are removed so index-suffixed labels such as "O12" resolve to
                // "O".
                while (Character.isDigit(symbol.charAt(symbol.length()-1)))
                    symbol = symbol.substring(0, symbol.length()-1);
                flag = true;
            } else if (itoken == StreamTokenizer.TT_NUMBER) {
                flag = true;
                // A leading number is an atomic number; a count header line such as "5" ends up
                // ignored because no x coordinate follows it.
                symbol = AtomProperties.getSymbolFromAtomicNumber((int)in.nval);
            } else
                symbol = "";

            // Each coordinate is read only while all earlier fields were numbers; any missing
            // coordinate clears flag and the line adds nothing.
            if (flag && (itoken = in.nextToken()) == StreamTokenizer.TT_NUMBER)
                x = in.nval;
            else {
                flag = false;
                x = 0;
            }
            if (flag && (itoken = in.nextToken()) == StreamTokenizer.TT_NUMBER)
                y = in.nval;
            else {
                flag = false;
                y = 0;
            }
            if (flag && (itoken = in.nextToken()) == StreamTokenizer.TT_NUMBER)
                z = in.nval;
            else {
                flag = false;
                z = 0;
            }
            // The charge is optional, and a missing charge does not clear flag, so four fields are
            // enough.
            if (flag && (itoken = in.nextToken()) == StreamTokenizer.TT_NUMBER)
                charge = (int)in.nval;
            else
                charge = 0;

            if (flag) {
                // "Tv" matches case-insensitively and fills the next translation vector instead of
                // adding an atom.
                if (!symbol.equalsIgnoreCase("Tv")) {
                    AtomProperties atomProperties = AtomProperties.getStockAtomProperties(symbol);
                    Atom atom = null;
                    if (atomProperties != null)
                        atom = molecule.addAtom(symbol, x, y, z);
                    if (atom == null)
                        throw new IOException("Unknown atom type: " + symbol);
                    atom.charge = charge;
                } else {
                    // A fourth "Tv" line is rejected, as transV has three slots.
                    if (nper >= 3)
                        throw new IOException("Too many translation vectors specified!");
                    transV[nper].x = x;
                    transV[nper].y = y;
                    transV[nper].z = z;
                    nper++;
                }
            }

            // Skips what is left of the line; itoken may already be EOL or EOF from the field
            // reads, in which case nothing more is consumed.
            do {
                if (itoken == StreamTokenizer.TT_EOL)
                    continue done;
                else if (itoken == StreamTokenizer.TT_EOF)
                    break done;
                itoken = in.nextToken();
            } while (true);

        }

        // Directions without a "Tv" line keep their unit-axis defaults, and nper sets how many of
        // the three are periodic.
        if (unitcell != null)
            unitcell.reset(nper, new Coordinates(0.0, 0.0, 0.0), transV[0], transV[1], transV[2]);

        molecule.setAutoUpdate(true);
        molecule.getGraph().update();
        molecule.getZMatrix().update();
        molecule.notifyObservers();

    }


    public void save(Writer writer, Model model) throws IOException {

        Molecule molecule = model.getMolecule();
        UnitCell unitcell = model.getUnitCell();

        BufferedWriter out = new BufferedWriter(writer);

        // Atoms come out in z-matrix order; a null array means nothing is written.
        Atom[] atoms = molecule.getZMatrix().toArray();
        if (atoms == null)
            return;

        writeUnitCell = getOption("writeUnitCell").equalsIgnoreCase("true");

        // The header is the atom count followed by an empty comment line.
        if (getOption("writeHeader").equalsIgnoreCase("true")) {
            out.write(Integer.toString(atoms.length));
            out.newLine();
            out.newLine();
        }

        Coordinates refpt;
        // Periodic systems are written relative to the cell centroid, others relative to the first
        // atom, which therefore lands at (0, 0, 0).
        if (unitcell != null && unitcell.getNPeriodic() > 0)
            refpt = unitcell.getCentroid();
        else
            refpt = atoms[0].vert_world;
        for (int i = 0; i < atoms.length; i++) {
            if (appendAtomIndex)
                out.write(FormatUtil.padValue(atoms[i].atomProperties.symbol+Integer.toString(i+1), 5, FormatUtil.LeftJustified));
            else
                out.write(FormatUtil.padValue(atoms[i].atomProperties.symbol, 3, FormatUtil.LeftJustified));
            out.write(FormatUtil.padValue(atoms[i].vert_world.x - refpt.x, 12, FormatUtil.RightJustified));
            out.write(FormatUtil.padValue(atoms[i].vert_world.y - refpt.y, 12, FormatUtil.RightJustified));
            out.write(FormatUtil.padValue(atoms[i].vert_world.z - refpt.z, 12, FormatUtil.RightJustified));
            out.newLine();
        }

        // One "Tv" line is written per periodic direction, in the same layout that load parses.
        if (unitcell != null && writeUnitCell) {
            Coordinates[] unitvec = unitcell.getDirectLattice();
            for (int i = 0; i < unitcell.getNPeriodic(); i++) {
                out.write(FormatUtil.padValue("Tv", 3, FormatUtil.LeftJustified));
                out.write(FormatUtil.padValue(unitvec[i].x, 12, FormatUtil.RightJustified));
                out.write(FormatUtil.padValue(unitvec[i].y, 12, FormatUtil.RightJustified));
                out.write(FormatUtil.padValue(unitvec[i].z, 12, FormatUtil.RightJustified));
                out.newLine();
            }
        }

        out.flush();

    }

}
