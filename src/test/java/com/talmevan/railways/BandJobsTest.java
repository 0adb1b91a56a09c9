package com.talmevan.railways;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.gson.JsonObject;
import com.talmevan.railways.manager.ChartManager;
import com.talmevan.railways.manager.DataHandleManager;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.DataService;
import com.talmevan.railways.network.request.model.BluetoothDataReqBody;
import com.talmevan.railways.service.BluetoothService;
import com.talmevan.railways.service.MonitorService;
import com.talmevan.railways.ui.BluetoothActivity;
import com.talmevan.railways.ui.CalendarActivity;
import com.talmevan.railways.ui.MonitorActivity;
import com.talmevan.railways.ui.UnbindActivity;
import com.talmevan.railways.ui.view.OfflineDataSyncDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import stubs.band.RailwayBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The band's jobs from MonitorActivity, against the band and server stand-ins. */
@RunWith(AppRunner.class)
public class BandJobsTest {
    private static final String MAC = "C0:FF:EE:00:11:22";
    private Application app;
    private RailwayBand band;
    private ServiceController<BluetoothService> bluetooth;
    /**
     * Holds the controllers of every screen opened through open, in order; pairing takes the last
     * one to pause and resume the scan screen.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        band = RailwayBand.install(app, MAC);
        DataHandleManager.getInstance().clearData(); // one per process: a fresh app has no results
        // ChartManager is one per process: free its live charts from screens other tests left open
        for (int type = 0xA1; type <= 0xA3; type++) {
            View chart = ChartManager.getInstance(app).getLineChart(type);
            if (chart.getParent() != null) ((ViewGroup) chart.getParent()).removeView(chart);
        }
    }

    @After
    public void tearDown() {
        // Screens go through pause, stop and destroy in lifecycle order; the service controller
        // exists only if startBluetoothService ran.
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        if (bluetooth != null) bluetooth.destroy();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** Creates BluetoothService as the phone does for the app's bind (a saved MAC connects at once). */
    private void startBluetoothService() {
        // Only create runs; the binder from onBind is registered with the shadow application, so a
        // bindService for this component connects to this instance.
        bluetooth = Robolectric.buildService(BluetoothService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), bluetooth.get().onBind(null));
    }

    /** A paired band, connected, notifying, its time sync (0x22) answered. */
    private MonitorActivity pairedMonitor() throws Exception {
        SharedPrefsManager.setStringPreference(app, "PREF_BLUETOOTH_MAC", MAC);
        startBluetoothService();
        MonitorActivity monitor = open(MonitorActivity.class, null);
        // Advances 1.2 s of looper time so the saved-MAC connection can go ahead, then waits until
        // the band has received 0x22; idle(0) then delivers the band's answer.
        idle(1200);
        band.awaitCommand(0x22);
        idle(0);
        return monitor;
    }

    private static void idle(long ms) {
        // idleFor runs tasks due within the given virtual time, while idle(0) runs only tasks that
        // are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue; the class is checked
        // before the screen is built from the intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** Logs the demo user in through LoginActivity; returns the user id. */
    private int login() throws Exception {
        AppRunner.login("13800000000", "123456");
        // A value of -1 means no user id was saved by the login.
        return SharedPrefsManager.getIntegerPreference(app, "preUserId", -1);
    }

    /**
     * Returns the server records whose date text equals one of the given millisecond values; the
     * same value listed twice would add a record twice.
     */
    private static List<JsonObject> recordsAt(int userId, long... ms) throws Exception {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject r : AppRunner.Server.get().records(userId)) {
            for (long t : ms) {
                if (r.get("date").getAsString().equals(String.valueOf(t))) found.add(r);
            }
        }
        return found;
    }

    private static ILineDataSet shownChart(MonitorActivity monitor) {
        ViewGroup layout = monitor.findViewById(R.id.chart_layout);
        // The first child of chart_layout is the chart currently shown, and data set 0 is the line
        // that is checked.
        return ((LineChart) layout.getChildAt(0)).getData().getDataSetByIndex(0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pairing() throws Exception {
        startBluetoothService();
        MonitorActivity monitor = open(MonitorActivity.class, null);
        monitor.findViewById(R.id.bluetooth_header_btn).performClick();
        BluetoothActivity scan = next(monitor, BluetoothActivity.class);
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        // The phone is reported with a stronger signal than the band and before it, yet the band
        // must still be listed first.
        shadowOf(phone).setName("Pixel"); // heard before the band, and louder
        for (LeScanCallback c : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            c.onLeScan(phone, -40, new byte[0]);
        }
        idle(RailwayBand.ADVERTISE_MS);
        RecyclerView list = scan.findViewById(R.id.bluetooth_list);
        // RecyclerView creates child rows only after measure and layout, so each check is preceded
        // by a layout pass.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View first = list.getChildAt(0);
        assertEquals(RailwayBand.NAME, ((TextView) first.findViewById(R.id.bluetooth_device_text)).getText().toString());
        assertEquals("Pixel", ((TextView) list.getChildAt(1).findViewById(R.id.bluetooth_device_text)).getText().toString());
        // the user leaves and comes back: the old rows are gone, a new scan lists the band again
        ActivityController<?> scanScreen = screens.get(screens.size() - 1);
        scanScreen.pause().stop();
        scanScreen.restart().resume();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Right after the screen returns, the number of child rows must equal the adapter's count,
        // so no rows from the old scan remain.
        assertEquals(list.getAdapter().getItemCount(), list.getChildCount()); // no row of the old scan
        idle(RailwayBand.ADVERTISE_MS);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The new scan lists only the band, because the phone was reported only once, to the first
        // scan.
        assertEquals(1, list.getAdapter().getItemCount());
        first = list.getChildAt(0);
        first.performClick();
        AppRunner.await(() -> scan.isFinishing());
        assertEquals(MAC, SharedPrefsManager.getStringPreference(app, "PREF_BLUETOOTH_MAC"));
        assertTrue(band.isConnected());

        // the link drops: the service's timer scan (every 5 s) finds the saved band again
        band.dropConnection();
        idle(0);
        assertFalse(band.isConnected());
        // Each round advances one advertising period, giving the service's periodic scan a chance
        // to find the band; await fails after 20 s of real time.
        AppRunner.await(() -> {
            idle(RailwayBand.ADVERTISE_MS);
            return band.isConnected();
        });

        // with a saved MAC the icon opens UnbindActivity: firmware version, then unbind
        band.setFirmware(1, 4, 2);
        // A MAC is now saved, so the same icon leads to UnbindActivity instead of the scan.
        monitor.findViewById(R.id.bluetooth_header_btn).performClick();
        UnbindActivity unbind = next(monitor, UnbindActivity.class);
        // The unbind screen asks for the version with 0x12, and setFirmware(1, 4, 2) is expected
        // to appear as "1.4.2".
        band.awaitCommand(0x12);
        idle(0);
        assertEquals("1.4.2", text(unbind, R.id.version_text));
        unbind.findViewById(R.id.unbind_btn).performClick();
        idle(0);
        assertEquals("", SharedPrefsManager.getStringPreference(app, "PREF_BLUETOOTH_MAC"));
        assertFalse(band.isConnected());
    }

    @Test
    public void liveMonitoring() throws Exception {
        int userId = login();
        MonitorActivity monitor = pairedMonitor();
        band.measure(75, 98, 36.6);
        monitor.findViewById(R.id.start_btn).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        // Started services are returned in order, so other service starts are skipped until
        // MonitorService is reached.
        while (!start.getComponent().getClassName().equals(MonitorService.class.getName())) {
            start = shadowOf(app).getNextStartedService();
        }
        // Robolectric does not run started services itself, so the service is created from the
        // captured intent.
        ServiceController<MonitorService> service = Robolectric.buildService(MonitorService.class, start).create();
        idle(0);
        band.awaitCommand(0x01);
        idle(0);
        assertTrue(band.isStreaming());
        // The start button's label switches while monitoring is running.
        assertEquals("结束", text(monitor, R.id.start_btn));

        // Count before the frames arrive, so the first new record sits at index records.size().
        List<JsonObject> records = AppRunner.Server.get().records(userId);
        idle(50 * RailwayBand.FRAME_MS); // 50 frames, then the band's 0xAA ack
        assertEquals("75.0", text(monitor, R.id.current_num));
        ILineDataSet hr = shownChart(monitor);
        // The chart's newest point carries the same heart rate as the number shown.
        assertEquals(75f, hr.getEntryForIndex(hr.getEntryCount() - 1).getY(), 0f);
        AppRunner.await(() -> AppRunner.Server.get().records(userId).size() > records.size());
        JsonObject r = AppRunner.Server.get().records(userId).get(records.size());
        assertEquals("75", r.get("heartRate").getAsString());
        assertEquals("98", r.get("bloodOxygen").getAsString());
        assertEquals("36.6", r.get("temperature").getAsString());

        // more results than the chart's 30 points: its last point stays the value shown
        for (int i = 1; i <= 31; i++) {
            band.measure(75 + i, 98, 36.6);
            idle(50 * RailwayBand.FRAME_MS);
        }
        hr = shownChart(monitor);
        // The text is parsed because it reads as a decimal such as "75.0".
        assertEquals(Float.parseFloat(text(monitor, R.id.current_num)), hr.getEntryForIndex(hr.getEntryCount() - 1).getY(), 0f);

        // the wearer stops on the band (0x55): monitoring ends; the service, stopped, sends 0x02
        band.sendStopAck();
        idle(0);
        // The label returns to its first text, and the app stops MonitorService; destroying the
        // service makes it send 0x02.
        assertEquals("开始", text(monitor, R.id.start_btn));
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        band.awaitCommand(0x02);
    }

    @Test
    public void offlineSync() throws Exception {
        int userId = login();
        // t0 is in seconds, while the server stores dates in milliseconds, so every lookup
        // multiplies by 1000.
        long t0 = 1500000000L;
        // Stores three offline records 300 s apart, each taken with its own readings.
        band.measure(70, 97, 36.4).addOfflineRecord(t0)
                .measure(80, 96, 36.8).addOfflineRecord(t0 + 300)
                .measure(90, 95, 37.1).addOfflineRecord(t0 + 600);
        MonitorActivity monitor = pairedMonitor();
        monitor.findViewById(R.id.sync_data_btn).performClick();
        OfflineDataSyncDialog dialog = (OfflineDataSyncDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        band.awaitCommand(0x25);
        idle(0);
        // The dialog reads 25 once the band has answered 0x25.
        assertEquals(25, dialog.getProgress());
        // Three sync gaps are enough for the dialog to close after the records arrive.
        idle(3 * RailwayBand.SYNC_GAP_MS);
        assertFalse(dialog.isShowing());
        band.awaitCommand(0x24); // clear the band's store
        idle(0);
        assertEquals(0, band.offlineRecords());
        // All three offline records reach the server, and the one at t0 keeps the first reading of
        // 70.
        AppRunner.await(() -> recordsAt(userId, t0 * 1000, (t0 + 300) * 1000, (t0 + 600) * 1000).size() == 3);
        assertEquals("70", recordsAt(userId, t0 * 1000).get(0).get("heartRate").getAsString());
        // the clear is followed by a 20 s pause of the write thread; cut it short for the time command
        sendThread().interrupt();
        band.awaitCommand(0x22);

        // the band service ends: its GATT client is closed with it
        Field f = BluetoothService.class.getDeclaredField("bluetoothGatt");
        f.setAccessible(true);
        BluetoothGatt gatt = (BluetoothGatt) f.get(bluetooth.get());
        bluetooth.destroy();
        bluetooth = null;
        assertTrue(shadowOf(gatt).isClosed());
    }

    /** BluetoothService's write thread. */
    private Thread sendThread() throws Exception {
        // The field name is used exactly as the service spells it; the write thread is the thread
        // of the handler's looper.
        Field f = BluetoothService.class.getDeclaredField("sendHanlder");
        f.setAccessible(true);
        return ((Handler) f.get(bluetooth.get())).getLooper().getThread();
    }

    @Test
    public void historyDay() throws Exception {
        int userId = login();
        Calendar day = Calendar.getInstance();
        // clear() zeroes every field, so zero is local midnight at the start of 23 July 2019.
        day.clear();
        day.set(2019, Calendar.JULY, 23);
        long zero = day.getTimeInMillis();
        DataService data = RetrofitClient.getInstance().create(DataService.class);
        // The chart holds 288 five-minute slots. 30 s falls in slot 0 (61) and 720000 ms = 12 min
        // in slot 2 (72), leaving slot 1 at 0. 86399000 ms falls in slot 287 (99), and the record
        // one second before midnight belongs to the day before.
        for (long[] v : new long[][]{{zero + 30000, 61}, {zero + 720000, 72}, {zero + 86399000, 99}, {zero - 1000, 50}}) {
            String json = new com.google.gson.Gson().toJson(new BluetoothDataReqBody(String.valueOf(userId), "36.5",
                    String.valueOf(v[1]), "97", "80", "120", "60", String.valueOf(v[0]), "1,2"));
            // execute() sends each record synchronously, so all four are stored before the screen
            // asks for the day.
            data.postBluetoothData(RequestBody.create(MediaType.parse("application/json"), json)).execute();
        }
        startBluetoothService();
        MonitorActivity monitor = open(MonitorActivity.class, null);
        monitor.findViewById(R.id.calendar_btn).performClick();
        CalendarActivity calendar = next(monitor, CalendarActivity.class);
        CalendarView view = calendar.findViewById(R.id.calendar_view);
        // The day is chosen by calling the listener directly, with a zero-based month; the
        // calendar screen then finishes.
        calendar.onSelectedDayChange(view, 2019, Calendar.JULY, 23);
        assertTrue(calendar.isFinishing());
        AppRunner.await(() -> shownChart(monitor).getEntryCount() == 288);
        ILineDataSet hr = shownChart(monitor);
        assertEquals(61f, hr.getEntryForIndex(0).getY(), 0f);
        assertEquals(0f, hr.getEntryForIndex(1).getY(), 0f);
        assertEquals(72f, hr.getEntryForIndex(2).getY(), 0f);
        assertEquals(99f, hr.getEntryForIndex(287).getY(), 0f);
        assertEquals("7月23日", text(monitor, R.id.header_text));

        // Cancelling the history view hides the button and shows the live 0xA1 chart again.
        monitor.findViewById(R.id.cancel_header_btn).performClick();
        idle(0);
        assertEquals(View.GONE, monitor.findViewById(R.id.cancel_header_btn).getVisibility());
        assertTrue(((ViewGroup) monitor.findViewById(R.id.chart_layout)).getChildAt(0) ==
                ChartManager.getInstance(app).getLineChart(0xA1));
    }

    @Test
    public void battery() throws Exception {
        band.setBattery(90);
        // The level set before pairing reaches the app in the answer to the time sync.
        MonitorActivity monitor = pairedMonitor(); // the time sync answer (0xAC) carries 90
        ImageView power = monitor.findViewById(R.id.power_header_btn);
        assertEquals(90, SharedPrefsManager.getIntegerPreference(app, "PREF_BATTERY", -1));
        // A level of 90 shows power_inner_6, 15 shows power_inner_2, and a dropped connection
        // replaces the level with the broken-link icon.
        assertEquals(R.drawable.power_inner_6, shadowOf(power.getDrawable()).getCreatedFromResId());
        band.setBattery(15); // 0xEA
        idle(0);
        assertEquals(15, SharedPrefsManager.getIntegerPreference(app, "PREF_BATTERY", -1));
        assertEquals(R.drawable.power_inner_2, shadowOf(power.getDrawable()).getCreatedFromResId());
        band.dropConnection();
        idle(0);
        assertEquals(R.drawable.icon_bluetooth_break, shadowOf(power.getDrawable()).getCreatedFromResId());
    }
}
