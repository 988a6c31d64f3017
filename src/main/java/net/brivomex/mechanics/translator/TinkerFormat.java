/*
 * Reads and writes a plain-text molecule layout: a header line whose first token is the atom
 * count, then one line per atom with a 1-based index, symbol, x, y, z, a type number and the
 * indices of bonded atoms, then optional PISYSTEM and FROZEN lines of atom indices. load adds each
 * atom as soon as its line is parsed. It holds neighbour lists in bonds so that Bond objects are
 * built only after every atom exists. save writes the same layout from a Molecule, with
 * coordinates shifted to the first atom.
 */
package net.brivomex.mechanics.translator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;

import net.brivomex.applet.util.FormatUtil;
import net.brivomex.mechanics.molecule.Atom;
import net.brivomex.mechanics.molecule.Bond;
import net.brivomex.mechanics.molecule.Molecule;

public class TinkerFormat extends Translator
{
	/**
	 * Neighbour lists indexed by file atom index, with slot 0 unused and each row zero-terminated;
	 * filled while atoms are read and consumed by the final bond pass.
	 */
	private int bonds[][];
	private int natom;
	/**
	 * When false, save leaves out the PISYSTEM line even if the molecule has pi atoms.
	 */
	public boolean writePiSystem = true;


	public TinkerFormat()
	{
	}

	public void load(Reader reader, Molecule molecule) throws IOException
	{
		StreamTokenizer st = new StreamTokenizer(
			new BufferedReader(reader)
		);
		// Newlines must come back as tokens, because a blank line ends the atom list and the end
		// of each atom's line ends its bond list.
		st.eolIsSignificant(true);

		if ( st.nextToken() != StreamTokenizer.TT_NUMBER )
			throw new IOException("Invalid file format");

		natom = (int) st.nval;
		// Rejects negative counts and the value that a too-large count saturates to when it is
		// cast from double.
		if ( natom < 0 || natom == Integer.MAX_VALUE )
			throw new IOException("Invalid file format");

		// Skip the rest of the header line, where save writes a title.
		while ( st.nextToken() != '\n' ) {}

		// Starts with a single slot and grows only as atom indices appear, up to natom + 1 slots.
		bonds = new int[1][];

		int iatom = 0;
		while (true)
		{
			boolean valid = true;
			// A newline or end of file where an index is expected ends the atom list; any other
			// token marks the line invalid, and no atom is added for it.
			if ( st.nextToken() == StreamTokenizer.TT_NUMBER )
				iatom = (int) st.nval;
			else if ( st.ttype == '\n' || st.ttype == StreamTokenizer.TT_EOF )
				break;
			else
				valid = false;


			String symbol = "";
			double x = 0.0, y = 0.0, z = 0.0;
			int type = 0;
			if ( valid && st.nextToken() == StreamTokenizer.TT_WORD )
				symbol = st.sval;
			else
				valid = false;
			if ( valid && st.nextToken() == StreamTokenizer.TT_NUMBER )
				x = st.nval;
			else
				valid = false;
			if ( valid && st.nextToken() == StreamTokenizer.TT_NUMBER )
				y = st.nval;
			else
				valid = false;
			if ( valid && st.nextToken() == StreamTokenizer.TT_NUMBER )
				z = st.nval;
			else
				valid = false;
			if ( valid && st.nextToken() == StreamTokenizer.TT_NUMBER )
				type = (int) st.nval;
			else
				valid = false;

			if ( type == -1 )
				System.err.println(
					"Warning: Unassigned atom type for atom index "
					+ iatom
					+ " symbol " + symbol
				);
			
			// Indices must lie in 1..natom so that they fit the bonds table and the later bond
			// pass.
			if ( valid && ( iatom < 1 || iatom > natom ) )
				throw new IOException("Invalid file format");

			if ( valid )
			{
				molecule.addAtom(new Atom(symbol, type, x, y, z));

				// Growth example: with length 2, iatom 5 and natom 10, the new length is max(6,
				// min(4, 11)) = 6.
				if ( iatom >= bonds.length )
				{
					int newLength = Math.max(
						iatom + 1,
						(int) Math.min(2L * bonds.length, (long) natom + 1)
					);
					bonds = Arrays.copyOf(bonds, newLength);
				}
				// Eight slots hold at most seven neighbours plus the zero terminator, which the
				// fresh array already holds if the list ends at end of file.
				bonds[iatom] = new int[8];

				int ibond = 0;
				while (true)
				{
					if ( st.nextToken() == '\n' )
					{
						bonds[iatom][ibond] = 0;
						break;
					}
					else if ( st.ttype == StreamTokenizer.TT_EOF )
						break;
					else
					{
						int bondedIndex	= (int) st.nval;
						// An eighth neighbour would land in the terminator slot, so it is
						// rejected.
						if ( ibond >= bonds[iatom].length - 1 )
							throw new IOException("Invalid file format");
						bonds[iatom][ibond++] = bondedIndex;
					}
				}
			}
		}

		ArrayList atoms = molecule.getAtoms();

		// look for PiSystem
		if ( st.nextToken() == StreamTokenizer.TT_WORD
		     && st.sval.equalsIgnoreCase("PISYSTEM") )
		{
			// Reads indices to the end of the line. A token that is not PISYSTEM is pushed back so
			// the FROZEN test still sees it.
			while (true)
			{
				if ( st.nextToken() == '\n' || st.ttype == StreamTokenizer.TT_EOF )
					break;
				else
				{
					int piIndex	= (int) st.nval;
					if ( piIndex < 1 || piIndex > atoms.size() )
						throw new IOException("Invalid file format");
					// File indices are 1-based, so index k maps to list position k - 1.
					molecule.addPiAtom((Atom) atoms.get(piIndex - 1));
				}
			}
		}
		else
			st.pushBack();

		// look for frozen atoms
		if ( st.nextToken() == StreamTokenizer.TT_WORD
		     && st.sval.equalsIgnoreCase("FROZEN") )
		{
			while (true)
			{
				if ( st.nextToken() == '\n' || st.ttype == StreamTokenizer.TT_EOF )
					break;
				else
				{
					int frozenIndex = (int) st.nval;
					if ( frozenIndex < 1 || frozenIndex > atoms.size() )
						throw new IOException("Invalid file format");
					Atom atom = (Atom) atoms.get(frozenIndex -1);
					atom.frozen = true;
				}
			}
		}
		
		// Only partners above i make a bond, so a pair listed from both ends yields one Bond: atom
		// 1 listing 2 and atom 2 listing 1 add a single bond at i = 1. Rows left null by gaps in
		// the index sequence are skipped.
		for ( int i=1;	i<=natom && i<bonds.length;	i++ )
		{
			if ( bonds[i] == null )
				continue;
			int bondAtom = bonds[i][0];
			int bondIndex = 0;
			while ( bondAtom!=0 )
			{
				if (bondAtom > i )
				{
					if ( bondAtom > atoms.size() )
						throw new IOException("Invalid file format");
					Atom atom1	= (Atom) atoms.get(i - 1);
					Atom atom2	= (Atom) atoms.get(bondAtom - 1);
					molecule.addBond(new Bond(atom1, atom2));
				}
						
				bondAtom = bonds[i][++bondIndex];
			}
		}

		// Called once all atoms, pi atoms, frozen flags and bonds are in place.
		molecule.update();
	}

