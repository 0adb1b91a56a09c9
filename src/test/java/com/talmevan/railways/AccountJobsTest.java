/*
 * Robolectric tests, run under AppRunner, that drive the app's screens as a user would and then
 * check the app's shared preferences and the records of the StubServer returned by
 * AppRunner.Server.get(). Screens are opened with open, which builds, starts and resumes an
 * activity and drains the main looper. Clicks lead to asynchronous Retrofit calls, so every check
 * that depends on a reply goes through await, which advances the looper clock while it polls. The
 * helpers at the end make accounts directly through UserInfoService, log in through the launcher
 * screen, and read back fields and preferences.
 */
package com.talmevan.railways;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talmevan.railways.app.RailwayApplication;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.UserInfoService;
import com.talmevan.railways.network.request.model.GetVerificationReqBody;
import com.talmevan.railways.network.request.model.ModifyInformReqBody;
import com.talmevan.railways.network.request.model.SignUpReqBody;
import com.talmevan.railways.service.BluetoothService;
import com.talmevan.railways.ui.ForgetPassActivity;
import com.talmevan.railways.ui.LoginActivity;
import com.talmevan.railways.ui.MainActivity;
import com.talmevan.railways.ui.MineActivity;
import com.talmevan.railways.ui.SetupActivity;
import com.talmevan.railways.ui.UserInformationActivity;
import com.talmevan.railways.utils.BLog;
import com.talmevan.railways.utils.DateUtils;
import com.talmevan.railways.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App start, accounts, own information, log out and log upload on the server stand-in. */
@RunWith(AppRunner.class)
public class AccountJobsTest {

    /**
     * An account the server already has: appStart reads its id and logIn signs in with password
     * 123456 without creating it first.
     */
    static final String DEMO = "13800000000";
    /**
     * The folder where BLog keeps its daily log files.
     */
    static final String LOG_DIR = FileUtils.DATA_DIR + FileUtils.MAIN_DIR + FileUtils.LOG_DIR;
    /**
     * The file of monitor records whose upload failed; appStart seeds it with one line.
     */
    static final String FAILED = FileUtils.DATA_DIR + FileUtils.MAIN_DIR + "/" + FileUtils.FAILED_BLUETOOTH_DATA_FILE;

    @Test
    public void appStart() throws Exception {
        StubServer server = AppRunner.Server.get();
        RailwayApplication app = (RailwayApplication) RuntimeEnvironment.getApplication();
        // The first service the application started is BluetoothService.
        assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(app.getmQueue());
        // written before the work onCreate posted runs (on the first idle)
        int id = server.user(DEMO).get("id").getAsInt();
        // One hour back; the same value is later looked for, as a string, among the server's
        // records for this user.
        long date = System.currentTimeMillis() - 3600_000L;
        // One JSON object per line with every value as a string, in the form the failed-data file
        // holds.
        String line = "{\"userId\":\"" + id + "\",\"heartRate\":\"71\",\"bloodOxygen\":\"98\",\"temperature\":\"36.5\",\"date\":\"" + date + "\"}";
        Files.write(new File(FAILED).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8));
        // A log name for the previous day: the BLog prefix, that day's local midnight in
        // milliseconds, then a device suffix.
        String old = BLog.DEBUG_LOG_PRE + DateUtils.getZeroTimestampToday(date - 86400_000L) + "_dev_imei";
        new File(LOG_DIR).mkdirs();
        Files.write(new File(LOG_DIR, old).toPath(), "old day".getBytes(StandardCharsets.UTF_8));

        // Both pieces of start-up work must finish: the old log appears in storage under
        // railway_log/, and the failed record reaches the server with its date unchanged.
        await(() -> server.ossObject("railway_log/" + old) != null
                && server.records(id).stream().anyMatch(r -> r.get("date").getAsString().equals(String.valueOf(date))));
        assertEquals("old day", new String(server.ossObject("railway_log/" + old), StandardCharsets.UTF_8));
        // Once resent, the line is gone from the failed-data file, which reads as length 0.
        assertEquals(0, new File(FAILED).length());

