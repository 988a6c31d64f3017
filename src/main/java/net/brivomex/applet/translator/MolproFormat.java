/*
 * Converts Molpro input to and from the molecule model, reusing the Gaussian z-matrix reader and
 * writer it extends. Loading scans lines for variable assignments and a geomtyp/xyz line until it
 * reaches "geometry=". It then gathers the braced block through cleanupLine, reads variables from
 * the rest of the input, and feeds the block to XYZFormat or the Gaussian parser. The fields
 * cartesianCoords and inAngstroms are set by load, cleanupLine and parseVariables, and are reset
 * at the start of each load. Coordinates are scaled from bohr when no angstrom marker was seen,
 * and saving reshapes the Gaussian output into a braced block followed by name=value lines.
 */
package net.brivomex.applet.translator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.util.FormatUtil;
import net.brivomex.mobile.util.StringUtil;

public class MolproFormat extends GaussianFormat
{

    private boolean cartesianCoords=false;
    private boolean inAngstroms=false;
    /**
     * Bohr radius in angstroms; multiplying by it converts bohr coordinates, e.g. 2.0 bohr becomes
     * 1.058354 angstroms.
     */
    private final double bohrRadius=0.529177;

    @Override
    public void load(Reader reader, Model model) throws IOException
    {
        Molecule molecule = model.getMolecule();

        // Reset so flags left by an earlier load on this instance do not carry over.
        cartesianCoords=false;
        inAngstroms=false;

        BufferedReader in = new BufferedReader(reader);

        String s;
        do
        {
            s = in.readLine().toLowerCase();
			if (s.indexOf("geomtyp") != -1 && s.indexOf("xyz") != -1)
                cartesianCoords=true;
			parseVariables(s);
		}
        while (s.indexOf("geometry=")==-1);

        // The geometry= line itself is cleaned first, so keywords and '!' comments on it are
        // handled the same way as on later lines of the block.
        String str = cleanupLine(s);
		
		// collect the geometry block up to the closing brace
        while (s.indexOf("}")==-1)
        {
            s = in.readLine();
			str += cleanupLine(s);
        }

        // Variables may also be defined after the geometry block, so every remaining line is
        // scanned until end of input.
        for (; s != null; s = in.readLine())
        {
			parseVariables(s);
        }

        // Keeps only the text between the braces; e.g. "geometry={\nc1\nh1 c1 1.09}\n" becomes
        // "c1\nh1 c1 1.09".
        str=str.substring(str.indexOf("{")+1,str.indexOf("}"));
        str=str.trim();

        StringReader sr =new StringReader(str);

        if (cartesianCoords)
        {
            // Cartesian input is taken as already in angstroms, which also skips the bohr scaling
            // below.
            inAngstroms=true;
            XYZFormat f = new XYZFormat();
            f.load(sr,model);
        }
        else
        {
			// The inherited variables map already holds the values parsed above; both flags are
			// cleared before the inherited load runs on the bare block.
			doReadVariables=false;
            doReadConnectivity=false;
            super.load(sr,model);
        }

// Angstroms or bohr?
        if (!inAngstroms)
        {
            System.out.println("Assuming input was in bohr; coverting to angstroms");
            ArrayList<Atom> atoms=molecule.getAtoms();
            for (int i=0;i<atoms.size();i++)
            {
                Atom atom = atoms.get(i);
                atom.vert_world.x *= bohrRadius;
                atom.vert_world.y *= bohrRadius;
                atom.vert_world.z *= bohrRadius;
            }

        }

    }

	/**
	 * Normalises one geometry line: it lowercases the line, cuts a '!' comment, and notes and
	 * strips the first occurrence of each listed keyword. It also turns ';' into line breaks and
	 * ',' into spaces. Example: "h1,c1,1.09;  ! bond" becomes "h1 c1 1.09\n".
	 */
	private String cleanupLine(String s)
	{
		String str=s.toLowerCase();

		int commentIndex=str.indexOf("!");
		if (commentIndex!=-1)
			str=str.substring(0,commentIndex);

		str=str.trim();
		// Checked before the keywords are removed, because "angstrom" is one of them.
		if (str.indexOf("angstrom")!=-1)
            inAngstroms=true;

		String keywords[]={"nosym","angstrom","charge","mass","noorient","planexz"};
		for (int i=0;i<keywords.length;i++)
		{
			int index=str.indexOf(keywords[i]);
			if (index!=-1)
				str=str.substring(0,index)+ str.substring(index+keywords[i].length());

		}

		str=str.replace(';','\n');
		str=str.replace(',',' ');

		// Each cleaned line ends with a break so that concatenated lines stay separate rows.
		if (!str.endsWith("\n"))
			str+="\n";

		return str;
	}

