package net.brivomex.cubegen;

/**Provides a means to calculate the electron density on a grid.*/

public class EDProperty extends WavefunctionProperty {

    //  some things to store just once for multithreading
    protected boolean initialized = false;
    protected int nao;
    protected int nmo;
    protected double[][] mo_coefficients;
    protected double[] mo_energies;
    protected double[] ao_val;
    protected int[] occ;    
    protected AtomicOrbital[] atomicOrbitals;

    /**Creates a property whose incremental calculation is the electron
	density.*/
    public EDProperty(Wavefunction wavefunction)
    {
	super(wavefunction);
    }
    
    /**
     * Snapshots occupancy, energy and coefficients of every MO. The basis set of MO 0 is used for
     * all of them, so at least one MO must exist.
     */
    protected void initCalculation()
    {
	nmo = wavefunction.getNumMolecularOrbitals();
	mo_coefficients = new double[nmo][];
	occ = new int[nmo];
	mo_energies = new double[nmo];
	for (int i=0; i<nmo; i++) {
	    MolecularOrbital mo = wavefunction.getMolecularOrbital(i);
	    mo_coefficients[i] = mo.getCoefficients();
	    occ[i] = mo.getOccupancy();
	    mo_energies[i] = mo.getEnergy();
	}
	BasisSet basisSet = wavefunction.getMolecularOrbital(0).getBasisSet();
	atomicOrbitals = basisSet.getAtomicOrbitals();
	nao = basisSet.getNumAtomicOrbitals();
	ao_val = new double[nao];
	initialized = true;
    }

    /**Calculates density values at specified grid points, with a range of z-plane
    different than 0 to nz-1.*/
    public void calculateGridIncremental(double xStart, double yStart, double zStart,
        double dx, double dy, double dz, int nx, int ny, int nz,
        int zMin, int zMax, float[] gridValues, CalculationProgress prog)
    {
	if (!initialized)
	    initCalculation();
	
	double x,y,z;

	// keep track of the index into the gridValues array
	//  as well as which z-plane we are on
	int index = zMin*nx*ny;
	for (int k=zMin; k<zMax; k++) {
	    z = zStart + k*dz;
	    
	    //  check to see if thread has been interrupted
	    if (Thread.interrupted()) return;
	    //  update progress counter
	    prog.incrementProgress();
	    
	    for (int j=0; j<ny; j++) {
		y = yStart + j*dy;
		for (int i=0; i<nx; i++) {
		    x = xStart + i*dx;
		    
		    //  determine value of each atomic orbital at (x,y,z)
		    for (int a=0; a<nao; a++)
			ao_val[a] = atomicOrbitals[a].valueAt(x, y, z);
		    
		    double pointValue = 0.0;

		    //  calculate value of each molecular orbital at (x,y,z)
		    for (int m=0; m<nmo; m++)
		    {
			if (occ[m]==0) continue;		//small optimization gain
			double[] coeff = mo_coefficients[m];
			double orbitalValue = 0.0;
			for (int a=0; a<nao; a++)
			    orbitalValue += coeff[a] * ao_val[a];
			//  square it and add to total density value
			pointValue += occ[m]*orbitalValue*orbitalValue;
		    }
		    //  store the density value at (x,y,z)
		    gridValues[index++] = (float)pointValue;
		}	
	    }
	}
    }
    
}
