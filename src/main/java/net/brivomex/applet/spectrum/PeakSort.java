/*
 * Orders points by ascending x for the QuickSort base, treating equal x as equal; y is never
 * compared.
 */
package net.brivomex.applet.spectrum;

import net.brivomex.applet.datagrapher.DataPoint;
import net.brivomex.applet.misc.QuickSort;

public class PeakSort<T extends DataPoint> extends QuickSort<T> {

    protected int compare(DataPoint arg1, DataPoint arg2) {
        if (arg1.x == arg2.x)
            return 0;
        if (arg1.x < arg2.x)
            return -1;
        return 1;
    }
}
