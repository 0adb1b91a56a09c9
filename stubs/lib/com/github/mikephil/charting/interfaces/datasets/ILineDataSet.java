// Stand-in for MPAndroidChart's ILineDataSet: what a chart reads from one line's data.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    float getLineWidth();

    YAxis.AxisDependency getAxisDependency();
}
