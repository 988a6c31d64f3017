package net.brivomex.cubegen;

import net.brivomex.applet.scenery.molecule.AtomProperties;

public class Atom {
    //  reference to static atom properties
    public AtomProperties atomProperties;
    
    public double x,y,z;
    
    /**Constructs an Atom with the specified atomic number
	and coordinates.*/
    public Atom(int atomicNumber, double x, double y, double z) {
        atomProperties = AtomProperties.getStockAtomProperties(atomicNumber);
        this.x = x;
        this.y = y;
        this.z = z;
	// An unknown atomic number fails construction here. Otherwise AtomicOrbital would later read
	// atomProperties while it is null.
	if (atomProperties == null)
	    throw new RuntimeException("Unknown atom for atomic number "+atomicNumber);
    }
 
}
