/*
 * Draws three line charts of a month's daily heart rate, blood oxygen and temperature, each with a
 * high, average and low series. onCreate reads the user id, token and date from the launching
 * intent, styles the charts with setChartSettings, creates the empty entry lists and calls
 * getData. getData posts the request and, on a success code, hands the body to dealDatas, which
 * spreads the records into per-day arrays, turns them into chart entries and attaches one LineData
 * per chart. Until that happens, or when the request fails or returns an error code, the charts
 * show their no-data text.
 */
package com.talmevan.railways.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.gson.Gson;
import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.ReportService;
import com.talmevan.railways.network.request.model.DynamicReqBody;
import com.talmevan.railways.network.response.DynamicListsResponse;
import com.talmevan.railways.network.response.model.DynamicDataBody;
import com.talmevan.railways.network.response.model.DynamicResponseBody;
import com.talmevan.railways.ui.view.CustomTitleBar;
import com.talmevan.railways.utils.BLog;
import com.talmevan.railways.utils.DateAxisFormatter;
import com.talmevan.railways.utils.DateUtils;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class DynamicDataActivity extends BaseActivity {

    private static final String TAG = "DynamicDataActivity";
    private LineChart rateChart;
    private LineChart bloodChart;
    private LineChart tempChart;
    private CustomTitleBar titleBar;
    private ScrollView scrollView;
    private int userId;
    private String token;
    private String date;
    /**
     * Entry lists are created once in onCreate and filled by dealDatas; each entry's x is the
     * zero-based day of the month.
     */
    private ArrayList<Entry> rateHighList;
    private ArrayList<Entry> rateAverList;
    private ArrayList<Entry> rateLowList;
    private ArrayList<Entry> bloodHighList;
    private ArrayList<Entry> bloodAverList;
    private ArrayList<Entry> bloodLowList;
    private ArrayList<Entry> tempHighList;
    private ArrayList<Entry> tempAverList;
    private ArrayList<Entry> tempLowList;
    /**
     * One LineData per chart, each holding that chart's high, average and low data sets.
     */
    private LineData rateData;
    private LineData bloodData;
    private LineData tempData;
    /**
     * Per-day readings indexed from 0 for day 1, sized by dealDatas to the number of days in the
     * reported month.
     */
    private double[] rateHigh;
    private double[] rateAver;
    private double[] rateLow;
    private double[] bloodHigh;
    private double[] bloodAver;
    private double[] bloodLow;
    private double[] tempHigh;
    private double[] tempAver;
    private double[] tempLow;
    private LineDataSet rateHighDataSet;
    private LineDataSet rateAverDataSet;
    private LineDataSet rateLowDataSet;
    private LineDataSet bloodHighDataSet;
    private LineDataSet bloodAverDataSet;
    private LineDataSet bloodLowDataSet;
    private LineDataSet tempHighDataSet;
    private LineDataSet tempAverDataSet;
    private LineDataSet tempLowDataSet;

    /**
     * Passed to setChartSettings to tell the three charts apart.
     */
    private static final int TYPE_CHART_RATE = 0;
    private static final int TYPE_CHART_BLOOD = 1;
    private static final int TYPE_CHART_TEMPERATURE = 2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_dynamic);

        titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DynamicDataActivity.this.finish();
            }
        });

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.smoothScrollTo(0, 0);

        Intent intent = getIntent();
        // Missing extras give -1 for the id and null for the token and date; they are sent
        // unchanged in the request.
        userId = intent.getIntExtra("userId", -1);
        token = intent.getStringExtra("token");
        date = intent.getStringExtra("date");

        rateChart = (LineChart) findViewById(R.id.rateChart);
        bloodChart = (LineChart) findViewById(R.id.bloodChart);
        tempChart = (LineChart) findViewById(R.id.temperatureChart);
        // Styling is applied before any data exists, so the charts already carry their axes,
        // legend and empty text when dealDatas later sets data.
        setChartSettings(rateChart, TYPE_CHART_RATE);
        setChartSettings(bloodChart, TYPE_CHART_BLOOD);
        setChartSettings(tempChart, TYPE_CHART_TEMPERATURE);

        rateHighList = new ArrayList<>();
        rateAverList = new ArrayList<>();
        rateLowList = new ArrayList<>();
        bloodHighList = new ArrayList<>();
        bloodAverList = new ArrayList<>();
        bloodLowList = new ArrayList<>();
        tempHighList = new ArrayList<>();
        tempAverList = new ArrayList<>();
        tempLowList = new ArrayList<>();

        getData();

    }

    /**
     * Applies one look to a chart: touch is switched off so the chart is display-only, the
     * description is hidden, the legend sits below on the left with circle markers, x labels are
     * drawn at the bottom through DateAxisFormatter, and the right axis shows no labels because
     * every data set is plotted against the left axis.
     */
    private void setChartSettings(LineChart lineChart, int type) {
        lineChart.setDragEnabled(true);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setTouchEnabled(false);
        lineChart.setScaleEnabled(false);
        lineChart.setDrawBorders(false);
        lineChart.getDescription().setEnabled(false);
        lineChart.setNoDataText("暂无数据哦~");

        Legend legend = lineChart.getLegend();
        legend.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        legend.setForm(Legend.LegendForm.CIRCLE);
        legend.setFormSize(10f);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineWidth(5f);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(true);
        xAxis.setTextColor(getResources().getColor(R.color.chart_line));
        xAxis.setTextSize(11f);
        xAxis.setValueFormatter(new DateAxisFormatter());
        // Asks for about ten x labels without forcing exactly ten, so the library may choose fewer
        // to fit a month of points.
        xAxis.setLabelCount(10, false);

        YAxis leftAxis = lineChart.getAxisLeft();
        YAxis rightAxis = lineChart.getAxisRight();
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setXOffset(10f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawLabels(false);

    }

    /**
     * Sends the token, user id and date as a JSON body; the charts change only on a success code,
     * and an error code or a failure is reported through the base class helpers while the charts
     * stay empty.
     */
    private void getData() {
        Gson gson = new Gson();
        DynamicReqBody requestBody = new DynamicReqBody(token, userId, date);
        String jsonRequest = gson.toJson(requestBody);

        BLog.i(TAG, "getDynamicResults&userId=" + userId + ",date=" + date);

        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), jsonRequest);
        ReportService service = RetrofitClient.getInstance().create(ReportService.class);
        service.getDynamicResults(body).enqueue(new RequestListener<DynamicListsResponse>() {
            @Override
            protected void onSuccess(DynamicListsResponse response) {
                BLog.i(TAG, "getDynamicResults&" + new Gson().toJson(response));
                if(response.code == Constant.REQUEST_CODE_200){
                    Log.d(TAG, response.data.toString());
                    dealDatas(response.data);
                }else{
                    showRequestError(TAG, response);
                }
            }

            @Override
            protected void onFailure(String msg) {
                showReqFailure(TAG, "getDynamicResults", msg);
            }
        });

    }

    /**
     * Common styling for one series: bound to the left axis, no value labels on points, line and
     * circle drawn in the given color resource, which is resolved here from its id, with a fixed
     * line width and circle sizes.
     */
    private void setDataSet(LineDataSet dataSet, int color) {
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setDrawValues(false);
        dataSet.setColor(getResources().getColor(color));
        dataSet.setCircleColor(getResources().getColor(color));
        dataSet.setCircleHoleRadius(3f);
        dataSet.setCircleRadius(5f);
        dataSet.setLineWidth(3f);

    }

    /**
     * Turns the response into chart data in three passes: size and zero the arrays for the month,
     * write each record into its day slot, then copy every slot into entries so each day of the
     * month gets a point even without a record.
     */
    private void dealDatas(DynamicResponseBody data) {
        // one slot per day of the reported month
        int days = DateUtils.getDays(DateUtils.getMonth(data.getDate()), DateUtils.getYear(data.getDate()));
        rateHigh = new double[days];
        rateAver = new double[days];
        rateLow = new double[days];
        bloodHigh = new double[days];
        bloodAver = new double[days];
        bloodLow = new double[days];
        tempHigh = new double[days];
        tempAver = new double[days];
        tempLow = new double[days];
        for (int i = 0; i < days; i++) {
            rateHigh[i] = 0;
            rateAver[i] = 0;
            rateLow[i] = 0;
            bloodHigh[i] = 0;
            bloodAver[i] = 0;
            bloodLow[i] = 0;
            tempHigh[i] = 0;
            tempAver[i] = 0;
            tempLow[i] = 0;
        }

        Log.d(TAG, "" + date);

        // A record's day must lie between 1 and days, since index is day minus 1; if two records
        // share a day the later one overwrites the earlier. Example: if getDays returns 30, a
        // record dated the 5th fills index 4, and days without any record keep 0.
        for (DynamicDataBody dynamicDataBody : data.getDatas()) {
            int index = DateUtils.getDay(dynamicDataBody.getDate()) - 1;
            rateHigh[index] = dynamicDataBody.getMaxHeartRate();
            rateAver[index] = dynamicDataBody.getAvgHeartRate();
            rateLow[index] = dynamicDataBody.getMinHeartRate();
            bloodHigh[index] = dynamicDataBody.getMaxBloodOxygen();
            bloodAver[index] = dynamicDataBody.getAvgBloodOxygen();
            bloodLow[index] = dynamicDataBody.getMinBloodOxygen();
            tempHigh[index] = dynamicDataBody.getMaxTemperature();
            tempAver[index] = dynamicDataBody.getAvgTemperature();
            tempLow[index] = dynamicDataBody.getMinTemperature();
        }


        // Days with no record are plotted at 0, because their slots still hold the zeros written
        // above.
        for (int i = 0; i < days; i++) {
            // The casts narrow the double readings to the floats Entry takes; x = i puts day 1 at
            // 0 and the last day at days - 1.
            rateHighList.add(new Entry(i, (float) rateHigh[i]));
            rateAverList.add(new Entry(i, (float) rateAver[i]));
            rateLowList.add(new Entry(i, (float) rateLow[i]));
            bloodHighList.add(new Entry(i, (float) bloodHigh[i]));
            bloodAverList.add(new Entry(i, (float) bloodAver[i]));
            bloodLowList.add(new Entry(i, (float) bloodLow[i]));
            tempHighList.add(new Entry(i, (float) tempHigh[i]));
            tempAverList.add(new Entry(i, (float) tempAver[i]));
            tempLowList.add(new Entry(i, (float) tempLow[i]));
        }

        // The three charts share the same legend labels and colors for the max, average and min
        // series, so the series line up visually from chart to chart.
        rateHighDataSet = new LineDataSet(rateHighList, "最高");
        setDataSet(rateHighDataSet, R.color.color_high);
        rateAverDataSet = new LineDataSet(rateAverList, "平均");
        setDataSet(rateAverDataSet, R.color.color_average);
        rateLowDataSet = new LineDataSet(rateLowList, "最低");
        setDataSet(rateLowDataSet, R.color.color_low);

        bloodHighDataSet = new LineDataSet(bloodHighList, "最高");
        setDataSet(bloodHighDataSet, R.color.color_high);
        bloodAverDataSet = new LineDataSet(bloodAverList, "平均");
        setDataSet(bloodAverDataSet, R.color.color_average);
        bloodLowDataSet = new LineDataSet(bloodLowList, "最低");
        setDataSet(bloodLowDataSet, R.color.color_low);

        tempHighDataSet = new LineDataSet(tempHighList, "最高");
        setDataSet(tempHighDataSet, R.color.color_high);
        tempAverDataSet = new LineDataSet(tempAverList, "平均");
        setDataSet(tempAverDataSet, R.color.color_average);
        tempLowDataSet = new LineDataSet(tempLowList, "最低");
        setDataSet(tempLowDataSet, R.color.color_low);

        // setData attaches the three series; invalidate requests a redraw and notifyDataSetChanged
        // makes the chart recalculate from the new data.
        rateData = new LineData(rateHighDataSet, rateAverDataSet, rateLowDataSet);
        rateChart.setData(rateData);
        rateChart.invalidate();
        rateChart.notifyDataSetChanged();

        bloodData = new LineData(bloodHighDataSet, bloodAverDataSet, bloodLowDataSet);
        bloodChart.setData(bloodData);
        bloodChart.invalidate();
        bloodChart.notifyDataSetChanged();

        tempData = new LineData(tempHighDataSet, tempAverDataSet, tempLowDataSet);
        tempChart.setData(tempData);
        tempChart.invalidate();
        tempChart.notifyDataSetChanged();


    }
}
