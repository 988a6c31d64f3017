/*
 * Uses the particle density property as the isosurface property for a molecule and wavefunction.
 */
package net.brivomex.cubegen;

public class NTOParticleRepresentation extends WavefunctionRepresentation
  {
    public NTOParticleRepresentation( Molecule molecule, Wavefunction orbital ) {
		super ( molecule, orbital );
	    isosurfaceProperty = new NTOParticleProperty( orbital );
	  }
  } // NTOR
