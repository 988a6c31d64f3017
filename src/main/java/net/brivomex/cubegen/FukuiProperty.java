package net.brivomex.cubegen;

/**Provides a means to calculate the Fukui function on a grid.*/

public class FukuiProperty extends WavefunctionProperty {

    private boolean initialized = false;
    private static final double lamda = 3.0;
    private static final double beta = 0.0232;
    private double ehomo, elumo;
    private int first, last, nu, fukuiType;
    
    private static final int FUKUI_NUCLEOPHILIC = 1;
    private static final int FUKUI_ELECTROPHILIC = 2;
    private static final int FUKUI_RADICAL = 3;

    /**Creates a property whose incremental calculation is the Fukui
	function of the given type.*/
    public FukuiProperty(Wavefunction wavefunction, int fukuiType)
    {
	super(wavefunction);
	this.fukuiType = fukuiType;
    }
    
    private void initCalculation()
    {
	int nmo = wavefunction.getNumMolecularOrbitals();

	//	  loop variables
	int i;

	first = last = 0;
	ehomo = elumo = 0.0;

	//	  find homo, lumo energies
	for (i=1; i<nmo; i++) {
	    if (wavefunction.getMolecularOrbital(i).getOccupancy() == 0 && 
		wavefunction.getMolecularOrbital(i-1).getOccupancy() > 0) {
		ehomo = wavefunction.getMolecularOrbital(i-1).getEnergy();
		elumo = wavefunction.getMolecularOrbital(i).getEnergy();
	    }
	}

	for (i=0; i<nmo; i++) {
	    double  de = wavefunction.getMolecularOrbital(i).getEnergy();
	    // An MO counts when exp(-3|dE|/0.0232) exceeds 1e-10, that is when |dE| is below about
	    // 0.178 in MO energy units.
	    if ((Math.exp(-lamda*Math.abs(ehomo-de)/beta)>1.0e-10))
	    {
		first = i;
		break;
	    }
	}

	// first..last is an index window, so every MO between them is visited even if its weight is
	// negligible.
	for (i=nmo-1; i>=0; i--) {
	    double  de = wavefunction.getMolecularOrbital(i).getEnergy();
	    if ((Math.exp(-lamda*Math.abs(elumo-de)/beta)>1.0e-10))
	    {
		last = i;
		break;
	    }
	}
	
	//  Fukui_types:
	//  (1) Nucleophilic (f+), LUMO contributions, (f0r nucleophilic attack)
	//	  (2) Electrophilic (f-), HOMO contributions, (for electrophilic attack)
	//	  (3) Radical, both HOMO and LUMO contributions
	switch (fukuiType) {
	case FUKUI_NUCLEOPHILIC:
	    // nu sets the mix: 0 keeps only the HOMO side, 2 only the LUMO side, and 1 weights each
	    // side by one half. An unknown type leaves nu at 0.
	    nu = 2;
	    break;
	case FUKUI_ELECTROPHILIC:
	    nu = 0;
	    break;
	case FUKUI_RADICAL:
	    nu = 1;
	    break;
	}

	initialized = true;
    }
        
    /**Calculates Fukui function values at specified grid points, with a range of z-plane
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
		    
		    //  value at this point in space
		    double feVal = 0.0;
		    
		    //  for each MO that makes an important contribution,
		    //  calculate the value of the MO at the grid-point
		    //  and add the weighted contribution to the HOMO-side
		    //  sums (feValR) and/or the LUMO-side sums (fN)
		    double fN = 0.0;
		    double fNEnergySum = 0.0;
		    double feValR = 0.0;
		    double feValREnergySum = 0.0;

		    for (int m=first; m<=last; m++) 
		    {
			MolecularOrbital mo = wavefunction.getMolecularOrbital(m);
			double moValue = mo.valueAt(x, y, z);
			int occ = mo.getOccupancy();
			double de_m = mo.getEnergy();

			// The HOMO side weights by occ and the LUMO side by 2-occ, so a doubly occupied MO
			// adds nothing to fN.
			if (fukuiType == FUKUI_ELECTROPHILIC ||
			    fukuiType == FUKUI_RADICAL) {
			    double const1 = Math.exp(-lamda*Math.abs(ehomo-de_m)/beta);
			    feValR += occ*moValue*moValue*const1; 
			    feValREnergySum += occ*const1; 
			}

			if (fukuiType == FUKUI_NUCLEOPHILIC ||
			    fukuiType == FUKUI_RADICAL) {
			    double const2 = Math.exp(-lamda*Math.abs(elumo-de_m)/beta);
			    fN += (2-occ)*moValue*moValue*const2;
			    fNEnergySum += (2-occ)*const2;
			}
		    }
		    
		    if (fukuiType == FUKUI_ELECTROPHILIC ||
			    fukuiType == FUKUI_RADICAL) {
			// Each side is divided by its summed weights, making it a weighted average of squared
			// MO values. A zero weight sum yields NaN.
			feVal = (2.0-nu)/2.0*feValR/feValREnergySum;
		    }
		    if (fukuiType == FUKUI_NUCLEOPHILIC ||
			    fukuiType == FUKUI_RADICAL) {
			feVal += nu/2.0*fN/fNEnergySum;
		    }
		    //  store the Fukui value at (x,y,z)
		    gridValues[index++] = (float)feVal;
		}	
	    }
	}
    }
    
}
