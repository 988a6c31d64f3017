/*
 * Reads colon-separated "x,y,z" triples that form a rectangular grid and tracks the range of each
 * coordinate while parsing. It then copies the z values into a two-dimensional array, so
 * getInterpolatedData can interpolate z bilinearly at any (x, y) inside the grid. Points must come
 * column by column: all points that share one x come together, with y varying fastest.
 * initDataArray runs last in the constructor because it needs the full point list. Interpolation
 * works out cell positions from the min/max values and the array sizes, so it matches the data
 * only for evenly spaced x and y.
 */
package net.brivomex.applet.spectrum;

import java.util.ArrayList;

import net.brivomex.applet.datagrapher.DataPoint;
import net.brivomex.applet.util.FormatUtil;

public class CoordinateScan2D implements HasInterpolate2D {

    /**
     * z values indexed [x column][y row], filled once by initDataArray.
     */
    private double[][] dataArray;
    protected ArrayList<DataPoint> dataPoints;
    /**
     * The bounds start at opposite infinities so that the first parsed point sets both ends.
     */
    private double min_x = Double.POSITIVE_INFINITY;
    private double max_x = Double.NEGATIVE_INFINITY;
    private double min_y = Double.POSITIVE_INFINITY;
    private double max_y = Double.NEGATIVE_INFINITY;
    private double min_z = Double.POSITIVE_INFINITY;
    private double max_z = Double.NEGATIVE_INFINITY;
    /**
     * dim1 counts the x columns and dim2 the points in each column; initDataArray sets both.
     */
    private int dim1;
    private int dim2;

    public CoordinateScan2D(String input) {
        dataPoints = new ArrayList<DataPoint>();
        ArrayList<String> parts1 = FormatUtil.split(input, ':');
        for (int i = 0; i < parts1.size(); i++) {
            ArrayList<String> parts2 = FormatUtil.split(parts1.get(i), ',');
            double x = Double.valueOf(parts2.get(0)).doubleValue();
            double y = Double.valueOf(parts2.get(1)).doubleValue();
            double z = Double.valueOf(parts2.get(2)).doubleValue();
            dataPoints.add(new DataPoint(x, y, z));

            min_x = Math.min(min_x, x);
            min_y = Math.min(min_y, y);
            min_z = Math.min(min_z, z);
            max_x = Math.max(max_x, x);
            max_y = Math.max(max_y, y);
            max_z = Math.max(max_z, z);
        }
        initDataArray();
    }

    public ArrayList<DataPoint> getDataPoints() {
        return dataPoints;
    }

    public double getMinX() {
        return min_x;
    }

    public double getMaxX() {
        return max_x;
    }

    public double getMinY() {
        return min_y;
    }

    public double getMaxY() {
        return max_y;
    }

    public double getMinZ() {
        return min_z;
    }

    public double getMaxZ() {
        return max_z;
    }

    /**
     * Finds the cell that holds (x, y), interpolates along x on the cell's lower and upper y
     * edges, then along y between those two values. Example: x from 0 to 4 with dim1 = 5 gives sx
     * = 1, so x = 2.5 falls in cell 2 with dx = 0.5.
     */
    public double getInterpolatedData(double x, double y) {
        double sx = (max_x - min_x) / (double) (dim1 - 1);
        double sy = (max_y - min_y) / (double) (dim2 - 1);
        int ix = (int) Math.floor((x - min_x) / sx);
        int iy = (int) Math.floor((y - min_y) / sy);
        // Only points inside a grid cell are interpolated; x equal to max_x uses the last cell.
        if (ix == dim1 - 1 && x <= max_x) ix--;
        if (iy == dim2 - 1 && y <= max_y) iy--;
        // Points before the first cell or past the last one, including x slightly beyond max_x,
        // have no four corners to read and yield NaN.
        if (ix < 0 || ix >= dim1 - 1 || iy < 0 || iy >= dim2 - 1) {
            return Double.NaN;
        }
        double f0x = min_x + (double) ix * sx;
        double f0y = min_y + (double) iy * sy;
        double z = dataArray[ix][iy];
        double dx = (x - f0x) / sx;
        double y0 = z + (dataArray[(ix + 1)][iy] - dataArray[ix][iy]) * dx;
        double y1 = dataArray[ix][(iy + 1)] + (dataArray[(ix + 1)][(iy + 1)] - dataArray[ix][(iy + 1)]) * dx;
        double dy = (y - f0y) / sy;
        double z2 = y0 + (y1 - y0) * dy;
        return z2;
    }

    private void initDataArray() {
        dim1 = 0;
        dim2 = 0;

        // The first point's x marks the first column, and the first index whose x differs by more
        // than 0.001 gives the column length. For example, x values 0,0,0,1,1,1 give dim2 = 3 and
        // dim1 = 2.
        double swap_direction = dataPoints.get(0).x;
        for (int i = 1; i < dataPoints.size(); i++) {
            if (Math.abs(swap_direction - dataPoints.get(i).x) > 0.001) {
                dim2 = i;
                break;
            }
        }
        // A total that is not a multiple of the first column's length cannot be split into full
        // columns.
        if (dataPoints.size() % dim2 != 0) {
            throw new RuntimeException("Non-rectangular 2D data array in contour plot");
        }

        dim1 = dataPoints.size() / dim2;
        dataArray = new double[dim1][dim2];
        // i0 walks the point list in order, so the column-major input order maps straight onto
        // [ix][iy].
        for (int i0 = 0, ix = 0; ix < dim1; ix++) {
            for (int iy = 0; iy < dim2; iy++) {
                dataArray[ix][iy] = dataPoints.get(i0++).z;
            }
        }
    }

}
