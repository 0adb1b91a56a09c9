/*
 * Keeps a Bluetooth LE link to the band whose address is stored under PREF_BLUETOOTH_MAC, and
 * relays its data to the rest of the app as local broadcasts. Once connected, the service
 * discovers services, enables notifications on the TX characteristic and writes a time sync;
 * incoming packets are parsed in processBlueToothData, which reassembles 80-byte frames. Every
 * write passes through SendHanlder's thread, which also runs the sleep codes that hold writes
 * back. isConnect, set by the GATT callback, decides whether the 5-second timer task scans to
 * reconnect and whether binder clients may send.
 */
package com.talmevan.railways.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.utils.BLog;
import com.talmevan.railways.utils.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothService extends Service {
    private static final String TAG = "BluetoothService";
    /**
     * broadcast action
     */
    public static final String ACTION_GATT_CONNECTED = "UART.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "UART.ACTION_GATT_DISCONNECTED";
    /**
     * Key under which sendBluetoothDataBroadcast stores the raw bytes; receivers of the data
     * actions read them back with it.
     */
    public static final String ACTION_EXTRA_DATA = "UART.EXTRA_DATA";

    /**
     * One reassembled frame, such as four 20-byte notifications.
     */
    private static final int HEART_DATA_LENGTH = 80;

    /* action code */
    public static final int SEND_BLUETOOTH_DATA = 8000;
    /**
     * The two sleep codes block the send thread, so every write queued after them waits until the
     * sleep ends.
     */
    public static final int SLEEP_1_SECOND = 8001;
    public static final int SLEEP_20_SECOND = 8002;

    /**
     * Standard client characteristic configuration descriptor; writing it is what makes the
     * peripheral push notifications.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Service holding both data characteristics: RX is written by this app, and TX notifies data
     * back to it.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Current GATT client, replaced by gattConnect and read from the send thread through the weak
     * reference.
     */
    BluetoothGatt bluetoothGatt;
    /**
     * Runs the reconnect task; once cancelled in onDestroy, this Timer cannot be scheduled again.
     */
    private Timer timer = new Timer();
    /**
     * Moves characteristic writes, with their retries and sleeps, onto its own thread so that GATT
     * callbacks and the main thread never wait on them.
     */
    private SendHanlder sendHanlder;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder on each bind; every binder reaches this same service and its
        // isConnect flag.
        return new BluetoothBinder();
    }

    public static void Start(Context context){
        BLog.d(TAG,"BluetoothService start");
        // Starting the service, rather than only binding to it, keeps it running and reconnecting
        // after clients unbind.
        context.startService(new Intent(context,BluetoothService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // create handler thread
        HandlerThread handlerThread = new HandlerThread("com.talmevan.railways.SendHandler");
        // The thread has to be started before getLooper can supply a looper for the handler.
        handlerThread.start();
        sendHanlder = new SendHanlder(handlerThread.getLooper(), this);

        // get last connection mac addr
        if (bluetoothAdapter != null) {
            // Turns Bluetooth on without asking the user, so the saved band can be reached as soon
            // as the service starts.
            bluetoothAdapter.enable();
            String macString = SharedPrefsManager.getStringPreference(this, "PREF_BLUETOOTH_MAC");
            // Connects at once to the last saved band; a missing or empty address skips this step.
            // Either way the reconnect task then runs 5 s later and every 5 s after that.
            if (macString != null && !macString.equals("")) {
                gattConnect(macString);
            }
            //start task
            timer.schedule(task, 5 * 1000, 5 * 1000);
        } else {
            BLog.i(TAG, "bluetoothAdapter is null!");
            // Posted to the main looper, where the toast is shown after onCreate has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BluetoothService.this,"您的设备不支持蓝牙4.0，不能连接蓝牙设备",Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // stop reconnecting: a later BluetoothService would otherwise compete for the band
        timer.cancel();
        // Stops any scan the reconnect task left running, so its callback can no longer call
        // gattConnect.
        if (callback != null) {
            bluetoothAdapter.stopLeScan(callback);
        }
        // quitSafely lets messages that are already due finish before the send thread ends; writes
        // queued after that are dropped.
        sendHanlder.getLooper().quitSafely();
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        super.onDestroy();
    }

    /**
     * GATT callbacks arrive on a binder thread, so toasts and the delayed sync write are posted to
     * the main looper.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BLog.v(TAG, "onConnectionStateChange()");
            // A connected state with a failing status is ignored: isConnect stays false and the
            // timer keeps trying.
            if ((newState == BluetoothProfile.STATE_CONNECTED) && (status == BluetoothGatt.GATT_SUCCESS)) {
                // The result arrives in onServicesDiscovered, which enables notifications. Until
                // then the send thread finds no RX service and drops any write.
                gatt.discoverServices();
                BLog.d(TAG, "蓝牙连接");
                // send delay message
                Message delayMsg = new Message();
                delayMsg.what = BluetoothService.SLEEP_1_SECOND;
                sendHanlder.sendMessage(delayMsg);
                // send time sync signal
                int stampTime = (int) (System.currentTimeMillis()/1000);
                byte[] stampTimeBytes = CommonUtils.intToByteArray(stampTime);
                final byte[] signal = new byte[5];
                signal[0] = Constant.SYNC_TIME;
                for(int i = 1; i < signal.length; i++){
                    signal[i] = stampTimeBytes[i-1];
                }
                // delay to ensure enable notification descriptor effect.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeRXCharacteristic(signal);
                    }
                }, 1200);
                // 重置连接标志位
                isConnect = true;
                // 发送广播
                BLog.d(TAG, "send broadcast action = " + ACTION_GATT_CONNECTED);
                // Receivers get this only after isConnect is already true, so sendSignal calls
                // made in response go through.
                LocalBroadcastManager.getInstance(BluetoothService.this)
                        .sendBroadcast(new Intent(ACTION_GATT_CONNECTED));

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BluetoothService.this,"蓝牙连接成功",Toast.LENGTH_SHORT).show();
                    }
                });

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any disconnect, whatever its status, clears the flag so the timer task starts
                // scanning again. The client is closed here, so the next connection always comes
                // from a fresh connectGatt.
                BLog.d(TAG, "蓝牙断开! status = " + status);
                isConnect = false;
                gatt.close();
                // 发送广播
                BLog.d(TAG, "send broadcast action = " + ACTION_GATT_DISCONNECTED);
                LocalBroadcastManager.getInstance(BluetoothService.this)
                        .sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BLog.v(TAG, "ServicesDiscovered");
            // If discovery fails, notifications stay off until a later connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BLog.d(TAG, "enableTXNotification");
                enableTXNotification();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BLog.v(TAG, "onCharRead");
            // Reads go through the same parser as notifications; any exception from parsing is
            // printed and the packet is dropped.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    processBlueToothData(characteristic.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BLog.v(TAG, "onCharChanged");
            try {
                processBlueToothData(characteristic.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BLog.v(TAG, "onDescriptorWrite");
            // Only logged: nothing waits for this write, and the fixed delays above stand in for
            // that.
            super.onDescriptorWrite(gatt, descriptor, status);
        }
    };

    /** Temporary for major heart pac data*/
    private int position = 0;
    /**
     * position is the fill level of bufferData. It is reset on a frame header, when a frame
     * completes and on overshoot, and it is touched only from GATT callbacks.
     */
    private byte[] bufferData = new byte[HEART_DATA_LENGTH];
    /**
     * Action for the frame being filled: a header packet sets it, and continuation packets keep
     * it.
     */
    private String curDataType = "ACTION_MONITOR_DATA";

    /**
     * Packets of 19 bytes or more are treated as pieces of an 80-byte frame. Shorter packets are
     * single messages, chosen by their first byte, with some also checking the second.
     */
    private void processBlueToothData(byte[] data) {
        BLog.v(TAG, "ble data = " + Arrays.toString(data));
        byte head = data[0];
        if (data.length >= 19) {
                //Major data
                BLog.v(TAG, "data 20len. pos = " + position);
                // A packet whose first two bytes are both the same frame marker starts a new
                // frame, dropping any partial one.
                if (head == Constant.MONITOR_DATA && data[1] == Constant.MONITOR_DATA) {
                    BLog.v(TAG, "head = 0xa5");
                    curDataType = "ACTION_MONITOR_DATA";
                    position = 0;
                } else if (head == Constant.OFFLINE_DATA && data[1] == Constant.OFFLINE_DATA) {
                    BLog.v(TAG, "head = 0xad");
                    curDataType = "ACTION_OFFLINE_DATA";
                    position = 0;
                }
                // Bytes that would land past index 79 are discarded, so the copy stops at the end
                // of the buffer.
                for (int i = 0; i < data.length; i++) {
                    if(position + i >= HEART_DATA_LENGTH){
                        BLog.v(TAG,"overflow data");
                        break;
                    }
                    bufferData[position + i] = data[i];
                }
                // position grows by the whole packet length even when bytes were cut. Example:
                // 20+20+20+20 reaches exactly 80 and broadcasts. 20+20+20+19 leaves 79, and the
                // next 20-byte packet copies one byte and moves position to 99, which the reset
                // below drops without a broadcast.
                position += data.length;
                //check if receive completed
                if (position == HEART_DATA_LENGTH) {
                    // send broadcast: a copy, as delivery is later and the buffer is reused
                    sendBluetoothDataBroadcast(curDataType, bufferData.clone());
                    position = 0;
                } else if (position > HEART_DATA_LENGTH) {
                    // An overshoot discards the partial frame; the next packet, header or not,
                    // fills from index 0.
                    position = 0;
                }
        }else{
            //Minor data
            if (head == (byte) 0xee && data[1] == (byte) 0xee) {
                // The packet array itself is sent as the extra.
                sendBluetoothDataBroadcast("ACTION_MONITOR_DATA_ACK", data);
            } else if (head == Constant.TIME_RESULT) {
                // Bytes 2 to 5 are combined most significant first into the time the device
                // reports, which is only logged. Byte 1 is taken as the battery level.
                int[] check = CommonUtils.bytesToDecimal(data, data.length);
                int timestamp = check[2] << 24 | check[3] << 16 | check[4] << 8 | check[5] << 0;
                BLog.d(TAG,"time sync result = " + timestamp);
                // Byte.toString keeps the signed value, so stored levels range from -128 to 127.
                // The broadcast has no extra, so receivers read PREF_BATTERY.
                SharedPrefsManager.setIntegerPreference(BluetoothService.this,"PREF_BATTERY",Integer.parseInt(Byte.toString(data[1])));
                LocalBroadcastManager.getInstance(BluetoothService.this)
                        .sendBroadcast(new Intent("ACTION_BATTERY"));
            }else if(head == Constant.SYSTEM_INFO){
                // The packet array itself is sent as the extra.
                sendBluetoothDataBroadcast("ACTION_SYSTEM_DATA",data);
            }else if(head == Constant.BATTERY_INFO){
                // Stored and announced the same way as the battery byte of a time result.
                SharedPrefsManager.setIntegerPreference(BluetoothService.this,"PREF_BATTERY",Integer.parseInt(Byte.toString(data[1])));
                LocalBroadcastManager.getInstance(BluetoothService.this)
                        .sendBroadcast(new Intent("ACTION_BATTERY"));
            }else if (head == Constant.OFFLINE_DATA && data[1] == Constant.OFFLINE_DATA){
                // A short offline packet carries no record; receivers of the holder action get no
                // data.
                BLog.d(TAG,"offline data is blank! use last result");
                LocalBroadcastManager.getInstance(BluetoothService.this)
                        .sendBroadcast(new Intent("ACTION_OFFLINE_DATA_HOLDER"));
            }
        }
    }

    /**
     * Every data action carries its bytes under ACTION_EXTRA_DATA, delivered through
     * LocalBroadcastManager to receivers in this app.
     */
    private void sendBluetoothDataBroadcast(String action, byte[] data) {
        BLog.v(TAG, "ble brdcst! act = " + action + ",data = " + Arrays.toString(data));
        Intent intent = new Intent(action);
        intent.putExtra(ACTION_EXTRA_DATA, data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Called at start-up and from scan callbacks. Closing the old client first leaves only one
     * live callback set.
     */
    public void gattConnect(String macString) {
        BLog.d(TAG, "gattConnecting....");
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macString);
        if (device == null) {
            BLog.e(TAG, "get remote device failed!");
            return;
        }
        if (bluetoothGatt != null) {
            BLog.e(TAG, "bluetoothGatt closed");
            bluetoothGatt.close();
        }
        // autoConnect false makes one direct attempt; its outcome arrives in
        // onConnectionStateChange, and until isConnect becomes true the timer keeps scanning.
        bluetoothGatt = device.connectGatt(this, false, mGattCallback);
    }

    /**
     * Only requests the disconnect. The disconnected callback then closes the client and clears
     * isConnect, after which the timer reconnects unless the saved address has been cleared.
     */
    public void gattDisconnect(){
        BLog.d(TAG,"gattDisonnecting....");
        if(bluetoothGatt != null){
            bluetoothGatt.disconnect();
        }else{
            BLog.e(TAG,"bluetoothGatt is null");
        }
    }

    /**
     * Gives bound clients the service, its connection flag and access to the send thread.
     */
    public class BluetoothBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }

        public boolean isConnect() {
            return isConnect;
        }

        /**
         * When disconnected the bytes are dropped with only a log line; the caller gets no result
         * either way.
         */
        public void sendSignal(byte[] msg){
            if (isConnect) {
                BLog.d(TAG,"sending signal ! values = " + Arrays.toString(msg));
                writeRXCharacteristic(msg);
            } else {
                BLog.d(TAG, "send signal fail ! bluetooth is not connect.");
            }
        }

        /**
         * Queues a bare code on the send thread; the two sleep codes are the ones meant to arrive
         * this way.
         */
        public void sendMessage(int message) {
            Message msg = new Message();
            msg.what = message;
            sendHanlder.sendMessage(msg);
        }
    }

    /**
     * setCharacteristicNotification only routes notifications to this client; the CCCD write is
     * what asks the band to send them.
     */
    public void enableTXNotification() {
        BluetoothGattService RxService = bluetoothGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            BLog.e(TAG, "Rx service not found!");
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
        if (TxChar == null) {
            BLog.e(TAG, "Rx charateristic not found!");
            return;
        }
        bluetoothGatt.setCharacteristicNotification(TxChar, true);
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Never writes directly: the bytes are queued, so calls from any thread return at once, and
     * writes happen in call order behind any pending sleep.
     */
    public void writeRXCharacteristic(byte[] value) {
        Message msg = new Message();
        msg.what = BluetoothService.SEND_BLUETOOTH_DATA;
        msg.obj = value;
        sendHanlder.sendMessage(msg);
    }

    /**
     * Static, with a weak reference, so queued messages do not hold the service in memory.
     */
    private static class SendHanlder extends Handler {
        /**
         * Up to 10 retries after the first attempt, 100 ms apart, so one failing write can hold
         * the thread about one second.
         */
        private final int MAX_RETRY_TIMES = 10;
        private final WeakReference<BluetoothService> bluetoothServiceRef;

        public SendHanlder(Looper looper, BluetoothService service) {
            super(looper);
            bluetoothServiceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == BluetoothService.SEND_BLUETOOTH_DATA) {
                BLog.d(TAG, "SEND_BLUETOOTH_DATA msg receive");
                byte[] mValue = (byte[]) msg.obj;

                if (bluetoothServiceRef.get().bluetoothGatt == null) {
                    BLog.e(TAG, "BluetoothGatt is null");
                    return;
                }
                // The service is looked up again for each write, because gattConnect may have
                // replaced the client since the last one.
                BluetoothGattService RxService = bluetoothServiceRef.get().bluetoothGatt.getService(RX_SERVICE_UUID);
                if (RxService == null) {
                    BLog.e(TAG, "Rx service not found! in writeRxChar");
                    return;
                }
                BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
                if (RxChar == null) {
                    BLog.e(TAG, "Rx charateristic not found!");
                    return;
                }

                RxChar.setValue(mValue);
                int cnt = 0;
                boolean written;
                // writeCharacteristic returns false when the stack will not take the write now,
                // for example while another GATT operation is pending.
                while (!(written = bluetoothServiceRef.get().bluetoothGatt.writeCharacteristic(RxChar)) && cnt < MAX_RETRY_TIMES) {
                    cnt++;
                    BLog.e(TAG, "write characteristic failed! retrying ...");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // reset value before retrying
                    RxChar.setValue(mValue);
                }
                // After the last retry the bytes are dropped; nothing requeues them.
                if (!written) {
                    BLog.e(TAG, "sending bluetooth data failed! skip");
                } else {
                    BLog.i(TAG, "write characteristic success");
                }
            } else if (msg.what == BluetoothService.SLEEP_1_SECOND) {
                try {
                    BLog.d(TAG, "handler thread sleeping ... for 1 second");
                    // Blocks the thread, so writes queued during this second wait behind it.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == BluetoothService.SLEEP_20_SECOND) {
                try {
                    BLog.d(TAG, "handler thread sleeping ... for 20 seconds");
                    // Sent only through the binder; it blocks every queued write for 20 s.
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Timer task && Scan callback
     */
    private BluetoothAdapter.LeScanCallback callback = null;
    /**
     * volatile because GATT callbacks write it while the timer thread, scan callbacks and binder
     * callers read it.
     */
    private volatile boolean isConnect = false;
    /**
     * While disconnected, each tick replaces any running scan with a fresh one; ticks while
     * connected do nothing.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            final String macStr = SharedPrefsManager.getStringPreference(BluetoothService.this, "PREF_BLUETOOTH_MAC");
            // With no saved address there is nothing to reconnect to, so nothing is scanned.
            if (macStr == null || macStr.equals(""))
                return;
            if (!isConnect) {
                BLog.d(TAG, "reconnecting...");
                // Stops the previous tick's scan, so at most one scan callback is active.
                if (callback != null) {
                    bluetoothAdapter.stopLeScan(callback);
                }
                callback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        // Read again here because the address may have changed or been cleared
                        // since the scan started.
                        String savedMac = SharedPrefsManager.getStringPreference(BluetoothService.this, "PREF_BLUETOOTH_MAC");
                        if (savedMac == null || savedMac.equals("")) {
                            return;
                        }
                        // 已断开且MAC地址相同时，进行连接
                        if (!isConnect && device.getAddress().equals(savedMac)) {
                            BLog.d(TAG, "Reconnecting ! railwayband found !");
                            // Connects, then stops only this callback's scan; if the link does not
                            // come up, the next tick scans again.
                            gattConnect(savedMac);
                            bluetoothAdapter.stopLeScan(this);
                        }
                    }
                };
                // Matching is by address only, inside the callback, so the scan sees every nearby
                // device.
                bluetoothAdapter.startLeScan(callback);
            }
        }
    };
}