	/**
	 * Stores "name=value" assignments in variables. A line of the form set,name,value (first
	 * field "set", no "=", at least three comma-separated fields) stores value under name instead.
	 */
	private void parseVariables(String s1)
	{
		s1=s1.toLowerCase();
		s1=s1.replace(';',' ');

		// Example: "set,r,1.5" splits into three fields and stores r = 1.5; a value here that does
		// not parse throws NumberFormatException out of load, unlike in the branch below.
		if (s1.trim().startsWith("set") && s1.trim().substring(3).trim().startsWith(",")
				&& s1.indexOf('=')==-1 && FormatUtil.split(s1,',').size()>2)
			{
				ArrayList<String> tokens = FormatUtil.split(s1,',');

				String name=tokens.get(1).trim();
				String value=tokens.get(2);
				variables.put(name,new Double(value));
				return;
			}

		ArrayList<String> tokens = FormatUtil.split(s1,',');
		for (int i=0;i<tokens.size();i++)
		{
			String valueString=tokens.get(i);

			// Any token containing "ang", such as "angstrom" or "r=1.0 ang", marks the input as
			// angstroms, whether or not it also holds an assignment.
			if (valueString.indexOf("ang") != -1)
				inAngstroms = true;

			int index;
			index=valueString.indexOf("=");

			if (index==-1)
				continue;

			// Example: the token "r= 1.09 ang" gives name "r" and value text "1.09 ang", which is
			// cut to "1.09" below.
			String name=valueString.substring(0,index).trim();
			valueString=valueString.substring(index+1).trim();
			try
			{
				// Blanks after "=" are dropped, then only the text up to the next space is parsed.
				// Values that are not numbers are silently skipped.
				index=valueString.indexOf(" ");
				if (index!=-1)
					valueString=valueString.substring(0,index);
				variables.put(name,new Double(valueString));
			}
            catch (NumberFormatException e)
            {
            }
		}
	}

    @Override
    public void save(Writer writer, Model model) throws IOException
    {
        BufferedWriter out = new BufferedWriter(writer);

        // The unit keyword sits inside the brace, so loading this output again sets inAngstroms
        // and skips bohr scaling.
        out.write("GEOMETRY={ANGSTROM");
        out.newLine();

		StringWriter sw = new StringWriter();

        // Both inherited flags are set before super.save so the Gaussian writer sees them; its
        // output goes to a StringWriter because it is reshaped before writing.
        writeRedundantInternals=false;
		appendAtomIndex=true;
		super.save(sw,model);

		String str=sw.toString();
		// The Gaussian output is split at its first blank line: the text before it goes inside the
		// braces, and the text after it becomes the assignment lines.
		int index=str.indexOf(StringUtil.getInstance().getLineSeparator()
							  + StringUtil.getInstance().getLineSeparator());

		String xyzStr=str.substring(index+2 * StringUtil.getInstance().
									getLineSeparator().length());
		// index+1 keeps the first character of the separator, so with a one-character separator
		// the last line inside the braces keeps its line end.
		String varStr=str.substring(0,index+1);

		char chars[]=xyzStr.toCharArray();

		int index2=0;

		// Each search starts two characters past the previous hit (the first from position 2) and
		// turns the space found there into '='.
		do
		{
			index2+=2;
			index2=xyzStr.indexOf(' ',index2);

			if (index2!=-1)
				chars[index2]='=';

		}
        while (index2!=-1);

		xyzStr=new String(chars);

        out.write(varStr);
        out.write("}");
        out.newLine();
		out.write(xyzStr);
        out.flush();
    }

}
