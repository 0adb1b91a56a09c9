/*
 * Builds and feeds three live line charts for heart rate, spo and temperature, and builds
 * scrollable history charts on demand. A single lazily created instance owns one queue and one
 * chart per data type; producers push readings with offerInQueue and then post a message to
 * handler, whose handleMessage copies the matching queue into an array and redraws that chart with
 * its newest points. The constructor also fills the static colour fields that MyHandler and the
 * history methods read, so getInstance must run before either is used. createHistoryChart returns
 * a new, separately owned chart on each call, drawn once from a whole float array.
 */
package com.talmevan.railways.manager;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.talmevan.railways.R;
import com.talmevan.railways.utils.BLog;
import com.talmevan.railways.utils.LimitQueue;
import com.talmevan.railways.utils.TimeAxisFormatter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/*
 * manage three line chart for heart rate, spo, and temperature
 */

public class ChartManager {
    public static final String TAG = "ChartManager";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    private static volatile ChartManager instance;

    /**
     * Created in the constructor through Handler's no-argument constructor, so it is bound to the
     * Looper of the thread that first calls getInstance; that thread needs a Looper, and every
     * live chart redraw runs on it.
     */
    public MyHandler handler = null;

    // line chart to display the three data
    private LineChart mHrChart, mSpoChart, mTemperatureChart;

    /**
     * Selector values accepted by the queue, chart and history methods; any other value hits a
     * default branch or is ignored.
     */
    public static final int HEART_RATE_TYPE = 161;
    public static final int SPO_TYPE = 162;
    public static final int TEMPERATURE_TYPE = 163;

    // can hold 30 data points at most in dynamic chart
    public static final int MAX_VISIABLE_POINT = 30;
    // not so heavy in history chart activity. updates all in one time
    public static final int HISTORY_MAX_VISIABLE_POINT = 288;

    // the max length of the queue for three kinds of data
    public static final int MAX_QUEUE_LENGTH = 50;
    private LimitQueue<Double> heartQueue = new LimitQueue<>(MAX_QUEUE_LENGTH);
    private LimitQueue<Double> spoQueue = new LimitQueue<>(MAX_QUEUE_LENGTH);
    private LimitQueue<Double> temperatureQueue = new LimitQueue<>(MAX_QUEUE_LENGTH);

    /**
     * Set once by the constructor and read by the static MyHandler and the history methods; before
     * the first getInstance they hold -1.
     */
    private static int hrColor = -1;
    private static int spoColor = -1;
    private static int tmpColor = -1;
    private static int highColor = -1;
    private static int averColor = -1;
    private static int lowColor = -1;

    private ChartManager(Context context) {
        BLog.d(TAG, "chartmanager construct");
        Context applicationContext = context.getApplicationContext();

        hrColor = applicationContext.getResources().getColor(R.color.colorPrimary);
        spoColor = applicationContext.getResources().getColor(R.color.orange_text);
        tmpColor = applicationContext.getResources().getColor(R.color.colorAccent);
        createHeartRateChart(context);
        createSpoChart(context);
        createTemperatureChart(context);

        highColor = applicationContext.getResources().getColor(R.color.color_high);
        averColor = applicationContext.getResources().getColor(R.color.color_average);
        lowColor = applicationContext.getResources().getColor(R.color.color_low);

        handler = new MyHandler(this);
        // fill each data queue with an initial zero
        offerInQueue(0, HEART_RATE_TYPE);
        offerInQueue(0, SPO_TYPE);
        offerInQueue(0, TEMPERATURE_TYPE);
    }

