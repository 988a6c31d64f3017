/*
 * Mirrors a Molecule as a graph, one node per atom and one edge per bond, and answers ring and
 * distance questions about atoms by finding their nodes and calling the Graph searches. update
 * rebuilds the nodes and caches each atom's neighbouring atoms; the constructor runs it once, and
 * later molecule changes show up only after another update.
 */
package net.brivomex.mechanics.graph;

import java.util.ArrayList;

import net.brivomex.mechanics.molecule.Atom;
import net.brivomex.mechanics.molecule.Bond;
import net.brivomex.mechanics.molecule.Molecule;

public class MoleculeGraph 
extends Graph 
{
	
	
	private Molecule molecule;
	
	
	public MoleculeGraph(Molecule mol)
		{
		super();
		this.molecule = mol;
		update();
		}
	
	
	public Molecule getMolecule()
		{
		return molecule;
		}
	
	
	public void update()
		{
		ArrayList<Atom> atoms = molecule.getAtoms();
		ArrayList<Bond> bonds = molecule.getBonds();
		Atom atom;
		Bond bond;
		AtomNode node, adjNode;
		
		/* add atoms (nodes) */
		
		nodes.clear();
		for (int i = 0; i < atoms.size(); i++)
			{
			atom = atoms.get(i);
			addNode(atom);
			}
		
		/* add bonds (edges) */
		
		for (int i = 0; i < bonds.size(); i++)
			{
			// Edges are added only after every node exists, because addEdge finds each bond's
			// nodes by searching the node list.
			bond = bonds.get(i);
			addEdge(bond);
			}
		
		/* link the substituents of each node */
		
		for (int i = 0; i < nodes.size(); i++)
			{
			// Neighbour atoms are copied only once all edges are in, so each array is complete;
			// its order follows the order of the bonds list.
			node = (AtomNode) nodes.get(i);
			int n = node.adjacent.size();
			node.substituents = new Atom[n];
			for (int j = 0; j < n; j++)
				{
				adjNode = (AtomNode) node.adjacent.get(j);
				node.substituents[j] = atomFromNode(adjNode);
				}
			}
		}
	
	
	public int getSubstituentCount(Atom a)
		{
		return nodeFromAtom(a).substituents.length;
		}
	
	public Atom[] getSubstituents(Atom a)
		{
		return nodeFromAtom(a).substituents;
		}
	
	
	/**
	 * Number of bonds on the shortest route between the atoms, or -1 if they are not connected.
	 */
	public int distanceBetween(Atom a, Atom b)
		{
		return super.BFS(nodeFromAtom(a), nodeFromAtom(b));
		}
	
	
	public boolean inRing(Atom a)
		{
		return super.inCycle(nodeFromAtom(a));
		}
	
	
	public boolean inSameRing(Atom a, Atom b)
		{
		return super.inSameCycle(nodeFromAtom(a), nodeFromAtom(b));
		}
	
	public ArrayList<ArrayList<Atom>> getRings()
		{
		ArrayList<ArrayList<Node>> cycles = super.getCycles();
		for (int i = 0; i < cycles.size(); i++)
			{
			/* each node in the cycle is replaced in place by its atom */
			ArrayList c = (ArrayList) cycles.get(i);
			for (int j = 0; j < c.size(); j++)
				c.set(j, atomFromNode((AtomNode)c.get(j)));
			}
		// The lists now hold Atom objects, so the cast through a wildcard re-types them without
		// copying.
		return (ArrayList<ArrayList<Atom>>)(ArrayList<?>) cycles;
		}
	
	
	/* Graph methods */
	
	private void addNode(Atom atom)
		{
		AtomNode node = new AtomNode(atom);
		super.addNode(node);
		}
	
	private void addEdge(Bond bond)
		{
		AtomNode a = nodeFromAtom(bond.atom1);
		AtomNode b = nodeFromAtom(bond.atom2);
		super.addEdge(a,b);
		}
	
	
	/* private helper methods */
	
	private AtomNode nodeFromAtom(Atom a)
		{
		// Linear search by identity; returns null when no node holds the atom.
		AtomNode node;
		int i;
		
		for (i = 0; i < nodes.size(); i++)
			{
			node = (AtomNode) nodes.nodeAt(i);
			if (node.atom == a)
				return node;
			}
		
		return null;
		}
	
	private Atom atomFromNode(AtomNode n) {
		return n.atom;
		}

}
