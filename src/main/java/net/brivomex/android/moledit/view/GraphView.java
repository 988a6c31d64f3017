/*
 * Plot view that draws one data series and lets the user pan with one finger and pinch-zoom with
 * two. The visible window lives in minXY/maxXY in data units. Touch handlers change it, and
 * setBoundaries pushes it to the plot as fixed boundaries before each redraw. addSeries must run
 * before any touch, autoScale or label formatting, because it creates the window and the full data
 * extents those read. onPreInit swaps the default graph widget for one that also draws zero-axis
 * lines, and installs tick-label formats whose precision follows the current visible span.
 */
package net.brivomex.android.moledit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.Plot;
import com.androidplot.exception.PlotRenderException;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYAxisType;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStep;
import com.androidplot.xy.XYStepCalculator;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.Arrays;

import net.brivomex.android.moledit.R;
import net.brivomex.applet.datagrapher.DataPoint;
import net.brivomex.mobile.moledit.controller.GraphViewController;

public class GraphView extends XYPlot implements View.OnTouchListener, GraphViewController.GraphViewInterface {

    // Zoom
    private Toolbar toolbar;
    /**
     * Touch-gesture modes held in mode; ACTION_UP resets it with the literal 0, which equals NONE.
     */
    private static final int NONE = 0;
    private static final int ONE_FINGER_DRAG = 1;
    private static final int TWO_FINGERS_DRAG = 2;
    /**
     * Set when a range is given with top below bottom; no shown code sets them back to false. When
     * set, the window's max is pushed as the first boundary.
     */
    private boolean invertXAxis = false;
    private boolean invertYAxis = false;
    private float distBetweenFingers;
    private int mode = NONE;
    /**
     * Last position of the single panning finger, updated on every move so each scroll applies
     * only the step since the previous event.
     */
    private PointF firstFinger;
    /**
     * Previous positions of pointers 0 and 1, replaced after every zoom step so scaling is applied
     * in small increments.
     */
    private PointF prev1;
    private PointF prev2;
    /**
     * Current visible window in data units; null until addSeries runs.
     */
    private PointF minXY;
    private PointF maxXY;
    private boolean showSymbols = false;
    /**
     * Full data extents found by addSeries; autoScale copies them back into the window.
     */
    private PointF globalMinXY;
    private PointF globalMaxXY;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);

    }

    @Override
    protected void onPreInit() {
        super.onPreInit();

        // Paint for the zero-axis lines: dark gray, 3 px wide.
        final Paint p = new Paint();
        p.setColor(getResources().getColor(R.color.darkgray));
        p.setStrokeWidth(3);
        final XYGraphWidget w = getGraphWidget();
        // Replacement widget built with the same size metrics as the default, extended to record
        // the grid rectangle and draw zero axes.
        final XYGraphWidget axis = new XYGraphWidget(getLayoutManager(), this, new SizeMetrics(
                w.getHeightMetric(), w.getWidthMetric())) {

            RectF mGridRect;

            @Override
            protected void doOnDraw(Canvas canvas, RectF plotArea)
                    throws PlotRenderException {
                        // Grid rectangle inset by the label width on whichever side the range and
                        // domain labels sit, and by 1 px on the opposite side.
                        mGridRect = new RectF(plotArea.left +
                                (isRangeAxisLeft() ? getRangeLabelWidth() : 1),
                                plotArea.top + (isDomainAxisBottom() ? 1 : getDomainLabelWidth()),
                                plotArea.right - (isRangeAxisLeft() ? 1 : getRangeLabelWidth()),
                                plotArea.bottom - (isDomainAxisBottom() ? getDomainLabelWidth() : 1));
                        super.doOnDraw(canvas, plotArea);
            }

            @Override
            protected void drawGrid(Canvas canvas) {
                super.drawGrid(canvas);
                // drawGrid can run before any doOnDraw has set mGridRect; no axes are drawn then.
                if(mGridRect == null){
                    return;
                }
                // only draw a zero axis when it is on screen
                if(minXY.y <= 0 && maxXY.y >= 0) {
                    RectF rect = getGridRect();
                    // Step pixels divided by step value gives pixels per data unit. For example,
                    // stepPix 50 and stepVal 2 give 25 px per unit.
                    XYStep step = XYStepCalculator.getStep(GraphView.this, XYAxisType.RANGE, rect, getCalculatedMinY(), getCalculatedMaxY());
                    final double bottom = rect.bottom;
                    // The range origin, converted to pixels, is offset from the grid's bottom edge
                    // to place the horizontal zero line.
                    final float y = (float) (bottom + (getRangeOrigin().doubleValue() * step.getStepPix() / step.getStepVal()));

                    canvas.drawLine(mGridRect.left, y, mGridRect.right, y, p);
                }
                if(minXY.x <= 0 && maxXY.x >= 0) {
                    RectF rect2 = getGridRect();
                    XYStep step = XYStepCalculator.getStep(GraphView.this, XYAxisType.DOMAIN, rect2, getCalculatedMinX(), getCalculatedMaxX());
                    final double left = rect2.left;
                    // The domain origin, converted to pixels, is subtracted from the grid's left
                    // edge to place the vertical zero line.
                    final float x = (float) (left - ((getDomainOrigin().doubleValue() * step.getStepPix()) / step.getStepVal()));

                    canvas.drawLine(x ,mGridRect.top, x, mGridRect.bottom, p);

                }

            }
        };
        // Background, top and right margins and position are copied from the old widget so the
        // replacement occupies the same spot.
        axis.setBackgroundPaint(w.getBackgroundPaint());
        axis.setMarginTop(w.getMarginTop());
        axis.setMarginRight(w.getMarginRight());
        axis.setPositionMetrics(w.getPositionMetrics());
        // The old widget is removed before the new one is added, so only one graph widget is laid
        // out and drawn.
        getLayoutManager().remove(w);
        getLayoutManager().addToTop(axis);

        // Registers the new widget so the getGraphWidget calls below configure it rather than the
        // removed one.
        setGraphWidget(axis);

        getGraphWidget().getBackgroundPaint().setColor(Color.WHITE);
        getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);
        // A label on every second tick of each axis.
        getGraphWidget().setTicksPerRangeLabel(2);
        getGraphWidget().setTicksPerDomainLabel(2);
        getGraphWidget().getDomainLabelPaint().setColor(getResources().getColor(R.color.black));
        getGraphWidget().getRangeLabelPaint().setColor(getResources().getColor(R.color.black));
        // Range labels are rotated to run vertically.
        getGraphWidget().setRangeLabelOrientation(-90f);
        getGraphWidget().getRangeLabelPaint().setTextAlign(Paint.Align.LEFT);
        getGraphWidget().getBackgroundPaint().setColor(Color.TRANSPARENT);
        getGraphWidget().setRangeLabelWidth(25);

        // The legend widget is taken out of the layout, so the series title is never shown.
        getLayoutManager().remove(getLegendWidget());

        getDomainLabelWidget().getLabelPaint().setColor(getResources().getColor(R.color.black));
        getRangeLabelWidget().getLabelPaint().setColor(getResources().getColor(R.color.black));
        setBorderStyle(Plot.BorderStyle.NONE, null, null);

        getDomainLabelWidget().position(0f, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                0f, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.BOTTOM_MIDDLE);

        // Significant figures are floor of log10(|value| / visible x span) plus 3, at least 1, and
        // extra digits are truncated. For example, 123.456 over a span of 10: ratio 12.35, log10
        // 1.09 → 1, +3 = 4, so the label is 123.4. A zero value gives log10 of -Infinity, which
        // casts to a huge negative int and is clamped to 1, so the label is "0".
        getGraphWidget().setDomainValueFormat(new DecimalFormat() {

            @Override
            public StringBuffer format(double value, StringBuffer buffer,
                                       FieldPosition field) {
                double val = Math.abs(value);
                double diff = Math.abs(maxXY.x - minXY.x);
                int numSigFigs = (int) Math.log10(val / diff) + 3;
                if(numSigFigs < 1){
                    numSigFigs = 1;
                }
                MathContext mc = new MathContext(numSigFigs, RoundingMode.DOWN);
                BigDecimal b = new BigDecimal(value,mc);
                return new StringBuffer(b.toPlainString());
            }
        });

        // Same rule as the domain labels, scaled by the visible y span instead of the x span.
        getGraphWidget().setRangeValueFormat(new DecimalFormat() {

            @Override
            public StringBuffer format(double value, StringBuffer buffer,
                                       FieldPosition field) {
                double val = Math.abs(value);
                double diff = Math.abs(maxXY.y - minXY.y);
                int numSigFigs = (int) Math.log10(val / diff) + 3;
                if(numSigFigs < 1){
                    numSigFigs = 1;
                }
                MathContext mc = new MathContext(numSigFigs, RoundingMode.DOWN);
                BigDecimal b = new BigDecimal(value,mc);
                return new StringBuffer(b.toPlainString());
            }
        });
    }

    public void setToolbar(Toolbar mToolbar) {
        toolbar = mToolbar;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // handle touch events here;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                firstFinger = new PointF(event.getX(), event.getY());
                mode = ONE_FINGER_DRAG;
                break;

            // Pinch starts only if the two pointers are more than 5 px apart; otherwise the mode
            // stays as it was.
            case MotionEvent.ACTION_POINTER_DOWN:
                prev1 = new PointF(event.getX(0), event.getY(0));
                prev2 = new PointF(event.getX(1), event.getY(1));
                distBetweenFingers = spacing(event);
                // Check how much two fingers are apart
                if (distBetweenFingers > 5f) {
                    mode = TWO_FINGERS_DRAG;
                }
                break;

            // Lifting any finger ends the gesture; a finger left on screen does not pan until a
            // new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                mode = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                // Pan by the pixel step since the last event, then push the new window and redraw.
                if (mode == ONE_FINGER_DRAG) {
                    PointF oldFirstFinger = firstFinger;
                    firstFinger = new PointF(event.getX(), event.getY());
                    scroll(oldFirstFinger.x - firstFinger.x, oldFirstFinger.y - firstFinger.y);

                    setBoundaries();
                    redraw();

                } else if (mode == TWO_FINGERS_DRAG & prev1 != null && prev2 != null) {
                    distBetweenFingers = spacing(event);
                    PointF curr1 = new PointF(event.getX(0), event.getY(0));
                    PointF curr2 = new PointF(event.getX(1), event.getY(1));

                    // Scales from the previous pointer pair to the current one; the current pair
                    // then becomes the previous for the next move.
                    zoom(prev1, prev2, curr1, curr2);

                    setBoundaries();
                    redraw();
                    prev1 = curr1;
                    prev2 = curr2;

                }
                break;


        }
        // Every event is consumed so the view keeps receiving the rest of each gesture.
        return true;
    }

    /**
     * Pushes minXY/maxXY as fixed plot boundaries, giving the max first on inverted axes so their
     * direction is kept.
     */
    private void setBoundaries() {
        if (invertXAxis) {
            setDomainBoundaries(maxXY.x, minXY.x, BoundaryMode.FIXED);
        } else {
            setDomainBoundaries(minXY.x, maxXY.x, BoundaryMode.FIXED);
        }
        if (invertYAxis) {
            setRangeBoundaries(maxXY.y, minXY.y, BoundaryMode.FIXED);
        } else {
            setRangeBoundaries(minXY.y, maxXY.y, BoundaryMode.FIXED);
        }

    }

    private void zoom(PointF a, PointF b, PointF c, PointF d) {
            /*
            total width of x axis old/new distance between points
            total height of y axis old/new distance between point

            find length of line (a,b)
            find length of line (c,d)


            Formula for distance between two points
            x=√((x₁ −x₂ )² + (y₁ −y₂ )²)
            */

        float old_width = (float) (Math.sqrt(Math.pow((a.x - b.x), 2) + Math.pow((a.y - b.y), 2)));
        // normWidth below 1 (fingers spreading) shrinks the window, which zooms in.
        float new_width = (float) (Math.sqrt(Math.pow((c.x - d.x), 2) + Math.pow((c.y - d.y), 2)));
        float dx = Math.abs(c.x - d.x);
        float dy = Math.abs(c.y - d.y);
        // a0 is the angle of the current finger line from horizontal, from 0 to π/2: vertical when
        // dx is 0, and 0 when dy is 0.
        float a0 = 0;
        if (dx == 0) {
            a0 = (float) (Math.PI / 2);
        } else if (dy != 0) {
            a0 = (float) (Math.atan(dy / dx));
        }
        float normWidth = (old_width / new_width);
        // Scale blends by angle: horizontal fingers give x scale normWidth and y scale 1, vertical
        // fingers the reverse. For example, fingers horizontal going from 100 to 200 px apart give
        // x scale 0.5, so an x window 0..10 around centre 5 becomes 2.5..7.5. At 45° both scales
        // are 0.75.
        float xDiffStr = (float) (normWidth - (normWidth - 1) * a0 / (Math.PI / 2));
        double phi = a0 - Math.PI / 2;
        double yDiffStr = normWidth - (normWidth - 1) * phi * -1 / (Math.PI / 2);

        // Centres are taken before any bound changes; the y span is read only after x is updated,
        // which leaves it untouched.
        float old_centerX = maxXY.x - (maxXY.x - minXY.x) / 2;
        float old_centerY = maxXY.y - (maxXY.y - minXY.y) / 2;
        float newMinX = old_centerX - (xDiffStr * (maxXY.x - minXY.x) / 2);
        float newMaxX = old_centerX + (xDiffStr * (maxXY.x - minXY.x) / 2);
        minXY.x = newMinX;
        maxXY.x = newMaxX;
        float newMinY = old_centerY - (((float) yDiffStr) * (maxXY.y - minXY.y) / 2);
        float newMaxY = old_centerY + (((float) yDiffStr) * (maxXY.y - minXY.y) / 2);
        minXY.y = newMinY;
        maxXY.y = newMaxY;
    }

    /**
     * Pixels are converted to data units through span ÷ view size. For example, a 1000 px wide
     * view showing 10 units, dragged 100 px left, moves the window 1 unit right.
     */
    private void scroll(float xChange, float yChange) {
        xChange = xChange * ((maxXY.x - minXY.x) / getWidth());
        if(invertXAxis){
            xChange *= -1;
        }
        minXY.x += xChange;
        maxXY.x += xChange;
        // Negated because screen y grows downward while data y grows upward; an inverted axis
        // flips the sign again.
        yChange = -1 * yChange * ((maxXY.y - minXY.y) / getHeight());
        if(invertYAxis){
            yChange *= -1;
        }
        minXY.y += yChange;
        maxXY.y += yChange;
    }

    /**
     * Euclidean distance between pointers 0 and 1, in pixels.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Requires setToolbar first; the title goes to the toolbar, not the plot.
     */
    public void setTitle(String title){
        toolbar.setTitle(title);
    }

    public void setXAxisLabel(String label){
        setDomainLabel(label);
    }

    public void setYAxisLabel(String label){
        setRangeLabel(label);
    }

    /**
     * Bounds go to the plot as given, so top below bottom draws the axis reversed; minXY/maxXY are
     * not updated here.
     */
    public void setXRange(double bottom, double top){
        if(top < bottom){
            invertXAxis = true;
        }
        setDomainBoundaries(bottom,top, BoundaryMode.FIXED);
    }

    public void setYRange(double bottom, double top){
        if(top < bottom){
            invertYAxis = true;
        }
        setRangeBoundaries(bottom,top, BoundaryMode.FIXED);
    }

    /**
     * Read only by addSeries, so it must be set before the series is added.
     */
    public void setShowSymbols(boolean bool){
        showSymbols = bool;
    }

    /**
     * Both axes of the window are reset to the data extents, but boundaries are pushed only for
     * the requested axes. set copies the values, so minXY/maxXY stay separate objects from the
     * extents.
     */
    public void autoScale(boolean x, boolean y){
        minXY.set(globalMinXY);
        maxXY.set(globalMaxXY);
        if(x) {
            if(invertXAxis) {
                setDomainBoundaries(globalMaxXY.x, globalMinXY.x, BoundaryMode.FIXED);
            }
            else {
                setDomainBoundaries(globalMinXY.x, globalMaxXY.x, BoundaryMode.FIXED);
            }
        }

        if(y) {
            if(invertYAxis){
                setRangeBoundaries(globalMaxXY.y, globalMinXY.y, BoundaryMode.FIXED);
            }
            else {
                setRangeBoundaries(globalMinXY.y, globalMaxXY.y, BoundaryMode.FIXED);
            }
        }
    }

    public void reset(){

    }

    /**
     * Needs at least one point, since extents are seeded from element 0. Each call replaces the
     * extents and the visible window with this series' bounds.
     */
    public void addSeries(ArrayList<DataPoint> series) {
        Number[] xvals = new Number[series.size()];
        Number[] yvals = new Number[series.size()];
        globalMaxXY = new PointF((float) series.get(0).x,
                (float) series.get(0).y);
        globalMinXY = new PointF((float) series.get(0).x,
                (float) series.get(0).y);
        for (int i = 0; i < series.size(); i++) {
            xvals[i] = series.get(i).x;
            yvals[i] = series.get(i).y;
            if (xvals[i].floatValue() > globalMaxXY.x) {
                globalMaxXY.x = xvals[i].floatValue();
            }
            if (yvals[i].floatValue() > globalMaxXY.y) {
                globalMaxXY.y = yvals[i].floatValue();
            }
            if (xvals[i].floatValue() < globalMinXY.x) {
                globalMinXY.x = xvals[i].floatValue();
            }
            if (yvals[i].floatValue() < globalMinXY.y) {
                globalMinXY.y = yvals[i].floatValue();
            }
        }
        minXY = new PointF(globalMinXY.x, globalMinXY.y);
        maxXY = new PointF(globalMaxXY.x, globalMaxXY.y);

        SimpleXYSeries ser = new SimpleXYSeries(Arrays.asList(xvals),
                Arrays.asList(yvals),
                "Title");

        if(showSymbols){
            // With symbols, the second argument gives points a dark blue colour; in the else
            // branch null leaves the points unmarked while the line stays dark red.
            addSeries(ser, new LineAndPointFormatter(Color.rgb(50,0,0),
                    Color.rgb(0,0,100), null, null));
        }
        else {
            addSeries(ser, new LineAndPointFormatter(Color.rgb(50, 0, 0),
                    null, null, null));
        }
    }

    public void reloadData(){
        redraw();
    }
}
