/*
 * Turns a list of stick peaks into a sampled line-shape curve. A subclass constructor gathers the
 * peaks and calls initSpectrum, which sorts them by x and finds their range. It then lays a grid
 * of about 10001 zero-height points covering that range plus ten line widths on each side, adds a
 * Gaussian or Lorentzian profile for each peak, and sorts the points by x. Until initSpectrum
 * runs, peaks is null and the point list is empty.
 */
package net.brivomex.applet.spectrum;

import java.util.ArrayList;

import net.brivomex.applet.datagrapher.DataLabel;
import net.brivomex.applet.datagrapher.DataPoint;

public class Spectrum<T extends DataPoint> {
  protected ArrayList<T> peaks;
  protected ArrayList<DataPoint> dataPoints;
  protected ArrayList<DataLabel> dataLabels;
  /**
   * After initSpectrum, minX and maxX are the padded grid bounds, while minY and maxY stay the
   * lowest and highest peak heights, not curve values.
   */
  private double minX, maxX, minY, maxY;
  private final int pointsPerSpectrum = 10000;
  /**
   * The grid spacing; getDataPointAt depends on it matching the spacing of dataPoints.
   */
  private double stepX;

  public Spectrum() {
    dataPoints = new ArrayList<DataPoint>(1000);
    dataLabels = new ArrayList<DataLabel>();
  }

  public ArrayList<T> getPeaks() {
    return peaks;
  }

  protected void initSpectrum(ArrayList<T> peaks1,
      ArrayList<DataLabel> dataLabels1,
      double lineWidth,
      boolean isLorentzian) {
    peaks = peaks1;

    dataPoints.clear();
    double a_lineWidth = Math.abs(lineWidth);
    new PeakSort<T>().sort(peaks);
    // findExtrema must run before the width floor and initGrid, because both read minX and maxX
    // and initGrid then widens them.
    findExtrema();
    // The width is raised to at least 1/10000 of the peak range. If all peaks share one x and
    // lineWidth is 0, stepX becomes 0 and the grid holds a single point.
    double lineWidth1 = (maxX - minX) / 10000.0D;
    if (lineWidth1 > a_lineWidth)
      a_lineWidth = lineWidth1;
    initGrid(a_lineWidth);

    for (int i = 0; i < peaks.size(); i++) {
      DataPoint dp = peaks.get(i);
      handlePeak(dp, a_lineWidth, isLorentzian);
    }
    dataLabels = dataLabels1;
    new PeakSort<DataPoint>().sort(dataPoints);
  }

  public ArrayList<DataPoint> getDataPoints() {
    return dataPoints;
  }

  public ArrayList<DataLabel> getDataLabels() {
    return dataLabels;
  }

  public double getMinX() {
    return minX;
  }

  public double getMaxX() {
    return maxX;
  }

  public double getMinY() {
    return minY;
  }

  public double getMaxy() {
    return maxY;
  }

  /**
   * On an empty peak list the bounds are left untouched, so they keep their previous values (0 on
   * a new object).
   */
  private void findExtrema() {
    if (peaks.size() > 0) {
      DataPoint dataPoint = (DataPoint) peaks.get(0);
      minX = dataPoint.x;
      maxX = dataPoint.x;
      minY = dataPoint.y;
      maxY = dataPoint.y;
    }
    for (int i = 1; i < peaks.size(); i++) {
      DataPoint dataPoint = (DataPoint) peaks.get(i);
      if (dataPoint.x < minX)
        minX = dataPoint.x;
      if (dataPoint.x > maxX)
        maxX = dataPoint.x;
      if (dataPoint.y < minY)
        minY = dataPoint.y;
      if (dataPoint.y > maxY)
        maxY = dataPoint.y;
    }
  }

  private void initGrid(double lineWidth) {
    // Ten widths of padding keep each peak's six-width profile inside the grid. Example: peaks
    // from 1 to 2 with width 0.01 give a grid from 0.9 to 2.1 with stepX = 0.00012.
    minX -= 10.0D * lineWidth;
    maxX += 10.0D * lineWidth;
    stepX = (maxX - minX) / 10000.0D;
    double x = minX;
    while (x <= maxX) {
      dataPoints.add(new DataPoint(x, 0.0D));
      if (stepX == 0.0D)
        break;
      x += stepX;
    }
  }

  private void handlePeak(DataPoint peak, double lineWidth, boolean isLorentzian) {
    if (stepX == 0.0D) {
      // Single-point grid: add the center value of the shape.
      dataPoints.get(0).y += (isLorentzian ? 4.0D : 1.0D) * peak.y;
      return;
    }
    // Profiles are cut off six widths either side of the peak. The Gaussian has standard deviation
    // lineWidth / 2 and value 1 at its center. The Lorentzian reaches 4 at the center and falls to
    // 2 at dx = ±lineWidth / 2, so its full width at half height is lineWidth. Both are scaled by
    // the peak height.
    double dE = 6.0D * lineWidth;
    double bLoop = peak.x - dE;
    double eLoop = peak.x + dE;
    for (double x = bLoop; x <= eLoop; x += stepX) {
      double dx = x - peak.x;
      DataPoint g = getDataPointAt(x);
      if (g != null) {
        double d;
        if (!isLorentzian) {
          d = Math.exp(-0.5D * dx * dx / (lineWidth * lineWidth / 4.0D));
        } else {
          double t = dx / lineWidth;
          d = 1.0D / (0.25D + t * t);
        }
        g.y += d * peak.y;
      }
    }
  }

  private DataPoint getDataPointAt(double x) {
    // Rounds to the nearest grid index; for example minX = 0, stepX = 0.01 and x = 0.034 give
    // index 3. Points beyond either end yield null, and the caller skips them.
    int index = (int) Math.round((x - minX) / stepX);
    if ((index < 0) || (index > dataPoints.size() - 1))
      return null;
    return dataPoints.get(index);
  }

  protected DataLabel getDataLabelAt(double x, double error) {
    // Returns the first label within error of x, not the closest, or null if none is that near.
    for (int i = 0; i < dataLabels.size(); i++) {
      DataLabel dataLabel = dataLabels.get(i);
      if (Math.abs(dataLabel.location.x - x) < error) {
        return dataLabel;
      }
    }
    return null;
  }
}
