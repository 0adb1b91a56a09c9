/*
 * Shows whether the band linked through BluetoothService is connected, reports its firmware
 * version, and unbinds it. onCreate binds to the service. When the binding arrives and the band is
 * already connected, the status texts are filled in and system info is requested. While the screen
 * is started, two local broadcast receivers react to a new connection, requesting system info
 * after one second, and to the system-info reply, which sets the version text. Unbinding asks for
 * confirmation only when monitoring is on; the confirmed path also stops monitoring and closes the
 * screen.
 */
package com.talmevan.railways.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.service.BluetoothService;
import com.talmevan.railways.utils.BLog;
import com.talmevan.railways.utils.CommonUtils;

public class UnbindActivity extends BaseActivity {


    private final static String TAG = "UnbindActivity";
    private Button unbindBtn;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; each use outside
     * onServiceConnected checks for null first.
     */
    private BluetoothService.BluetoothBinder binder;
    private MyServiceConn serviceConn;
    private TextView equipTextView, statusTextView, versionTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbind);

        initView();

        serviceConn = new MyServiceConn();
        Intent intent = new Intent(this, BluetoothService.class);
        bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
    }

    private void initView() {
        equipTextView = findViewById(R.id.my_eq_text);
        statusTextView = findViewById(R.id.status_text);
        versionTextView = findViewById(R.id.version_text);
        unbindBtn = findViewById(R.id.unbind_btn);
        unbindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read at click time, so the dialog appears only if monitoring is on
                // at that moment.
                final boolean monitor = SharedPrefsManager.getBooleanPreference(UnbindActivity.this, "PREF_MONITOR", false);
                if (monitor) {
                    AlertDialog dialog = new AlertDialog.Builder(UnbindActivity.this)
                            .setTitle("提示")//设置对话框标题
                            .setMessage("正在进行监控，解绑将停止监控，确定解绑吗?")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {//添加返回按钮
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (binder != null) {
                                        // The stop-monitor signal is sent before gattDisconnect
                                        // below, so it is queued while the band is still
                                        // connected.
                                        binder.sendSignal(new byte[]{Constant.STOP_MONITOR});
                                    }
                                    // The monitor flag is cleared even when no binder is
                                    // available.
                                    SharedPrefsManager.setBooleanPreference(UnbindActivity.this, "PREF_MONITOR", false);

                                    if (binder != null) {
                                        binder.getService().gattDisconnect();
                                    } else {
                                        BLog.e(TAG, "bind bluetooth service failed!");
                                    }
                                    BLog.d(TAG, "unbind");
                                    SharedPrefsManager.setStringPreference(UnbindActivity.this, "PREF_BLUETOOTH_MAC", "");
                                    dialog.cancel();
                                    // Only this confirmed path closes the screen; the
                                    // non-monitoring branch below disconnects and clears the saved
                                    // address but stays open.
                                    finish();
                                }
                            }).create();
                    dialog.show();
                } else {
                    if (binder != null) {
                        binder.getService().gattDisconnect();
                    } else {
                        BLog.e(TAG, "bind bluetooth service failed!");
                    }
                    BLog.d(TAG, "unbind");
                    SharedPrefsManager.setStringPreference(UnbindActivity.this, "PREF_BLUETOOTH_MAC", "");
                }

            }
        });
    }

    /**
     * Registered in onStart for this one action only, so a connection made while the screen is
     * stopped is not reported here.
     */
    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BLog.v(TAG, "connectReceiver onReceive");
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("UART.ACTION_GATT_CONNECTED")) {
                    equipTextView.setText("Railway Band");
                    statusTextView.setText("已连接");
                    versionTextView.setText("正在检查");

                    // request the system info pack after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // binder is read when the Runnable runs, one second after posting, so
                            // a service disconnect in between skips the request.
                            if (binder != null) {
                                binder.sendSignal(new byte[]{Constant.GET_SYSTEM_INFO});
                            }
                        }
                    }, 1000);
                }
            }
        }
    };

    private BroadcastReceiver systemInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("ACTION_SYSTEM_DATA")) {
                    byte[] data = intent.getByteArrayExtra("UART.EXTRA_DATA");
                    // bytesToDecimal is given the array's full length.
                    int[] decimal = CommonUtils.bytesToDecimal(data, data.length);
                    // Fields 3 to 5 are joined with dots; for example, values 1, 2 and 7 give
                    // "1.2.7", so the array needs at least six entries.
                    String firmwareVer = decimal[3] + "." + decimal[4] + "." + decimal[5];
                    BLog.i(TAG, "SYSTEM_INFO PACK RECEIVE! firmware version = " + firmwareVer);
                    versionTextView.setText(firmwareVer);
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so both receivers are active only while the activity is started;
        // broadcasts sent while it is stopped are not queued for later.
        LocalBroadcastManager.getInstance(UnbindActivity.this).registerReceiver(connectReceiver,
                new IntentFilter("UART.ACTION_GATT_CONNECTED"));
        LocalBroadcastManager.getInstance(UnbindActivity.this).registerReceiver(systemInfoReceiver,
                new IntentFilter("ACTION_SYSTEM_DATA"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(UnbindActivity.this).unregisterReceiver(connectReceiver);
        LocalBroadcastManager.getInstance(UnbindActivity.this).unregisterReceiver(systemInfoReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (serviceConn != null) {
            // Matches the bindService call in onCreate; serviceConn is set there before binding,
            // so this branch runs whenever onCreate has completed.
            unbindService(serviceConn);
        }
        super.onDestroy();
    }

    private class MyServiceConn implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only because BluetoothService returns its BluetoothBinder from an
            // in-process bind.
            binder = (BluetoothService.BluetoothBinder) service;
            BLog.d(TAG, "MyServiceConn bind! is connect = " + binder.isConnect());
            if (binder.isConnect()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        equipTextView.setText("RailwayBand");
                        statusTextView.setText("已连接");
                        versionTextView.setText("正在检查");
                    }
                });
                // Unlike the connect receiver, this sends the request at once, since the band was
                // already connected before this binding.
                binder.sendSignal(new byte[]{Constant.GET_SYSTEM_INFO});
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's connection is lost unexpectedly, not after
            // unbindService, so this is the only place binder is reset.
            binder = null;
        }
    }



}
