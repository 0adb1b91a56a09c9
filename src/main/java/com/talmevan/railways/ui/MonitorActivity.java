/*
 * Drives the vital-signs monitor screen, which has three tabs (heart rate, oxygen, temperature), a
 * live chart, a one-day history chart, offline sync from the band, and start/stop of monitoring.
 * It binds to BluetoothService for a binder that reports connection state and sends command bytes
 * to the band. Live charts and latest values come from the ChartManager singleton. History comes
 * from a server request fed to parseHistoryData. Offline packets arrive as local broadcasts, pass
 * through DataHandleManager, and are uploaded as a batch when the final packet arrives. The
 * PREF_MONITOR preference holds the monitoring state that the start button, sync button and
 * monitor-stop broadcast all read and write.
 */
package com.talmevan.railways.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;
import com.talmevan.railways.MonitorDataBeans;
import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.ChartManager;
import com.talmevan.railways.manager.DataHandleManager;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.DataService;
import com.talmevan.railways.network.request.model.BluetoothDataReqBody;
import com.talmevan.railways.network.request.model.HistoryDataReqBody;
import com.talmevan.railways.network.response.BaseResponse;
import com.talmevan.railways.network.response.HistoryResponse;
import com.talmevan.railways.network.response.model.HistoryResponseBody;
import com.talmevan.railways.service.BluetoothService;
import com.talmevan.railways.service.MonitorService;
import com.talmevan.railways.ui.view.MainFooterLayout;
import com.talmevan.railways.ui.view.OfflineDataSyncDialog;
import com.talmevan.railways.utils.BLog;
import com.talmevan.railways.utils.CommonUtils;
import com.talmevan.railways.utils.DateUtils;
import com.talmevan.railways.utils.FileUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class MonitorActivity extends BaseActivity {
    private static final String TAG = "MonitorActivity";

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Request code passed to startActivityForResult for the enable-Bluetooth prompt;
     * onActivityResult acts only when it gets this value back.
     */
    private static final int REQUEST_ENABLE_BT = 1234;

    /**
     * Stays null until onServiceConnected runs and is set back to null on disconnect, so most
     * callers check it before reading isConnect or sending signals.
     */
    private BluetoothService.BluetoothBinder binder = null;

    private MyServiceConn myServiceConn;
    private TextView headerTextView;
    private ImageView bluetoothView;
    private RelativeLayout lineLayout;
    private TextView heartTextView;
    private TextView oxygenTextView;
    private TextView temperatureTextView;
    private View heartDeviderView;
    private View oxygenDeviderView;
    private View temperatureDeviderView;
    private LineChart chartView;
    private TextView curValueView;
    private Button startBtn;
    private Button syncBtn;
    private MainFooterLayout footerLayout;
    private ImageView powerView;

    /**
     * Tab identifiers that are also passed as keys to ChartManager's getLineChart, getLastData and
     * createHistoryChart, so one value picks both the tab and its data series.
     */
    private static final int STATUS_HEART = 0xA1;
    private static final int STATUS_OXYGEN = 0xA2;
    private static final int STATUS_TEMPERATURE = 0xA3;
    /**
     * Only ever holds one of the three STATUS values; refreshChart, refreshHistoryChart and
     * refreshCurValue branch on it.
     */
    private int currentStatus = STATUS_HEART;

    /**
     * True while a calendar day is shown. Tab switches and onStart then draw the history arrays
     * instead of the live chart, and live data broadcasts update only the number, not the chart.
     */
    private boolean isInHistory = false;
    private TextView cancelBtn;
    /**
     * One entry per 5-minute slot of a day: 288 × 5 min = 1440 min = 24 h.
     */
    private final int HISTORY_DATA_SIZE = 288;
    /**
     * This is the last value of packet field 6 seen during an offline sync (0 before its first
     * packet). Each packet compares against it to decide whether to run analysis.
     */
    private int curAmount = 0;
    /**
     * Parallel arrays indexed by slot; parseHistoryData overwrites them for each requested day,
     * and a slot with no record stays 0.
     */
    private float[] hrHistoryData = new float[HISTORY_DATA_SIZE];
    private float[] spoHistoryData = new float[HISTORY_DATA_SIZE];
    private float[] tmpHistoryData = new float[HISTORY_DATA_SIZE];
    /**
     * Collects one upload body per analysis result during an offline sync; it is serialized and
     * cleared when the end-of-data packet arrives.
     */
    ArrayList<BluetoothDataReqBody> reqDatalist = new ArrayList<>();
    /**
     * Created once and reused for every sync: shown by the sync button, given progress by each
     * packet, cancelled on the final packet.
     */
    private OfflineDataSyncDialog syncDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);
        myServiceConn = new MyServiceConn();
        Intent intent = new Intent(this, BluetoothService.class);
        bindService(intent, myServiceConn, Context.BIND_AUTO_CREATE);
        initView();
        initChartView();
        // The calendar and offline receivers are registered here and removed in onDestroy, so a
        // sync keeps collecting packets while the activity is stopped. The other receivers only
        // live from onStart to onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(dateReceiver, new IntentFilter("ACTION_CALENDAR_DATE"));
        IntentFilter offlineFilter = new IntentFilter("ACTION_OFFLINE_DATA");
        offlineFilter.addAction("ACTION_OFFLINE_DATA_HOLDER");
        LocalBroadcastManager.getInstance(this).registerReceiver(offlineDataReceiver, offlineFilter);
        syncDialog = new OfflineDataSyncDialog(this);
    }

    /**
     * Looks up the views and attaches every click handler. Footer navigation starts the target
     * screen and finishes this one, while calendar, Bluetooth and unbind screens are opened on top
     * of it.
     */
    private void initView() {
        footerLayout = findViewById(R.id.footer_layout);
        footerLayout.setOnHomeLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MonitorActivity.this, MainActivity.class));
                finish();
            }
        });
        footerLayout.setOnDataLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MonitorActivity.this, DataActivity.class));
                finish();
            }
        });
        footerLayout.setOnMedicalLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MonitorActivity.this, MedicalActivity.class));
                finish();
            }
        });
        headerTextView = findViewById(R.id.header_text);
        // Calendar.MONTH is zero-based, and the left-to-right int addition runs before the string
        // joins, so March gives 2 + 1 = 3 followed by the month character.
        headerTextView.setText(Calendar.getInstance().get(Calendar.MONTH) + 1 + "月" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "日");
        heartTextView = findViewById(R.id.heart_rate_btn_text);
        oxygenTextView = findViewById(R.id.oxygen_btn_text);
        temperatureTextView = findViewById(R.id.temperature_btn_text);
        heartDeviderView = findViewById(R.id.heart_rate_devider);
        oxygenDeviderView = findViewById(R.id.oxygen_devider);
        temperatureDeviderView = findViewById(R.id.temperature_devider);
        powerView = findViewById(R.id.power_header_btn);
        lineLayout = findViewById(R.id.chart_layout);
        chartView = findViewById(R.id.line_chart_view);
        curValueView = findViewById(R.id.current_num);
        bluetoothView = findViewById(R.id.bluetooth_header_btn);
        // A stored non-empty MAC sends the user to the unbind screen. Otherwise the adapter is
        // checked: with no adapter a toast shows and the activity finishes, a disabled adapter
        // gets the system enable prompt, and an enabled one opens device selection.
        bluetoothView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String bluetoothMac = SharedPrefsManager.getStringPreference(MonitorActivity.this, "PREF_BLUETOOTH_MAC");
                if (bluetoothMac != null && !bluetoothMac.equals("")) {
                    Intent intent = new Intent(MonitorActivity.this, UnbindActivity.class);
                    startActivity(intent);
                    return;
                }
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null) {
                    BLog.i(TAG, "bluetoothAdapter is null");
                    showToastMessage("蓝牙不可用");
                    finish();
                    return;
                }
                if (!bluetoothAdapter.isEnabled()) {
                    BLog.i(TAG, "onClick - BT not enabled yet");
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The result comes back through onActivityResult, which opens
                    // BluetoothActivity only when the user accepted.
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                } else {
                    startActivity(new Intent(MonitorActivity.this, BluetoothActivity.class));
                }
            }
        });
        findViewById(R.id.calendar_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MonitorActivity.this, CalendarActivity.class));
            }
        });
        startBtn = findViewById(R.id.start_btn);
        // Toggles monitoring through PREF_MONITOR. Stopping needs no connection. Starting needs a
        // bound and connected binder, else only a toast shows and the preference stays false.
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BLog.d(TAG, "monitor start btn click");
                boolean isMonitor = SharedPrefsManager.getBooleanPreference(MonitorActivity.this, "PREF_MONITOR", false);
                if (isMonitor) {
                    BLog.d(TAG, "stop monitor service");
                    stopService(new Intent(MonitorActivity.this, MonitorService.class));
                    setStartBtn(false);
                    SharedPrefsManager.setBooleanPreference(MonitorActivity.this, "PREF_MONITOR", false);
                } else {
                    if (binder != null && binder.isConnect()) {
                        BLog.d(TAG, "start monitor service");
                        startService(new Intent(MonitorActivity.this, MonitorService.class));
                        setStartBtn(true);
                        SharedPrefsManager.setBooleanPreference(MonitorActivity.this, "PREF_MONITOR", true);
                    } else {
                        showToastMessage("蓝牙未连接");
                    }
                }
            }
        });

        syncBtn = findViewById(R.id.sync_data_btn);
        // Offline sync is refused while monitoring is on, and it needs a connected band. The
        // progress dialog opens right after the request is sent, and offlineDataReceiver drives
        // the rest.
        syncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isMonitor = SharedPrefsManager.getBooleanPreference(MonitorActivity.this, "PREF_MONITOR", false);
                if (isMonitor) {
                    showToastMessage("正在进行监控，不能同步数据");
                    return;
                }
                if (binder != null && binder.isConnect()) {
                    BLog.d(TAG, "start sync!");
                    int time = 0;
                    byte[] timeByte = CommonUtils.intToByteArray(time);
                    // Command layout: byte 0 is the sync command, bytes 1–2 stay zero, and bytes
                    // 3–6 take timeByte[0..3] from the integer 0, so timeByte must have at least
                    // four entries.
                    byte[] signal = new byte[7];
                    signal[0] = Constant.SYNC_OFFLINE_DATA;
                    for (int i = 3; i < signal.length; i++) {
                        signal[i] = timeByte[i - 3];
                    }
                    binder.sendSignal(signal);

                    syncDialog.show();
                } else {
                    showToastMessage("蓝牙未连接");
                }
            }
        });

        cancelBtn = findViewById(R.id.cancel_header_btn);
        // Leaves history mode: the header goes back to today's date, the device icons return, and
        // the live chart for the current tab is attached again.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isInHistory = false;
                headerTextView.setText(Calendar.getInstance().get(Calendar.MONTH) + 1 + "月" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "日");
                bluetoothView.setVisibility(View.VISIBLE);
                powerView.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.GONE);
                refreshChart();
            }
        });
        // Each tab handler does nothing if its tab is already selected. Otherwise it recolours the
        // tabs and redraws either the history series or the live chart plus latest value.
        findViewById(R.id.heart_rate_btn_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentStatus != STATUS_HEART) {
                    currentStatus = STATUS_HEART;
                    setFragLayoutClick(currentStatus);
                    if (isInHistory) {
                        BLog.d(TAG, "inHistory hr");
                        refreshHistoryChart();
                    } else {
                        refreshChart();
                        refreshCurValue();
                    }
                }
            }
        });
        findViewById(R.id.oxygen_btn_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentStatus != STATUS_OXYGEN) {
                    currentStatus = STATUS_OXYGEN;
                    setFragLayoutClick(currentStatus);
                    if (isInHistory) {
                        BLog.d(TAG, "inHistory spo");
                        refreshHistoryChart();
                    } else {
                        refreshChart();
                        refreshCurValue();
                    }
                }
            }
        });
        findViewById(R.id.temperature_btn_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentStatus != STATUS_TEMPERATURE) {
                    currentStatus = STATUS_TEMPERATURE;
                    setFragLayoutClick(currentStatus);
                    if (isInHistory) {
                        BLog.d(TAG, "inHistory tmp");
                        refreshHistoryChart();
                    } else {
                        refreshChart();
                        refreshCurValue();
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (request == REQUEST_ENABLE_BT) {
            // When the request to enable Bluetooth returns
            if (result == RESULT_OK) {
                // Bluetooth is now enabled
                showToastMessage("蓝牙已经打开");
                Intent intent = new Intent(this, BluetoothActivity.class);
                startActivity(intent);
            } else {
                // User did not enable Bluetooth or an error occurred
                Log.d(TAG, "BT not enabled");
                showToastMessage("蓝牙打开出错");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        BLog.v(TAG, "onstart");
        IntentFilter monitorFilter = new IntentFilter("ACTION_MONITOR_DATA_SHOW");
        monitorFilter.addAction("ACTION_MONITOR_STOP");
        LocalBroadcastManager.getInstance(this).registerReceiver(monitorDataReceiver, monitorFilter);

        LocalBroadcastManager.getInstance(this).registerReceiver(batteryReceiver, new IntentFilter("ACTION_BATTERY"));

        IntentFilter stateFilter = new IntentFilter("UART.ACTION_GATT_DISCONNECTED");
        stateFilter.addAction("UART.ACTION_GATT_CONNECTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothStateReceiver, stateFilter);

        boolean isMonitor = SharedPrefsManager.getBooleanPreference(MonitorActivity.this, "PREF_MONITOR", false);
        setStartBtn(isMonitor);

        // On the first start the service bind has usually not finished, so this is skipped and
        // onServiceConnected draws the power icon instead.
        if (binder != null) {
            showPower(powerView, binder.isConnect());
        }
        if (isInHistory) {
            refreshHistoryChart();
        } else {
            refreshChart();
        }
    }

    @Override
    protected void onStop() {

        BLog.v(TAG, "onStop");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(monitorDataReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(batteryReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothStateReceiver);

        lineLayout.removeAllViews();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(offlineDataReceiver);
        if (myServiceConn != null) {
            unbindService(myServiceConn);
        }
        super.onDestroy();
    }


    /**
     * Picks the message code and the chart for the current tab. It swaps the ChartManager-owned
     * LineChart into the layout, then posts the message to ChartManager's handler so the chart
     * updates on that handler's thread.
     */
    private void refreshChart() {
        Message msg = new Message();
        if (currentStatus == STATUS_HEART) {
            msg.what = ChartManager.MyHandler.MSG_HEART;
            chartView = ChartManager.getInstance(MonitorActivity.this).getLineChart(STATUS_HEART);
        } else if (currentStatus == STATUS_OXYGEN) {
            msg.what = ChartManager.MyHandler.MSG_SPO;
            chartView = ChartManager.getInstance(MonitorActivity.this).getLineChart(STATUS_OXYGEN);
        } else if (currentStatus == STATUS_TEMPERATURE) {
            msg.what = ChartManager.MyHandler.MSG_TEMPERATURE;
            chartView = ChartManager.getInstance(MonitorActivity.this).getLineChart(STATUS_TEMPERATURE);
        }
        // Replacing chartView means the layout params must be set again each time before the view
        // is added.
        RelativeLayout.LayoutParams linePm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        chartView.setLayoutParams(linePm);
        lineLayout.removeAllViews();
        lineLayout.addView(chartView);
        ChartManager.getInstance(MonitorActivity.this).handler.sendMessage(msg);
    }

    private void refreshHistoryChart() {
        // Defaults to heart rate; the branches below switch the array only for the other two tabs.
        float[] data = hrHistoryData;
        if (currentStatus == STATUS_HEART) {
            data = hrHistoryData;
        } else if (currentStatus == STATUS_OXYGEN) {
            data = spoHistoryData;
        } else if (currentStatus == STATUS_TEMPERATURE) {
            data = tmpHistoryData;
        }
        BLog.d(TAG, "history datas: " + Arrays.toString(data));
        // A new history chart is built from the array on every call rather than updating an
        // existing one.
        chartView = ChartManager.getInstance(this).createHistoryChart(this, currentStatus, data);

        RelativeLayout.LayoutParams linePm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        chartView.setLayoutParams(linePm);
        lineLayout.removeAllViews();
        lineLayout.addView(chartView);
        chartView.notifyDataSetChanged();
        chartView.invalidate();
        chartView.refreshDrawableState();
    }

    /**
     * Attaches the chart inflated from the layout until the first refreshChart or
     * refreshHistoryChart swaps in a ChartManager chart.
     */
    private void initChartView() {
        LinearLayout.LayoutParams linePm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        chartView.setLayoutParams(linePm);
        lineLayout.removeAllViews();
        lineLayout.addView(chartView);
        chartView.invalidate();
    }

    /**
     * Gives the selected tab's text and divider the primary colour and greys the other two; an
     * index outside the three STATUS values changes nothing.
     */
    private void setFragLayoutClick(int index) {
        switch (index) {
            case STATUS_HEART:
                heartTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                heartDeviderView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                oxygenTextView.setTextColor(getResources().getColor(R.color.gray_text));
                oxygenDeviderView.setBackgroundColor(getResources().getColor(R.color.gray_text));
                temperatureTextView.setTextColor(getResources().getColor(R.color.gray_text));
                temperatureDeviderView.setBackgroundColor(getResources().getColor(R.color.gray_text));
                break;
            case STATUS_OXYGEN:
                oxygenTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                oxygenDeviderView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                heartTextView.setTextColor(getResources().getColor(R.color.gray_text));
                heartDeviderView.setBackgroundColor(getResources().getColor(R.color.gray_text));
                temperatureTextView.setTextColor(getResources().getColor(R.color.gray_text));
                temperatureDeviderView.setBackgroundColor(getResources().getColor(R.color.gray_text));
                break;
            case STATUS_TEMPERATURE:
                temperatureTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                temperatureDeviderView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                oxygenTextView.setTextColor(getResources().getColor(R.color.gray_text));
                oxygenDeviderView.setBackgroundColor(getResources().getColor(R.color.gray_text));
                heartTextView.setTextColor(getResources().getColor(R.color.gray_text));
                heartDeviderView.setBackgroundColor(getResources().getColor(R.color.gray_text));
                break;
        }
    }

    /**
     * Sets the button's background, text colour and label for the running or idle state; callers
     * pass the value they store in PREF_MONITOR so the two stay in step.
     */
    private void setStartBtn(boolean isMonitor) {
        if (isMonitor) {
            startBtn.setBackground(getResources().getDrawable(R.drawable.bg_btn_orange_round_corner));
            startBtn.setTextColor(getResources().getColor(android.R.color.white));
            startBtn.setText("结束");
        } else {
            startBtn.setBackground(getResources().getDrawable(R.drawable.bg_btn_orange_round_border));
            startBtn.setTextColor(getResources().getColor(R.color.orange_text));
            startBtn.setText("开始");
        }
    }

    /**
     * The binder is cast to BluetoothService.BluetoothBinder, so this only works for the
     * in-process service bound in onCreate.
     */
    private class MyServiceConn implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (BluetoothService.BluetoothBinder) service;
            showPower(powerView, binder.isConnect());
        }
    }

    /**
     * Handles a day picked on the calendar screen. It switches to history mode, hides the device
     * icons, shows cancel, and requests that day's records with the stored token and user id.
     */
    private BroadcastReceiver dateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (action != null && action.equals("ACTION_CALENDAR_DATE")) {
                BLog.d(TAG, "dateReceiver onReceive");
                String time = intent.getStringExtra("NEW_DATE");
                // Indexes 0–2 are read, so NEW_DATE must split on dashes into at least three
                // parts.
                final String[] date = time.split("-");
                headerTextView.setText(date[1] + "月" + date[2] + "日");
                // History mode is set before the request returns, so until it completes the chart
                // still shows whatever was attached before.
                isInHistory = true;
                powerView.setVisibility(View.GONE);
                bluetoothView.setVisibility(View.GONE);
                cancelBtn.setVisibility(View.VISIBLE);
                String preToken = SharedPrefsManager.getStringPreference(MonitorActivity.this, "preToken");
                int preUid = SharedPrefsManager.getIntegerPreference(MonitorActivity.this, "preUserId", 0);
                HistoryDataReqBody body = new HistoryDataReqBody(preToken, String.valueOf(preUid), String.valueOf(CommonUtils.timeStrToMillis(date[0], date[1], date[2])));
                String reqBody = new Gson().toJson(body);
                RetrofitClient.getInstance().create(DataService.class).getHistoryData(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), reqBody))
                        .enqueue(new RequestListener<HistoryResponse>() {
                            @Override
                            protected void onSuccess(HistoryResponse response) {
                                // Only code 200 with a non-null list refreshes the chart; an empty
                                // list still redraws, with all slots zeroed by parseHistoryData.
                                if (response.code == Constant.REQUEST_CODE_200) {
                                    BLog.d(TAG, "get history data success!");
                                    final ArrayList<HistoryResponseBody> list = response.data;
                                    if (list != null) {
                                        parseHistoryData(list);
                                        refreshHistoryChart();
                                    }
                                } else {
                                    showRequestError(TAG, response);
                                }
                            }

                            @Override
                            protected void onFailure(String msg) {
                                showReqFailure(TAG, "getHistoryData", msg);
                            }
                        });

            }

        }
    };

    /**
     * Live monitoring updates. DATA_SHOW redraws the live chart unless a history day is shown, and
     * always updates the latest value. MONITOR_STOP ends monitoring the same way the stop button
     * does, if it was running.
     */
    private BroadcastReceiver monitorDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals("ACTION_MONITOR_DATA_SHOW")) {
                BLog.d(TAG, "monitorDataReceiver ACTION_MONITOR_DATA_SHOW");
                if (!isInHistory) {
                    refreshChart();
                }
                refreshCurValue();
            } else if (action != null && action.equals("ACTION_MONITOR_STOP")) {
                // The preference check keeps a stop broadcast that arrives after a manual stop
                // from toasting or stopping the service a second time.
                boolean isMonitor = SharedPrefsManager.getBooleanPreference(MonitorActivity.this, "PREF_MONITOR", false);
                if (isMonitor) {
                    BLog.d(TAG, "监测到运动幅度过大，已经停止监控");
                    stopService(new Intent(MonitorActivity.this, MonitorService.class));
                    setStartBtn(false);
                    SharedPrefsManager.setBooleanPreference(MonitorActivity.this, "PREF_MONITOR", false);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MonitorActivity.this, "监测到运动幅度过大，已经停止监控", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    };

    /**
     * Both connect and disconnect redraw the power icon from binder.isConnect(), so the icon
     * follows the binder's state rather than the action name.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals("UART.ACTION_GATT_CONNECTED")) {
                if (binder != null) {
                    showPower(powerView, binder.isConnect());
                }
            } else if (action != null && action.equals("UART.ACTION_GATT_DISCONNECTED")) {
                if (binder != null) {
                    showPower(powerView, binder.isConnect());
                }
            }
        }
    };

    /**
     * Shows the newest value for the current tab. Heart rate and oxygen are printed as-is, and
     * temperature is formatted to two decimals, e.g. 36.5 becomes "36.50".
     */
    private void refreshCurValue() {
        ChartManager manager = ChartManager.getInstance(this);
        if (currentStatus == STATUS_HEART) {
            curValueView.setText(String.valueOf(manager.getLastData(STATUS_HEART)));
        }
        if (currentStatus == STATUS_OXYGEN) {
            curValueView.setText(String.valueOf(manager.getLastData(STATUS_OXYGEN)));
        }
        if (currentStatus == STATUS_TEMPERATURE) {
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            double data = manager.getLastData(STATUS_TEMPERATURE);
            String tmp = decimalFormat.format(data);
            curValueView.setText(tmp);
        }
    }

    /**
     * A battery broadcast only redraws the icon; the level itself is read from PREF_BATTERY inside
     * showPower.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals("ACTION_BATTERY") && binder != null) {
                showPower(powerView, binder.isConnect());
            }
        }
    };

    /**
     * Runs the offline sync. Each data packet is decoded and fed to DataHandleManager, and a new
     * result is queued when the progress counter in field 6 changes. The end packet uploads the
     * queue, resets sync state and sends cleanup and time commands to the band. The holder action
     * queues the current result stamped with the phone's clock.
     */
    private BroadcastReceiver offlineDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action != null && action.equals("ACTION_OFFLINE_DATA")) {
                BLog.i(TAG, "offline data receive!");
                byte[] data = intent.getByteArrayExtra("UART.EXTRA_DATA");
                // Fields are read up to index 79, so packets shorter than 80 values fail here.
                int[] decimal = CommonUtils.bytesToDecimal(data, data.length);
                //第九位为1表示总包数据结束
                if (decimal[9] == 0x01) {
                    // The JSON is built before reqDatalist is cleared below, so the upload and any
                    // failure file hold the full batch.
                    final String json = new Gson().toJson(reqDatalist);
                    RetrofitClient.getInstance().create(DataService.class)
                            .postOfflineData(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                            .enqueue(new RequestListener<BaseResponse>() {
                                @Override
                                protected void onSuccess(BaseResponse response) {
                                    // an error code is a failed upload too
                                    if (response.code != Constant.REQUEST_CODE_200) {
                                        onFailure(response.code + response.msg);
                                        return;
                                    }
                                    BLog.d(TAG, "offline data upload success!");
                                }

                                @Override
                                protected void onFailure(String msg) {
                                    // A network failure and a non-200 reply both append the batch
                                    // as one line to the failed-data file.
                                    BLog.d(TAG, "offline data upload failed! msg = " + msg);
                                    //失败则写文件
                                    File file = FileUtils.openOrCreateFile(FileUtils.DATA_DIR + FileUtils.MAIN_DIR + "/" + FileUtils.FAILED_BLUETOOTH_DATA_FILE);
                                    if (file != null) {
                                        FileUtils.writeLine(file, json);
                                    } else {
                                        BLog.e(TAG, "write failedData to file error! file is null");
                                    }
                                }
                            });

                    BLog.d(TAG, "同步数据完成");

                    // Resets state so the next sync starts with an empty queue and a zero counter,
                    // then tells the band to clear its stored data.
                    syncDialog.cancel();
                    reqDatalist.clear();
                    curAmount = 0;
                    binder.sendSignal(new byte[]{Constant.CLEAR_OFFLINE_DATA});

                    binder.sendMessage(BluetoothService.SLEEP_20_SECOND);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MonitorActivity.this, "同步数据完成,手环正在清理数据,响应将会延迟", Toast.LENGTH_LONG).show();
                        }
                    });

                    // Command byte followed by the first four bytes of the current epoch time in
                    // seconds, narrowed to int.
                    long curTime = System.currentTimeMillis() / 1000;
                    byte[] timeByte = CommonUtils.intToByteArray((int) curTime);

                    byte[] signal = new byte[1 + 4];
                    signal[0] = Constant.SYNC_TIME;
                    for (int i = 1; i < signal.length; i++) {
                        signal[i] = timeByte[i - 1];
                    }
                    binder.sendSignal(signal);
                } else {
                    // Big-endian timestamp from fields 76–79, e.g. 0, 0, 1, 0 gives 256; it is
                    // multiplied by 1000 when placed in the upload body.
                    long curTime = (decimal[76] << 24) | (decimal[77] << 16) | (decimal[78] << 8) | (decimal[79]);
                    BLog.d(TAG, "offline hr=" + decimal[2] + ",spo=" + decimal[3] + ",bk=" + decimal[4] + ",total=" + decimal[5] + ",cur=" + decimal[6]
                            + ",dbp=" + decimal[7] + ",sbp=" + decimal[8] + ",isok=" + decimal[9] + ",tmp=" + (decimal[10] << 8 | decimal[11]) * 0.01
                            + ",timestamp = " + curTime);
                    //将数据格式修改后，保存所有数据并生成MonitorDataBeans
                    DataHandleManager manager = DataHandleManager.getInstance();
                    // Temperature is two fields read as a 16-bit value in hundredths, e.g. 14 and
                    // 116 give 14 × 256 + 116 = 3700, which is 37.0. Fields 12–75 are passed on as
                    // a comma-joined string.
                    manager.addData(new MonitorDataBeans((decimal[10] << 8 | decimal[11]) * 0.01, decimal[2], decimal[3],
                            decimal[7], decimal[8], decimal[4], CommonUtils.setArrayToStringComma(data, 12, 76)));

                    //如果有了新数据再去分析
                    if (curAmount != decimal[6]) {
                        //数据已添加，得到了新的分析结果
                        curAmount = decimal[6];
                        // Analysis runs only when field 6 differs from the last value seen.
                        manager.analysis();
                        MonitorDataBeans dataBeans = manager.getResult();
                        if (dataBeans != null) {
                            int preUid = SharedPrefsManager.getIntegerPreference(MonitorActivity.this, "preUserId", 0);
                            reqDatalist.add(new BluetoothDataReqBody(String.valueOf(preUid), String.valueOf(dataBeans.getTemperature()),
                                    String.valueOf(dataBeans.getHeartRate()), String.valueOf(dataBeans.getSpo()), String.valueOf(dataBeans.getDiaPressure()),
                                    String.valueOf(dataBeans.getSysPressure()), String.valueOf(dataBeans.getMicroCir()),
                                    String.valueOf(curTime * 1000), dataBeans.getDatas()));
                        }
                    }

                    int total = decimal[5];
                    int cur = decimal[6];
                    // Progress percentage from current and total counts, e.g. cur 4 and total 9
                    // give 100 × 4 / 10 = 40. With total 0 the denominator is still 1.
                    int progress = (int) (100.0 * cur / (total + 1));
                    syncDialog.setProgress(progress);
                }
            } else if (action != null && action.equals("ACTION_OFFLINE_DATA_HOLDER")) {
                BLog.i(TAG, "offline holder receive!");
                // Unlike data packets, this queues the result with System.currentTimeMillis()
                // instead of a packet timestamp, and without checking field 6.
                DataHandleManager manager = DataHandleManager.getInstance();
                MonitorDataBeans dataBeans = manager.getResult();
                if (dataBeans != null) {
                    int preUid = SharedPrefsManager.getIntegerPreference(MonitorActivity.this, "preUserId", 0);
                    reqDatalist.add(new BluetoothDataReqBody(String.valueOf(preUid), String.valueOf(dataBeans.getTemperature()),
                            String.valueOf(dataBeans.getHeartRate()), String.valueOf(dataBeans.getSpo()), String.valueOf(dataBeans.getDiaPressure()),
                            String.valueOf(dataBeans.getSysPressure()), String.valueOf(dataBeans.getMicroCir()),
                            String.valueOf(System.currentTimeMillis()), dataBeans.getDatas()));
                }
            }
        }
    };

    /**
     * Maps one day of records onto the three 288-slot arrays, then sorts the list by its
     * millisecond date strings so a single forward index can walk it once.
     */
    private void parseHistoryData(List<HistoryResponseBody> historyData) {
        // Drop values left over from a previously shown day
        Arrays.fill(hrHistoryData, 0f);
        Arrays.fill(spoHistoryData, 0f);
        Arrays.fill(tmpHistoryData, 0f);
        if (historyData.isEmpty()) {
            return;
        }
        // The day start comes from whichever record is first before sorting; slot i then covers
        // [dayZero + i × 300000, dayZero + (i + 1) × 300000).
        long curZeroTime = DateUtils.getZeroTimestampToday(Long.parseLong(historyData.get(0).date));

        BLog.d(TAG, "history data time, day zero = " + curZeroTime + " data size = " + historyData.size());
        // Sorts the caller's list in place; each date string is parsed with Long.parseLong, so a
        // non-numeric date throws.
        Collections.sort(historyData, new Comparator<HistoryResponseBody>() {
            @Override
            public int compare(HistoryResponseBody o1, HistoryResponseBody o2) {
                long time1 = Long.parseLong(o1.date);
                long time2 = Long.parseLong(o2.date);
                if (time1 == time2) {
                    return 0;
                }
                return (time1 < time2) ? -1 : 1;
            }
        });
        // One slot per 5 minutes of the day; each slot takes the first record inside it
        int index = 0;
        for (int i = 0; i < HISTORY_DATA_SIZE; i++) {
            while (index < historyData.size()) {
                // A record at or past this slot's end stops the scan, and the slot stays 0 until a
                // later slot reaches it.
                if (Long.parseLong(historyData.get(index).date) < curZeroTime + (i + 1) * 300000L) {
                    long startTime = curZeroTime + i * 300000L;
                    // Example: a record at dayZero + 610000 is past slot 1's end, so it lands in
                    // slot 2 (600000–900000). The index is not advanced, so the next slot sees it
                    // as too early and skips it.
                    if (Long.parseLong(historyData.get(index).date) >= startTime) {
                        hrHistoryData[i] = Float.parseFloat(historyData.get(index).heartRate);
                        spoHistoryData[i] = Float.parseFloat(historyData.get(index).bloodOxygen);
                        tmpHistoryData[i] = Float.parseFloat(historyData.get(index).temperature);
                        BLog.d(TAG, "history data:" + startTime + "," + hrHistoryData[i] + "," + spoHistoryData[i] + "," + tmpHistoryData[i]);
                        break;
                    } else {
                        // Records before the slot start are skipped for good, which includes a
                        // record already used by the previous slot.
                        index++;
                    }
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Shows the battery level bucket when connected, otherwise the disconnected icon.
     */
    public void showPower(ImageView imageView, boolean isConnect) {
        if (isConnect) {
            // Defaults to 100 when no level is stored, so a connected band with no report yet
            // shows the top bucket.
            int power = SharedPrefsManager.getIntegerPreference(this, "PREF_BATTERY", 100);
            BLog.d(TAG, "showPower = " + power);
            // Buckets: 0–10, 11–20, 21–40, 41–60, 61–80, 81–100. A value outside 0–100 leaves the
            // current image unchanged.
            if (power >= 0 && power <= 10) {
                imageView.setImageResource(R.drawable.power_inner_1);
            } else if (power > 10 && power <= 20) {
                imageView.setImageResource(R.drawable.power_inner_2);
            } else if (power > 20 && power <= 40) {
                imageView.setImageResource(R.drawable.power_inner_3);
            } else if (power > 40 && power <= 60) {
                imageView.setImageResource(R.drawable.power_inner_4);
            } else if (power > 60 && power <= 80) {
                imageView.setImageResource(R.drawable.power_inner_5);
            } else if (power > 80 && power <= 100) {
                imageView.setImageResource(R.drawable.power_inner_6);
            }
        } else {
            imageView.setImageResource(R.drawable.icon_bluetooth_break);
        }
    }
}
