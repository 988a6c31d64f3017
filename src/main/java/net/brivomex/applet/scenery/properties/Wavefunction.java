/*
 * Holds a wavefunction-derived volume and paints it as one or two isosurfaces, with colours and
 * thresholds taken from the shared Preferences singleton. The nested WavefunctionGridData sizes a
 * box around the atoms, picks grid dimensions from the preferred point count and has the
 * representation fill two float sample arrays. paint chooses colours and the isovalue sign by the
 * representation's runtime type. calculateMappedPropertyRange can copy the data's mapped range
 * into Preferences, where paint's final branch reads it. A slice can be attached and flagged for
 * display.
 */
package net.brivomex.applet.scenery.properties;

import net.brivomex.applet.j3d.Coordinates;
import net.brivomex.applet.j3d.Perspective;
import net.brivomex.applet.scenery.Scenery;
import net.brivomex.cubegen.Atom;
import net.brivomex.cubegen.CalculationProgress;
import net.brivomex.cubegen.EDRepresentation;
import net.brivomex.cubegen.MORepresentation;
import net.brivomex.cubegen.Molecule;
import net.brivomex.cubegen.NTODifferenceRepresentation;
import net.brivomex.cubegen.NTOHoleRepresentation;
import net.brivomex.cubegen.NTOParticleRepresentation;
import net.brivomex.cubegen.NTOTransitionRepresentation;
import net.brivomex.cubegen.WavefunctionRepresentation;
import net.brivomex.mobile.awt.Color;
import net.brivomex.mobile.gl.g3d.Graphics3D;
import net.brivomex.mobile.gl.g3d.Isosurface3D;
import net.brivomex.mobile.preferences.Preferences;

public class Wavefunction extends Scenery {

  private WavefunctionRepresentation representation;
  private WavefunctionSlice slice;
  private WavefunctionGridData data;
  private boolean displaySlice = false;

  public Wavefunction(WavefunctionRepresentation representation,
      WavefunctionGridData data) {
    this.representation = representation;
    this.data = data;
  }

  /**
   * The full grid is computed here, through WavefunctionGridData's computing constructor, before
   * this constructor returns.
   */
  public Wavefunction(WavefunctionRepresentation representation,
      CalculationProgress progress) {
    this.representation = representation;
    data = new WavefunctionGridData(representation, progress);
  }

  public Wavefunction(WavefunctionRepresentation representation) {
    this(representation, new CalculationProgress());
  }

  public WavefunctionRepresentation getWavefunctionRepresentation() {
    return representation;
  }

  public WavefunctionGridData getGridData() {
    return data;
  }

  /**
   * The range is found at the electron-density isovalue. With assignPreferences, its max and min
   * replace the global mapped-property limits used by every later mapped-property paint.
   */
  public void calculateMappedPropertyRange(boolean assignPreferences) {
    Isosurface3D.calculateMappedPropertyRange(data,
        (float) Preferences.getInstance().isosurfaceValueED);

    if (assignPreferences) {
      Preferences pref = Preferences.getInstance();
      pref.mappedPropertyMax = data.getMaxMappedValue();
      pref.mappedPropertyMin = data.getMinMappedValue();
    }
  }

  public void calculateMappedPropertyRange() {
    calculateMappedPropertyRange(false);
  }

  /**
   * Nothing is projected here; the isosurfaces are drawn straight from the grid data.
   */
  @Override
  public void transform(Perspective view) {
  }

