package net.brivomex.applet.graph.molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import net.brivomex.applet.graph.Graph;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Bond;
import net.brivomex.applet.scenery.molecule.Molecule;

/**
 * A MoleculeGraph is a Graph representation of a Molecule.
 *
 * MoleculeGraph extends the Graph class to add molecular specific
 * methods, such as substituent lookup, substructure matching, and ring detection.
 * @see Graph
 * @see Molecule
 */
public class MoleculeGraph extends Graph {

	private Molecule molecule;
	private ArrayList<Ring> rings;
	private HashMap<Atom,AtomNode> lookup;
	/**
	 * Atoms already visited during the current isConnected search; index 0 is the root atom, which
	 * X matches.
	 */
	private Ring inStack;

	/**
	 * Creates a new MoleculeGraph from the given Molecule.
	 * @param molecule the molecule to wrap
	 */
	public MoleculeGraph(Molecule molecule){
		super();
		this.molecule = molecule;
		inStack = new Ring();
		lookup = new HashMap<Atom,AtomNode>();
		rings = new ArrayList<Ring>();
		update();
	}

	/**
	 * Returns the molecule wrapped by this MoleculeGraph.
	 * @return the molecule
	 */
	public Molecule getMolecule(){
		return molecule;
	}

	/**
	 * Updates the MoleculeGraph to reflect the current state of the Molecule.
	 */
	public void update(){
		update(false);
	}

	/**
	 * Updates the MoleculeGraph to reflect the current state of the Molecule.
	 * @param includeInvisibleBonds true if bonds with a bond order of zero should be included
	 */
	public void update(boolean includeInvisibleBonds){
		ArrayList<Atom> atoms = molecule.getAtoms();
		ArrayList<Bond> bonds = molecule.getBonds();
		// Rebuilds from scratch, so every atom gets a new AtomNode.
		nodes.clear();
		lookup.clear();

		// add the atoms to the graph
		for(int i = 0; i < atoms.size(); i++){
			addNode(atoms.get(i));
		}
		
		// add the bonds to the graph
		for(int i = 0; i < bonds.size(); i++){
			Bond bond = bonds.get(i);
			// Bonds of order below 1 are left out unless includeInvisibleBonds is set.
			if(!includeInvisibleBonds && bond.getBondOrder() < 1){
				continue;
			}
			addEdge(bond);
		}

		// update each AtomNode's substituents
		for(int i = 0; i < nodes.size(); i++){
			AtomNode atomNode = (AtomNode)nodes.get(i);
			int count = atomNode.adjacent.size();
			atomNode.substituentCount = count;
			ensureCapacity(atomNode, count);
			for(int j = 0; j < count; j++){
				AtomNode substituentNode = (AtomNode) atomNode.adjacent.get(j);
				atomNode.substituents[j] = atomFromNode(substituentNode);
			}
		}
	}

	/**
	 * Adds the Atom to the MoleculeGraph.
	 * @param atom the Atom to add
	 */
	public void addAtom(Atom atom) {
		addNode(atom);
	}

	/**
	 * Adds the Bond to the MoleculeGraph.
	 * Bonds with a bond order of zero are ignored.
	 * @param bond the bond to add
	 */
	public void addBond(Bond bond){
		// Only order exactly 0 is skipped here, whereas update(false) also skips orders between 0
		// and 1. Both atoms must already be in the graph.
		if(bond.getBondOrder() == 0) return;

		addEdge(bond);

		AtomNode atomNode1 = nodeFromAtom(bond.getAtom1());
		AtomNode atomNode2 = nodeFromAtom(bond.getAtom2());

		ensureCapacity(atomNode1, atomNode1.substituentCount + 1);
		ensureCapacity(atomNode2, atomNode2.substituentCount + 1);

		atomNode1.substituents[atomNode1.substituentCount++] = bond.getAtom2();
		atomNode2.substituents[atomNode2.substituentCount++] = bond.getAtom1();
	}

	private void ensureCapacity(AtomNode atomNode, int minCapacity){
		int oldCapacity = atomNode.substituents.length;
		if (minCapacity > oldCapacity) {
			Atom oldData[] = atomNode.substituents;
			// Grows to twice the needed size: a 4-slot array needing 5 becomes 10.
			int newCapacity = (Math.max(minCapacity, oldCapacity)) * 2;
			atomNode.substituents = new Atom[newCapacity];
			System.arraycopy(oldData, 0, atomNode.substituents, 0, oldCapacity);
		}
	}

	/**
	 * Returns the number of substituents on the given atom.
	 * @param atom the atom
	 * @return the number of substituents
	 */
	public int getSubstituentCount(Atom atom){
		return nodeFromAtom(atom).substituentCount;
	}

	/**
	 * Returns the list of substituent atoms on the given atom.
	 * @param atom the atom
	 * @return the list of substituents
	 */
	public Atom[] getSubstituents(Atom atom){
		// The stored array itself; entries past getSubstituentCount are unused.
		return nodeFromAtom(atom).substituents;
	}

