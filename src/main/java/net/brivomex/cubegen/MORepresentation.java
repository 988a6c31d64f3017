package net.brivomex.cubegen;

/**
 * Representation of one molecular orbital of a Wavefunction; its isosurface comes from an
 * MOProperty built for the same index.
 */
public class MORepresentation extends WavefunctionRepresentation
{
	/** internally stored index of which molecular orbital this representation is
		describing
	*/
	private int mo_index;

	/** Constructs a Representation capturing the "moIndex"'th molecular orbital in
		the given Molecule/Wavefunction.

		@param mol the preinitialized Molecule the surface calculation will
			be centered around
		@param orbital the preinitialized Wavefunction from which the MO
			surface is to be calculated
		@param moIndex which molecular orbital, numbered from zero, will be the
			object of this surface calculation
	*/
	public MORepresentation(Molecule mol, Wavefunction orbital,
				int moIndex)
	{
		super(mol, orbital);
		this.mo_index = moIndex;
		// The index is also kept here so isOccupied reads back the same orbital the MOProperty
		// draws.
		isosurfaceProperty = new MOProperty(orbital, moIndex);
	}

	/** Returns a boolean value indicating whether the molecular orbital of
		this representation contains electrons.
		@return true if the molecular orbital is occupied, false otherwise
		@see net.brivomex.cubegen.MolecularOrbital
	*/
	public boolean isOccupied()
	{
		MolecularOrbital mo = isosurfaceProperty.wavefunction.getMolecularOrbital(mo_index);
		// Any positive electron count counts as occupied; only zero gives false.
		return mo.getOccupancy() > 0;
	}
}
