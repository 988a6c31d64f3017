/*
 * Uses the hole density property as the isosurface property for a molecule and wavefunction.
 */
package net.brivomex.cubegen;

public class NTOHoleRepresentation extends WavefunctionRepresentation
  {
    public NTOHoleRepresentation( Molecule molecule, Wavefunction orbital ) {
		super ( molecule, orbital );
	    isosurfaceProperty = new NTOHoleProperty( orbital );
	  }
  } // NTOHR