	/**
	 * Checks if an atom is attached to the given atom in the given configuration.
	 * @param atom the atom
	 * @param template configuration string
	 * @return true if substructure exists; false otherwise
    */
	public boolean isConnected(Atom atom, String template){
		// A template has an optional bond prefix (- single, = or ~ double, # triple) and then an
		// element symbol. In place of the symbol, * matches any atom and X a bond back to the
		// starting atom. An optional suffix follows (2 to 4 for a minimum count, + or - for
		// charge), then parenthesized branches that must all match.
		return isConnected(atom, template, true);
	}
	
	/**
	 * Internal (recursive) method to implement isConnected.
	 * @param atom the atom being checked
	 * @param template configuration string
	 * @param root whether this is the topmost call (so that stack can be reset)
	 * @return true if substructure exists; false otherwise
	 */
	private boolean isConnected(Atom atom, String template, boolean root){

		Atom substituents[];

		int subCount, bondOrder;

		int atmIdx1, atmIdx2;
		char ch1;
		char ch2;

		String newSubstruct, thisAtom;
		Stack<String> st;

		int nSubstrLen, nLen;
		int nAtoms, charge, nOrder;

		// Atoms reached by failed attempts are removed again, so only atoms on the current path or
		// in earlier matched branches are skipped later.
		if(root) inStack.clear();
		inStack.add(atom);

		// Null means nothing is left to match; the atom is still recorded as visited.
		if(template == null) return true;

		subCount = getSubstituentCount(atom);
		substituents = getSubstituents(atom);
		atmIdx1 = template.indexOf("(");

		// Template starts with a paren: every top-level parenthesized branch must match.

		if(atmIdx1 <= 0  &&  atmIdx1 != -1){
			st = new Stack<String>();
			nSubstrLen = 0;
			nLen = 0;

			for(int i=0; i<template.length(); i++){
				ch1 = template.charAt(i);
				switch(ch1){
					case '(':
						if(nLen ++ == 0)
							nSubstrLen = i+1;
						break;
					case ')':
						if( -- nLen == 0){
							newSubstruct = template.substring(nSubstrLen, i);
							st.push(newSubstruct);
						}
						break;
				}
			}

			while( !st.empty()){
				if( !isConnected(atom, st.pop(), false)){
					return false;
				}
			}

			return true;
		}

		// "C(=O)" splits into "C" and "(=O)", which the recursion treats as a branch list.
		if(atmIdx1 > 0){
			thisAtom = template.substring(0, atmIdx1);
			newSubstruct = template.substring(atmIdx1);
		}
		else {
			thisAtom = template;
			newSubstruct = null;
		}

		// Now just to parse 'thisAtom' into bond order, atom type, count, and charge.
		// A leading bond character restricts the bond order to the substituent.
		bondOrder = 0;
		// An empty token, such as an empty template string, throws here.
		ch1 = thisAtom.charAt(0);
		switch(ch1){
			case '~':
			case '=': bondOrder = 2;  thisAtom = thisAtom.substring(1);  break;
			case '#': bondOrder = 3;  thisAtom = thisAtom.substring(1);  break;
			case '-': bondOrder = 1;  thisAtom = thisAtom.substring(1);  break;
		}

		// Parse atom type further into charge and minimum number of matching substituents
		charge = 0;
		nOrder = 1;
		// Only one suffix is read. A trailing - sets charge while a leading - sets bond order, so
		// "-O-" means a singly bonded O with charge -1. Otherwise charge stays 0, so the match
		// must be neutral.
		ch2 = thisAtom.charAt(thisAtom.length()-1);
		switch(ch2){
			case '2': nOrder = 2;  charge = 0;  thisAtom = thisAtom.substring(0, thisAtom.length() - 1); break;
			case '3': nOrder = 3;  charge = 0;  thisAtom = thisAtom.substring(0, thisAtom.length() - 1); break;
			case '4': nOrder = 4;  charge = 0;  thisAtom = thisAtom.substring(0, thisAtom.length() - 1); break;
			case '+': nOrder = 1;  charge = 1;  thisAtom = thisAtom.substring(0, thisAtom.length() - 1); break;
			case '-': nOrder = 1;  charge = -1; thisAtom = thisAtom.substring(0, thisAtom.length() - 1); break;
		}

		atmIdx2 = 0;
		nAtoms = 0;
		// This count ignores visited atoms, bond order and charge; X succeeds as soon as any
		// substituent is the root atom.
		while(atmIdx2 < subCount){
			Atom a = substituents[atmIdx2];
			if(thisAtom.equals("X") && a == inStack.get(0)){
				return true;
			}
			if(a.atomProperties.symbol.equals(thisAtom) || thisAtom.equals("*")){
				nAtoms ++;
			}
			atmIdx2++;
		}

		// At least nOrder symbol matches are required, but only one of them must satisfy the rest
		// of the template.
		if(nOrder > nAtoms){
			return false;
		}

		atmIdx2 = 0;
		while(atmIdx2 < subCount){

			Atom a = substituents[atmIdx2];

			// Skipping visited atoms stops the search walking back along its own path.
			if(inStack.contains(a)){
				atmIdx2 ++;
				continue;
			}

			// bondOrder 0 accepts any bond.
			if(bondOrder == 0 || molecule.getBondBetween(atom, a).getBondOrder() == (bondOrder)){
				if(a.atomProperties.symbol.equals(thisAtom) || thisAtom.equals("*")){
					if(a.charge == charge){
						int mark = inStack.size();
						if(isConnected(a, newSubstruct, false)){
							return true;
						}
						inStack.subList(mark, inStack.size()).clear();
					}
				}
			}
			atmIdx2++;
		}
		return false;
	}

