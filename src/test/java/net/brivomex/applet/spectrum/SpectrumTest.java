/*
 * Drives the spectrum code through a GraphViewController stub that captures the series it is
 * handed. The tests then check IR and NMR peak shapes, the JCAMP text export, proton NMR
 * multiplets built from shifts and couplings, and 1D and 2D coordinate scans. Each test builds its
 * own Graph, calls one set method and inspects the captured point list with the nearest-x and
 * largest-y helpers. The platform and reflection provider are set once before the tests run.
 */
package net.brivomex.applet.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import net.brivomex.applet.datagrapher.DataPoint;
import net.brivomex.applet.datagrapher.JCAMPWriter;
import net.brivomex.applet.scenery.molecule.Atom;
import net.brivomex.applet.scenery.molecule.Molecule;
import net.brivomex.mobile.moledit.controller.GraphViewController;
import net.brivomex.mobile.util.PlatformImplementation;

public class SpectrumTest {

    /** Keeps the series GraphViewController hands to the graph view. */
    private static class Graph extends GraphViewController implements GraphViewController.GraphViewInterface {
        /**
         * Last series passed to addSeries, or null after reset, so reading it before any series
         * arrives gives null.
         */
        ArrayList<DataPoint> series;

        /**
         * Returning this sends the controller's view calls to these stubs, which record only the
         * series and ignore titles, ranges and scaling.
         */
        public GraphViewInterface getGraphView() { return this; }
        public void addSeries(ArrayList<DataPoint> s) { series = s; }
        public void reset() { series = null; }
        public void setTitle(String title) {}
        public void setXAxisLabel(String title) {}
        public void setYAxisLabel(String title) {}
        public void setXRange(double min, double max) {}
        public void setYRange(double min, double max) {}
        public void autoScale(boolean xAxis, boolean yAxis) {}
        public void setShowSymbols(boolean show) {}
        public void reloadData() {}
    }

    // chloroethane: C1, C2, Cl3, H4-H6 on C1, H7-H8 on C2 (1-based as in the shift records)
    private static final String CHLOROETHANE_SHIFTS =
            "1,C,18.0:2,C,40.0:3,Cl,0:4,H,1.4:5,H,1.5:6,H,1.6:7,H,3.5:8,H,3.6";

    @BeforeClass
    public static void platform() {
        PlatformImplementation.setPlatform(PlatformImplementation.PLATFORM_ANDROID);
        PlatformImplementation.setReflectionProvider(new PlatformImplementation.StandardReflectionProvider());
    }

    /**
     * Linear scan for the point whose x lies closest to the target; on a tie the earlier point
     * wins, and an empty list throws from get(0).
     */
    private static DataPoint at(ArrayList<DataPoint> points, double x) {
        DataPoint nearest = points.get(0);
        for (DataPoint p : points)
            if (Math.abs(p.x - x) < Math.abs(nearest.x - x))
                nearest = p;
        return nearest;
    }

    /**
     * Point with the largest y; the first of equal maxima is kept, and an empty list throws from
     * get(0).
     */
    private static DataPoint highest(ArrayList<DataPoint> points) {
        DataPoint max = points.get(0);
        for (DataPoint p : points)
            if (p.y > max.y)
                max = p;
        return max;
    }

    @Test
    public void irSpectrumHasLorentzianPeaksOfTheGivenWidthAndExportsEveryPoint() {
        Graph graph = new Graph();
        // Two peaks at 1600 and 3700 with width 20. The asserts expect a height of four times the
        // last field (40 gives 160, 10 gives 40) and half height at 10 from the centre, so the
        // width acts as full width at half maximum.
        graph.setIRSpectrum("1,O,1600,40:2,H,3700,10", 20);

        // The sampled x need not land on 1600 exactly, hence the 0.25 tolerance on the peak's
        // position.
        DataPoint peak = highest(graph.series);
        assertEquals(1600, peak.x, 0.25);
        assertEquals(160, peak.y, 0.1);
        assertEquals(80, at(graph.series, 1610).y, 0.5);
        assertEquals(40, at(graph.series, 3700).y, 0.1);

        // One text row per series point in series order, so the peak's index in the series picks
        // out its row.
        String[] rows = graph.getJCAMPData().split("\n");
        assertEquals(graph.series.size(), rows.length);
        int i = graph.series.indexOf(peak);
        // Each row is x and y printed with %f, separated by one space.
        assertEquals(String.format("%f %f", peak.x, peak.y), rows[i]);
    }

