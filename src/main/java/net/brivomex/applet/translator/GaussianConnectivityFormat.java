/*
 * Reads and writes a connectivity table that adds bonds between atoms already in the molecule.
 * Each row starts with a 1-based atom number, followed by pairs of neighbour number and bond
 * order. load skips to the first section after a blank line whose first line starts with a digit,
 * then tokenizes rows until end of input. save writes a leading blank line and one row per
 * z-matrix atom, so load finds that table at once.
 */
package net.brivomex.applet.translator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.ArrayList;

import net.brivomex.applet.graph.molecule.MoleculeGraph;
import net.brivomex.applet.model.Model;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.applet.zmatrix.ZMatrixDescription;

public class GaussianConnectivityFormat extends Translator
{
	public void load ( Reader r, Model model )
		throws IOException
	{
	  readConnectivity ( r, model.getMolecule() );
	}

	public void save ( Writer w, Model model )
	  throws IOException
	{
	  writeConnectivity ( w, model.getMolecule() );
	  w.flush();
	}

	private void readConnectivity ( Reader r,
		 Molecule molecule) throws IOException
	{
	  BufferedReader br = new BufferedReader ( r );
	  boolean foundCoordinates = false;
	  String line;
	  // Find the first section after a blank line that starts with a digit
	  while ( !foundCoordinates )
		{
		  // Find a blank line
		  while ( !isBlankLine ( br ) )
		{
		  line = br.readLine();
		  if ( line == null ) return;
		}
		  br.readLine();
		  // The mark lets the candidate line be unread, so the tokenizer starts at its beginning
		  // when it is accepted, and the outer loop rescans it for the next blank line when it is
		  // not.
		  br.mark(1024);
		  line = br.readLine(); // see if it matches coordinates
		  if ( line == null ) return;
		  if ( line.length() > 0 && Character.isDigit(line.charAt(0)) )
		{
		  foundCoordinates = true;
		}
		  br.reset();
		}

	  StreamTokenizer st = new StreamTokenizer ( br );
	  // End of line comes back as a token, so each row's neighbour pairs stay tied to that row's
	  // first atom.
	  st.eolIsSignificant ( true );

	  int i1, i2;
	  int type;

	  while ( true )
		{
		  // Read in rows until we reach EOF
		  // Get the start atom number
		  ArrayList atomList = molecule.getAtoms();
		  int size = atomList.size();
		  boolean ok = true;

		  type = st.nextToken();
		  if ( type == StreamTokenizer.TT_NUMBER )
			i1 = (int)st.nval;
		  else
			{
			  i1 = 0;
			  ok = false;
			}


		  if ( type != StreamTokenizer.TT_EOL && type != StreamTokenizer.TT_EOF )
			type = st.nextToken();
		  // Read in each substituent
		  i2 = 0;
		  int order = 1;
		  while ( ok )
		{
		  if ( type == StreamTokenizer.TT_EOL ||
			   type == StreamTokenizer.TT_EOF )
			{
			  break;
			}
		  if ( type == StreamTokenizer.TT_NUMBER )
			i2 = (int)st.nval;
		  else
			ok = false;

		  if ( ok )
			{
			  // E.g. the row 1 2 1.0 3 2.0 adds bond 1-2 of order 1 and bond 1-3 of order 2, each
			  // order rounded from the value read.
			  if ( st.nextToken() == StreamTokenizer.TT_NUMBER )
			order = (int)Math.round(st.nval);
			}
		  // A number beyond the atom count stops the row without adding a bond.
		  if ( i1 > size || i2 > size ) ok = false;
		  if ( ok )
		  molecule.addBond ( (Atom)atomList.get ( i1-1 ),
				  (Atom)atomList.get ( i2-1 ),
				  order );
		  type = st.nextToken();
		}
	  // Whatever remains of the row is discarded, so the next pass starts on a new line.
	  while ( type != StreamTokenizer.TT_EOL && type != StreamTokenizer.TT_EOF )
		type = st.nextToken();
	  if ( type == StreamTokenizer.TT_EOF )
		break;
		}
	}

	private void writeConnectivity ( Writer w, Molecule molecule )
	  throws IOException
	{
	  BufferedWriter bw = new BufferedWriter ( w );
	  ZMatrixDescription zmatrix = molecule.getZMatrix();
	  MoleculeGraph graph = molecule.getGraph();

	  bw.newLine();
	  for ( int i = 0; i < zmatrix.size(); i++ )
		{
		  Atom atom = zmatrix.getEntry(i).atom;
		  Atom[] substituents;
		  substituents = graph.getSubstituents(atom);
		  int count = graph.getSubstituentCount ( atom );
		  bw.write ( "" + (i+1) + " " );
		  for ( int j = 0; j < count; j++ )
		{
		  Atom substituent = substituents[j];
		  // Each bond is written once, on its lower-numbered atom, as load adds every pair it reads.
		  if ( zmatrix.indexOf(substituent) < i ) continue;
		  bw.write ( " " + (zmatrix.indexOf(substituent)+1) );
		  int order =
		molecule.getBondBetween(atom,substituent).getBondOrder();
		  // The order is written as a decimal, e.g. 2.0, which load rounds back to 2.
		  bw.write ( " " + (1.0*order) );
		}
		  bw.newLine();
		}
	  bw.flush();
	}

	private boolean isBlankLine ( Reader r ) throws IOException
	{
	  boolean is_blank = false;

	  // A one-character mark peeks at the next character; at end of input there is no reset and
	  // the result is false.
	  r.mark(1);
	  int c = r.read();
	  if ( c == '\n' || c == '\r' ) is_blank = true;
	  if ( c != -1 ) r.reset();
	  return is_blank;
	}

}
