/*
 * Runs a monitoring session with a Bluetooth device for as long as the service exists. Creation
 * takes a partial wake lock, binds BluetoothService and listens on LocalBroadcastManager for
 * connection and monitor-data broadcasts. Once the binder arrives the start command is sent and
 * the PREF_MONITOR flag is set, which also lets a later GATT reconnect resend the command.
 * Incoming frames are decoded into DataHandleManager, and an acknowledgement decides whether to
 * stop, discard or analyse them; a non-null result is queued for the charts, announced with
 * ACTION_MONITOR_DATA_SHOW and posted as JSON, with failed uploads appended to a local file.
 * Destruction sends the stop command if still connected, clears the flag and undoes each
 * registration.
 */
package com.talmevan.railways.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.talmevan.railways.MonitorDataBeans;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.ChartManager;
import com.talmevan.railways.manager.DataHandleManager;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.DataService;
import com.talmevan.railways.network.request.model.BluetoothDataReqBody;
import com.talmevan.railways.network.response.BaseResponse;
import com.talmevan.railways.utils.BLog;
import com.talmevan.railways.utils.CommonUtils;
import com.talmevan.railways.utils.FileUtils;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class MonitorService extends Service {
    private static final String TAG = "MonitorService";
    public static final String ACTION_MONITOR_STOP = "ACTION_MONITOR_STOP";
    public static final String ACTION_MONITOR_DATA_SHOW = "ACTION_MONITOR_DATA_SHOW";

    /**
     * Set in onServiceConnected and reset to null on disconnect; the sends in onDestroy and the
     * receiver check it for null because binding completes asynchronously after onCreate.
     */
    private BluetoothService.BluetoothBinder binder = null;
    private MyServiceConn myServiceConn;
    /**
     * Acquired in onCreate and released in onDestroy, so the CPU stays awake for the whole session
     * even with the screen off.
     */
    private PowerManager.WakeLock wl;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but getService always returns this same service instance.
        return new MonitorBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BLog.v(TAG, "Service ON");
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wl.acquire();
        myServiceConn = new MyServiceConn();
        // BIND_AUTO_CREATE starts BluetoothService if needed; the start command is not sent here
        // but in MyServiceConn once the binder is delivered.
        bindService(new Intent(MonitorService.this, BluetoothService.class), myServiceConn, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothStatusReceiver, makeGattUpdateIntentFilter());
        LocalBroadcastManager.getInstance(this).registerReceiver(monitorDataReceiver, makeMonitorDataIntentFilter());
    }

    @Override
    public void onDestroy() {
        BLog.v(TAG, "Service OFF");

        // Buffered frames are dropped before the stop command goes out.
        DataHandleManager.getInstance().clearData();
        // The stop command is a single byte; it is skipped when binding never completed or the
        // device link is down.
        if (binder != null && binder.isConnect()) {
            byte[] signal = new byte[1];
            signal[0] = Constant.STOP_MONITOR;
            binder.sendSignal(signal);
        }
        // Clearing the flag also cancels a start command still pending from the reconnect handler,
        // because its runnable rereads the flag.
        SharedPrefsManager.setBooleanPreference(this, "PREF_MONITOR", false);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(monitorDataReceiver);
        // Release and unbind pair with the acquire and bind in onCreate; unbindService must
        // receive the same MyServiceConn instance that was bound.
        wl.release();
        unbindService(myServiceConn);
        super.onDestroy();
    }

    public class MonitorBinder extends Binder {
        public MonitorService getService() {
            return MonitorService.this;
        }
    }


    /**
     * Only a reconnect does anything here: it restarts a session that the PREF_MONITOR flag marks
     * as still running.
     */
    private BroadcastReceiver bluetoothStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BLog.v(TAG, "bluetoothStatusReceiver receive!");
            final String action = intent.getAction();
            if (action == null) { return; }

            if (action.equals("UART.ACTION_GATT_DISCONNECTED")) {
            } else if (action.equals("UART.ACTION_GATT_CONNECTED")) {

                // The flag is true only between onServiceConnected and onDestroy, so a connect
                // before binding or after a stop sends nothing.
                if (SharedPrefsManager.getBooleanPreference(MonitorService.this, "PREF_MONITOR", false)
                        && binder != null && binder.isConnect()) {
                    BLog.d(TAG, "reconnected send monitor request");
                    // The command is 7 bytes: byte 0 is START_MONITOR, bytes 1 and 2 stay zero,
                    // and bytes 3 to 6 take the first four bytes produced for the integer 0.
                    // MyServiceConn builds the same layout.
                    byte[] time = CommonUtils.intToByteArray(0);
                    final byte[] signal = new byte[7];
                    signal[0] = Constant.START_MONITOR;
                    for (int i = 3; i < signal.length; i++) {
                        signal[i] = time[i - 3];
                    }
                    // The start command is sent 1500 ms after the connect broadcast. The binder
                    // field and the flag are read when the runnable runs, not when it is posted,
                    // so a stop (onDestroy clears the flag) or a lost binder in between wins.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (binder != null && SharedPrefsManager.getBooleanPreference(MonitorService.this, "PREF_MONITOR", false)) {
                                binder.sendSignal(signal);
                            }
                        }
                    },1500);
                }
            }
        }
    };

    /**
     * Handles two actions: a data frame, which is decoded by fixed offsets and buffered, and an
     * acknowledgement, whose byte at index 3 decides what happens to the buffer.
     */
    private BroadcastReceiver monitorDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals("ACTION_MONITOR_DATA")) {
                byte[] byteData = intent.getByteArrayExtra("UART.EXTRA_DATA");
                // Offsets used below reach index 79, so a data frame is expected to hold at least
                // 80 bytes.
                int[] data = CommonUtils.bytesToDecimal(byteData, byteData.length);
                // Big-endian join of the four values at 76 to 79, used only in the log line; for
                // example 0, 0, 1, 2 gives 1 << 8 | 2 = 258.
                long timeCount = (data[76] << 24) | (data[77] << 16)
                        | (data[78] << 8) | data[79];
                // Two bytes, big-endian, in hundredths: 14 and 66 give 14 << 8 | 66 = 3650, and
                // 3650 times 0.01 is 36.5.
                double temperature = ((data[10] << 8) | data[11]) * 0.01;
                BLog.d(TAG, "mntr reciv! hr = " + data[2] +",spo = " + data[3]
                        + ",bk = " + data[4] + ",dbp = " + data[7]
                        + ",sbp = " + data[8] + ",pow = " + data[9]
                        + ",tmp = " + temperature + ",time = " + timeCount);
                // Fields 2, 3, 7, 8 and 4 are passed in the constructor's order rather than frame
                // order, and the raw bytes between offsets 12 and 76 travel as one comma-separated
                // string.
                DataHandleManager.getInstance().addData(new MonitorDataBeans(temperature,
                        data[2], data[3], data[7],
                        data[8], data[4],
                        CommonUtils.setArrayToStringComma(byteData, 12, 76)));
            } else if (action != null && action.equals("ACTION_MONITOR_DATA_ACK")) {
                BLog.v(TAG, "monitorDataReceiver ack receive!");
                // The acknowledgement code sits at index 3 of the frame; a code matching none of
                // the three constants below is ignored.
                byte ack = intent.getByteArrayExtra("UART.EXTRA_DATA")[3];
                if (ack == Constant.ACK_STOP_MONITOR) {
                    BLog.d(TAG, "ack stop monitor");
                    LocalBroadcastManager.getInstance(MonitorService.this)
                            .sendBroadcast(new Intent(ACTION_MONITOR_STOP));
                } else if (ack == Constant.ACK_INVALID) {
                    BLog.d(TAG, "invalid monitor data! use last result!");
                    // After the list is cleared, notifyDataChange publishes whatever getResult
                    // still returns, which the log line calls the last result.
                    DataHandleManager.getInstance().clearDataList();
                    notifyDataChange();
                } else if (ack == Constant.ACK_VALID) {
                    BLog.d(TAG, "valid monitor data! analysis and upload");
                    // analysis fills the result that notifyDataChange then reads through
                    // getResult.
                    DataHandleManager.getInstance().analysis();
                    notifyDataChange();
                }
            }
        }
    };

    /**
     * Shared by the valid and invalid acknowledgement branches. A null result does nothing;
     * otherwise the three chart queues are filled before the show broadcast is sent, and the
     * upload runs last.
     */
    private void notifyDataChange() {
        final MonitorDataBeans result = DataHandleManager.getInstance().getResult();
        if (result != null) {
            ChartManager manager = ChartManager.getInstance(MonitorService.this);
            manager.offerInQueue(result.getHeartRate(), ChartManager.HEART_RATE_TYPE);
            manager.offerInQueue(result.getSpo(), ChartManager.SPO_TYPE);
            manager.offerInQueue(result.getTemperature(), ChartManager.TEMPERATURE_TYPE);
            LocalBroadcastManager.getInstance(MonitorService.this).sendBroadcast(new Intent(ACTION_MONITOR_DATA_SHOW));
            uploadMonitorResult(result);
        }
    }

    private void uploadMonitorResult(MonitorDataBeans result) {
        // A missing preUserId yields 0, and that 0 is still sent as the user id.
        int userId = SharedPrefsManager.getIntegerPreference(MonitorService.this, "preUserId", 0);
        Gson gson = new Gson();
        // Every field is sent as a string, and the timestamp is the upload time in milliseconds
        // rather than the sample time.
        final String jsonString = gson.toJson(new BluetoothDataReqBody(String.valueOf(userId), String.valueOf(result.getTemperature()),
                String.valueOf(result.getHeartRate()), String.valueOf(result.getSpo()),
                String.valueOf(result.getDiaPressure()), String.valueOf(result.getSysPressure()),
                String.valueOf(result.getMicroCir()), String.valueOf(System.currentTimeMillis()),
                result.getDatas()));
        // enqueue runs the request asynchronously; jsonString is captured so that a failed request
        // can be saved exactly as it was sent.
        RetrofitClient.getInstance().create(DataService.class)
                .postBluetoothData(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString))
                .enqueue(new RequestListener<BaseResponse>() {
                    @Override
                    protected void onSuccess(BaseResponse response) {
                        // an error code is a failed upload too
                        if (response.code != Constant.REQUEST_CODE_200) {
                            // Passes the code and message, joined with no separator, into the same
                            // failure path that saves the body.
                            onFailure(response.code + response.msg);
                            return;
                        }
                        BLog.d(TAG, "monitor data upload success!");
                    }

                    @Override
                    protected void onFailure(String msg) {
                        BLog.d(TAG, "monitor data upload failed! msg = " + msg);
                        // Each failed body is appended as one line to the failed-data file under
                        // the data directory; if the file cannot be opened, the body is dropped
                        // after a log line.
                        File file = FileUtils.openOrCreateFile(FileUtils.DATA_DIR + FileUtils.MAIN_DIR
                                + "/" + FileUtils.FAILED_BLUETOOTH_DATA_FILE);
                        if (file != null) {
                            FileUtils.writeLine(file, jsonString);
                        } else {
                            BLog.d(TAG, "write monitor upload failedData error!file is null");
                        }

                    }
                });
    }

    /**
     * Only the two GATT states are matched, so no other broadcast reaches bluetoothStatusReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("UART.ACTION_GATT_CONNECTED");
        return intentFilter;
    }

    /**
     * These are the two actions that monitorDataReceiver tells apart.
     */
    private static IntentFilter makeMonitorDataIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_MONITOR_DATA");
        intentFilter.addAction("ACTION_MONITOR_DATA_ACK");
        return intentFilter;
    }

    /**
     * Delivers the BluetoothService binder; the first start command of a session is sent from
     * here.
     */
    private class MyServiceConn implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BLog.v(TAG, "MyServiceConn bind");
            MonitorService.this.binder = (BluetoothService.BluetoothBinder) iBinder;
            // When the device is not yet connected, no command is sent; the flag set below lets
            // the UART.ACTION_GATT_CONNECTED handler send it later.
            if (MonitorService.this.binder.isConnect()) {
                byte[] time = CommonUtils.intToByteArray(0);
                final byte[] signal = new byte[7];
                signal[0] = Constant.START_MONITOR;
                for (int i = 3; i < signal.length; i++) {
                    signal[i] = time[i - 3];
                }
                MonitorService.this.binder.sendSignal(signal);
            }
            // The flag is set even without a connection; onDestroy is the only place in this class
            // that clears it.
            SharedPrefsManager.setBooleanPreference(MonitorService.this, "PREF_MONITOR", true);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Once this is null, the onDestroy check and the delayed reconnect send both skip
            // sending.
            MonitorService.this.binder = null;
        }
    }
}