    /**
     * The timeout turns a hang at zero width into a failure. With no width the series is a single
     * point, four times the intensity of 50.
     */
    @Test(timeout = 10000)
    public void singlePeakWithoutWidthGivesOnePointAtTheLorentzianCentre() {
        Graph graph = new Graph();
        graph.setIRSpectrum("1,C,1000,50", 0);
        assertEquals(1, graph.series.size());
        assertEquals(200, graph.series.get(0).y, 1e-9);
    }

    @Test
    public void nmrSpectrumKeepsTheNucleusAndPadsBothEnds() {
        Graph graph = new Graph();
        // Atom indices are joined by semicolons and a record may carry a '-' field and an
        // intensity. For nucleus H the carbon at 20.5 gives no peak; the three-proton group with
        // 60 peaks at 240, and atom 5 without the extra fields gives 80.
        graph.setNMRSpectrum("1,C,20.5:2;3;4,H,1.2,-,60:5,H,3.5", "H", 0.02, true);

        ArrayList<DataPoint> points = graph.series;
        assertEquals(240, highest(points).y, 0.1);
        assertEquals(1.2, highest(points).x, 0.001);
        assertEquals(80, at(points, 3.5).y, 0.1);
        // grid 1.0..3.7, widened by 10 % of its range on each side
        assertEquals(0.73, points.get(0).x, 0.001);
        // Worked: the range 3.7 - 1.0 = 2.7 gives 0.27 per side, so 1.0 - 0.27 = 0.73 and 3.7 +
        // 0.27 = 3.97.
        assertEquals(3.97, points.get(points.size() - 1).x, 0.001);
    }

    private static Molecule chloroethane() {
        Molecule mol = new Molecule();
        Atom c1 = mol.addAtom("C", 0, 0, 0);
        Atom c2 = mol.addAtom("C", 1.52, 0, 0);
        Atom cl = mol.addAtom("Cl", 2.1, 1.65, 0);
        mol.addBond(c1, c2, 1);
        mol.addBond(c2, cl, 1);
        for (int i = 0; i < 3; i++)
            mol.addBond(c1, mol.addAtom("H", -0.4, Math.cos(2 * i), Math.sin(2 * i)), 1);
        mol.addBond(c2, mol.addAtom("H", 1.9, -0.5, 0.9), 1);
        mol.addBond(c2, mol.addAtom("H", 1.9, -0.5, -0.9), 1);
        return mol;
    }

    private static String[] field(String record) {
        return record.split(",");
    }

    @Test
    public void h1SpectrumAveragesEquivalentProtonsAndSplitsByNeighbours() {
        // Shifts use 1-based atom numbers; 400 is the spectrometer frequency in MHz and 2.8 one
        // coupling in Hz, so 2.8 / 400 = 0.007 ppm is the spacing of the methyl lines below.
        String h1 = new NMRHelper(chloroethane()).getH1SpectrumAsString(CHLOROETHANE_SHIFTS, 400, 2.8);

        // CH3: a 1:2:1 triplet at 1.5 from the two CH2 protons; CH2: a 1:3:3:1 quartet at 3.55
        String[] records = h1.split(":");
        // A multiplet comes out as 2^n records for n neighbouring protons, coinciding lines
        // included: 4 for the CH3 next to two CH2 protons, 8 for the CH2 next to three methyl
        // protons. The chlorine record yields nothing.
        assertEquals(4 + 8, records.length);
        // The methyl shift is the mean of 1.4, 1.5 and 1.6; the two middle lines coincide at 1.5,
        // which gives the 1:2:1 pattern.
        double[] methyl = { 1.493, 1.5, 1.5, 1.507 };
        double total = 0;
        for (int i = 0; i < records.length; i++) {
            String[] f = field(records[i]);
            assertEquals(i < 4 ? "4;5;6" : "7;8", f[0]);
            if (i < 4)
                assertEquals(methyl[i], Double.parseDouble(f[2]), 1e-9);
            else
                assertEquals(3.55, Double.parseDouble(f[2]), 0.0105 + 1e-9);
            // Field 4 is the line intensity; all lines together must sum to 20 for each of the
            // five protons.
            total += Double.parseDouble(f[4]);
        }
        assertEquals(20 * 5, total, 1e-9);

        // the string is what NMRSpectrum reads
        assertEquals(12, new NMRSpectrum(h1, "H", 0.001).getPeaks().size());
    }

