/*
 * Drives the band pipeline under Robolectric in four ways. Raw GATT notifications are fed into
 * BluetoothService's private callback, and the local broadcasts it sends are recorded.
 * DataHandleManager's window is filled and analysed directly. MonitorActivity's history parser,
 * battery icon and offline-sync receiver are reached through reflection and broadcasts. setUp
 * creates a real BluetoothService, registers its binder for bind calls and clears the shared
 * DataHandleManager singleton. Two tests poll the failed-upload file under FileUtils.DATA_DIR with
 * AppRunner.await and delete it in a finally block.
 */
package com.talmevan.railways;

import android.app.Application;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.talmevan.railways.manager.DataHandleManager;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.response.model.HistoryResponseBody;
import com.talmevan.railways.service.BluetoothService;
import com.talmevan.railways.service.MonitorService;
import com.talmevan.railways.ui.MonitorActivity;
import com.talmevan.railways.ui.view.OfflineDataSyncDialog;
import com.talmevan.railways.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the band jobs: frame assembly, analysis, history slots, power icon, sync progress. */
@RunWith(AppRunner.class)
public class BandRulesTest {
    private Application app;
    /**
     * Created fresh in setUp and destroyed in tearDown; its binder is what binds to
     * BluetoothService receive in every test.
     */
    private ServiceController<BluetoothService> bluetooth;
    /**
     * Set only by monitor(), so it stays null in tests that never open the screen, which tearDown
     * checks before shutting it down.
     */
    private ActivityController<MonitorActivity> monitor;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        bluetooth = Robolectric.buildService(BluetoothService.class).create();
        // Makes a bind to BluetoothService's component receive this instance's own binder, so the
        // screens and MonitorService talk to the service the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), bluetooth.get().onBind(null));
        // DataHandleManager is a process-wide singleton; clearing it keeps data added by one test
        // out of the next test's analysis.
        DataHandleManager.getInstance().clearData();
    }

    @After
    public void tearDown() {
        // Runs the activity's pause, stop and destroy callbacks before the service it binds to is
        // destroyed.
        if (monitor != null) monitor.pause().stop().destroy();
        bluetooth.destroy();
    }

    /**
     * getDeclaredField searches only the object's runtime class, so a field inherited from a
     * superclass raises NoSuchFieldException here.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Fills 80 bytes counting up from seed, wrapped by the byte cast (seed 90 gives byte 79 the
     * value 169, stored as -87), then writes the head value into the first two bytes.
     */
    private static byte[] frame(int head, int seed) {
        byte[] f = new byte[80];
        for (int i = 0; i < f.length; i++) f[i] = (byte) (seed + i);
        f[0] = f[1] = (byte) head;
        return f;
    }

    @Test
    public void frameAssembly() throws Exception {
        // Each broadcast is logged as its action plus the byte extra when present, so the
        // assertion checks order and payload together.
        List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                byte[] d = intent.getByteArrayExtra(BluetoothService.ACTION_EXTRA_DATA);
                got.add(intent.getAction() + (d == null ? "" : " " + Arrays.toString(d)));
            }
        }, filter("ACTION_MONITOR_DATA", "ACTION_OFFLINE_DATA", "ACTION_MONITOR_DATA_ACK", "ACTION_SYSTEM_DATA",
                "ACTION_OFFLINE_DATA_HOLDER", "ACTION_BATTERY"));
        // Calls the service's private GATT callback directly with a null gatt, as if the band had
        // sent each chunk as a TX notification.
        BluetoothGattCallback gatt = (BluetoothGattCallback) field(bluetooth.get(), "mGattCallback");
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BluetoothService.TX_CHAR_UUID, 0, 0);
        // The expected list shows frames with head 0xA5 leave as ACTION_MONITOR_DATA and those
        // with head 0xAD as ACTION_OFFLINE_DATA, each once and only after all 80 bytes arrived.
        byte[] live = frame(0xA5, 10), offline = frame(0xAD, 50), next = frame(0xA5, 90);
        List<byte[]> chunks = new ArrayList<>();
        // Four 20-byte chunks assemble exactly one frame.
        for (int i = 0; i < 80; i += 20) chunks.add(Arrays.copyOfRange(live, i, i + 20));
        for (int i = 0; i < 80; i += 20) chunks.add(Arrays.copyOfRange(offline, i, i + 20));
        // Offsets run 0, 19, 38, 57, 76; the last copy ends at 95, and copyOfRange pads bytes 80
        // to 94 with zeros.
        for (int i = 0; i < 95; i += 19) chunks.add(Arrays.copyOfRange(live, i, i + 19)); // 95 > 80: dropped
        chunks.add(Arrays.copyOfRange(live, 0, 40)); // a head restarts the frame: this part is dropped
        for (int i = 0; i < 80; i += 20) chunks.add(Arrays.copyOfRange(next, i, i + 20));
        // The short messages that follow map by their first byte in the expected list: 0xEE to the
        // ack action, 0xEF to system data, a bare 0xAD pair to the offline holder, 0xAC to the
        // battery action with no byte extra.
        chunks.add(new byte[]{(byte) 0xEE, (byte) 0xEE, 0, (byte) 0xAA});
        chunks.add(new byte[]{(byte) 0xEF, 0, 0, 1, 4, 2});
        chunks.add(new byte[]{(byte) 0xAD, (byte) 0xAD});
        chunks.add(new byte[]{(byte) 0x12}); // too short: caught
        chunks.add(new byte[]{(byte) 0xAC, 100, 0, 0, 1, 2}); // time sync answer: battery 100
        for (byte[] c : chunks) {
            tx.setValue(c);
            gatt.onCharacteristicChanged(null, tx);
        }
        // Queued broadcasts reach the receiver only once the main looper is idled; anything still
        // queued would be missing from got.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(
                "ACTION_MONITOR_DATA " + Arrays.toString(live),
                "ACTION_OFFLINE_DATA " + Arrays.toString(offline),
                "ACTION_MONITOR_DATA " + Arrays.toString(next),
                "ACTION_MONITOR_DATA_ACK [-18, -18, 0, -86]",
                "ACTION_SYSTEM_DATA [-17, 0, 0, 1, 4, 2]",
                "ACTION_OFFLINE_DATA_HOLDER",
                "ACTION_BATTERY"), got);
        // The second byte of the 0xAC answer, 100, is also stored as PREF_BATTERY.
        assertEquals(100, SharedPrefsManager.getIntegerPreference(app, "PREF_BATTERY", -1));
        // A two-byte 0xEA message carries the level in its second byte and overwrites the stored
        // 100 with 7.
        tx.setValue(new byte[]{(byte) 0xEA, 7});
        gatt.onCharacteristicChanged(null, tx);
        assertEquals(7, SharedPrefsManager.getIntegerPreference(app, "PREF_BATTERY", -1));
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter f = new IntentFilter();
        for (String a : actions) f.addAction(a);
        return f;
    }

    /**
     * Every bean carries the same four-sample waveform string, so the joined result string below
     * is easy to count.
     */
    private static MonitorDataBeans bean(double temp, int hr, int spo, int dia, int sys, int micro) {
        return new MonitorDataBeans(temp, hr, spo, dia, sys, micro, "100,120,140,120");
    }

    @Test
    public void analysis() {
        // The same singleton setUp cleared, so the window starts empty.
        DataHandleManager m = DataHandleManager.getInstance();
        // the median window over distinct heart rates; out-of-range values are dropped first
        int[] hr = {60, 60, 70, 80, 90, 41, 161};
        int[] dia = {80, 80, 80, 80, 80, 39, 151};
        int[] sys = {120, 120, 120, 120, 120, 69, 181};
        double[] temp = {36.5, 36.6, 36.5, 36.5, 36.5, 9.5, 40.5};
        // SpO2 cycles 95, 96, 97 through i % 3; the micro value is a fixed 60.
        for (int i = 0; i < hr.length; i++) m.addData(bean(temp[i], hr[i], 95 + i % 3, dia[i], sys[i], 60));
        m.analysis();
        MonitorDataBeans r = m.getResult();
        assertEquals(72, r.getHeartRate());
        assertEquals(80, r.getDiaPressure());
        assertEquals(120, r.getSysPressure());
        assertEquals(97, r.getSpo());
        assertEquals(36.6, r.getTemperature(), 1e-9);
        // The raw strings of all seven beans are joined, including the two whose vital values were
        // out of range, giving seven copies.
        assertEquals("100,120,140,120,100,120,140,120,100,120,140,120,100,120,140,120,100,120,140,120,"
                + "100,120,140,120,100,120,140,120", r.getDatas());

        // no valid heart rate or SpO2: those fields take the window's mean, the window averages in
        m.addData(bean(37.5, 30, 70, 90, 130, 50));
        m.analysis();
        r = m.getResult();
        assertEquals(72, r.getHeartRate());
        assertEquals(97, r.getSpo());
        assertEquals(83, r.getDiaPressure()); // (80 + 80 + 90) / 3
        // The expected value weighs the earlier 36.6 twice and the new 37.5 once: (73.2 + 37.5) /
        // 3 is about 36.9.
        assertEquals((36.6 * 2 + 37.5) / 3, r.getTemperature(), 1e-9);

        // sensor taken off (every raw value the same): the window empties, no result is made up
        m.addData(new MonitorDataBeans(36.5, 70, 97, 80, 120, 60, "100,100,100"));
        m.addData(new MonitorDataBeans(36.5, 70, 97, 80, 120, 60, "90,90"));
        m.analysis();
        assertNull(m.getResult());

        // the first result after that has no heart rate: it is dropped, not filled in
        m.addData(bean(36.5, 0, 98, 80, 120, 60));
        m.analysis();
        assertNull(m.getResult());
    }

    /**
     * setup() runs create, start and resume; the controller is kept so tearDown can take the
     * screen down.
     */
    private MonitorActivity monitor() {
        monitor = Robolectric.buildActivity(MonitorActivity.class).setup();
        return monitor.get();
    }

    /**
     * Only date, heart rate, SpO2 and temperature are set; the date is epoch milliseconds written
     * as a string.
     */
    private static HistoryResponseBody record(long date, int hr) {
        HistoryResponseBody b = new HistoryResponseBody();
        b.date = String.valueOf(date);
        b.heartRate = String.valueOf(hr);
        b.bloodOxygen = "97";
        b.temperature = "36.5";
        return b;
    }

    @Test
    public void historySlots() throws Exception {
        MonitorActivity a = monitor();
        // parseHistoryData is private, so it is reached by reflection with the list as its only
        // argument.
        Method parse = MonitorActivity.class.getDeclaredMethod("parseHistoryData", List.class);
        parse.setAccessible(true);
        Calendar c = Calendar.getInstance();
        // clear() zeroes every time field, so zero is local midnight of that day.
        c.clear();
        c.set(2020, Calendar.MARCH, 8);
        // A slot is 300000 ms, five minutes, and 288 slots cover exactly 24 hours.
        long zero = c.getTimeInMillis(), slot = 300000;
        // unsorted, as the first record's day is the day shown
        List<HistoryResponseBody> list = new ArrayList<>(Arrays.asList(record(zero + 2 * slot + 120000, 72),
                record(zero + 2 * slot, 70), record(zero - 1, 50), record(zero + 30000, 61),
                record(zero + 3 * slot - 1, 74), record(zero + 3 * slot, 80), record(zero + 288 * slot - 1, 99),
                record(zero + 288 * slot, 40)));
        parse.invoke(a, list);
        float[] hr = (float[]) field(a, "hrHistoryData");
        float[] want = new float[288];
        // Worked placement: zero + 30000 lies 30 s into slot 0. zero + 3·slot − 1 lies inside slot
        // 2, which already holds 70 from the record at exactly 2·slot, so 74 and 72 are not kept.
        // zero − 1 and zero + 288·slot fall outside the day and leave no mark.
        want[0] = 61;
        want[2] = 70; // the slot's first record
        want[3] = 80;
        // zero + 288·slot − 1 is the day's last millisecond, so it lands in the final index 287.
        want[287] = 99;
        assertArrayEquals(want, hr, 0f);
        // SpO2 and temperature use the same slot index as heart rate.
        assertEquals(97f, ((float[]) field(a, "spoHistoryData"))[3], 0f);
        assertEquals(36.5f, ((float[]) field(a, "tmpHistoryData"))[3], 0f);
        // an empty day clears the last one
        parse.invoke(a, new ArrayList<HistoryResponseBody>());
        assertArrayEquals(new float[288], (float[]) field(a, "hrHistoryData"), 0f);
    }

    @Test
    public void powerLevels() {
        MonitorActivity a = monitor();
        ImageView icon = new ImageView(a);
        // Each row is a stored level and the icon expected. 0–10 gives inner_1, 11–20 inner_2,
        // 21–40 inner_3, 41–60 inner_4, 61–80 inner_5 and 81–100 inner_6. The last two rows rely
        // on order, since the icon stays at the inner_6 left by level 100.
        int[][] levels = {{0, R.drawable.power_inner_1}, {10, R.drawable.power_inner_1}, {11, R.drawable.power_inner_2},
                {20, R.drawable.power_inner_2}, {21, R.drawable.power_inner_3}, {40, R.drawable.power_inner_3},
                {41, R.drawable.power_inner_4}, {60, R.drawable.power_inner_4}, {61, R.drawable.power_inner_5},
                {80, R.drawable.power_inner_5}, {81, R.drawable.power_inner_6}, {100, R.drawable.power_inner_6},
                {101, R.drawable.power_inner_6}, {-1, R.drawable.power_inner_6}}; // out of range: unchanged
        for (int[] l : levels) {
            // The expected icon follows the preference, so the level is written before each
            // showPower call.
            SharedPrefsManager.setIntegerPreference(a, "PREF_BATTERY", l[0]);
            a.showPower(icon, true);
            assertEquals("level " + l[0], l[1], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // With false the stored level is not shown; the disconnected icon replaces it.
        a.showPower(icon, false);
        assertEquals(R.drawable.icon_bluetooth_break, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void offlineRecords() throws Exception {
        MonitorActivity a = monitor();
        // Uploads that failed are kept here, one line each, and read back with
        // FileUtils.readlines.
        File failed = new File(FileUtils.DATA_DIR + FileUtils.MAIN_DIR + "/" + FileUtils.FAILED_BLUETOOTH_DATA_FILE);
        shadowOf(Looper.getMainLooper()).idle(); // the app's start has emptied the file
        // Both are live references, so the loop's assertions see the state left by each
        // synchronous broadcast.
        OfflineDataSyncDialog dialog = (OfflineDataSyncDialog) field(a, "syncDialog");
        List<?> queued = (List<?>) field(a, "reqDatalist");
        // {total, current, progress %, records queued}; an end frame (total 0 here) uploads and
        // empties the queue; each sync's first record is analysed and queued
        int[][] frames = {{3, 1, 25, 1}, {3, 3, 75, 2}, {0, 0, 75, 0}, {1, 1, 50, 1}, {0, 0, 50, 0}, {1, 1, 50, 1}};
        // Worked rows: a three-record sync shows 25 % at record 1 and 75 % at record 3. An end
        // frame leaves progress where it was and drops the queue to 0. A one-record sync shows 50
        // %.
        for (int[] k : frames) {
            byte[] f = frame(0xAD, 3);
            f[2] = 75; // heart rate
            f[3] = 97; // SpO2
            // Byte 5 holds the record total, byte 6 the current record, and byte 9 is set only on
            // end frames.
            f[5] = (byte) k[0];
            f[6] = (byte) k[1];
            f[9] = (byte) (k[0] == 0 ? 1 : 0);
            // sendBroadcastSync delivers before returning, so no looper idle is needed between
            // frames.
            LocalBroadcastManager.getInstance(a).sendBroadcastSync(
                    new Intent("ACTION_OFFLINE_DATA").putExtra(BluetoothService.ACTION_EXTRA_DATA, f));
            assertEquals("progress at " + k[1] + " of " + k[0], k[2], dialog.getProgress());
            assertEquals("queued at " + k[1] + " of " + k[0], k[3], queued.size());
        }
        // nobody is logged in (user 0): the server refuses both uploads, so both are kept
        try {
            // Two end frames give two lines; the third sync never ends, and its record is still
            // queued when the loop finishes.
            AppRunner.await(() -> failed.exists() && FileUtils.readlines(failed).size() == 2);
            // Each line is a JSON array of records; the first has userId "0" and heartRate "75",
            // taken from byte 2.
            assertTrue(FileUtils.readlines(failed).get(0).matches("\\[\\{\"userId\":\"0\",.*\"heartRate\":\"75\".*\\},\\{.*\\}\\]"));
        } finally {
            // Removed even when the wait or the match fails.
            failed.delete();
        }
    }

    /** The band service's binding lost: taps and broadcasts leave it alone. */
    @Test
    public void noBandServiceBinder() throws Exception {
        // the band reconnects while monitoring, after MonitorService's binding was lost
        SharedPrefsManager.setBooleanPreference(app, "PREF_MONITOR", true);
        // Created while PREF_MONITOR is true, so the connect broadcast below arrives during
        // monitoring.
        ServiceController<MonitorService> service = Robolectric.buildService(MonitorService.class).create();
        MonitorActivity a = monitor();
        // Reports a disconnect of BluetoothService to every connection the shadow application has
        // bound.
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            c.onServiceDisconnected(new ComponentName(app, BluetoothService.class));
        }
        // Delivered synchronously while no binder is held; an exception here would fail the test.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(BluetoothService.ACTION_GATT_CONNECTED));
        service.destroy();

        // With no binder the start button answers with the not-connected toast.
        a.findViewById(R.id.start_btn).performClick();
        assertEquals("蓝牙未连接", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.sync_data_btn).performClick();
        // The sync button also answers with a toast, the second one shown.
        assertEquals(2, ShadowToast.shownToastCount());
        // The battery broadcast must also be handled without a binder; reaching the end without an
        // exception is the check.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("ACTION_BATTERY"));
    }

    @Test
    public void failedUploadIsKept() throws Exception {
        Field retrofit = RetrofitClient.class.getDeclaredField("instance");
        retrofit.setAccessible(true);
        String server = System.getProperty("railways.server");
        int closed;
        // Port 0 lets the system pick a free loopback port; closing the socket at the end of the
        // try leaves nothing listening there.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        File file = new File(FileUtils.DATA_DIR + FileUtils.MAIN_DIR + "/" + FileUtils.FAILED_BLUETOOTH_DATA_FILE);
        ServiceController<MonitorService> service = Robolectric.buildService(MonitorService.class).create();
        shadowOf(Looper.getMainLooper()).idle(); // the app's start has emptied the file
        System.setProperty("railways.server", "http://127.0.0.1:" + closed + "/app"); // the server is unreachable
        // Nulls RetrofitClient's static instance after the address changes; the finally block does
        // the same after restoring it.
        retrofit.set(null, null);
        try {
            // an invalid-data ack (0x66) still uploads the last result
            DataHandleManager.getInstance().addData(bean(36.5, 72, 97, 80, 120, 60));
            // One valid bean is enough for analysis to produce the result the ack then uploads.
            DataHandleManager.getInstance().analysis();
            // sendBroadcast does not deliver at once, so the await below polls until the file has
            // a line.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_MONITOR_DATA_ACK")
                    .putExtra(BluetoothService.ACTION_EXTRA_DATA, new byte[]{(byte) 0xEE, (byte) 0xEE, 0, 0x66}));
            AppRunner.await(() -> file.exists() && !FileUtils.readlines(file).isEmpty());
            List<String> lines = FileUtils.readlines(file);
            assertEquals(1, lines.size());
            // The single line is one JSON object, not an array as in the offline uploads, with
            // userId "0" and a numeric heartRate and date.
            assertTrue(lines.get(0), lines.get(0).matches("\\{\"userId\":\"0\",.*\"heartRate\":\"\\d+\".*\"date\":\"\\d+\".*"));
        } finally {
            System.setProperty("railways.server", server);
            retrofit.set(null, null);
            service.destroy();
            file.delete();
        }
    }
}