	public void save(Writer w, Molecule molecule) throws IOException
	{
		BufferedWriter writer = new BufferedWriter(w);

		ArrayList atoms = molecule.getAtoms();
		ArrayList bonds = molecule.getBonds();
		ArrayList piAtoms = molecule.getPiAtoms();

		// find molecule origin
		// coordinates will be printed relative to molecule orign
		Atom atom = (Atom) atoms.get(0);
		// Needs at least one atom. Every row is an offset from this first atom, so that atom
		// itself is written at 0, 0, 0.
		double	ox = atom.x,
			oy = atom.y,
			oz = atom.z;

		writer.write(atoms.size() + " " + "BrivoMex Mechanics");
		writer.newLine();

	
		for ( int i=0; i<atoms.size(); i++ )
		{
			atom = (Atom) atoms.get(i);
			
			writer.write(FormatUtil.padValue(i+1, 3, FormatUtil.LeftJustified) + " ");
			writer.write(FormatUtil.padValue(atom.symbol, 3, FormatUtil.LeftJustified));

			writer.write(FormatUtil.padValue(atom.x - ox, 10, FormatUtil.RightJustified));
			writer.write(FormatUtil.padValue(atom.y - oy, 10, FormatUtil.RightJustified));
			writer.write(FormatUtil.padValue(atom.z - oz, 10, FormatUtil.RightJustified));

			writer.write(FormatUtil.padValue(atom.atom_class, 3, FormatUtil.RightJustified) + " ");

			// Every bond is scanned for every atom, so each bond appears on both partners' rows,
			// the form that load reads back.
			for ( int j=0; j<bonds.size(); j++ )
			{
				Bond bond = (Bond) bonds.get(j);
				if ( atoms.indexOf(bond.atom1) == i )
					writer.write(FormatUtil.padValue(atoms.indexOf(bond.atom2)+1, 3, FormatUtil.RightJustified) + " ");
				else if ( atoms.indexOf(bond.atom2) == i )
					writer.write(FormatUtil.padValue(atoms.indexOf(bond.atom1)+1, 3, FormatUtil.RightJustified) + " ");
			}
			
			writer.newLine();
		}

		if ( writePiSystem && piAtoms.size() > 0 )
		{
			// The blank line ends the atom list for load, which then looks for PISYSTEM.
			writer.newLine();
			writer.write("PISYSTEM");
			for ( int i=0; i<piAtoms.size(); i++ )
			{
				writer.write(" " + FormatUtil.padValue(
					1+atoms.indexOf(piAtoms.get(i)),
					3,
					FormatUtil.RightJustified
				));
			}
		}

		// Flushes the output but leaves the caller's Writer open.
		writer.flush();
	}

}
