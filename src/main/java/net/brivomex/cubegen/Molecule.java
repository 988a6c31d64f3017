package net.brivomex.cubegen;

/**
 * Growable atom and bond lists. Only the first natom and nbond entries are filled; the rest are
 * null.
 */
public class Molecule {

	/** current capacity of the atoms array; doubled automatically when
	   more atoms are added
	*/
	private int MAX_ATOMS = 100;

	/** current capacity of the bonds array; doubled automatically when
	   more bonds are added
	*/
	private int MAX_BONDS = 100;

	/** array to hold all the Atom objects describing the molecule */
	public Atom atoms[] = new Atom[MAX_ATOMS];

	/** array to hold all the Bond objects describing the molecule */
	public Bond bonds[] = new Bond[MAX_BONDS];

	/** the number of bonds in the molecule */
	public int nbond = 0;

	/** the number of atoms in the molecule */
	public int natom = 0;

	/** adds an atom to the atoms array, growing it if needed
	*/
	public void addAtom( Atom atom ) {
		// Capacity doubles when full (100, 200, 400), so adds stay cheap on average. The public
		// atoms field is replaced by a new array.
		if( natom == MAX_ATOMS ) {
			int NEW_MAX_ATOMS = 2*MAX_ATOMS;
			Atom[] newAtoms = new Atom[NEW_MAX_ATOMS];
			System.arraycopy( atoms, 0, newAtoms, 0, MAX_ATOMS );
			MAX_ATOMS = NEW_MAX_ATOMS;
			atoms = newAtoms;
		}
		atoms[natom++] = atom;

	}

	/** adds a bond to the bonds array, growing it if needed
	*/
	public void addBond( Bond bond ) {
		// Same doubling as addAtom, applied to bonds.
		if( nbond == MAX_BONDS ) {
			int NEW_MAX_BONDS = 2*MAX_BONDS;
			Bond[] newBonds = new Bond[NEW_MAX_BONDS];
			System.arraycopy( bonds, 0, newBonds, 0, MAX_BONDS );
			MAX_BONDS = NEW_MAX_BONDS;
			bonds = newBonds;
		}

		bonds[nbond++] = bond;
	}
}
