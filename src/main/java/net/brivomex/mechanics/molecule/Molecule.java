package net.brivomex.mechanics.molecule;

import java.util.ArrayList;

import net.brivomex.mechanics.graph.MoleculeGraph;

/**
 * Class defining a molecule
 *
 */
public class Molecule {

	//
	// Private data.
	//
	
    private ArrayList<Atom> atoms;
    /**
     * piatoms is filled only through addPiAtom and is independent of the bond list.
     */
    private ArrayList<Bond> bonds;
    private ArrayList<Atom> piatoms;
    private MoleculeGraph   graph;

	/**
	 * Main constructor.
	 */
    public Molecule() {

        // The getters return these live lists, so edits made through them bypass the add methods
        // but are still seen by every term that reads the molecule.
        atoms = new ArrayList<Atom>();
        bonds = new ArrayList<Bond>();
        piatoms = new ArrayList<Atom>();
        // The graph receives this molecule while its lists are still empty; update() hands the
        // refresh to it once atoms and bonds are in place.
        graph = new MoleculeGraph(this);
    }

    //
    // Public methods.
    //
    
    /**
     * Getter
     * 
     * @return a list of atoms.
     */
    public ArrayList<Atom> getAtoms() { return atoms; }
    
    /**
     * Getter
     * 
     * @return a list of bonds.
     */
    public ArrayList<Bond> getBonds() { return bonds; }
    
    /**
     * Getter
     * 
     * @return a list of pi-bond atoms.
     */
    public ArrayList<Atom> getPiAtoms() { return piatoms; }
    
    /**
     * Getter
     * 
     * @return the molecule's graph.
     */
    public MoleculeGraph getGraph() { return graph; }

    /**
     * Add an atom.
     * 
     * @param atom - the atom to be added.
     */
    public void addAtom(Atom atom) { 
    	
    	atoms.add(atom); 
    }
    
    /**
     * Add a bond.
     * 
     * @param bond - the bond to be added.
     */
    public void addBond(Bond bond) { 
    	
    	bonds.add(bond); 
    }
    
    /**
     * Add a pi-bond atom.
     * 
     * @param atom - the pi-bond atom to be added.
     */
    public void addPiAtom(Atom atom) { 
    	
    	piatoms.add(atom); 
    }
    
    /**
     * Update graph.
     */
    public void update() { 
    	
    	graph.update(); 
    }
}