        // the phone-state permission refused (Android 10 and later): the start still gets a device id
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setReadPhoneStatePermission(false);
        try {
            // With the permission refused, getDeviceId_2 yields the text "null" instead of
            // throwing.
            assertEquals("null", app.getDeviceId_2());
        } finally {
            // Restored in finally so that a failed assertion still leaves the permission granted.
            phone.setReadPhoneStatePermission(true);
        }
    }

    @Test
    public void logIn() throws Exception {
        LoginActivity a = open(launcher());
        // With both fields empty, login only shows a toast.
        a.findViewById(R.id.login).performClick();
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        type(a, R.id.idValue, DEMO);
        a.findViewById(R.id.login).performClick();
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(a, R.id.passValue, "654321");
        a.findViewById(R.id.login).performClick();
        // A wrong password can only be detected from the server's reply, so this waits for the
        // error toast.
        await(() -> "请求失败：密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // Two toasts came from local checks and one from the rejected request.
        assertEquals(3, ShadowToast.shownToastCount()); // the empty fields sent nothing
        assertNull(shadowOf(a).getNextStartedActivity());

        type(a, R.id.passValue, "123456");
        a.findViewById(R.id.login).performClick();
        // A successful login opens MainActivity and finishes the login screen.
        assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());
        assertTrue(a.isFinishing());
        JsonObject user = AppRunner.Server.get().user(DEMO);
        // Login stores the user's id, mobile, unit name, position and token, and the expected
        // values are read back from the server's own user record.
        assertEquals(user.get("id").getAsInt(), SharedPrefsManager.getIntegerPreference(a, "preUserId", -1));
        assertEquals(DEMO, pref("preMobile"));
        assertEquals(user.get("mechanismName").getAsString(), pref("preMechanismName"));
        assertEquals(user.get("position").getAsString(), pref("prePosition"));
        assertFalse(pref("preToken").isEmpty());
        AppRunner.assertNotLogged(pref("preToken"));
    }

    @Test
    public void signUp() throws Exception {
        String mobile = "13900000003";
        LoginActivity login = open(launcher());
        login.findViewById(R.id.signUp).performClick();
        UserInformationActivity u = open(started(login));
        Spinner business = u.findViewById(R.id.spinner_business), part = u.findViewById(R.id.spinner_part),
                position = u.findViewById(R.id.spinner_profession);
        // Spinner rows come from the server, so the test waits for 3 unit rows and 5 position rows
        // before choosing.
        await(() -> business.getCount() == 3 && position.getCount() == 5);
        select(business, 1);
        select(part, 2);
        select(position, 2);
        type(u, R.id.nameValue, "李娜");
        u.findViewById(R.id.sex_girl).performClick();
        type(u, R.id.idcardValue, "110101199203040028");
        type(u, R.id.usercodeValue, "CW0042");
        type(u, R.id.phoneValue, mobile);
        type(u, R.id.passValue, "pw3333");
        u.findViewById(R.id.get_verification).performClick();
        // The test does not guess the code; it reads the one the server issued for this mobile
        // through codeFor.
        await(() -> AppRunner.Server.get().codeFor(mobile) != null);
        type(u, R.id.verificationValue, AppRunner.Server.get().codeFor(mobile));
        u.findViewById(R.id.confirm).performClick();
        // Registration closes the screen; the toast is checked only after that.
        await(u::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());

        // The new account can log in, and the names stored match the rows picked above.
        assertEquals(MainActivity.class.getName(), logIn(mobile, "pw3333").getComponent().getClassName());
        assertEquals("李娜", pref("preUserName"));
        assertEquals("北京车务段", pref("preMechanismName"));
        assertEquals("货运车间", pref("preDepartmentName"));
        assertEquals("调度员", pref("prePosition"));
    }

    @Test
    public void ownInformation() throws Exception {
        String mobile = "13900000004";
        account(mobile, "pw4444");
        // The account is made through the API, then logged in, so MineActivity has a user to show.
        logIn(mobile, "pw4444");
        MineActivity mine = open(new Intent(RuntimeEnvironment.getApplication(), MineActivity.class));
        mine.findViewById(R.id.information).performClick();
        UserInformationActivity u = open(started(mine));
        assertEquals("王芳", text(u, R.id.nameValue));
        assertTrue(((RadioButton) u.findViewById(R.id.sex_girl)).isChecked());
        assertEquals("北京机务段", text(u, R.id.businessValue));
        assertEquals("检修车间", text(u, R.id.partValue));
        assertEquals("检修工", text(u, R.id.professionValue));
        assertEquals(mobile, text(u, R.id.phoneValue));

        u.findViewById(R.id.confirm).performClick();
        // The first confirm click switches the screen to editing, which the button's new text
        // shows; the spinners are then filled from the server.
        assertEquals("保存", text(u, R.id.confirm));
        Spinner business = u.findViewById(R.id.spinner_business), position = u.findViewById(R.id.spinner_profession);
        await(() -> business.getCount() == 3 && position.getCount() == 5);
        select(business, 2);
        select(u.findViewById(R.id.spinner_part), 1);
        select(position, 4);
        // The second confirm click saves, and both the preferences and the server record take the
        // new codes and names.
        u.findViewById(R.id.confirm).performClick();
        await(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("BJGWD", pref("preMechanismCode"));
        assertEquals("北京工务段", pref("preMechanismName"));
        assertEquals("BJGWD-QS", pref("preDepartmentCode"));
        assertEquals("桥隧车间", pref("preDepartmentName"));
        assertEquals("线路工", pref("prePosition"));
        JsonObject user = AppRunner.Server.get().user(mobile);
        assertEquals("BJGWD-QS", user.get("departmentCode").getAsString());
        assertEquals("线路工", user.get("position").getAsString());
    }

    @Test
    public void forgotPassword() throws Exception {
        String mobile = "13900000005";
        account(mobile, "old555");
        LoginActivity login = open(launcher());
        login.findViewById(R.id.forget).performClick();
        ForgetPassActivity f = open(started(login));
        type(f, R.id.mobileValue, mobile);
        f.findViewById(R.id.get_verification).performClick();
        await(() -> AppRunner.Server.get().codeFor(mobile) != null);
        type(f, R.id.verificationValue, AppRunner.Server.get().codeFor(mobile));
        type(f, R.id.passValue, "new555");
        f.findViewById(R.id.resetPass).performClick();
        await(f::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());

        // The old password now fails: logIn returns null because no screen started, only a toast.
        assertNull(logIn(mobile, "old555"));
        assertEquals("请求失败：密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), logIn(mobile, "new555").getComponent().getClassName());
    }

    @Test
    public void logOut() throws Exception {
        String mobile = "13900000019";
        account(mobile, "pw1919");
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = open(logIn(mobile, "pw1919"));
        String token = pref("preToken");
        // the phone lists the band service BluetoothService.Start started
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BluetoothService.class);
        // The shadow ActivityManager now lists BluetoothService as running, so a logout check for
        // the running service finds it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        shadowOf(app).clearStartedServices();

        // The way to log out: the title bar's left button opens MineActivity, and its setup entry
        // opens SetupActivity.
        main.findViewById(R.id.title_left).performClick();
        MineActivity mine = open(started(main));
        mine.findViewById(R.id.setup).performClick();
        SetupActivity setup = open(started(mine));
        setup.findViewById(R.id.logout).performClick();
        assertEquals(LoginActivity.class.getName(), started(setup).getComponent().getClassName());
        // Logging out finishes all three screens and opens the login screen.
        assertTrue(main.isFinishing() && mine.isFinishing() && setup.isFinishing());
        assertEquals("", pref("preToken"));
        assertEquals("", pref("preMechanismName"));
        // The default of 0 passed here means that reading -1 proves -1 was written.
        assertEquals(-1, SharedPrefsManager.getIntegerPreference(app, "preUserId", 0));
        assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // the server ended the session
        ModifyInformReqBody body = new ModifyInformReqBody(token, AppRunner.Server.get().user(mobile).get("id").getAsInt(),
                "BJJWD", "BJJWD-JX", "检修工");
        // A request carrying the old token gets code 401.
        assertEquals(401, RetrofitClient.getInstance().create(UserInfoService.class).modifyInformation(json(body)).execute().body().code);
    }

    @Test
    public void mineLogUpload() throws Exception {
        MineActivity mine = open(new Intent(RuntimeEnvironment.getApplication(), MineActivity.class));
        View title = mine.findViewById(R.id.titleBar);
        // This gesture on the title bar brings up a dialog, and its positive button starts the
        // upload checked below.
        title.performLongClick();
        for (int i = 0; i < 6; i++) {
            title.performClick();
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Today's log name is the prefix, today's local midnight and an underscore, and exactly
        // one such file must exist.
        String today = BLog.DEBUG_LOG_PRE + DateUtils.getZeroTimestampToday(System.currentTimeMillis()) + "_";
        File[] logs = new File(LOG_DIR).listFiles((dir, name) -> name.startsWith(today));
        assertEquals(1, logs.length);
        await(() -> AppRunner.Server.get().ossObject("railway_log/" + logs[0].getName()) != null);
        // The uploaded bytes are the log itself, which holds the application's start-up entry.
        assertTrue(new String(AppRunner.Server.get().ossObject("railway_log/" + logs[0].getName()), StandardCharsets.UTF_8)
                .contains("app onCreate!info"));
    }

    // ---- helpers ----

    /** The MAIN/LAUNCHER intent, found through the package manager as the phone's launcher does. */
    static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is built from the manifest, so a launcher other than LoginActivity makes the
        // casts in the tests fail.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Creates, starts and resumes the activity the intent names. */
    static <A extends Activity> A open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
        A a = Robolectric.buildActivity(type, intent).setup().get();
        // Drains work that was posted during creation before the test touches the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Waits for the activity to start another one and returns its intent. */
    static Intent started(Activity a) throws Exception {
        // A one-element array lets the lambda hand the found intent back.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in through the launcher screen; the intent it starts, or null once the server answered otherwise. */
    static Intent logIn(String mobile, String password) throws Exception {
        // The toast count is taken before the click, so that either a started screen or any new
        // toast ends the wait.
        int toasts = ShadowToast.shownToastCount();
        LoginActivity a = open(launcher());
        type(a, R.id.idValue, mobile);
        type(a, R.id.passValue, password);
        a.findViewById(R.id.login).performClick();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null || ShadowToast.shownToastCount() > toasts);
        // After a failure toast, next[0] is still null.
        return next[0];
    }

    /** An account made the way the sign-up screen makes one (verification code, then register). */
    static void account(String mobile, String password) throws Exception {
        UserInfoService s = RetrofitClient.getInstance().create(UserInfoService.class);
        // Code 246810 is registered for the mobile through testVerify, and sign-up then uses that
        // same code; both calls must answer 200.
        assertEquals(200, s.testVerify(json(new GetVerificationReqBody(mobile, "246810"))).execute().body().code);
        // The staff code is "JW" plus the last four digits of the 11-digit mobile, so each mobile
        // gets its own.
        assertEquals(200, s.signUp(json(new SignUpReqBody("王芳", "JW" + mobile.substring(7), password,
                "110101199001010022", "女", mobile, "BJJWD", "BJJWD-JX", "检修工", "246810"))).execute().body().code);
    }

    static RequestBody json(Object body) {
        // Gson turns the request object into a JSON body sent as UTF-8.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(body));
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String pref(String key) {
        return SharedPrefsManager.getStringPreference(RuntimeEnvironment.getApplication(), key);
    }

    /** Picks a spinner row as a user would; the screen's listener runs on the next layout. */
    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AppRunner.await that also moves the main looper clock on, for work posted with a delay. */
    static void await(Callable<Boolean> condition) throws Exception {
        AppRunner.await(() -> {
            // Each poll moves the main looper clock 100 ms before checking, so ten polls cover one
            // 1000 ms OssUtils retry.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }
}
