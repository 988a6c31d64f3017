/*
 * Reads and writes MOPAC-style Cartesian geometry with one atom per record: an element symbol or
 * atomic number followed by x, y and z, each paired with a flag. Loading tokenises the whole input
 * and adds atoms with automatic updates off. It then refreshes the graph and z-matrix and notifies
 * observers once. Saving writes atoms in z-matrix order, with coordinates shifted so that the
 * first atom sits at the origin.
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
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.AtomProperties;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.FormatUtil;

public class MopacCartesianFormat extends Translator
{

    public MopacCartesianFormat()
    {
    }

    @Override
    public void load(Reader reader, Model model) throws IOException
    {
        Molecule molecule = model.getMolecule();

        molecule.reset();
        molecule.setAutoUpdate(false);
        StreamTokenizer in = new StreamTokenizer(new BufferedReader(reader));

        while (true)
        {
            // -1 is StreamTokenizer.TT_EOF; line breaks are not tokens here, so a record may wrap
            // across lines.
            if (in.nextToken()== -1)
                break;

            String sym;

            // -3 is TT_WORD, meaning a symbol such as C; otherwise the number read is taken as an
            // atomic number.
            if (in.ttype== -3)
                sym = in.sval;
            else
                sym = AtomProperties.getSymbolFromAtomicNumber((int)
                    in.nval);

            // Each atom takes seven tokens, and the flag after each coordinate is read and
            // discarded, so "C 1.0 1 2.0 1 3.0 1" adds carbon at (1.0, 2.0, 3.0).
            in.nextToken();
            double x = in.nval;
            in.nextToken();
            in.nextToken();
            double y = in.nval;
            in.nextToken();
            in.nextToken();
            double z = in.nval;
            in.nextToken();

            molecule.addAtom(sym, x, y, z);
        }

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

        Atom atoms[] = molecule.getZMatrix().toArray();

        // A null array leaves the output empty and unflushed.
        if (atoms == null)
            return;


        // Example: a first atom at (1,2,3) and a second at (2,2,3) are written as (0,0,0) and
        // (1,0,0); every flag is written as 1.
        Coordinates coords = atoms[0].vert_world;

        for (int i = 0; i < atoms.length; i++)
        {
            out.write(FormatUtil.padValue(atoms[i].atomProperties.symbol, 3, FormatUtil.LeftJustified));
            out.write(FormatUtil.padValue(atoms[i].vert_world.x - coords.x, 12, FormatUtil.RightJustified));
            out.write(FormatUtil.padValue(1, 3, FormatUtil.RightJustified));
            out.write(FormatUtil.padValue(atoms[i].vert_world.y - coords.y, 12, FormatUtil.RightJustified));
            out.write(FormatUtil.padValue(1, 3, FormatUtil.RightJustified));
            out.write(FormatUtil.padValue(atoms[i].vert_world.z - coords.z, 12, FormatUtil.RightJustified));
            out.write(FormatUtil.padValue(1, 3, FormatUtil.RightJustified));
            out.newLine();
        }

        out.flush();
    }
}
