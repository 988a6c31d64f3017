/*
 * Loads a GAMESS-style input by inspecting its header and handing the rest of the stream to the
 * cartesian, Mopac or Gaussian loader; saving always goes through the Mopac writer.
 */
package net.brivomex.applet.translator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.StringTokenizer;

import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Molecule;

public class GamessFormat extends Translator
{
	public void load ( Reader r, Model model )
		throws IOException
	{
		Molecule m = model.getMolecule();

		m.reset();
		String temp;
		boolean cart = false;
		boolean mopac_zmt = true;

		m.setAutoUpdate ( false );
		BufferedReader br = new BufferedReader ( r );

		while ( true )
		{
			// Marking before each read lets the reset below rewind to the start of the first line
			// that does not begin with '!'.
			br.mark(4096);
			temp = br.readLine();
			if ( ! temp.startsWith ( "!" ) )
				break;
		}
		br.reset();

		// A CONTRL group makes the z-matrix default to Gaussian style; CART or ZMTMPC on any line
		// before the DATA line switches to cartesian or Mopac.
		if ( temp.toUpperCase().indexOf ( "CONTRL" ) != -1 )
		{
			mopac_zmt = false;
			while ( true )
			{
				if ( temp.toUpperCase().indexOf("CART") != -1 )
				{
					cart = true;
				}
				if ( temp.toUpperCase().indexOf("ZMTMPC") != -1 )
				{
					mopac_zmt = true;
				}
				temp = br.readLine();
				if ( temp.toUpperCase().indexOf ( "DATA" ) != -1 )
				{
					br.readLine(); // title
					StringTokenizer st = new StringTokenizer(br.readLine());
					// Symmetry other than C1 is followed by one more line, which is skipped so the
					// stream starts at the atom rows.
					if ( ! st.nextToken().equalsIgnoreCase("C1") )
						br.readLine();  // For symmetric systems
					break;  // data section ready after symm
				}
			}
		}

		br.mark(4096);
		StringTokenizer st = new StringTokenizer(br.readLine());
		int nitems = st.countTokens();
		br.reset();
		// Five tokens on the first data line, e.g. C 6.0 0.0 0.0 1.1, select cartesian whatever
		// the flags say; without a CONTRL group the fallback is Mopac.
		if ( nitems == 5 || cart )
		{
			System.out.print ( "Translating GAMESS-style cartesian coordinates" );
			GamessCartesianFormat loader =
				new GamessCartesianFormat();
			loader.load ( br, model );
		}
		else if ( mopac_zmt )
		{
			System.out.print ( "Translating Mopac-style z-matrix" );
			MopacFormat loader = new MopacFormat();
			loader.load ( br, model );
		}
		else
		{
			System.out.print ( "Translating Gaussian-style z-matrix" );
			GaussianFormat loader = new GaussianFormat();
			loader.load ( br, model );
		}
	}

	public void save ( Writer w, Model model )
		throws IOException
	{
		MopacFormat saver = new MopacFormat();
		saver.save ( w, model );
	}
}
