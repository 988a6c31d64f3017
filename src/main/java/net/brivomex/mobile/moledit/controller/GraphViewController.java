/*
 * Fills a graph view with one of several plots parsed from text. Each setter resets the view, sets
 * the title, labels and ranges, adds the parsed points as a series, then reloads and autoscales.
 * Subclasses supply the view through getGraphView, which is called afresh in every setter. The
 * points just plotted are also handed to a JCAMPWriter kept in jcampWriter, so getJCAMPData
 * exports whatever the latest plot that created a writer produced.
 */
package net.brivomex.mobile.moledit.controller;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;

import net.brivomex.applet.datagrapher.DataPoint;
import net.brivomex.applet.datagrapher.JCAMPWriter;
import net.brivomex.applet.spectrum.CoordinateScan1D;
import net.brivomex.applet.spectrum.IRSpectrum;
import net.brivomex.applet.spectrum.NMRSpectrum;

public abstract class GraphViewController {
  /**
   * Set by each setter that parsed data. An empty input string leaves the previous writer in
   * place, except in setDensityOfStates, which always replaces it.
   */
  protected JCAMPWriter jcampWriter;

  /**
   * Returns an empty string until some setter has created a writer.
   */
  public String getJCAMPData() {
    String jcampData = "";
    if (jcampWriter != null)
      jcampData = jcampWriter.getJCAMPData();

    return jcampData;
  }

  /**
   * Shared by the IR, Raman and VCD setters, which differ only in title. The uppercased title also
   * becomes the JCAMP header title, e.g. "IR SPECTRUM".
   */
  private void setIRorRamanSpectrum(String spectrumString, double energyScale, String title) {
    GraphViewInterface graphView = getGraphView();
    graphView.reset();
    graphView.setTitle(title);
    graphView.setXAxisLabel("Energy (cm^-1)");
    graphView.setYAxisLabel("Intensity");

    // Starts from a fixed 0 to 4200 window and only ever widens it outward: a spectrum spanning
    // 400 to 4500 gives 0 to 4500, while one lying inside 0 to 4200 keeps the default.
    double maxX = 4200;
    double minX = 0;
    graphView.setXRange(maxX, minX);
    graphView.setYRange(100, 0);
    graphView.setShowSymbols(false);
    if (spectrumString.length() > 0) {
      IRSpectrum spec = new IRSpectrum(spectrumString, energyScale, true);
      graphView.addSeries(spec.getDataPoints());
      maxX = (spec.getMaxX() > maxX) ? spec.getMaxX() : maxX;
      minX = (spec.getMinX() < minX) ? spec.getMinX() : minX;

      graphView.setXRange(maxX, minX);

      jcampWriter = new JCAMPWriter(spec.getDataPoints());
      jcampWriter.initJCAMPHeader(title.toUpperCase(), "1/CM");
    }

    // Only the y axis is autoscaled here, so the x window chosen above stays.
    graphView.reloadData();
    graphView.autoScale(false, true);
  }

  public void setIRSpectrum(String spectrumString, double energyScale) {
    setIRorRamanSpectrum(spectrumString, energyScale, "IR Spectrum");
  }

  public void setRamanSpectrum(String spectrumString, double energyScale) {
    setIRorRamanSpectrum(spectrumString, energyScale, "Raman Spectrum");
  }

  public void setVCDSpectrum(String spectrumString, double energyScale) {
    setIRorRamanSpectrum(spectrumString, energyScale, "VCD Spectrum");
  }

  /**
   * Unlike the vibrational spectra, both axes are autoscaled after loading. The x label is passed
   * in and reused, uppercased, as the JCAMP unit.
   */
  public void setUVVisSpectrum(String spectrumString, String xLabel, double energyScale) {
    GraphViewInterface graphView = getGraphView();
    graphView.reset();
    graphView.setTitle("UV/Vis Spectrum");
    graphView.setXAxisLabel(xLabel);
    graphView.setYAxisLabel("Intensity");
    graphView.setXRange(0, 800);
    graphView.setYRange(0, 1);
    graphView.setShowSymbols(false);
    if (spectrumString.length() > 0) {
      IRSpectrum spec = new IRSpectrum(spectrumString, energyScale, false);
      graphView.addSeries(spec.getDataPoints());

      jcampWriter = new JCAMPWriter(spec.getDataPoints());
      jcampWriter.initJCAMPHeader("UV/VIS SPECTRUM", xLabel.toUpperCase());
    }

    graphView.reloadData();
    graphView.autoScale(true, true);
  }