  @Override
  public void paint(Graphics3D g3d) {
    Preferences pref = Preferences.getInstance();

    // A preference transparency of 0.3 gives 0.7, which is below 0.95, so translucency is enabled;
    // a transparency of 0.02 gives 0.98 and leaves the surface opaque.
    float translucency_f = (float) (1 - pref.isosurfaceTransparency);
    boolean translucent = translucency_f < 0.95;

    if (translucent) {
      g3d.enableTranslucency();
    }

    // The caller's reflectivity is saved here and restored at the end, so later drawing keeps the
    // caller's setting.
    float reflectivity = g3d.getReflectivity();
    g3d.setReflectivity(0.5f);

    // The branches are tested in order and the first matching type wins; the last branch catches
    // every other representation.
    if (representation instanceof MORepresentation) {
      boolean occupied = ((MORepresentation) representation).isOccupied();
      Color color1 = occupied ? pref.occupiedOrbitalColor1
          : pref.unoccupiedOrbitalColor1;
      Color color2 = occupied ? pref.occupiedOrbitalColor2
          : pref.unoccupiedOrbitalColor2;

      int colix1 = Graphics3D.getColixTranslucent(color1.getRGB(),
          translucent, translucency_f);
      int colix2 = Graphics3D.getColixTranslucent(color2.getRGB(),
          translucent, translucency_f);

      // The positive and negative isovalues draw the orbital's two signed lobes in separate
      // colours.
      g3d.fillIsosurface(colix1, data, (float) pref.isosurfaceValueMO, false,
          0, 0);
      g3d.fillIsosurface(colix2, data, -(float) pref.isosurfaceValueMO, false,
          0, 0);
    } else if (representation instanceof NTODifferenceRepresentation
        || representation instanceof NTOTransitionRepresentation) {

      int colixP = Graphics3D.getColixTranslucent(pref.particleColor.getRGB(),
          translucent, translucency_f);
      int colixH = Graphics3D.getColixTranslucent(pref.holeColor.getRGB(),
          translucent, translucency_f);

      // The particle colour goes on the positive surface and the hole colour on the negative one.
      g3d.fillIsosurface(colixP, data, (float) pref.isosurfaceValueED, false,
          0, 0);
      g3d.fillIsosurface(colixH, data, -(float) pref.isosurfaceValueED, false,
          0, 0);
    } else if (representation instanceof NTOParticleRepresentation) {
      Color color1 = pref.particleColor;

      int colix1 = Graphics3D.getColixTranslucent(color1.getRGB(),
          translucent, translucency_f);

      g3d.fillIsosurface(colix1, data, (float) pref.isosurfaceValueED, false,
          0, 0);
    } else if (representation instanceof NTOHoleRepresentation) {
      Color color1 = pref.holeColor;

      int colix1 = Graphics3D.getColixTranslucent(color1.getRGB(),
          translucent, translucency_f);

      g3d.fillIsosurface(colix1, data, (float) pref.isosurfaceValueED, false,
          0, 0);
    } else if (representation instanceof EDRepresentation) {
      Color color1 = pref.electronDensityColor;

      int colix1 = Graphics3D.getColixTranslucent(color1.getRGB(),
          translucent, translucency_f);

      g3d.fillIsosurface(colix1, data, (float) pref.isosurfaceValueED, false,
          0, 0);
    } else {
      // opaque white; the surface is colored by the mapped property
      int colix1 = Graphics3D.getColixTranslucent(0xFFFFFFFF,
          translucent, translucency_f);

      // Only this branch passes true and the mapped range, so the surface is coloured by the
      // mapped property between the min and max from Preferences.
      g3d.fillIsosurface(colix1, data, (float) pref.isosurfaceValueED, true,
          (float) pref.mappedPropertyMin, (float) pref.mappedPropertyMax);
    }

    g3d.setReflectivity(reflectivity);
  }

  public void setSlice(double Ox, double Oy, double Oz, double zDepth) {
    // Replaces any earlier slice with a new one built from this wavefunction.
    slice = new WavefunctionSlice(this, Ox, Oy, Oz, zDepth);
  }

  public WavefunctionSlice getSlice() {
    return slice;
  }

  public void setDisplaySlice(boolean state) {
    displaySlice = state;
  }

  public boolean getDisplaySlice() {
    return displaySlice;
  }

  @Override
  public Coordinates getCentroid() {
    return null;
  }

  @Override
  public Coordinates getProjectedCentroid() {
    return null;
  }

  public static class WavefunctionGridData extends Isosurface3D.GridData {

    private WavefunctionRepresentation representation;

    /**
     * The bohr length in angstroms; atom coordinates are multiplied by it so the box extent is in
     * angstroms.
     */
    public static final double BOHR = 0.529177;

    /**
     * Sizes the box and grid, then fills every sample in one call.
     */
    public WavefunctionGridData(WavefunctionRepresentation representation,
        CalculationProgress progress) {
      this.representation = representation;

      Preferences pref = Preferences.getInstance();

      calculateExtent();
      calculateGridParameters(pref.gridPoints);
      calculateGrid(progress);
    }