    @Test
    public void h1SpectrumWithCouplingsUsesTheGroupMeanCoupling() {
        // J(H7, H4..H6) = 6, 7, 8 Hz and J(H8, H4..H6) = 8, 7, 6 Hz: the mean is 7 Hz, and the
        // triplet's lines stand 7 Hz (0.0175 ppm at 400 MHz) apart
        String couplings = "0:0,0:0,0,0:0,0,0,0:0,0,0,0,0:0,0,0,0,0,0:0,0,0,6,7,8,0:0,0,0,8,7,6,0,0";
        // The coupling string is a lower triangle: row n lists the couplings of atom n to atoms 1
        // through n, so rows 7 and 8 hold H7 and H8 against H4 to H6.
        String h1 = new NMRHelper(chloroethane()).getH1SpectrumAsString(CHLOROETHANE_SHIFTS, 400, couplings);

        String[] records = h1.split(":");
        double[] methyl = { 1.5 - 0.0175, 1.5, 1.5, 1.5 + 0.0175 };
        for (int i = 0; i < 4; i++)
            assertEquals(methyl[i], Double.parseDouble(field(records[i])[2]), 1e-9);
    }

    @Test
    public void coordinateScansKeepTheirPointsAndInterpolateInsideTheGrid() {
        Graph graph = new Graph();
        // Records are x,y; a 1D scan keeps its points as given and exports one row each.
        graph.setCoordinateScan1D("1.0,-76.1:1.1,-76.3:1.2,-76.2");
        assertEquals(3, graph.series.size());
        assertEquals(1.1, graph.series.get(1).x, 0);
        assertEquals(-76.3, graph.series.get(1).y, 0);
        assertEquals(3, graph.getJCAMPData().split("\n").length);

        // z = x + 10 y on a 3 x 3 grid, y running fastest
        StringBuilder grid = new StringBuilder();
        for (int x = 0; x < 3; x++)
            for (int y = 0; y < 3; y++)
                grid.append(x).append(',').append(y).append(',').append(x + 10 * y).append(':');
        // substring drops the trailing colon that the loop appends.
        CoordinateScan2D scan = new CoordinateScan2D(grid.substring(0, grid.length() - 1));
        // Exact on this plane: (0.25, 0.5) gives 0.25 + 5 = 5.25 and (1.5, 1.5) gives 1.5 + 15 =
        // 16.5.
        assertEquals(5.25, scan.getInterpolatedData(0.25, 0.5), 1e-12);
        assertEquals(16.5, scan.getInterpolatedData(1.5, 1.5), 1e-12);
        // Points outside 0..2 on either axis, here x = 2.5 and y = -0.5, give NaN instead of an
        // extrapolated value.
        assertTrue(Double.isNaN(scan.getInterpolatedData(2.5, 1)));
        assertTrue(Double.isNaN(scan.getInterpolatedData(1, -0.5)));

        String[] rows = new JCAMPWriter(scan.getDataPoints(), true).getJCAMPData().split("\n");
        assertEquals(9, rows.length);
        // With y running fastest, row 7 is x = 2, y = 1, so z = 2 + 10 = 12.
        assertEquals(String.format("%f %f %f", 2.0, 1.0, 12.0), rows[7]);
    }

    @Test(expected = RuntimeException.class)
    public void ragged2DScanIsRefused() {
        // Five points cover x = 2 only at y = 0, so they fill no rectangular grid and construction
        // must throw.
        new CoordinateScan2D("0,0,1:0,1,2:1,0,3:1,1,4:2,0,5");
    }
}
