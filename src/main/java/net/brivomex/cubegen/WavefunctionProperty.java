/*
 * Base for a property that a subclass evaluates into a float array over a regular 3D grid of a
 * wavefunction, one z range at a time.
 */
package net.brivomex.cubegen;

public abstract class WavefunctionProperty {

  protected Wavefunction wavefunction;

  public WavefunctionProperty(Wavefunction wavefunction) {
    this.wavefunction = wavefunction;
  }

  public void calculateGrid(double ox, double oy, double oz, double ux, double uy, double uz, int nx, int ny, int nz, float values[], CalculationProgress cp) {
     // Covers the whole grid by handing the incremental version the z range 0 to nz.
     calculateGridIncremental(ox,oy,oz,ux, uy, uz, nx,ny,nz, 0,nz, values, cp);
  }

  public abstract void calculateGridIncremental(double ox, double oy, double oz, double ux, double uy, double uz, int nx, int ny, int nz, int startZ, int endZ, float values[], CalculationProgress cp);
}
