package net.brivomex.cubegen;

/**
 * Transition density: each unoccupied NTO is multiplied by its mirror-image occupied partner below
 * lumo_index.
 */
public class  NTOTransitionProperty extends EDProperty
{
	private int lumo_index;

	public NTOTransitionProperty( Wavefunction orbital ) {
		super( orbital );
		lumo_index = 0;
	}

	@Override
	public void calculateGridIncremental( double X0, double Y0, double Z0,
			double xScale, double yScale, double zScale, int xSize, int ySize,
			int zSize, int zStart, int zEnd,
			float array[], CalculationProgress progress )
	{
		if( !initialized )
		{
			initCalculation();
			// mo_energies is replaced in place, once per initialization. The > 999.0 test below
			// therefore sees square roots, which only originals above 998001 exceed.
			for( int mo = 0; mo < nmo; mo++ ) {
				// calculate sqrt of eigenvalues
				mo_energies[mo] = Math.sqrt(Math.abs(mo_energies[mo]));
			}
			// lumo_index is the first orbital with zero occupancy. If there is none it stays 0,
			// every corrMO is negative, and the grid is all zeros.
			for( int mo = 0; mo < nmo; mo++ ) {
				if( occ[mo] == 0 ) {
					lumo_index = mo;
					break;
				}
			} // for occ MOs
		}
		int xySize = xSize*ySize;
		int indx = zStart*xySize;

		for( int k = zStart; k < zEnd; k++ ) {
			double Z = Z0+k*zScale;

			if ( Thread.interrupted () ) {
				return; // stop if the thread was interrupted
			}
			progress.incrementProgress();
			for( int j = 0; j < ySize; j++ )  {
				double Y = Y0+j*yScale;
				for( int i = 0; i < xSize; i++ ) {
					double X = X0+i*xScale;
					for( int m = 0; m < nao; m++ ) {
						ao_val[m] = atomicOrbitals[m].valueAt( X, Y, Z );
					}
					double phi = 0;

					for( int m = lumo_index; m < nmo; m++ ) {
						// Partners mirror around lumo_index: with lumo_index 5, m=5 pairs with 4
						// and m=6 with 3. From m=10 on, the partner is negative.
						int corrMO = lumo_index
								- (m - lumo_index) - 1; // occupied MO paired with virtual MO m
						if( corrMO < 0 ) {
							continue; // i.e. don't contribute, don't use these
						}
						if( mo_energies[m] > 999.0 ) {
							continue; // i.e. don't contribute, don't use these
						}
						double[] mo_c = mo_coefficients[m];
						double mo_value1 = 0;
						for( int k3 = 0; k3 < nao; k3++ )  {
							mo_value1 += mo_c[k3]*ao_val[k3];
						}
						double[] mo_corr = mo_coefficients[corrMO];
						double mo_value2 = 0;
						for( int k3 = 0; k3 < nao; k3++ )  {
							mo_value2 += mo_corr[k3]*ao_val[k3];
						}
						// As in Dkt(r) = Sum(m≠k)[ (WmkWkm)*(phi_k(x)phi_m(x)) ]
						phi += Math.abs( mo_energies[m] ) * mo_value1 * mo_value2;
					}
					array[indx++] = (float)phi;
				} // for i <- xSize
			} // for j
		} // for k
	} // calculateGridIncremental
} // class end
