/*
 * Reads and writes MOPAC z-matrix input for the molecule model. Loading first decides whether
 * header lines come before the geometry and skips them if so. It hands off to MopacCartesianFormat
 * when the first geometry line has seven tokens. Otherwise it builds atoms one row at a time from
 * bond length, angle and dihedral relative to earlier atoms. Saving measures those internal
 * coordinates from the current geometry and writes them with flags from getOptFlag and 1-based
 * reference indices; for scans it appends the value list from getScanString.
 */
package net.brivomex.applet.translator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.ArrayList;
import java.util.StringTokenizer;

import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.AtomProperties;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.EditUtil;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.applet.zmatrix.ZMatrixDescription;
import net.brivomex.applet.zmatrix.ZMatrixEntry;

public class MopacFormat extends Translator
{

    public MopacFormat()
    {
    }

    @Override
    public void load(Reader reader, Model model) throws IOException
    {
        Molecule molecule = model.getMolecule();

        molecule.reset();
        molecule.setAutoUpdate(false);

        BufferedReader in = new BufferedReader(reader);

    // see whether the file starts directly with geometry or with the header lines.
        String firstLine;

        // The mark lets the first line, and then its first two tokens, be read and rewound; 4096
        // is the read-ahead limit, so the probe must stay within it.
        in.mark(4096);

        firstLine = in.readLine();
        in.reset();

        // Counts whitespace-separated tokens; a z-matrix row with three flags and three references
        // has 10 tokens, and a Cartesian row has 7.
        int firstLineNumTokens = (new StringTokenizer(firstLine))
            .countTokens();

        // Only the first two tokens are read, to test whether the second one is a number as in a
        // geometry row.
        StreamTokenizer temp1 = new StreamTokenizer(in);
        temp1.nextToken();
        temp1.nextToken();
    // In geometry lines, the second token is a number
        in.reset();
        // Example: "C 0.0 0 0.0 0 0.0 0 0 0 0" has 10 tokens and a numeric second token, so no
        // header is skipped.
        if ((firstLineNumTokens == 7 || firstLineNumTokens == 10)
            && temp1.ttype == StreamTokenizer.TT_NUMBER)
        {
    // The first line appears to be a geometry line; stay at the start
            in.reset();
        }
        else
        {
            // Otherwise three header entries are skipped; each entry is one line plus every
            // following line, for as long as the line just read ends in "+".
            while (in.readLine().endsWith("+"))
                ;
            while (in.readLine().endsWith("+"))
                ;
            while (in.readLine().endsWith("+"))
                ;
        }
        // After any skipping the first geometry line is probed again; seven tokens means Cartesian
        // rows, which MopacCartesianFormat reads from this reset position.
        in.mark(4096);
        firstLine = in.readLine();
        firstLineNumTokens = (new StringTokenizer(firstLine)).countTokens();
        in.reset();

        if (firstLineNumTokens == 7)
        {
            MopacCartesianFormat f = new MopacCartesianFormat();
            f.load(in, model);
            return;
        }

        StreamTokenizer tokenizer = new StreamTokenizer(in);
        // Line ends are tokens here, so a blank line can end the geometry and the leftovers of
        // each row can be drained up to its end.
        tokenizer.eolIsSignificant(true);

        ArrayList<Atom> atoms = molecule.getAtoms();

        double length = 0.0;
        double angle = 0.0;
        double dihedral = 0.0;

        Atom atom;
        int index = 0;

        // index counts the atoms added so far and also selects how many internal coordinates the
        // current row carries.
        while (true)
        {
            // The geometry ends at end of input, at a leading number 0, at a '$', or at a blank
            // line (a line end as the first token).
            if (tokenizer.nextToken() == (-1) || (tokenizer.ttype == StreamTokenizer.TT_NUMBER && tokenizer.nval == 0) || tokenizer.ttype == '$' || tokenizer.ttype == '\n')
                break;


            // The element is a symbol or an atomic number.
            String sym = tokenizer.ttype == StreamTokenizer.TT_WORD ? tokenizer.sval
                : AtomProperties.getSymbolFromAtomicNumber((int) tokenizer.nval);

            if (index > 0)
            {
                tokenizer.nextToken();

                // A parenthesised label after the symbol is skipped up to ')', and the token after
                // it is taken as the length.
                if (tokenizer.ttype == '(')
                {
                    while (true)
                    {
                        int token = tokenizer.nextToken();

                        if (token == ')' || token == (-1))
                            break;
                    }

                    tokenizer.nextToken();
                }

                length = tokenizer.nval;

                tokenizer.nextToken();  // get either the optmization flag or new line token

                if (tokenizer.ttype == '+')
                {
                    tokenizer.nextToken();
                }       // another +\n type combination, skip

                if (index > 1)
                {
                    // Angle and dihedral are both read from the third row on, but the third atom
                    // uses only the angle.
                    tokenizer.nextToken();

                    angle = tokenizer.nval;

                    tokenizer.nextToken();  // get either the optmization flag or new line token

                    if (tokenizer.ttype == '+')
                    {
                        tokenizer.nextToken();
                    }       // another +\n type combination, skip

                    tokenizer.nextToken();

                    dihedral = tokenizer.nval;

                    tokenizer.nextToken();  // get either the optmization flag or new line token

                    if (tokenizer.ttype == '+')
                    {
                        tokenizer.nextToken();
                    }       // another +\n type combination, skip
                }
            }

            // References stay 0 unless they are read, so the second atom is always placed from the
            // first atom, whatever reference its row lists.
            int atomNum1 = 0;
            int atomNum2 = 0;
            int atomNum3 = 0;

            if (index > 1)
            {
                tokenizer.nextToken();

                // File references are 1-based; e.g. a reference of 1 becomes list position 0.
                atomNum1 = (int) tokenizer.nval - 1;

                tokenizer.nextToken();

                atomNum2 = (int) tokenizer.nval - 1;

                if (index > 2)
                {
                    tokenizer.nextToken();

                    atomNum3 = (int) tokenizer.nval - 1;
                }
            }

            // Drains the rest of the row, including the second atom's unread reference, so the
            // next pass starts on a new line.
            while (true)
            {
                int token = tokenizer.nextToken();

                if (token == (-1) || token == '\n')
                    break;
            }

            switch (index)
            {
             case 0:
                // The first atom sits at the origin, and every later atom is built from earlier
                // ones.
                molecule.addAtom(sym, 0.0, 0.0, 0.0);
                break;

             case 1:
                // A reference must name an earlier atom; one at or past the current index has no
                // position yet, so the load is aborted.
                if (atomNum1 >= index)
                    throw new IOException("Invalid Z Matrix");

                atom = new Atom(sym, molecule);

                // The number of reference atoms passed grows with the row: one for the second
                // atom, two for the third, and three from the fourth on.
                EditUtil.getXYZCoords(atom.vert_world, atoms.get(atomNum1),
                    length);

                molecule.addAtom(atom);
                break;

             case 2:
                if (atomNum1 >= index || atomNum2 >= index)
                    throw new IOException("Invalid Z Matrix");

                atom = new Atom(sym, molecule);

                EditUtil.getXYZCoords(atom.vert_world, atoms.get(atomNum1),
                    length, atoms.get(atomNum2), angle);

                molecule.addAtom(atom);
                break;

             default:
                if (atomNum1 >= index || atomNum2 >= index || atomNum3 >= index)
                    throw new IOException("Invalid Z Matrix");

                atom = new Atom(sym, molecule);

                EditUtil.getXYZCoords(atom.vert_world, atoms.get(atomNum1),
                    length, atoms.get(atomNum2), angle, atoms.get(atomNum3),
                    dihedral);

                molecule.addAtom(atom);
                break;
            }

            ++index;
        }

        // Updates are held back until all rows are read, then the graph and z-matrix are refreshed
        // and observers are notified once.
        molecule.setAutoUpdate(true);
        molecule.getGraph().update();
        molecule.getZMatrix().update();
        molecule.notifyObservers();
    }

