/*
 * Graph node tied to one atom, with its neighbouring atoms cached.
 */
package net.brivomex.mechanics.graph;

import net.brivomex.mechanics.molecule.Atom;

public class AtomNode
extends Node
{

	public Atom atom;
	public Atom substituents[];
	
	
	public AtomNode(Atom a) {
		this.atom = a;
		}

}
