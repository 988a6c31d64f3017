/*
 * Builds a broadened spectrum from colon-separated records of four comma fields. The third field
 * becomes the peak's x and the fourth its height, and the first must still parse as an integer.
 * Spectrum.initSpectrum then sorts and broadens the peaks, with no data labels.
 */
package net.brivomex.applet.spectrum;

import java.util.ArrayList;

import net.brivomex.applet.datagrapher.DataPoint;
import net.brivomex.applet.util.FormatUtil;

public class IRSpectrum extends Spectrum<DataPoint> {

  public IRSpectrum(String input, double lineWidth, boolean isLorentzian) {
    ArrayList<DataPoint> peaks1 = new ArrayList<DataPoint>();
    ArrayList<String> parts1 = FormatUtil.split(input, ':');
    for (int i = 0; i < parts1.size(); i++) {
      ArrayList<String> parts2 = FormatUtil.split(parts1.get(i), ',');
      int atomnum = Integer.valueOf(parts2.get(0));
      String symbol = parts2.get(1);
      double shape = Double.valueOf(parts2.get(2));
      double height = Double.valueOf(parts2.get(3));
      peaks1.add(new DataPoint(shape, height));
    }
    initSpectrum(peaks1, null, lineWidth, isLorentzian);
  }
}
