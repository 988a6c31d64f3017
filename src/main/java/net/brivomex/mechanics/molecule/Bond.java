package net.brivomex.mechanics.molecule;

/**
 * Class defining a chemical bond
 *
 */
public class Bond {

	//
	// Public data.
	//
	
	/**
	 * First atom in this bond.
	 */
	public Atom atom1;
	
	/**
	 * Second atom in this bond.
	 */
	public Atom atom2;

	/**
	 * Main constructor.
	 * 
	 * @param atom1 first atom.
	 * @param atom2 second atom.
	 */
	public Bond(Atom atom1, Atom atom2) {
		// The order is kept as given; Electrostatic orients each bond dipole from atom1 towards
		// atom2.
		this.atom1 = atom1;
		this.atom2 = atom2;
	}
}