    @Override
    public void save(Writer writer, Model model) throws IOException
    {
        Molecule molecule = model.getMolecule();

        BufferedWriter out = new BufferedWriter(writer);

        ZMatrixDescription zMat = molecule.getZMatrix();

        // This first pass sets found when any coordinate is scan1 and foundOptimization when any
        // is scan2.
        boolean found = false;
        boolean foundOptimization = false;

        for (int i = 0; i < zMat.size(); i++)
        {
            ZMatrixEntry entry = zMat.getEntry(i);

            if (entry.opt_length == ZMatrixEntry.scan1 || entry.opt_angle == ZMatrixEntry.scan1 || entry.opt_dihedral == ZMatrixEntry.scan1)
                found = true;

            if (entry.opt_length == ZMatrixEntry.scan2 || entry.opt_angle == ZMatrixEntry.scan2 || entry.opt_dihedral == ZMatrixEntry.scan2)
                foundOptimization = true;
        }

        boolean isScan = false;

        // Scan values are written only when scan1 coordinates exist and no scan2 coordinate does.
        if (found && !foundOptimization)
            isScan = true;

        String scanString = "";

        for (int i = 0; i < zMat.size(); i++)
        {
            ZMatrixEntry entry = zMat.getEntry(i);
            Atom atom = entry.atom;
            Atom reference = entry.atom2;
            Atom reference2 = entry.atom3;
            Atom reference3 = entry.atom4;

            double l = 0;
            double a = 0;
            double d = 0;

            int lOpt = 0;
            int aOpt = 0;
            int dOpt = 0;

            // Each row gets as many measured values as it has references: a length from one, an
            // angle from two, a dihedral from three; unused values and flags stay 0.
            if (atom != null)
            {
                if (reference != null)
                {
                    lOpt = getOptFlag(entry.opt_length);
                    l = EditUtil.getBondLength(atom, reference);
                }

                if (reference2 != null)
                {
                    aOpt = getOptFlag(entry.opt_angle);
                    a = EditUtil.getBondAngle(atom, reference, reference2);
                }

                if (reference3 != null)
                {
                    dOpt = getOptFlag(entry.opt_dihedral);
                    d = EditUtil.getDihedralAngle(atom, reference, reference2,
                        reference3);
                }
            }

            // A scanned length is written as its scan start; since l was just set to that start,
            // the offset check always passes in scan mode, so a start of 1.50 is written as 1.49.
            if (entry.opt_length == ZMatrixEntry.scan1 || entry.opt_length == ZMatrixEntry.scan2)
            {
                l = entry.lengthScan_start;

                if (isScan && Math.abs(l - entry.lengthScan_start) < 0.01)
                    l -= 0.01;

                // Each scanned coordinate overwrites scanString, so with several of them only the
                // last one in z-matrix order is written.
                if (isScan)
                    scanString = getScanString(entry.lengthScan_start,
                        entry.lengthScan_stop, entry.lengthScan_steps);
            }

            if (entry.opt_angle == ZMatrixEntry.scan1 || entry.opt_angle == ZMatrixEntry.scan2)
            {
                a = entry.angleScan_start;

                // Angles and dihedrals follow the same rule with an offset of 1, e.g. a start of
                // 120 is written as 119 in scan mode.
                if (isScan && Math.abs(a - entry.angleScan_start) < 1)
                    a -= 1;

                if (isScan)
                    scanString = getScanString(entry.angleScan_start,
                        entry.angleScan_stop, entry.angleScan_steps);
            }

            if (entry.opt_dihedral == ZMatrixEntry.scan1 || entry.opt_dihedral == ZMatrixEntry.scan2)
            {
                d = entry.dihedralScan_start;

                if (isScan && Math.abs(d - entry.dihedralScan_start) < 1)
                    d -= 1;

                if (isScan)
                    scanString = getScanString(entry.dihedralScan_start,
                        entry.dihedralScan_stop, entry.dihedralScan_steps);
            }

            // An entry without an atom still produces an empty line.
            if (atom != null)
            {
                out.write(FormatUtil.padValue(atom.atomProperties.symbol, 3, FormatUtil.LeftJustified));
                out.write(FormatUtil.padValue(l, 11, FormatUtil.RightJustified));
                out.write(FormatUtil.padValue(lOpt, 3, FormatUtil.RightJustified));
                out.write(FormatUtil.padValue(a, 11, FormatUtil.RightJustified));
                out.write(FormatUtil.padValue(aOpt, 3, FormatUtil.RightJustified));
                out.write(FormatUtil.padValue(d, 11, FormatUtil.RightJustified));
                out.write(FormatUtil.padValue(dOpt, 3, FormatUtil.RightJustified));

                // References are written as 1-based positions in the z-matrix, and as 0 when
                // absent.
                if (reference != null)
                    out.write(FormatUtil.padValue(zMat.indexOf(reference) + 1, 6, FormatUtil.RightJustified));
                else
                    out.write(FormatUtil.padValue(0, 6, FormatUtil.RightJustified));

                if (reference2 != null)
                    out.write(FormatUtil.padValue(zMat.indexOf(reference2) + 1, 6, FormatUtil.RightJustified));
                else
                    out.write(FormatUtil.padValue(0, 6, FormatUtil.RightJustified));

                if (reference3 != null)
                    out.write(FormatUtil.padValue(zMat.indexOf(reference3) + 1, 6, FormatUtil.RightJustified));
                else
                    out.write(FormatUtil.padValue(0, 6, FormatUtil.RightJustified));
            }

            out.newLine();
        }

        // The scan values follow a blank line after the rows.
        if (isScan)
        {
            out.newLine();
            out.write(scanString);
            out.newLine();
        }

        out.flush();
    }

    /**
     * Builds steps+1 values from start to stop inclusive and breaks the line after every fourth
     * value. Example: start 1.0, stop 2.0 and steps 4 give a step of 0.25, so it writes 1.0, 1.25,
     * 1.5 and 1.75, then a newline, then 2.0.
     */
    private String getScanString(double start, double stop, int steps)
    {
        double stepLength = (stop - start) / steps;
        String scanString = "";

        for (int i = 0; i <= steps; i++)
        {
            scanString += FormatUtil.padValue(start + i * stepLength, 11, FormatUtil.RightJustified);

            if ((i + 1) % 4 == 0)
                scanString += "\n";
        }

        return scanString;
    }

    /**
     * Maps a z-matrix option code to the written flag: 1 gives 0, 2 or 3 gives -1, and any other
     * code gives 1.
     */
    private int getOptFlag(int flag)
    {
        switch (flag)
        {
         case 1:

            return 0;
         case 2:
         case 3:

            return -1;
        }

        return 1;
    }

}
