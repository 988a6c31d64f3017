package net.brivomex.mechanics.molecule;

/**
 * Class defining an atom
 *
 */
public class Atom {

	//
	// Public data.
	//

	public String symbol;
	public int atom_class;
	public double x, y, z;
	/**
	 * Forces; the energy terms add to them and MinimizeEnergy clears them.
	 */
	public double fx, fy, fz;
	public boolean frozen;

	/**
	 * Main constructor.
	 *
	 * @param symbol element symbol ("Lp" for a lone pair).
	 * @param atomClass force field atom class.
	 */
	public Atom(String symbol, int atomClass, double x, double y, double z) {
		this.symbol = symbol;
		this.atom_class = atomClass;
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