	/**
	 * Returns the smallest number of bonds that need to be traversed from the first atom to the second.
	 * @param atom1 the first atom
	 * @param atom2 the second atom
	 * @return the minimum distance between the atoms
	 */
	public int distanceBetween(Atom atom1, Atom atom2){
		AtomNode atomNode1 = nodeFromAtom(atom1);
		AtomNode atomNode2 = nodeFromAtom(atom2);
		// Returns -1 if the atoms are not connected; all nodes are reset first.
		return super.BFS(atomNode1, atomNode2);
	}

	/**
	 * Checks if this atom is in a ring.
	 * @param atom the atom to check
	 * @return true if atom is in a ring; false otherwise
	 */
	public boolean inRing(Atom atom){
		AtomNode atomNode = nodeFromAtom(atom);
		// When not cached, a true result leaves path pointers tracing the ring through this atom.
		return super.inCycle(atomNode);
	}

	/**
	 * Determines if two atoms are in the same ring.
	 * @param atom1 the first atom to check
 	 * @param atom2 the second atom to check
	 * @return true if both atoms are in the same ring; false otherwise
	 */
	public boolean inSameRing(Atom atom1, Atom atom2){
		AtomNode atomNode1 = nodeFromAtom(atom1);
		AtomNode atomNode2 = nodeFromAtom(atom2);
		return super.inSameCycle(atomNode1, atomNode2);
	}

	/**
	 * Returns an ArrayList of all Rings in the molecule.
	 * @return the ArrayList of Rings
	 */
	public ArrayList<Ring> getRings(){
		ArrayList<Graph.Cycle> cycles = super.getCycles();
		// The same list is cleared and refilled on each call; composite rings appear with unique
		// false.
		rings.clear();

		for(int i = 0; i < cycles.size(); i++){
			Graph.Cycle cycle = cycles.get(i);
			Ring ring = new Ring();
			for(int j = 0; j < cycle.size(); j++){
				ring.add(atomFromNode((AtomNode)cycle.get(j)));
			}
			ring.unique = cycle.isUnique();
			ring.centralityIndex = cycle.getCentralityIndex();
			rings.add(ring);
		}
		return rings;
	}

	/**
	 * Adds an Atom to the MoleculeGraph.
	 * @param atom the Atom to add
	 * @return the AtomNode object added to the MoleculeGraph
	 */
	private AtomNode addNode(Atom atom){
		AtomNode atomNode = new AtomNode(atom);
		super.addNode(atomNode);
		lookup.put(atom, atomNode);
		return atomNode;
	}

	/**
	 * Adds a Bond as an edge between its two atoms.
	 * @param bond the Bond connecting two Atoms
	 */
	private void addEdge(Bond bond){
		super.addEdge(nodeFromAtom(bond.getAtom1()), nodeFromAtom(bond.getAtom2()));
	}

	/**
	 * Looks up the AtomNode for an atom.
	 * @param atom the Atom to lookup
	 * @return the AtomNode associated
	 */
	private AtomNode nodeFromAtom(Atom atom){
		// Null for an atom not added to this graph.
		return lookup.get(atom);
	}

	/**
	 * Looks up the Atom for a node.
	 * @param atomNode the AtomNode to lookup
	 * @return the Atom associated
	 */
	private Atom atomFromNode(AtomNode atomNode){
		return atomNode.atom;
	}

	/**
	 * The graph structure for storing rings.
	 */
	public static class Ring extends ArrayList<Atom> {
		
		private double centralityIndex;
		private boolean unique;

		public Ring(){
			this.centralityIndex = 0;
			this.unique = true;
		}
		public Ring(int initialSize){
			super(initialSize);
			this.centralityIndex = 0;
			this.unique = true;
		}
		
		public boolean isUnique() {
			return this.unique;
		}
		
		public double getCentralityIndex() {
			return this.centralityIndex;
		}
		
	}
}
