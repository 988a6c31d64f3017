package net.brivomex.applet.spectrum;

/**
 * CoordinateScan2D returns NaN for coordinates outside its grid.
 */
public interface HasInterpolate2D {
  // This interface can be implemented by any data containers of appropriately-gridded
  // three-tuples (x, y, z).

  double getInterpolatedData(double x, double y);

}
