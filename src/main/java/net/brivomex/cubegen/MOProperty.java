package net.brivomex.cubegen;

/**Provides a means to calculate the a molecular orbital on a grid.*/

public class MOProperty extends WavefunctionProperty {

    private int mo_index;

    /**Creates a property whose incremental calculation is the molecular orbital
    at mo_index.*/
    public MOProperty(Wavefunction wavefunction, int mo_index)
    {
	super(wavefunction);
	this.mo_index = mo_index;
    }
        
    /**Calculates orbital values at specified grid points, with a range of z-plane
    different than 0 to nz-1.*/
    public void calculateGridIncremental(double xStart, double yStart, double zStart,
        double dx, double dy, double dz, int nx, int ny, int nz,
        int zMin, int zMax, float[] gridValues, CalculationProgress prog)
    {
	// Every point evaluates this one orbital, so values can be negative, unlike density.
	MolecularOrbital mo = wavefunction.getMolecularOrbital(mo_index);
	
	double x,y,z;
	
	// keep track of the index into the gridValues array
	//  as well as which z-plane we are on
	int index = zMin*nx*ny;
	// Layout matches the other properties: x varies fastest, then y, and plane k starts at index
	// k*nx*ny.
	for (int k=zMin; k<zMax; k++) {
	    //  check to see if thread has been interrupted
	    if (Thread.interrupted()) return;
	    //  update progress counter
	    prog.incrementProgress();
	    z = zStart + k*dz;
	    for (int j=0; j<ny; j++)
	    {
		y = yStart + j*dy;
		for (int i=0; i<nx; i++)
		{
		    x = xStart + i*dx;
		    //  store the orbital value at (x,y,z)
		    gridValues[index++] = (float)mo.valueAt(x, y, z);
		}
	    }
	}
    }
    
}
