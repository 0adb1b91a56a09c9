// Stand-in for MPAndroidChart's LineData: the lines of one chart and the x/y range they cover,
// recomputed by notifyDataChanged (NaN while there is no point).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One copied list of lines with a single x and y range over all their points, taken together
 * whichever axis each line uses, where MPAndroidChart also keeps separate left and right y ranges.
 */
public class LineData {
    private final List<ILineDataSet> dataSets;
    private float xMin, xMax, yMin, yMax;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = new ArrayList<>(dataSets);
        notifyDataChanged();
    }

    public LineData(ILineDataSet... dataSets) {
        this(Arrays.asList(dataSets));
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public void notifyDataChanged() {
        xMin = yMin = Float.NaN;
        xMax = yMax = Float.NaN;
        for (ILineDataSet set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Float.isNaN(xMin) ? e.getX() : Math.min(xMin, e.getX());
                xMax = Float.isNaN(xMax) ? e.getX() : Math.max(xMax, e.getX());
                yMin = Float.isNaN(yMin) ? e.getY() : Math.min(yMin, e.getY());
                yMax = Float.isNaN(yMax) ? e.getY() : Math.max(yMax, e.getY());
            }
        }
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }
}
