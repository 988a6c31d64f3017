/*
 * Fills a z-slab of a regular grid with a signed density. At each point, every orbital with an
 * eigenvalue of at most 999.0 adds its squared value times the absolute eigenvalue. The term is
 * subtracted for occupied orbitals and added for unoccupied ones.
 */
package net.brivomex.cubegen;

public class  NTODifferenceProperty extends EDProperty
{
    public NTODifferenceProperty( Wavefunction orbital ) {
		super(orbital);
	}

	@Override
	public void calculateGridIncremental( double X0, double Y0, double Z0,
			double xScale, double yScale, double zScale, int xSize, int ySize,
			int zSize, int zStart, int zEnd,
			float array[], CalculationProgress progress )
	{
		if( !initialized ) {
			initCalculation();
		}
		int xySize = xSize*ySize;
		// Points are stored x fastest, then y, then z, so a slab starts at zStart*xSize*ySize;
		// with xSize = ySize = 10 and zStart = 3, writing begins at index 300.
		int indx = zStart*xySize;

		for( int k = zStart; k < zEnd; k++ ) {
			double Z = Z0+k*zScale;

			// stop the calculation if the thread was interrupted
			if ( Thread.interrupted () ) {
				return;
			}
			progress.incrementProgress();
			for( int j = 0; j < ySize; j++ ) {
				double Y = Y0+j*yScale;
				for( int i = 0; i < xSize; i++ ) {
					double X = X0+i*xScale;

					// Atomic orbital values are computed once per point and reused by every
					// orbital sum below.
					for( int m = 0; m < nao; m++ ) {
						ao_val[m] = atomicOrbitals[m].valueAt( X, Y, Z );
					}
					double phi = 0;
					for( int mo = 0; mo < nmo; mo++ ) {
						int occ = this.occ[mo];
						if( mo_energies[mo] > 999.0 ) {
							continue; // i.e. don't contribute, don't use these
						}
						// occupied orbitals count negative, unoccupied positive
						int spin = ( occ != 0 ? -1 : 1 );
						double[] mo_c = mo_coefficients[mo];
						double mo_value = 0;
						for( int m = 0; m < nao; m++ )  {
							mo_value += mo_c[m]*ao_val[m];
						}
						// For example, an occupied orbital with eigenvalue -0.5 and value 0.2 adds
						// -1*0.5*0.04 = -0.02.
						phi += spin*Math.abs(mo_energies[mo])*mo_value*mo_value;
					}
					array[indx++] = (float)phi;
				} // for i
			} // for j
		} // for k
	} // calculateGridIncremental

}
