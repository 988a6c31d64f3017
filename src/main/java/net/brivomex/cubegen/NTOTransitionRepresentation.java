/*
 * Uses the transition density property as the isosurface property for a molecule and wavefunction.
 */
package net.brivomex.cubegen;

public class NTOTransitionRepresentation extends WavefunctionRepresentation
{
    public NTOTransitionRepresentation( Molecule molecule, Wavefunction orbital ) {
		super ( molecule, orbital );
	    isosurfaceProperty = new NTOTransitionProperty( orbital );
	  }
  } // NTOR
