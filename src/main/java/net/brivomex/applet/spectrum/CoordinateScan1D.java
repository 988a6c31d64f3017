/*
 * Parses a colon-separated list of "x,y" pairs into data points kept in input order; getDataPoints
 * returns that list itself. Fields after the second are ignored, and a non-numeric field throws
 * NumberFormatException.
 */
package net.brivomex.applet.spectrum;

import java.util.ArrayList;

import net.brivomex.applet.datagrapher.DataPoint;
import net.brivomex.applet.util.FormatUtil;

public class CoordinateScan1D {

    protected ArrayList<DataPoint> dataPoints;

    public CoordinateScan1D(String input) {
        dataPoints = new ArrayList<DataPoint>();
        ArrayList<String> parts1 = FormatUtil.split(input, ':');
        for (int i = 0; i < parts1.size(); i++) {
            ArrayList<String> parts2 = FormatUtil.split(parts1.get(i), ',');
            double x = Double.valueOf(parts2.get(0)).doubleValue();
            double y = Double.valueOf(parts2.get(1)).doubleValue();
            dataPoints.add(new DataPoint(x, y));
        }
    }

    public ArrayList<DataPoint> getDataPoints() {
        return dataPoints;
    }

}