    /**
     * The unsynchronized check skips the lock once instance is set, and the second check inside
     * the lock stops two racing first callers from each building a manager. Only the first
     * caller's context builds the charts; later contexts are ignored.
     */
    public static ChartManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ChartManager.class) {
                if (instance == null) {
                    instance = new ChartManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Routes a reading to the queue for type; an unknown type matches no case and the value is
     * dropped silently. Offering redraws nothing by itself; a message to handler is needed for
     * that.
     */
    public void offerInQueue(double data, int type) {
        switch (type) {
            case HEART_RATE_TYPE:
                BLog.d(TAG, "heart rate data in queue! data = " + data);
                heartQueue.offer(data);
                break;
            case SPO_TYPE:
                BLog.d(TAG, "spo data in queue! data = " + data);
                spoQueue.offer(data);
                break;
            case TEMPERATURE_TYPE:
                BLog.d(TAG, "temperature in queue! data = " + data);
                temperatureQueue.offer(data);
                break;
        }
    }

    /**
     * Reads the newest value of the matching queue; an unknown type yields 0, which cannot be told
     * apart from a real zero reading or the constructor's seed.
     */
    public double getLastData(int type) {
        switch (type) {
            case HEART_RATE_TYPE:
                return heartQueue.getLast();
            case SPO_TYPE:
                return spoQueue.getLast();
            case TEMPERATURE_TYPE:
                return temperatureQueue.getLast();
            default:
                return 0;
        }
    }

    // get the queued data as an array to display in the chart
    public Double[] getQueueDataArray(int type) {
        // setChartData plots the newest MAX_VISIABLE_POINT slots before the first null.
        switch (type) {
            // A new array of MAX_QUEUE_LENGTH slots is allocated on every call, so a full queue
            // fills it exactly.
            case HEART_RATE_TYPE:
                return heartQueue.toArray(new Double[MAX_QUEUE_LENGTH]);
            case SPO_TYPE:
                return spoQueue.toArray(new Double[MAX_QUEUE_LENGTH]);
            case TEMPERATURE_TYPE:
                return temperatureQueue.toArray(new Double[MAX_QUEUE_LENGTH]);
            default:
                BLog.e(TAG, "get queue data type wrong");
                // An empty array leads setChartData to plot no points.
                return new Double[0];
        }
    }

    /**
     * Empties all three queues without re-adding the constructor's zero seeds; the charts keep
     * showing their last data until the next message redraws them.
     */
    public void clearData() {
        heartQueue.clear();
        spoQueue.clear();
        temperatureQueue.clear();
    }

    /**
     * Returns the live chart for type, or null for any other value, so callers must check before
     * adding it to a layout.
     */
    public LineChart getLineChart(int type) {
        switch (type) {
            case HEART_RATE_TYPE:
                return mHrChart;
            case SPO_TYPE:
                return mSpoChart;
            case TEMPERATURE_TYPE:
                return mTemperatureChart;
            default:
                Log.e(TAG, "get line chart type wrong");
                return null;
        }
    }

    private void createHeartRateChart(Context context) {
        // Y range 40 to 160; createHistoryChart repeats the same bounds for heart rate, so a
        // change belongs in both places.
        mHrChart = createUniLineChart(context);
        // set left axis
        mHrChart.getAxisLeft().setAxisMaximum(160f);
        mHrChart.getAxisLeft().setAxisMinimum(40f);
    }

    private void createSpoChart(Context context) {
        // Y range 0 to 100, also repeated for spo in createHistoryChart.
        mSpoChart = createUniLineChart(context);
        // set left axis
        mSpoChart.getAxisLeft().setAxisMaximum(100f);
        mSpoChart.getAxisLeft().setAxisMinimum(0f);
    }

    private void createTemperatureChart(Context context) {
        // Y range 25 to 38, also repeated for temperature in createHistoryChart.
        mTemperatureChart = createUniLineChart(context);
        // set left axis
        mTemperatureChart.getAxisLeft().setAxisMaximum(38f);
        mTemperatureChart.getAxisLeft().setAxisMinimum(25f);
    }

    private LineChart createUniLineChart(Context context) {
        LineChart chart = new LineChart(context);

        // set basic chart
        chart.setDrawGridBackground(false);
        chart.setNoDataText("");
        chart.setDescription(null);
        // Touch, drag, scaling, highlighting and pinch zoom are all turned off, so the live chart
        // is display-only.
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(false);
        chart.setPinchZoom(false);

        // set other
        chart.getXAxis().setDrawLabels(true);
        chart.getAxisLeft().setDrawLabels(true);
        chart.getAxisRight().setDrawLabels(true);

        chart.getLegend().setEnabled(false);
        chart.animateX(2500, Easing.EasingOption.EaseInOutQuart);

        // set background color
        chart.setBackgroundColor(context.getResources().getColor(android.R.color.white));

        // set x axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(context.getResources().getColor(android.R.color.white));
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setEnabled(true);

        // Six forced labels over 0 to 50 fall every 10 units, matching MAX_QUEUE_LENGTH, though
        // only the newest 30 slots are plotted.
        xAxis.setLabelCount(6, true);
        // Fixes the right edge at x = 50; with a full queue the newest plotted point sits at x =
        // 49.
        xAxis.setAxisMaximum(MAX_QUEUE_LENGTH);
        // set left axis
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setDrawGridLines(true);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawLimitLinesBehindData(false);

        // set right axis invisible
        chart.getAxisRight().setEnabled(false);

        return chart;
    }

    // send a msg to update the chart data
    public static class MyHandler extends Handler {
        // message types
        public static final int MSG_HEART = 177; // begin with 1011 0001
        public static final int MSG_SPO = 178;
        public static final int MSG_TEMPERATURE = 179;
        public static final int MSG_HEART_HIS = 193;  // begin with 1100 0001 -> history chart
        public static final int MSG_SPO_HIS = 194;
        public static final int MSG_TEMPERATURE_HIS = 195;
        public static final int MSG_DYNAMIC_HAERT = 209;   // begin with 1101 0001 -> dynamic chart
        public static final int MSG_DYNAMIC_BLOOD = 210;
        public static final int MSG_DYNAMIC_TEMP = 211;

        /**
         * Held weakly, but the static instance field keeps the manager strongly reachable, so
         * get() keeps returning it while that field is set.
         */
        private final WeakReference<ChartManager> chartManagerRef;

        public MyHandler(ChartManager chartManager) {
            chartManagerRef = new WeakReference<>(chartManager);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            final ChartManager chartManager = chartManagerRef.get();
            Double[] data;

            // Only the three live codes are matched; any other what value leaves every chart
            // unchanged. The queue is read when the message is handled, not when it was sent, so
            // values offered in between are included.
            switch (msg.what) {
                case MSG_HEART:
                    data = chartManager.getQueueDataArray(HEART_RATE_TYPE);
                    BLog.d(TAG + ".MyHandler", "msg heart. data = " + Arrays.toString(data));
                    setChartData(chartManager.mHrChart, data, hrColor);
                    break;
                case MSG_SPO:
                    data = chartManager.getQueueDataArray(SPO_TYPE);
                    BLog.d(TAG + ".MyHandler", "msg spo. data = " + Arrays.toString(data));
                    setChartData(chartManager.mSpoChart, data, spoColor);
                    break;
                case MSG_TEMPERATURE:
                    data = chartManager.getQueueDataArray(TEMPERATURE_TYPE);
                    BLog.d(TAG + ".MyHandler", "msg temperature. data = " + Arrays.toString(data));
                    setChartData(chartManager.mTemperatureChart, data, tmpColor);
                    break;
            }
        }

        /**
         * On the first call for a chart a data set is created with the given colour, line width
         * and fill; later calls reuse data set 0 and only swap its entries, so color has no effect
         * after that first call.
         */
        private void setChartData(LineChart chart, Double[] data, int color) {
            ArrayList<Entry> values = new ArrayList<>();
            // Counts the leading non-null slots to find how many values the array holds.
            int size = 0;
            while (size < data.length && data[size] != null) {
                size++;
            }
            // Keeps only the newest MAX_VISIABLE_POINT values, using their array indices as x.
            // Example: 12 values give size 12 and x 0 to 11; 50 values give size 50 and x 20 to
            // 49.
            for (int i = Math.max(0, size - MAX_VISIABLE_POINT); i < size; i++) {
                values.add(new Entry(i, data[i].floatValue()));
            }

            if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
                LineDataSet set = (LineDataSet) chart.getData().getDataSetByIndex(0);
                set.setDrawCircles(false);
                set.setDrawValues(false);
                set.setValues(values);
                chart.getData().notifyDataChanged();
                chart.notifyDataSetChanged();
            } else {
                LineDataSet set = new LineDataSet(values, "");
                set.setColor(color);
                set.setLineWidth(2f);
                set.setDrawFilled(true);
                set.setDrawCircles(false);
                set.setDrawValues(false);
                ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(set);
                LineData lineData = new LineData(dataSets);
                chart.setData(lineData);
            }
            // Caps the visible span at 30 x units, matching the number of points kept above.
            chart.setVisibleXRangeMaximum(MAX_VISIABLE_POINT);
            chart.notifyDataSetChanged();
            // Asks the view to redraw with the new entries.
            chart.invalidate();
        }
    }

    /******************************************************
     *******************************************************
     ********       for history chart activity     *********
     *******************************************************
     ******************************************************/
    public LineChart createHistoryChart(Context context, final int type, float[] data) {
        // Builds a new interactive chart on each call; the caller owns it and the manager keeps no
        // reference. Y bounds match the live charts per type; an unknown type is logged and the
        // chart is returned with no data, as is one given a null array.
        LineChart chart = createUniHistoryChart(context);
        if (type == HEART_RATE_TYPE) {
            // set left axis
            chart.getAxisLeft().setAxisMaximum(160f);
            chart.getAxisLeft().setAxisMinimum(40f);
            setHistoryChartData(chart, data, hrColor);
        } else if (type == SPO_TYPE) {
            // set left axis
            chart.getAxisLeft().setAxisMaximum(100f);
            chart.getAxisLeft().setAxisMinimum(0f);
            setHistoryChartData(chart, data, spoColor);
        } else if (type == TEMPERATURE_TYPE) {
            // set left axis
            chart.getAxisLeft().setAxisMaximum(38f);
            chart.getAxisLeft().setAxisMinimum(25f);
            setHistoryChartData(chart, data, tmpColor);
        } else {
            Log.e(TAG, "get history chart type wrong");
        }

        return chart;
    }

    private LineChart createUniHistoryChart(Context context) {
        BLog.d(TAG, "createUniHistoryChart");
        // Unlike the live chart, touch, drag, scaling, highlighting and pinch zoom are enabled and
        // labels are black, so long histories can be scrolled and zoomed.
        LineChart chart = new LineChart(context);
        chart.enableScroll();

        // set basic chart
        chart.setDrawGridBackground(false);
        chart.setNoDataText("");
        chart.setDescription(null);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setHighlightPerDragEnabled(true);
        chart.setHighlightPerTapEnabled(true);
        chart.setPinchZoom(true);

        // set other
        chart.getXAxis().setDrawLabels(true);
        chart.getAxisLeft().setDrawLabels(true);
        chart.getAxisRight().setDrawLabels(true);

        chart.getLegend().setEnabled(false);
        chart.getAxisRight().setEnabled(false);

        // set x axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        int labelColor = context.getResources().getColor(android.R.color.black);
        xAxis.setTextColor(labelColor);
        // TimeAxisFormatter turns each x value, the sample index, into its axis label; the
        // granularity of 1 below keeps labels on whole indices.
        xAxis.setValueFormatter(new TimeAxisFormatter());

        xAxis.setGranularity(1f); // only intervals of 1
        xAxis.enableGridDashedLine(10f, 10f, 0f);

        // set left axis
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.removeAllLimitLines();  // reset all limit lines to avoid overlapping lines
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setTextColor(labelColor);
        // draw limit lines behind data instead of on top
        leftAxis.setDrawLimitLinesBehindData(true);

        return chart;
    }

    /**
     * Each float becomes one entry with its array index as x, so 288 values give x 0 to 287.
     */
    private void setHistoryChartData(LineChart chart, float[] data, int color) {
        if(data == null) return;

        ArrayList<Entry> values = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            values.add(new Entry(i, data[i]));
        }

        // A chart fresh from createUniHistoryChart has no data yet, so calls from
        // createHistoryChart take the else branch; the update branch would keep the existing
        // colour and style.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            LineDataSet set = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set.setDrawCircles(false);
            set.setDrawValues(false);
            set.setValues(values);
            chart.setScaleEnabled(true);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            LineDataSet set = new LineDataSet(values, "");
            set.setColor(color);
            set.setCircleColor(color);
            set.setLineWidth(1f);
            set.setDrawCircleHole(false);
            set.setValueTextSize(9f);
            set.setDrawFilled(true);
            set.setDrawCircles(false);
            set.setDrawValues(false);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set);
            LineData lineData = new LineData(dataSets);
            chart.setScaleEnabled(true);
            chart.setData(lineData);
        }
        // Shows at most 288 x units at once; longer arrays are reached by dragging. No invalidate
        // is called here, so the chart draws when it is first shown.
        chart.setVisibleXRangeMaximum(HISTORY_MAX_VISIABLE_POINT);  // max visiable point
    }
}
