/*
 * Robolectric tests that call the web-view bridge's spectrum and plot setters directly and check
 * the GraphFragment each call brings up. start builds a fresh MainActivity with the help prompt
 * off for every test. fragment drains the main looper before looking up the fragment tagged
 * "Graph", so the setter's posted work has shown the graph. shown then folds the toolbar title,
 * both axis labels and the x of the first series' highest point into one string that each check
 * compares against.
 */
package net.brivomex.android.moledit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;

import com.androidplot.xy.XYSeries;

import java.math.BigDecimal;
import java.math.MathContext;

import net.brivomex.android.moledit.activity.MainActivity;
import net.brivomex.android.moledit.controller.WebViewController;
import net.brivomex.android.moledit.fragments.GraphFragment;
import net.brivomex.android.moledit.view.GraphView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Spectra the job server's pages hand to the bridge open the graph screen. */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {
    /**
     * A fresh instance for each test, built in start.
     */
    private MainActivity activity;
    private WebViewController bridge;

    @Before
    public void start() {
        // Stored with commit before the activity is built, so no help prompt appears.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("displayHelp", false).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getMasterViewController().getWebViewController();
    }

    /**
     * The setters post their work, so the fragment is only found after the looper has run.
     */
    private GraphFragment fragment() {
        shadowOf(Looper.getMainLooper()).idle();
        return (GraphFragment) activity.getFragmentManager().findFragmentByTag("Graph");
    }

    /**
     * Only the first series of the set is examined.
     */
    private static XYSeries series(GraphView graph) {
        return graph.getSeriesSet().iterator().next();
    }

    /** Title, axis labels, and the x of the series' highest point. */
    private String shown() {
        GraphView graph = fragment().getGraphView();
        XYSeries series = series(graph);
        // On equal heights the earlier point is kept, since only a strictly greater y replaces
        // top.
        int top = 0;
        for (int i = 1; i < series.size(); i++)
            if (series.getY(i).doubleValue() > series.getY(top).doubleValue())
                top = i;
        return ((Toolbar) fragment().getView().findViewById(R.id.top_toolbar)).getTitle() + " | "
                + graph.getDomainLabel() + " | " + graph.getRangeLabel() + " | "
                + new BigDecimal(series.getX(top).doubleValue()).round(new MathContext(3)).stripTrailingZeros().toPlainString();
    }

    @Test
    public void eachSpectrumOpensTheGraphWithItsSeriesAndLabels() {
        // Entries are separated by colons and fields by commas; the peak at 1650 has height 50
        // against 20 at 3700, so it is the highest point.
        bridge.setIRSpectrum("1,O,1650,50:2,H,3700,20", 20);
        assertEquals("IR Spectrum | Energy (cm^-1) | Intensity | 1650", shown());
        // The heights are swapped (10 and 40), so the highest point moves to 3700.
        bridge.setRamanSpectrum("1,O,1650,10:2,H,3700,40", 20);
        assertEquals("Raman Spectrum | Energy (cm^-1) | Intensity | 3700", shown());
        bridge.setUVVisSpectrum("1,X,250,0.2:2,X,410,0.7", "Wavelength (nm)", 10);
        assertEquals("UV/Vis Spectrum | Wavelength (nm) | Intensity | 410", shown());
        // The carbon entry at 60 with height 90 would be the highest point, so a top at 7.2 shows
        // that only H entries are plotted.
        bridge.setNMRSpectrum("2,H,7.2,0,30:3,H,1.1,0,10:1,C,60,0,90", "H", 0.02);
        assertEquals("H NMR Spectrum | PPM | Intensity | 7.2", shown());
        // Pairs of coordinate and energy; -76.1 is the highest energy, at x = 1.1.
        bridge.setCoordinateScan1D("1.0,-76.3:1.1,-76.1:1.2,-76.2");
        assertEquals("Coordinate Scan | Coordinate | Energy | 1.1", shown());
        bridge.setGeometrySequenceEnergies("1,-76.0:2,-76.2:3,-76.3");
        assertEquals("Geometry Sequence Energies | Step | Energy | 1", shown());
        // One "energy density" pair per line; 0.8 at -5 is the largest of the three points.
        bridge.setDensityOfStates("-10 0.1\n-5 0.8\n0 0.3\n");
        assertEquals("Density of States | Energy (eV) | Density | -5", shown());
        assertEquals(3, series(fragment().getGraphView()).size());
    }

    @Test
    public void densityOfStatesWithThreeColumnsPlotsTheThirdAfterTheSecond() {
        // With a third column, its values are appended after all of the second column's, over the
        // same x values: "-10 0.1 0.2" gives (-10, 0.1) as the first point and (-10, 0.2) as the
        // fourth.
        bridge.setDensityOfStates("-10 0.1 0.2\n-5 0.8 0.4\n0 0.3 0.9\n");
        XYSeries series = series(fragment().getGraphView());
        String points = "";
        for (int i = 0; i < series.size(); i++)
            points += series.getX(i) + "," + series.getY(i) + " ";
        assertEquals("-10.0,0.1 -5.0,0.8 0.0,0.3 -10.0,0.2 -5.0,0.4 0.0,0.9 ", points);
    }

    @Test
    public void resetZoomAutoscalesAfterADrag() {
        bridge.setCoordinateScan1D("1.0,-76.3:1.1,-76.1:1.2,-76.2");
        GraphView graph = fragment().getGraphView();
        long now = SystemClock.uptimeMillis();
        // Dragging 40 px to the left pans the plot, so after the bounds are recomputed the
        // smallest shown x is above the data's minimum of 1.0.
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 100, 0));
        graph.calculateMinMaxVals();
        assertTrue(graph.getCalculatedMinX().doubleValue() > 1.0);
        ((Toolbar) fragment().getView().findViewById(R.id.top_toolbar)).getMenu().performIdentifierAction(R.id.reset, 0);
        graph.calculateMinMaxVals();
        assertEquals(1.0, graph.getCalculatedMinX().doubleValue(), 1e-6);
        assertEquals(1.2, graph.getCalculatedMaxX().doubleValue(), 1e-6);
    }
}
