package net.brivomex.cubegen;

public class NTODifferenceRepresentation extends WavefunctionRepresentation
{
	/**
		Constructs a Representation for the NTO difference density property

		@param molecule the preinitialized Molecule the surface calculation
			will be centered around
		@param orbital the preinitialized Wavefunction from which the
			surface is to be calculated
	*/
	public NTODifferenceRepresentation( Molecule molecule, Wavefunction orbital ) {
		super ( molecule, orbital );
		// Isosurface of the NTO difference density, drawn from every orbital of the wavefunction.
		isosurfaceProperty = new NTODifferenceProperty( orbital );
	}
}
