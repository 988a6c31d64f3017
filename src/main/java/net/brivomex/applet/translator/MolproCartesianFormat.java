/*
 * Reads and writes a Molpro geometry block whose body is an XYZ atom list, wrapping the inherited
 * XYZFormat reader and writer. Loading skips input up to the first line containing "geometry" in
 * any letter case. It drops two more lines and hands the same buffered reader to XYZFormat. Saving
 * writes a brace header with the atom count before delegating, then closes the brace.
 */
package net.brivomex.applet.translator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Molecule;

public class MolproCartesianFormat extends XYZFormat
{

    @Override
    public void load(Reader reader, Model model) throws IOException
    {
        BufferedReader in = new BufferedReader(reader);

		String s;
        do
        {
            s = in.readLine();
            s = s.toLowerCase();
        }
        while (s.indexOf("geometry") == -1);
		// Skips the count and comment lines after the geometry line before the XYZ reader takes over.
		in.readLine();
		in.readLine();
		super.load(in,model);
    }

    @Override
    public void save(Writer writer, Model model) throws IOException
    {
        Molecule molecule = model.getMolecule();
        BufferedWriter out = new BufferedWriter(writer);

        out.write("GEOMETRY={");
        out.newLine();
        out.write(Integer.toString(molecule.getAtoms().size()));
        out.newLine();
        out.write("Comments");
        out.newLine();

		// Set before super.save so the inherited writer sees it; it is never reset here, so it
		// stays true for later saves on this instance.
		appendAtomIndex = true;
        // The inherited writer writes into the same BufferedWriter, so its atom lines land between
        // the header and the closing brace.
        super.save(out,model);
        out.write("}");
        out.newLine();
        out.flush();
    }

}
