/*
 * Reads and writes Q-Chem input on top of the Gaussian-style z-matrix translator. load searches
 * for a $molecule line; without one it rewinds and hands the whole text to the superclass reader.
 * Otherwise it skips the line after $molecule, judges from the next line whether the section holds
 * Cartesian coordinates or a z-matrix, and passes the text up to $end to XYZFormat or to the
 * superclass reader. save writes the superclass output with redundant internals off, then appends
 * a "---" line and STRE, BEND and TORS lines for every internal coordinate marked fixed.
 */
package net.brivomex.applet.translator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.EditUtil;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.applet.zmatrix.ZMatrixDescription;
import net.brivomex.applet.zmatrix.ZMatrixEntry;

public class QChemFormat extends GaussianFormat {
    /**
     * Set during each load from the first geometry line.
     */
    private boolean cartesianCoords = false;

    @Override
    public void load(Reader reader, Model model) throws IOException {
        BufferedReader br = new BufferedReader(reader);
        String line;

        // Finds the first line containing "$molecule" in any case. Without it the text is read as
        // the bare z-matrix and variables that save writes.
        br.mark(1 << 20);
        while ((line = br.readLine()) != null) {
            if (line.toLowerCase().indexOf("$molecule") != -1) {
                break;
            }
        }
        if (line == null) {
            br.reset();
            super.load(br, model);
            return;
        }

        // Skips the line directly after $molecule.
        br.readLine();
        line = br.readLine();

        cartesianCoords = false;
        // A first atom line of more than four characters counts as Cartesian, e.g. "H 0.0 0.0
        // 0.0"; a bare symbol such as "C" counts as a z-matrix.
        if (line.length() > 4) {
            cartesianCoords = true;
        }

        // Collects every line up to, but not including, the "$end" line (in any case), each
        // newline-terminated. A missing "$end" raises an IOException.
        String data = "";
        // The first atom line, already read above, is the first line added to data.
        while ((line.toLowerCase().indexOf("$end")) == -1) {
            data += line + "\n";
            line = br.readLine();
            if (line == null) {
                throw new IOException("Invalid file format");
            }
        }

        StringReader sr = new StringReader(data);
        if (cartesianCoords) {
            // A fresh XYZFormat is used, so options set on this translator do not reach it.
            XYZFormat xyzF = new XYZFormat();
            xyzF.load(sr, model);
        }
        else {
            // Connectivity reading is turned off on this instance before delegating and is not
            // turned back on afterwards.
            this.doReadConnectivity = false;
            super.load(sr, model);
        }
    }

    @Override
    public void save(Writer writer, Model model) throws IOException {
        Molecule mol = model.getMolecule();

        writeRedundantInternals = false;
        // The z-matrix and variables go out through the same writer first; the constraint lines
        // below are appended after them.
        super.save(writer, model);

        BufferedWriter bw = new BufferedWriter(writer);
        ZMatrixDescription zMatrix = mol.getZMatrix();

        // Ensures the "---" separator is written at most once, before the first entry with any
        // coordinate not marked optimize.
        boolean writePlaceHolder = true;

        for (int i = 0; i < zMatrix.size(); i++) {
            ZMatrixEntry entry = zMatrix.getEntry(i);
            Atom a1 = entry.atom;
            Atom a2 = entry.atom2;
            Atom a3 = entry.atom3;
            Atom a4 = entry.atom4;

            if (writePlaceHolder && (entry.opt_length != ZMatrixEntry.optimize || entry.opt_angle != ZMatrixEntry.optimize || entry.opt_dihedral != ZMatrixEntry.optimize)) {
                bw.write("---");
                bw.newLine();
                writePlaceHolder = false;
            }

            // Atoms are numbered by their 1-based z-matrix position, so an entry at index 2 bonded
            // to index 0 is written as atoms 3 and 1, followed by the current bond length in an
            // 11-column field.
            if (a2 != null && entry.opt_length == ZMatrixEntry.fix) {
                bw.write("STRE " + FormatUtil.padValue(zMatrix.indexOf(a1) + 1, 4, FormatUtil.LeftJustified) + " " + FormatUtil.padValue(zMatrix.indexOf(a2) + 1, 4, FormatUtil.LeftJustified)
                        + " " + FormatUtil.padValue(EditUtil.getBondLength(a1, a2), 11, FormatUtil.RightJustified));
                bw.newLine();
            }
            // The BEND line lists a1, a2 and a3 by 1-based z-matrix index with the current angle
            // from getBondAngle.
            if (a3 != null && entry.opt_angle == ZMatrixEntry.fix) {
                bw.write("BEND " + FormatUtil.padValue(zMatrix.indexOf(a1) + 1, 4, FormatUtil.LeftJustified) + " " + FormatUtil.padValue(zMatrix.indexOf(a2) + 1, 4, FormatUtil.LeftJustified)
                        + " " + FormatUtil.padValue(zMatrix.indexOf(a3) + 1, 4, FormatUtil.LeftJustified) + " " + FormatUtil.padValue(EditUtil.getBondAngle(a1, a2, a3), 11, FormatUtil.RightJustified));
                bw.newLine();
            }
            // The TORS line lists all four atoms with the current dihedral from getDihedralAngle.
            if (a4 != null && entry.opt_dihedral == ZMatrixEntry.fix) {
                bw.write("TORS " + FormatUtil.padValue(zMatrix.indexOf(a1) + 1, 4, FormatUtil.LeftJustified) + " " + FormatUtil.padValue(zMatrix.indexOf(a2) + 1, 4, FormatUtil.LeftJustified)
                        + " " + FormatUtil.padValue(zMatrix.indexOf(a3) + 1, 4, FormatUtil.LeftJustified) + " " + FormatUtil.padValue(zMatrix.indexOf(a4) + 1, 4, FormatUtil.LeftJustified) + " "
                        + FormatUtil.padValue(EditUtil.getDihedralAngle(a1, a2, a3, a4), 11, FormatUtil.RightJustified));
                bw.newLine();
            }
        }

        // Flushes the BufferedWriter so the constraint lines reach the caller's writer.
        bw.flush();

    }
}
