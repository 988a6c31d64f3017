package net.brivomex.cubegen;

import net.brivomex.mobile.preferences.Preferences;

/**Provides a means to calculate the electrostatic potential on a grid.*/

public class ESPProperty extends WavefunctionProperty {
    private Multipole[] multipoles;
    private boolean initialized = false;
    private Molecule molecule;
    private boolean valenceOnly;

    /**Creates a property whose incremental calculation is the electrostatic
	potential.*/
    public ESPProperty(Molecule molecule, Wavefunction wavefunction)
    {
	super(wavefunction);
	this.molecule = molecule;
	valenceOnly = wavefunction.isValenceOnly();
    }
    
    private void initCalculation() {
	// The preference is read only on first use. A later change to it has no effect once
	// initialized.
	Multipole.setMaxOrder(Preferences.getInstance().multipoleMaxOrder);
	multipoles = Multipole.doDMA(molecule, wavefunction, valenceOnly);
	initialized = true;
    }

    /**Calculates potential values at specified grid points, with a range of z-plane
    different than 0 to nz-1.*/
    public void calculateGridIncremental(double xStart, double yStart, double zStart,
        double dx, double dy, double dz, int nx, int ny, int nz,
        int zMin, int zMax, float[] gridValues, CalculationProgress prog)
    {
	if (!initialized)
	    initCalculation();
	
	// When DMA yields nothing, the grid is left untouched and progress is not advanced.
	if (multipoles == null)
	    return;	//couldn't do DMA
	
	double x,y,z;
	
	final int totpow = multipoles.length;
	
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
		    
		    double pointValue = 0.0;
		    
		    // The potential at a point is the plain sum of every multipole site's contribution.
		    for (int p=0; p<totpow; p++)
			pointValue += multipoles[p].potentialAt(x, y, z);
		    
		    //  store the potential value at (x,y,z)
		    gridValues[index++] = (float)pointValue;
		}
	    }
	}
    }
    
}