    /**
     * Sizes the box and grid only and computes no samples; calculateGridIncremental fills them
     * portion by portion.
     */
    public WavefunctionGridData(WavefunctionRepresentation representation) {
      this.representation = representation;

      Preferences pref = Preferences.getInstance();

      calculateExtent();
      calculateGridParameters(pref.gridPoints);
    }

    public boolean hasMappedProperty() {
      return representation.hasMappedProperty();
    }

    private final static double RCUT_RADIUS = 3.5;

    private void calculateExtent() {
      // The second line resets the maxima to negative infinity, so only the minima start at
      // positive infinity, and the first atom sets every bound.
      zmax = zmin = ymax = ymin = xmax = xmin = Float.POSITIVE_INFINITY;
      zmax = ymax = xmax = Float.NEGATIVE_INFINITY;

      Molecule molecule = representation.getMolecule();
      for (int i = 0; i < molecule.natom; i++) {
        Atom a = molecule.atoms[i];

        // Hydrogen uses a fixed 0.6 radius and other elements their covalent radius. Each atom is
        // padded by 3.5 radii, e.g. 2.1 for hydrogen.
        double radius = a.atomProperties.atomicNumber == 1 ? 0.6
            : a.atomProperties.covalentRadius;

        xmin = Math.min(xmin, a.x * BOHR - radius * RCUT_RADIUS);
        ymin = Math.min(ymin, a.y * BOHR - radius * RCUT_RADIUS);
        zmin = Math.min(zmin, a.z * BOHR - radius * RCUT_RADIUS);
        xmax = Math.max(xmax, a.x * BOHR + radius * RCUT_RADIUS);
        ymax = Math.max(ymax, a.y * BOHR + radius * RCUT_RADIUS);
        zmax = Math.max(zmax, a.z * BOHR + radius * RCUT_RADIUS);
      }
    }

    private void calculateGridParameters(int gridPoints) {
      double dx = xmax - xmin;
      double dy = ymax - ymin;
      double dz = zmax - zmin;

      double dy_dx = dy / dx;
      double dz_dx = dz / dx;

      // nx is chosen so that nx*ny*nz is close to gridPoints with roughly equal spacing on each
      // axis. For example, 1000 points with dy = 2dx and dz = dx give cbrt(500)+1 ≈ 8.94, so nx =
      // 8, ny = 17 and nz = 9 (1224 points). Each axis gets at least 2 points, so the spacings
      // below never divide by zero.
      nx = (int) Math.max(Math.pow(gridPoints / dy_dx / dz_dx, 1.0 / 3.0) + 1,
          2);
      ny = (int) Math.max(dy_dx * nx + 1, 2);
      nz = (int) Math.max(dz_dx * nx + 1, 2);

      // The spacing spans the full extent, so the first and last points lie on the box faces; in
      // the example the spacings are dx/7, dx/8 and dx/8.
      this.dx = dx / (nx - 1);
      this.dy = dy / (ny - 1);
      this.dz = dz / (nz - 1);
    }

    public void calculateGridIncremental(int portionIndex, int portionCount,
        boolean isLastPoint, CalculationProgress progress) {
      // grid extent is kept in angstroms; the representation works in bohr
      if (flat_samples == null || flat_samples[0].length < nx * ny * nz)
        flat_samples = new float[2][nx * ny * nz];

      // The two sample arrays are reused when they are large enough and reallocated otherwise.
      // Origin and spacings are converted to bohr, and portionIndex and portionCount are passed on
      // to the representation.
      representation.calculateGridIncremental(xmin / BOHR, ymin / BOHR,
          zmin / BOHR, dx / BOHR, dy / BOHR, dz / BOHR, nx, ny, nz,
          portionIndex, portionCount, isLastPoint, flat_samples[0],
          flat_samples[1], progress);
    }

    private void calculateGrid(CalculationProgress progress) {
      // grid extent is kept in angstroms; the representation works in bohr
      if (flat_samples == null || flat_samples[0].length < nx * ny * nz)
        flat_samples = new float[2][nx * ny * nz];

      // Origin and spacings are divided by BOHR so the representation receives them in bohr, and
      // both sample arrays are passed in for the whole grid.
      representation.calculateGrid(xmin / BOHR, ymin / BOHR, zmin / BOHR, dx
          / BOHR, dy / BOHR, dz / BOHR, nx, ny, nz, flat_samples[0],
          flat_samples[1], progress);

    }

  }

}
