/*
 * Fills a z-slab of a regular grid, plane by plane, with a non-negative density. At each point,
 * every unoccupied orbital (occupancy zero) with an eigenvalue of at most 999.0 adds its squared
 * value times the absolute eigenvalue. The grid walk matches the hole density; only the occupancy
 * test is reversed.
 */
package net.brivomex.cubegen;

public class  NTOParticleProperty extends EDProperty
  {
    public NTOParticleProperty( Wavefunction orbital )
      {
        super( orbital );
      } // NTOPP constructor

    @Override
    public void calculateGridIncremental( double X0, double Y0, double Z0,
					  double xScale, double yScale,
					  double zScale, int xSize, int ySize,
					  int zSize, int zStart, int zEnd,
					  float array[],
					  CalculationProgress progress )
      {
        if( !initialized )
          {
            initCalculation();
          }

        int xySize = xSize * ySize;
        // Points are stored x fastest, then y, then z, so this slab's first point sits at
        // zStart*xSize*ySize.
        int indx = zStart*xySize;

        for( int k = zStart; k < zEnd; k++ )
          {
            double Z = Z0 + k*zScale;

            // The check runs once per plane, so entries for the remaining planes of the slab are
            // left unwritten.
            if ( Thread.interrupted() )
              {
                return; // stop if the thread was interrupted
              }

        	progress.incrementProgress();

            for( int j = 0; j < ySize; j++ )
              {
                double Y = Y0 + j*yScale;

		for( int i = 0; i < xSize; i++ )
		  {
		    double X = X0 + i*xScale;

		    // Atomic orbital values are computed once per point and shared by every orbital sum
		    // below.
		    for( int m = 0; m < nao; m++ )
		      {
		        ao_val[m] = atomicOrbitals[m].valueAt( X, Y, Z );
		      } // for each Atomic Orbital
		    
		    double phi = 0;
		    
		    for( int mo = 0; mo < nmo; mo++ )
		      {
		        // only unoccupied orbitals contribute to the particle density
		        int occ = this.occ[mo];

			if( ( occ == 0 ) && !( mo_energies[mo] > 999.0 ) )
			  {
		            double[] mo_c = mo_coefficients[mo];
		            double mo_value = 0;
			    
		            for( int m = 0; m < nao; m++ ) 
			      {
		                mo_value += mo_c[m]*ao_val[m];
		              } // for sum

		            // For example, eigenvalue 0.3 and orbital value 0.1 add 0.3*0.01 = 0.003.
		            phi += Math.abs( mo_energies[mo] ) * mo_value * mo_value;
		          }
                      } // for mo

		    array[indx++] = (float)phi;
		  } // for i
              } // for j
          } // for k
      } // calculateGridIncremental
  } // class end
