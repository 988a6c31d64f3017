/*
 * Parses records "atoms,symbol,shift,...[,height]", where atoms is a ';'-separated list of atom
 * numbers. It keeps only records whose symbol equals the requested nucleus and broadens them with
 * Lorentzian lines, reading the format that NMRHelper.generateSpectrumString writes.
 */
package net.brivomex.applet.spectrum;

import java.util.ArrayList;

import net.brivomex.applet.datagrapher.DataPoint;
import net.brivomex.applet.util.FormatUtil;

public class NMRSpectrum extends Spectrum<NMRPeak> {

  public NMRSpectrum(String input, String nucleus, double lineWidth) {
    ArrayList<NMRPeak> peaks1 = new ArrayList<NMRPeak>();
    ArrayList<String> parts1 = FormatUtil.split(input, ':');
    for (int i = 0; i < parts1.size(); i++) {
      ArrayList<String> parts2 = FormatUtil.split(parts1.get(i), ',');
      ArrayList<Integer> atomnum = new ArrayList<Integer>();
      ArrayList<String> parts3 = FormatUtil.split(parts2.get(0), ';');
      for (String s : parts3)
        atomnum.add(Integer.valueOf(s));
      String symbol = parts2.get(1);
      double shape = Double.valueOf(parts2.get(2));
      double height = 20.0D;
      // Only five-field records carry a height; the rest default to 20, the same fixed height
      // NMRHelper gives raw peaks.
      if (parts2.size() == 5) {
        height = Double.valueOf(parts2.get(4));
      }
      if (nucleus.equals(symbol)) {
        peaks1.add(new NMRPeak(shape, height, atomnum));
      }
    }
    initSpectrum(peaks1, dataLabels, lineWidth, true); // true = always lorentzian

    // Pads the curve on each side by 10% of its span, using points that copy the end heights; for
    // example, points from 0 to 10 gain points at -1 and 11. They go at the two ends of the sorted
    // list, so x order holds.
    DataPoint dp_last = dataPoints.get(dataPoints.size() - 1);
    DataPoint dp_first = dataPoints.get(0);
    double x_extend = (dp_last.x - dp_first.x) * 0.1;
    DataPoint dp_extend_right = new DataPoint(dp_last.x + x_extend, dp_last.y);
    DataPoint dp_extend_left = new DataPoint(dp_first.x - x_extend, dp_first.y);
    dataPoints.add(0, dp_extend_left);
    dataPoints.add(dp_extend_right);
  }
}
