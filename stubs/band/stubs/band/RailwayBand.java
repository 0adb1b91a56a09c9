// Stand-in for the RailwayBand, the Bluetooth LE wristband the app pairs with. It plays the band's
// side through Robolectric's Bluetooth shadows: advertises to LE scans, accepts connectGatt, offers
// the UART service (RX written by the app, TX notified to it) and answers the app's commands with
// TX notifications posted on the main looper, measuring what the test tells it to measure.
package stubs.band;

import static org.robolectric.Shadows.shadowOf;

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
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class RailwayBand {
    public static final String NAME = "RailwayBand";
    public static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Advertising interval, live frame interval, gap between offline frames (main looper time). */
    public static final long ADVERTISE_MS = 1000, FRAME_MS = 1000, SYNC_GAP_MS = 100;
    private static final int RSSI = -60, FRAMES_PER_ACK = 50;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final byte[] scanRecord;
    private final List<byte[]> received = new ArrayList<>();
    private final List<byte[]> records = new ArrayList<>();

    private volatile BluetoothGatt gatt; // the app's link, null while disconnected (the band then advertises)
    private BluetoothGattCallback app;
    private boolean notifying, streaming, sensorOff;
    private int heartRate = 72, spo2 = 97, microCirculation = 60, diastolic = 80, systolic = 120, temperature = 3660;
    private int battery = 80, ackCode = 0xAA, frames, wave;
    private int[] firmware = {1, 0, 0};
    private long startTime;

    /** Puts a band at mac in range of the phone (Bluetooth LE on) and starts advertising. */
    public static RailwayBand install(Context context, String mac) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return new RailwayBand(adapter, mac);
    }

    private RailwayBand(BluetoothAdapter adapter, String mac) {
        this.adapter = adapter;
        device = adapter.getRemoteDevice(mac); // the shadow adapter caches it, so the app gets this one
        shadowOf(device).setName(NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
        service.addCharacteristic(new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        // advertising data: flags, complete local name
        scanRecord = new byte[5 + NAME.length()];
        scanRecord[0] = 2; scanRecord[1] = 0x01; scanRecord[2] = 0x06;
        scanRecord[3] = (byte) (NAME.length() + 1); scanRecord[4] = 0x09;
        System.arraycopy(NAME.getBytes(), 0, scanRecord, 5, NAME.length());
        main.post(advertise);
    }

    // ---- what the test asks the band to measure / hold ----

    public RailwayBand measure(int heartRate, int spo2, double temperature) {
        return measure(heartRate, spo2, microCirculation, diastolic, systolic, temperature);
    }

    public RailwayBand measure(int heartRate, int spo2, int microCirculation, int diastolic, int systolic, double temperature) {
        this.heartRate = heartRate; this.spo2 = spo2; this.microCirculation = microCirculation;
        this.diastolic = diastolic; this.systolic = systolic; this.temperature = (int) Math.round(temperature * 100);
        return this;
    }

    /** Sensor off the skin: raw values all equal. */
    public RailwayBand sensorOff(boolean off) { sensorOff = off; return this; }

    /** Ack code after each 50 live frames: 0xAA valid (default), 0x66 invalid. */
    public RailwayBand setAckCode(int code) { ackCode = code; return this; }

    /** Sets the level; while connected the band reports it at once (0xEA). */
    public RailwayBand setBattery(int level) {
        battery = level;
        send((byte) 0xEA, (byte) level);
        return this;
    }

    public RailwayBand setFirmware(int major, int minor, int patch) { firmware = new int[]{major, minor, patch}; return this; }

    /** Stores what the band measures now as an offline record taken at epochSeconds. */
    public RailwayBand addOfflineRecord(long epochSeconds) { records.add(frame(0xAD, epochSeconds)); return this; }

    public int offlineRecords() { return records.size(); }

    /** The wearer stops monitoring on the band: ack 0x55, streaming ends. */
    public void sendStopAck() {
        streaming = false;
        send((byte) 0xEE, (byte) 0xEE, (byte) 0, (byte) 0x55);
    }

    /** Link loss (band out of range): the app sees STATE_DISCONNECTED; the band advertises again. */
    public void dropConnection() {
        BluetoothGatt g = gatt;
        if (g == null) return;
        shadowOf(g).notifyDisconnection(device.getAddress());
        if (gatt == g) linkLost();
    }

    public boolean isConnected() { return gatt != null; }

    public boolean isStreaming() { return streaming; }

    public BluetoothDevice device() { return device; }

    /**
     * Waits (real time, the app writes from its own handler thread) until the app has written a
     * command starting with code, and returns it; the reply is then queued on the main looper.
     */
    public byte[] awaitCommand(int code) {
        long end = System.currentTimeMillis() + 10000;
        synchronized (received) {
            while (true) {
                for (Iterator<byte[]> it = received.iterator(); it.hasNext(); ) {
                    byte[] c = it.next();
                    if ((c[0] & 0xFF) == code) { it.remove(); return c; }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("band got no command 0x" + Integer.toHexString(code));
                try { received.wait(left); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
        }
    }

    // ---- radio ----

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (gatt == null) {
                List<BluetoothAdapter.LeScanCallback> scanners;
                try { // the app may start a scan from its timer thread meanwhile
                    scanners = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
                } catch (ConcurrentModificationException e) {
                    scanners = new ArrayList<>();
                }
                for (BluetoothAdapter.LeScanCallback c : scanners) c.onLeScan(device, RSSI, scanRecord);
            }
            main.postDelayed(this, ADVERTISE_MS);
        }
    };

    /** ShadowBluetoothDevice calls this inside connectGatt, with the app's callback already set. */
    private void onConnectGatt(final BluetoothGatt g) {
        gatt = g;
        notifying = false;
        app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new Relay(app)); // sees the app's writes, then passes them on
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(tx);
        main.post(() -> { if (gatt == g) shadowOf(g).notifyConnection(device.getAddress()); });
    }

    private void linkLost() {
        gatt = null;
        notifying = streaming = false;
        main.removeCallbacks(stream);
    }

    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) { this.app = app; }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) linkLost();
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (g == gatt && d.getUuid().equals(CCCD)) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (g == gatt && c.getUuid().equals(RX) && c.getValue() != null && c.getValue().length > 0) {
                final byte[] cmd = c.getValue().clone();
                main.post(() -> { if (g == gatt) handle(cmd); });
                synchronized (received) { received.add(cmd); received.notifyAll(); }
            }
            app.onCharacteristicWrite(g, c, status);
        }
    }

    // ---- protocol ----

    private void handle(byte[] cmd) {
        switch (cmd[0] & 0xFF) {
            case 0x22: // time sync: battery and the echoed time
                send((byte) 0xAC, (byte) battery, at(cmd, 1), at(cmd, 2), at(cmd, 3), at(cmd, 4));
                break;
            case 0x12: // system info
                send((byte) 0xEF, (byte) 0, (byte) 0, (byte) firmware[0], (byte) firmware[1], (byte) firmware[2]);
                break;
            case 0x01: // start monitoring from time count [3..6]
                startTime = (at(cmd, 3) & 0xFFL) << 24 | (at(cmd, 4) & 0xFF) << 16 | (at(cmd, 5) & 0xFF) << 8 | (at(cmd, 6) & 0xFF);
                frames = 0;
                streaming = true;
                main.removeCallbacks(stream);
                main.postDelayed(stream, FRAME_MS);
                break;
            case 0x02:
                streaming = false;
                main.removeCallbacks(stream);
                break;
            case 0x25:
                sync();
                break;
            case 0x24:
                records.clear();
                break;
            default:
        }
    }

    private static byte at(byte[] a, int i) { return i < a.length ? a[i] : 0; }

    private final Runnable stream = new Runnable() {
        @Override
        public void run() {
            if (!streaming || gatt == null) return;
            byte[] f = frame(0xA5, startTime + frames * FRAME_MS / 1000);
            f[9] = (byte) battery;
            sendFrame(f);
            if (++frames % FRAMES_PER_ACK == 0) send((byte) 0xEE, (byte) 0xEE, (byte) 0, (byte) ackCode);
            main.postDelayed(this, FRAME_MS);
        }
    };

    /** Each record, total [5] and 1-based current [6], then an end frame with [9] = 1. */
    private void sync() {
        final int total = records.size();
        if (total == 0) send((byte) 0xAD, (byte) 0xAD); // blank store
        for (int i = 0; i < total; i++) {
            final byte[] f = records.get(i).clone();
            f[5] = (byte) total;
            f[6] = (byte) (i + 1);
            main.postDelayed(() -> sendFrame(f), i * SYNC_GAP_MS);
        }
        final byte[] end = new byte[80];
        end[0] = end[1] = (byte) 0xAD;
        end[5] = end[6] = (byte) total;
        end[9] = 1;
        main.postDelayed(() -> sendFrame(end), total * SYNC_GAP_MS);
    }

    private byte[] frame(int head, long time) {
        byte[] f = new byte[80];
        f[0] = f[1] = (byte) head;
        f[2] = (byte) heartRate; f[3] = (byte) spo2; f[4] = (byte) microCirculation;
        f[7] = (byte) diastolic; f[8] = (byte) systolic;
        f[10] = (byte) (temperature >> 8); f[11] = (byte) temperature;
        for (int i = 0; i < 64; i++) { // pulse wave; flat when the sensor is off
            f[12 + i] = (byte) (sensorOff ? 100 : 100 + 40 * Math.sin((wave + i) * Math.PI / 16));
        }
        wave += 5;
        for (int i = 0; i < 4; i++) f[76 + i] = (byte) (time >> (24 - 8 * i));
        return f;
    }

    private void sendFrame(byte[] f) {
        for (int i = 0; i < f.length; i += 20) send(Arrays.copyOfRange(f, i, i + 20));
    }

    private void send(byte... value) {
        BluetoothGatt g = gatt;
        if (g == null || !notifying) return;
        tx.setValue(value);
        app.onCharacteristicChanged(g, tx);
    }
}