  public void setNMRSpectrum(String spectrumString, String nucleus, double spreadFactor,
      boolean relativeNMR) {
    GraphViewInterface graphView = getGraphView();
    graphView.reset();
    graphView.setTitle(nucleus + " NMR Spectrum");
    graphView.setXAxisLabel("PPM");
    graphView.setYAxisLabel("Intensity");

    // Fixed ppm windows apply only to H and C, and only when relativeNMR is true. Every other
    // case ends with a 0–12 range and full autoscale.
    if (nucleus.equals("H") && relativeNMR == true) {
      graphView.setXRange(12, 0);
    } else if (nucleus.equals("C") && relativeNMR == true) {
      graphView.setXRange(250, 0);
    }

    graphView.setYRange(0, 100);
    graphView.setShowSymbols(false);
    if (spectrumString.length() > 0) {
      NMRSpectrum spec = new NMRSpectrum(spectrumString, nucleus, spreadFactor);
      graphView.addSeries(spec.getDataPoints());

      jcampWriter = new JCAMPWriter(spec.getDataPoints());
      jcampWriter.initJCAMPHeader("NMR SPECTRUM", "PPM");
    }

    graphView.reloadData();
    // Repeats the H/C relativeNMR test from above so that the fixed ppm window set earlier is not
    // replaced by x autoscaling; only intensity is rescaled.
    if ((nucleus.equals("C") || nucleus.equals("H")) && relativeNMR == true) {
      graphView.autoScale(false, true);
    } else {
      graphView.setXRange(0, 12);
      graphView.autoScale(true, true);
    }
  }

  /**
   * Plots energy against coordinate with symbols shown. Unlike the spectrum setters, the writer
   * gets no header here.
   */
  public void setCoordinateScan1D(String coordScanString) {
    GraphViewInterface graphView = getGraphView();
    graphView.reset();
    graphView.setTitle("Coordinate Scan");
    graphView.setXAxisLabel("Coordinate");
    graphView.setYAxisLabel("Energy");
    graphView.setShowSymbols(true);
    if (coordScanString.length() > 0) {
      CoordinateScan1D coordScan = new CoordinateScan1D(coordScanString);
      graphView.addSeries(coordScan.getDataPoints());

      jcampWriter = new JCAMPWriter(coordScan.getDataPoints());
    }

    graphView.reloadData();
    graphView.autoScale(true, true);
  }

  /**
   * Uses the same CoordinateScan1D parser as setCoordinateScan1D; only the title and x label
   * differ.
   */
  public void setGeometrySequenceEnergies(String geometrySequenceString) {
    GraphViewInterface graphView = getGraphView();
    graphView.reset();
    graphView.setTitle("Geometry Sequence Energies");
    graphView.setXAxisLabel("Step");
    graphView.setYAxisLabel("Energy");
    graphView.setShowSymbols(true);

    if (geometrySequenceString.length() > 0) {
      CoordinateScan1D coordScan = new CoordinateScan1D(geometrySequenceString);
      graphView.addSeries(coordScan.getDataPoints());

      jcampWriter = new JCAMPWriter(coordScan.getDataPoints());
    }

    graphView.reloadData();
    graphView.autoScale(true, true);
  }

