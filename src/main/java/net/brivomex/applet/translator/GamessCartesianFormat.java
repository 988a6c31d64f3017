/*
 * Reads and writes a cartesian atom list whose records hold an element symbol or atomic number, a
 * nuclear charge, then x, y and z. load refills the model's molecule with auto-update off,
 * rebuilds its graph and z-matrix once at the end, then notifies observers; save writes the
 * z-matrix atoms with coordinates relative to the first one.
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

public class GamessCartesianFormat extends Translator
{
	public void load ( Reader r, Model model )
		throws IOException
	{
		Molecule m = model.getMolecule();

		m.reset();
		m.setAutoUpdate ( false );
		StreamTokenizer st = new StreamTokenizer(
			new BufferedReader ( r ) );
		String name;
		double x, y, z;
		while ( true )
		{
			int type = st.nextToken();
			if ( type == StreamTokenizer.TT_EOF ) break;
			// The default tokenizer returns '$' as an ordinary character, so it ends the atom list
			// just as end of input does.
			if ( type == '$' ) break;
			if ( type == StreamTokenizer.TT_WORD )
				name = st.sval;
			else
				name = AtomProperties.getSymbolFromAtomicNumber((int)st.nval);
			// skip the nuclear charge field
			type = st.nextToken();

			type = st.nextToken();
			x = st.nval;
			type = st.nextToken();
			y = st.nval;
			type = st.nextToken();
			z = st.nval;

			// Longer names keep only their first letter, e.g. CARBON becomes C.
			if ( name.length() > 2 )
				name = name.substring ( 0, 1 );
			m.addAtom ( name, x, y, z );
		}

		m.setAutoUpdate(true);
		m.getGraph().update();
		m.getZMatrix().update();
		m.notifyObservers();
	}

	public void save ( Writer w, Model model )
		throws IOException
	{
		Molecule m = model.getMolecule();

		BufferedWriter bw = new BufferedWriter ( w );
		Atom[] atoms = m.getZMatrix().toArray();

		if ( atoms == null ) return;

		// Coordinates are written relative to this atom, so the first row sits at 0, 0, 0.
		Coordinates start = atoms[0].vert_world;

		for ( int i = 0; i < atoms.length; i++ )
		{
			// Fields follow the order load reads them in: symbol, atomic number, then the three
			// offsets.
			bw.write (FormatUtil.padValue (atoms[i].atomProperties.symbol, 3, FormatUtil.LeftJustified));
			bw.write (FormatUtil.padValue (atoms[i].atomProperties.atomicNumber, 3, FormatUtil.LeftJustified));
			bw.write (FormatUtil.padValue ((atoms[i].vert_world.x-start.x), 12, FormatUtil.RightJustified));
			bw.write (FormatUtil.padValue ((atoms[i].vert_world.y-start.y), 12, FormatUtil.RightJustified));
			bw.write (FormatUtil.padValue ((atoms[i].vert_world.z-start.z), 12, FormatUtil.RightJustified));
			bw.newLine();
		}
		bw.flush();
	}
}
