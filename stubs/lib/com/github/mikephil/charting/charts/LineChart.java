// Stand-in for MPAndroidChart's LineChart: a plain View that keeps its axes, legend, description
// and data, and draws each data set as a polyline in its colour, scaled to the view. Touch,
// zoom and animation settings are only kept.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Draws each data set as one polyline in the set's colour and line width, spread linearly over the
 * whole view, unlike MPAndroidChart, which also draws axes, grid lines, legend and description;
 * the touch, drag, zoom, scroll, grid and border settings are only stored and change nothing.
 */
public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private Description description = new Description();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String noDataText = "No chart data available.";
    private float visibleXRangeMaximum = Float.NaN;
    private boolean touchEnabled = true, dragEnabled = true, scaleEnabled = true, pinchZoom;
    private boolean doubleTapToZoom = true, highlightPerDrag = true, highlightPerTap = true;
    private boolean drawGridBackground, drawBorders, scrollEnabled = true;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /** Recomputes the data's ranges and redraws. */
    public void notifyDataSetChanged() {
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    public String getNoDataText() {
        return noDataText;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    /** At most this many x units are shown, counted from the smallest x. */
    public void setVisibleXRangeMaximum(float range) {
        visibleXRangeMaximum = range;
        invalidate();
    }

    /** No animation: the chart is simply redrawn in its final state. */
    public void animateX(int durationMillis, Easing.EasingOption option) {
        // Redraws at once and ignores the duration and easing, unlike MPAndroidChart, which
        // animates the x values in over the given time.
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDrag = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void enableScroll() {
        scrollEnabled = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With null data the view stays blank, where MPAndroidChart draws the no-data text.
        if (data == null || Float.isNaN(data.getXMin()) || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float xMin = pick(xAxis.getAxisMinimum(), data.getXMin());
        float xMax = pick(xAxis.getAxisMaximum(), data.getXMax());
        if (!Float.isNaN(visibleXRangeMaximum)) {
            xMax = Math.min(xMax, xMin + visibleXRangeMaximum);
        }
        float density = getResources().getDisplayMetrics().density;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
            // Each axis without a fixed range takes the y range of all data sets, not only of the
            // sets bound to that axis as in MPAndroidChart.
            float yMin = pick(axis.getAxisMinimum(), data.getYMin());
            float yMax = pick(axis.getAxisMaximum(), data.getYMax());
            float xSpan = xMax > xMin ? xMax - xMin : 1f;
            float ySpan = yMax > yMin ? yMax - yMin : 1f;
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = (e.getX() - xMin) / xSpan * getWidth();
                float py = getHeight() - (e.getY() - yMin) / ySpan * getHeight();
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, linePaint);
        }
    }

    private static float pick(float fixed, float fromData) {
        return Float.isNaN(fixed) ? fromData : fixed;
    }
}
