/*
 * Evaluates up to two grid properties, an isosurface one and a mapped one, into float buffers the
 * caller supplies, and reports through a shared CalculationProgress. Each call to
 * calculateGridIncremental runs only the property that mappedProp selects. calculateGrid therefore
 * makes two calls: the isosurface pass first, then the mapped pass. Both properties start out
 * null.
 */
package net.brivomex.cubegen;

public class WavefunctionRepresentation {
  protected Molecule molecule;
  protected Wavefunction wavefunction;
  protected WavefunctionProperty isosurfaceProperty;
  protected WavefunctionProperty mappedProperty;

  private boolean initialized = false;

  public WavefunctionRepresentation(Molecule molecule, Wavefunction wavefunction) {
    this.molecule = molecule;
    this.wavefunction = wavefunction;
    isosurfaceProperty = null;
    mappedProperty = null;
  }

  public void calculateGridIncremental(double ox, double oy, double oz, double ux, double uy, double uz, int nx, int ny, int nz, int startZ, int endZ, boolean mappedProp, float isosurfaceValues[], float mappedValues[], CalculationProgress cp) {
    // The progress length is set only on the first call and is never reset: nz rows, plus nz more
    // when a mapped property exists, so nz = 40 gives 80.
    if (!initialized) {
      cp.setCalculationLength(nz);
      if (mappedProperty != null) cp.setCalculationLength(cp.getCalculationLength()+nz);
      initialized = true;
    }

    // Clamps the range to 0..nz, so startZ = -5 and endZ = 60 with nz = 50 become 0 and 50.
    startZ = Math.max(startZ, 0);
    endZ = Math.min(endZ, nz);

    if (isosurfaceProperty != null && !mappedProp) {
      if (isosurfaceValues == null) throw new RuntimeException("No isosurface memory buffer specified");
      cp.setCalculationMessage("Calculating isosurface...");
      isosurfaceProperty.calculateGridIncremental(ox,oy,oz,ux,uy,uz,nx,ny,nz, startZ,endZ, isosurfaceValues, cp);
    }

    if (mappedProperty != null && mappedProp) {
      if (mappedValues == null) throw new RuntimeException("No property memory buffer specified");
      cp.setCalculationMessage("Calculating property...");
      mappedProperty.calculateGridIncremental(ox,oy,oz,ux,uy,uz,nx,ny,nz, startZ,endZ, mappedValues, cp);
    }

    // Marks the work finished once the reported progress reaches the length set on the first call.
    if (cp.getCalculationProgress() >= cp.getCalculationLength()) {
      cp.setFinished(true);
    }    
  }

  public void calculateGrid(double ox, double oy, double oz, double ux, double uy, double uz, int nx, int ny, int nz, float isosurfaceValues[], float mappedValues[], CalculationProgress cp) {
    calculateGridIncremental(ox,oy,oz,ux,uy,uz,nx,ny,nz, 0,nz, false, isosurfaceValues,mappedValues, cp);
    calculateGridIncremental(ox,oy,oz,ux,uy,uz,nx,ny,nz, 0,nz, true, isosurfaceValues,mappedValues, cp);
  }

  public Molecule getMolecule() {
    return molecule;
  }

  public Wavefunction getWavefunction() {
    return wavefunction;
  }

  public boolean hasMappedProperty() {
    return mappedProperty != null;
  }

}
