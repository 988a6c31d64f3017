package net.brivomex.applet.graph.molecule;

import net.brivomex.applet.graph.Node;
import net.brivomex.applet.scenery.molecule.Atom;

/**
 * An AtomNode represents an Atom as part of the MoleculeGraph structure.
 * @see Atom
 * @see MoleculeGraph
 */
public class AtomNode extends Node {

	/**
	 * The <code>Atom</code> that this <code>AtomNode</code> represents.
	 */
	public Atom atom;
	/**
	 * The number of atoms which are substituents to this atom.
	 */
	public int substituentCount;
	/**
	 * List of substituents attached to this atom.
	 */
	public Atom[] substituents;

	private static final int DEFAULT_SUBSTITUENT_COUNT = 4;

	/**
	 * Creates a new AtomNode based on the given Atom.
	 * @param atom the atom to wrap
	 */
	public AtomNode(Atom atom){
		super();
		this.atom = atom;
		this.substituentCount = 0;
		// Only the first substituentCount entries are valid; MoleculeGraph grows the array past
		// four when needed.
		this.substituents = new Atom[DEFAULT_SUBSTITUENT_COUNT];
	}
}
