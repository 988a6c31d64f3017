package net.brivomex.cubegen;

/**
 * A linear combination of the basis set's atomic orbitals, with an energy in hartrees and an
 * integer electron count.
 */
public class MolecularOrbital
{
	/** the BasisSet describing the atomic orbitals underlying this
		molecular orbital
	*/
	private BasisSet basisSet;

	/** the energy of the Molecular Orbital, in Hartrees
	*/
	private double energy;

	/** Number of electrons in this molecular orbital.
	*/
	private int occupancy;

	/** number of reals to hold the coefficients of atomic orbitals composing
		this MO; also the size to which the coefficients array was constructed
		in the constructor
	*/
	private int MAX_AOS;

	/** array to hold the coefficients of the various atomic orbitals composing
		this MO, so coefficients[i] is the <I>i</I>'th
		atomic orbital's coefficient
	*/
	private double coefficients[];

	/** Constructs a MolecularOrbital object of the given energy. An array
		sized to the number of atomic orbitals is made here; it will be used
		to store each of the individual coefficients of the atomic orbitals
		underlying the molecular orbital

		@param e Energy of the resulting MolecularOrbital
		@param occupancy occupancy of this orbital
		@param basisSet the BasisSet representing this Molecular Orbital's
			atomic orbitals
	*/
	public MolecularOrbital( double e, int occupancy, BasisSet basisSet )
	{
		this.basisSet = basisSet;
		this.energy = e;
		this.occupancy = occupancy;
		MAX_AOS = basisSet.getNumAtomicOrbitals();
		// Coefficients not set stay 0.0, so those atomic orbitals add nothing to valueAt.
		coefficients = new double[MAX_AOS];
	}

	/** Sets the coefficient multiplying a particular atomic orbital.

		@param i the index of the atomic orbital this coefficient
			belongs to
		@param value the desired multiplier for the AtomicOrbital,
			<I>i</I>
	*/
	public void setCoefficient( int i, double value )
	{
		// Only the upper bound is checked here; a negative i fails at the array store with
		// ArrayIndexOutOfBoundsException.
		if( i >= MAX_AOS ) {
			throw new RuntimeException( "Attempting to set " +
				"MO coefficient >= MAX_AOS; index = "+i+", value = " +
				value );
		}
		coefficients[i] = value;
	}

	/** Returns the double array of coefficients multiplying the atomic orbitals
		in this MO.
        @return the double array of coefficients
	*/
	public double[] getCoefficients()
	{
		// This is the internal array itself, so writes through it change this orbital.
		return coefficients;
	}

	/** Method to return the value of a molecular orbital at a point (x,y,z)
		in space.

		@param x the x coordinate of the point where the MO should be calculated
		@param y the y coordinate of the point where the MO should be calculated
		@param z the z coordinate of the point where the MO should be calculated
		@return the value of the MolecularOrbital at the x, y, z point given
	*/
	public double valueAt( double x, double y, double z )
	{
		double result = 0;
		AtomicOrbital aos[] = basisSet.getAtomicOrbitals();
		// The count is read from the basis set at call time and paired with coefficients by index,
		// so both must agree in length and order.
		int num = basisSet.getNumAtomicOrbitals(); 
		for( int i = 0; i < num; i++ ) {
			result += coefficients[i]*
                        aos[i].valueAt( x, y, z );
		}
		return result;
	}

	/** returns the number of electrons occupying this molecular
		orbital
	*/
	public int getOccupancy() { return occupancy; }

	/** Returns the energy of the Molecular Orbital in atomic units. */
	public double getEnergy() { return energy; } // atomic units

	/** Returns the energy of the Molecular Orbital in the same way as
		getEnergy(); however, if the units are electron-volts, a conversion is
		done from hartrees to electron-volts.

		@param	units the EnergyUnits to describe the returned double
		@return the double value of energy in the units given
	*/
	public double getEnergyAs( Wavefunction.EnergyUnits units ) {
		// hartrees per electron-volt
		return units == Wavefunction.EnergyUnits.eV ? energy/MOFileReader.EV_HARTREE :
			energy;
	}

	/** returns the BasisSet describing the atomic orbitals underlying this
		molecular orbital
	*/
	public BasisSet getBasisSet() { return basisSet; }
}