  /**
   * Unlike the other setters, there is no empty-input check. An empty string yields no points, yet
   * an empty series and a new writer are still installed.
   */
  public void setDensityOfStates(String dosString) {
    GraphViewInterface graphView = getGraphView();
    graphView.reset();
    graphView.setTitle("Density of States");
    graphView.setXAxisLabel("Energy (eV)");
    graphView.setYAxisLabel("Density");
    graphView.setShowSymbols(false);
    ArrayList<DataPoint> dataPoints = getDataPointsForDOS(dosString);
    graphView.addSeries(dataPoints);
    jcampWriter = new JCAMPWriter(dataPoints);
    graphView.reloadData();
    graphView.autoScale(true, true);
  }

  /**
   * Input is whitespace-separated numbers, one row per line. The first line's token count decides
   * whether rows hold 2 or 3 values; points pair x with the second value, then with the third.
   */
  private ArrayList<DataPoint> getDataPointsForDOS(String dosString) {
    // data holds the third column and is filled only in three-column mode; dataX and dataY hold
    // the first two columns.
    ArrayList<Double> data = new ArrayList<Double>();
    ArrayList<Double> dataX = new ArrayList<Double>();
    ArrayList<Double> dataY = new ArrayList<Double>();
    // count the tokens of the first line to tell 2 from 3 columns

    boolean guessThreeCol = true;
    int dataLength = dosString.length();
    if (dataLength > 0) {

      StringReader stringReader = new StringReader(dosString);
      StreamTokenizer tokenizer = new StreamTokenizer(stringReader);
      int tokens = 0;
      try {
        // With end-of-line tokens turned on, the loop stops at the first line break, so tokens
        // counts the values in the first row.
        tokenizer.eolIsSignificant(true);
        int token;
        while ((token = tokenizer.nextToken()) != StreamTokenizer.TT_EOL
            && token != StreamTokenizer.TT_EOF) {
          tokens++;
        }
        // Turns EOL tokens off and rewinds the reader, so the second pass starts again at the
        // first row and reads all rows as one stream of numbers.
        tokenizer.eolIsSignificant(false);
        stringReader.reset();
      } catch (Exception e) {
        // its either 2 or 3 columns
      }

      // Any count other than exactly 3, whether 1, 2 or more than 3, falls back to two-column
      // parsing.
      if (tokens != 3) {
        guessThreeCol = false;
      }

      try {
        // Consumes a fixed number of tokens per row based on the column guess, not on line breaks.
        // StreamTokenizer parses numbers by default, so nval holds each value. Any exception
        // silently ends reading and keeps what was collected.
        while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
          double x = tokenizer.nval;
          tokenizer.nextToken();
          double y = tokenizer.nval;
          dataX.add(x);
          dataY.add(y);
          if (guessThreeCol) {
            tokenizer.nextToken();
            double y1 = tokenizer.nval;
            data.add(y1);
          }
        }
      } catch (Exception e) {
      }
    }

    ArrayList<DataPoint> dataPoints = new ArrayList<DataPoint>();
    for (int i = 0; i < dataX.size(); i++) {
      dataPoints.add(i, new DataPoint(dataX.get(i).doubleValue(), dataY.get(i).doubleValue()));
    }
    // Three-column input yields one list with every (x, second) point first, then every (x, third)
    // point. For example, "0 1 2\n1 3 4" gives (0,1), (1,3), (0,2), (1,4), all added as a single
    // series.
    if (guessThreeCol) {
      for (int i = 0; i < dataX.size(); i++) {
        dataPoints.add(new DataPoint(dataX.get(i).doubleValue(), data.get(i).doubleValue()));
      }
    }
    return dataPoints;
  }

  /**
   * The plotting widget the setters drive. Each setter calls reset first and reloadData after
   * adding its series.
   */
  public interface GraphViewInterface {
    public void reset();

    public void setTitle(String title);

    public void setXAxisLabel(String title);

    public void setYAxisLabel(String title);

    public void setXRange(double min, double max);

    public void setYRange(double min, double max);

    public void autoScale(boolean xAxis, boolean yAxis);

    public void setShowSymbols(boolean show);

    public void addSeries(ArrayList<DataPoint> series);

    public void reloadData();
  }

  /**
   * Called at the start of every setter and must return the view to draw into.
   */
  public abstract GraphViewInterface getGraphView();
}
