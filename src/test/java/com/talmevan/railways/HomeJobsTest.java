/*
 * Runs the home, article, notification and evaluation screens end to end under AppRunner, whose
 * stub server answers the app's requests, and checks what the user would see. Most tests log in
 * through LoginActivity first. Each test clicks views and then starts the activity from the intent
 * the click produced, since Robolectric only records the intent. Expected data comes from the
 * server's seed file, patched the same way the server patches it, and paging is checked from the
 * screens' log lines. Asynchronous work is awaited with AppRunner.await or by idling the main
 * looper; the evaluation tests read back the results the server stored for the user.
 */
package com.talmevan.railways;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.service.BluetoothService;
import com.talmevan.railways.service.MusicPlayService;
import com.talmevan.railways.ui.ArticleActivity;
import com.talmevan.railways.ui.DataActivity;
import com.talmevan.railways.ui.EvaluationActivity;
import com.talmevan.railways.ui.EvaluationDescActivity;
import com.talmevan.railways.ui.EvaluationListActivity;
import com.talmevan.railways.ui.EvaluationResultActivity;
import com.talmevan.railways.ui.LoginActivity;
import com.talmevan.railways.ui.MainActivity;
import com.talmevan.railways.ui.MedicalActivity;
import com.talmevan.railways.ui.MineActivity;
import com.talmevan.railways.ui.MonitorActivity;
import com.talmevan.railways.ui.MusicPlayActivity;
import com.talmevan.railways.ui.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class HomeJobsTest {
    /**
     * The phone number of the account the tests log in with.
     */
    private static final String MOBILE = "13800000000";

    // ---- home screen ----

    @Test
    public void homeTilesTitleBarAndTabs() throws Exception {
        login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row holds the tile, the URL string its article must load and the title string
        // shown.
        int[][] articles = {{R.id.home_read, R.string.article_url_heart, R.string.home_read},
                {R.id.home_investigation, R.string.article_url_diaocha, R.string.home_investigation},
                {R.id.home_decompression, R.string.article_url_decompression, R.string.home_decompression}};
        for (int[] t : articles) {
            Activity a = open(main, t[0], ArticleActivity.class);
            assertEquals(main.getString(t[1]), shadowOf(web(a)).getLastLoadedUrl());
            assertEquals(main.getString(t[2]), title(a));
        }
        assertEquals(main.getString(R.string.home_evaluation), title(open(main, R.id.home_evaluation, EvaluationListActivity.class)));
        // the music and monitor screens bind their services as a phone would
        ServiceController<MusicPlayService> music = bindable(MusicPlayService.class);
        ServiceController<BluetoothService> band = bindable(BluetoothService.class);
        try {
            assertEquals(main.getString(R.string.home_sleep), title(open(main, R.id.home_sleep, MusicPlayActivity.class)));
            open(main, R.id.title_left, MineActivity.class);
            open(main, R.id.title_right, NotificationActivity.class);

            // footer: each tab screen replaces the current one and highlights its own tab
            Activity monitor = open(main, R.id.monitor_layout, MonitorActivity.class);
            // Opening a tab finishes the screen it came from; the home screen is checked here, the
            // other tab screens below.
            assertTrue(main.isFinishing());
            assertTab(monitor, R.id.monitor_text);
            Activity data = open(monitor, R.id.data_layout, DataActivity.class);
            assertTab(data, R.id.data_text);
            Activity medical = open(data, R.id.medicalcare_layout, MedicalActivity.class);
            assertTab(medical, R.id.medicalcare_text);
            assertTab(open(medical, R.id.homepage_layout, MainActivity.class), R.id.homepage_text);
            assertTrue(monitor.isFinishing() && data.isFinishing() && medical.isFinishing());
        } finally {
            // Destroyed in finally so a failed assertion still tears both services down.
            music.destroy();
            band.destroy();
        }
    }

    // ---- articles ----

    @Test
    public void articleLoadsAndBridgeHandsUserInfo() throws Exception {
        login();
        // The first seeded notification's URL, with {media} already replaced.
        String url = seed("notifications").get(0).get("url").getAsString();
        // Type 7 is the notification article, titled notification_list.
        ArticleActivity a = article(7, url);
        WebView web = web(a);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(a.getString(R.string.notification_list), title(a));
        // The page's JavaScript object named "contact"; its methods are called by reflection
        // through call().
        Object bridge = shadowOf(web).getJavascriptInterface("contact");
        // Starting a page at the article's own URL is what lets getUserInfo answer; the next test
        // shows it returns null before any page starts.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        int userId = SharedPrefsManager.getIntegerPreference(a, "preUserId", -1);
        String token = SharedPrefsManager.getStringPreference(a, "preToken");
        // Worked form: user 12 with token "t" gives {"userId":12,"token":"t"}, the id unquoted.
        assertEquals("{\"userId\":" + userId + ",\"token\":\"" + token + "\"}", call(bridge, "getUserInfo"));

        // tokenExpired ends the login: the token becomes empty, the stored user id becomes -1,
        // LoginActivity starts and the article finishes.
        call(bridge, "tokenExpired", 1);
        // The reset is polled for rather than checked straight after the call.
        AppRunner.await(() -> "".equals(SharedPrefsManager.getStringPreference(a, "preToken")));
        assertEquals(-1, SharedPrefsManager.getIntegerPreference(a, "preUserId", 0));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void articleTitlePerTypeAndUserInfoOnlyForItsOrigin() throws Exception {
        login();
        // Types 4 to 8 map in order to the titles below.
        int[] types = {4, 5, 6, 7, 8};
        int[] titles = {R.string.home_read, R.string.home_decompression, R.string.medical_health,
                R.string.notification_list, R.string.home_investigation};
        String url = "https://www.server.example/app/article/heart.html";
        for (int i = 0; i < types.length; i++) {
            ArticleActivity a = article(types[i], url);
            assertEquals(a.getString(titles[i]), title(a));
        }
        // A fresh activity on which no page has started yet.
        ArticleActivity a = article(4, url);
        WebView web = web(a);
        Object bridge = shadowOf(web).getJavascriptInterface("contact");
        assertNull(call(bridge, "getUserInfo"));
        // Each differs from the allowed origin in one part only: port, scheme or host.
        String[] others = {"https://www.server.example:8443/app/x.html", "http://www.server.example/app/x.html",
                "https://evil.example/app/article/heart.html"};
        for (String other : others) {
            shadowOf(web).getWebViewClient().onPageStarted(web, other, null);
            assertNull(other, call(bridge, "getUserInfo"));
        }
        // An upper-case host with another path still matches, so the check ignores host case and
        // path.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://WWW.server.example/app/article/other.html", null);
        assertTrue(String.valueOf(call(bridge, "getUserInfo")).contains("\"token\""));
        // the page's own title replaces the type's one
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "页面标题");
        assertEquals("页面标题", title(a));
    }

    // ---- notifications and refused lists ----

    @Test
    public void notificationsPageInAndOpenArticle() throws Exception {
        login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity n = open(main, R.id.title_right, NotificationActivity.class);
        RecyclerView list = n.findViewById(R.id.recycleView);
        List<JsonObject> all = seed("notifications");
        // the list at its bottom asks for the next page until the server's last one
        AppRunner.await(() -> list.getAdapter().getItemCount() == all.size());
        layout();
        // Exactly pages 1 and 2 are asked for, and the screen logs its end-of-list line after the
        // last.
        assertEquals("[1, 2]", pagesAsked("NotificationActivity").toString());
        assertTrue(logged("NotificationActivity", "没有更多消息列表了"));
        for (int i = 0; i < all.size(); i++) {
            assertEquals(all.get(i).get("title").getAsString(), rowText(list, i, R.id.titleText));
        }
        // The click's intent carries article type 7 and row 5's URL, which the article then loads.
        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        Intent i = shadowOf(n).getNextStartedActivity();
        assertEquals(7, i.getIntExtra("articleType", 0));
        ArticleActivity a = Robolectric.buildActivity(ArticleActivity.class, i).setup().get();
        assertEquals(all.get(5).get("url").getAsString(), shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void refusedListCallsShowTheEmptyView() throws Exception {
        // 403 (another user's id with this token): list hidden, still logged in
        int userId = login();
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefsManager.setIntegerPreference(app, "preUserId", userId + 1);
        Activity n = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        AppRunner.await(() -> n.findViewById(R.id.nothing).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, n.findViewById(R.id.scrollView).getVisibility());
        // The toast shows the server's refusal message, and the token is kept.
        assertEquals("请求失败：无权访问其他用户的数据", ShadowToast.getTextOfLatestToast());
        assertFalse(SharedPrefsManager.getStringPreference(app, "preToken").isEmpty());

        // 401 (a token the server no longer knows): list hidden and back at login
        SharedPrefsManager.setIntegerPreference(app, "preUserId", userId);
        SharedPrefsManager.setStringPreference(app, "preToken", "ended");
        Activity e = Robolectric.buildActivity(EvaluationListActivity.class,
                new Intent(app, EvaluationListActivity.class).putExtra("questionType", 3)).setup().get();
        AppRunner.await(() -> e.findViewById(R.id.nothing).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, e.findViewById(R.id.scrollView).getVisibility());
        assertEquals(0, ((RecyclerView) e.findViewById(R.id.recycleView)).getAdapter().getItemCount());
        // A 401 clears the token and starts LoginActivity.
        assertEquals("", SharedPrefsManager.getStringPreference(app, "preToken"));
        assertEquals(LoginActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- evaluations ----

    @Test
    public void evaluationFromListToResult() throws Exception {
        int userId = login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity list = open(main, R.id.home_evaluation, EvaluationListActivity.class);
        RecyclerView rv = list.findViewById(R.id.recycleView);
        List<JsonObject> gauges = seed("gauges");
        // Waits for all seeded gauges, which again takes pages 1 and 2.
        AppRunner.await(() -> rv.getAdapter().getItemCount() == gauges.size());
        layout();
        assertEquals("[1, 2]", pagesAsked("EvaluationListActivity").toString());
        assertTrue(logged("EvaluationListActivity", "没有更多了"));
        assertEquals(gauges.get(5).get("name").getAsString(), rowText(rv, 5, R.id.titleText));
        // The first gauge is opened; its name and description fill the description screen.
        JsonObject gauge = gauges.get(0);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity desc = Robolectric.buildActivity(EvaluationDescActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals(gauge.get("name").getAsString(), ((TextView) desc.findViewById(R.id.title)).getText().toString());
        assertEquals(gauge.get("description").getAsString(), ((TextView) desc.findViewById(R.id.desc)).getText().toString());
        desc.findViewById(R.id.start).performClick();
        EvaluationActivity eva = Robolectric.buildActivity(EvaluationActivity.class, shadowOf(desc).getNextStartedActivity()).setup().get();
        TextView question = eva.findViewById(R.id.question);
        // the gauge's four questions, answered 没有, 很轻 (躯体化) and 严重, 偏重 (抑郁)
        AppRunner.await(() -> question.getText().length() > 0);
        List<String> texts = new ArrayList<>();
        // Flattens every symptom's questions in order; the total shown must equal their count.
        gauge.getAsJsonArray("symptoms").forEach(x -> x.getAsJsonObject().getAsJsonArray("questions").forEach(q -> texts.add(q.getAsString())));
        assertEquals(String.valueOf(texts.size()), ((TextView) eva.findViewById(R.id.total)).getText().toString());
        int[] picks = {0, 1, 4, 3};
        for (int q = 0; q < picks.length; q++) {
            assertEquals(texts.get(q), question.getText().toString());
            // Submit stays hidden until every question is answered.
            assertEquals(View.GONE, eva.findViewById(R.id.submit).getVisibility());
            answer(eva, picks[q]);
        }
        eva.findViewById(R.id.submit).performClick();
        // The screen finishes after submitting; its next intent opens the result screen.
        AppRunner.await(eva::isFinishing);
        Activity result = Robolectric.buildActivity(EvaluationResultActivity.class, shadowOf(eva).getNextStartedActivity()).setup().get();
        // The newest result the stub server stored for this user is what the result screen must
        // show.
        List<JsonObject> results = AppRunner.Server.get().results(userId);
        JsonObject r = results.get(results.size() - 1);
        assertEquals(1, r.get("gaugeId").getAsInt());
        assertEquals(r.get("gaugeResult").getAsString(), ((TextView) result.findViewById(R.id.all_text)).getText().toString());
        assertTrue(r.get("gaugeResult").getAsString().contains("3.0"));
        layout();
        RecyclerView symptoms = result.findViewById(R.id.recycleView);
        assertEquals(2, symptoms.getAdapter().getItemCount());
        // Expected levels per symptom row; each also equals the server's symptomLevel followed by
        // 级.
        String[] levels = {"1级", "4级"};
        for (int i = 0; i < 2; i++) {
            JsonObject s = r.getAsJsonArray("symptomReports").get(i).getAsJsonObject();
            assertEquals(s.get("symptomName").getAsString(), rowText(symptoms, i, R.id.itemName));
            assertEquals(levels[i], rowText(symptoms, i, R.id.itemLevel));
            assertEquals(s.get("symptomLevel").getAsInt() + "级", levels[i]);
        }
    }

    @Test
    public void eachQuestionTakesOneAnswer() throws Exception {
        int userId = login();
        Application app = RuntimeEnvironment.getApplication();
        EvaluationActivity eva = Robolectric.buildActivity(EvaluationActivity.class,
                new Intent(app, EvaluationActivity.class).putExtra("gaugeId", 6)).setup().get();
        TextView question = eva.findViewById(R.id.question);
        AppRunner.await(() -> question.getText().length() > 0);
        RecyclerView answers = eva.findViewById(R.id.answerRecyclerView);
        layout();
        // a second tap before the next question shows is not taken
        tap(option(answers, 2));
        layout();
        // After the first tap the options stay unclickable until the next question shows, so the
        // tap below is not taken.
        assertFalse(option(answers, 0).isClickable());
        tap(option(answers, 0));
        // After 200 ms the progress shows question 2 and the options are clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("2", ((TextView) eva.findViewById(R.id.progress)).getText().toString());
        layout();
        assertTrue(option(answers, 0).isClickable());
        tap(option(answers, 4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        eva.findViewById(R.id.submit).performClick();
        AppRunner.await(eva::isFinishing);
        List<JsonObject> results = AppRunner.Server.get().results(userId);
        JsonObject r = results.get(results.size() - 1);
        assertEquals(6, r.get("gaugeId").getAsInt());
        // The stored scores, 3.0 and 5.0, come from the taps on positions 2 and 4; the ignored tap
        // on position 0 left no score of its own.
        assertEquals(3.0, r.getAsJsonArray("symptomReports").get(0).getAsJsonObject().get("symptomScore").getAsDouble(), 0);
        assertEquals(5.0, r.getAsJsonArray("symptomReports").get(1).getAsJsonObject().get("symptomScore").getAsDouble(), 0);
    }

    // ---- helpers ----

    /** Logs the demo account in through LoginActivity; returns its user id. */
    private static int login() throws Exception {
        LoginActivity a = AppRunner.login(MOBILE, "123456");
        // Returns -1 when the login stored no user id.
        return SharedPrefsManager.getIntegerPreference(a, "preUserId", -1);
    }

    /** Clicks the view and starts the screen it opened (asserting its class). */
    private static Activity open(Activity from, int viewId, Class<? extends Activity> expected) {
        from.findViewById(viewId).performClick();
        // getNextStartedActivity removes the intent it returns, so each click's intent is read
        // exactly once.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(expected, i).setup().get();
    }

    private static <T extends Service> ServiceController<T> bindable(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> service = Robolectric.buildService(type).create();
        // Ties this instance's binder to binds whose intent names the class.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.get().onBind(null));
        return service;
    }

    private static ArticleActivity article(int type, String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("articleType", type).putExtra("articleUrl", url);
        return Robolectric.buildActivity(ArticleActivity.class, i).setup().get();
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.webView);
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.title_text)).getText().toString();
    }

    private static void assertTab(Activity a, int textId) {
        int primary = a.getResources().getColor(R.color.colorPrimary);
        for (int id : new int[]{R.id.homepage_text, R.id.monitor_text, R.id.data_text, R.id.medicalcare_text}) {
            // Exactly the given tab's text has the primary color; the other three must not.
            assertEquals(id == textId, ((TextView) a.findViewById(id)).getCurrentTextColor() == primary);
        }
    }

    private static void layout() {
        // Idles 50 ms of main-looper time so RecyclerView lays out its rows;
        // findViewHolderForAdapterPosition returns null for a row not laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static String rowText(RecyclerView rv, int position, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static Object call(Object bridge, String name, Object... args) throws Exception {
        // Takes the first declared method with that name whatever its parameters;
        // NoSuchMethodException when none matches.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A list of the server's read-only data (its seed), {media} filled in as the server does. */
    private static List<JsonObject> seed(String key) throws Exception {
        // The path comes from railways.seed, else the stub server's file; {media} becomes
        // localhost with the server's TLS port so URLs match the ones the server sends.
        String seed = new String(Files.readAllBytes(Paths.get(System.getProperty("railways.seed", "stubs/server/seed.json"))), StandardCharsets.UTF_8)
                .replace("{media}", "localhost:" + AppRunner.Server.get().tlsPort() + "/media");
        List<JsonObject> list = new ArrayList<>();
        JsonParser.parseString(seed).getAsJsonObject().getAsJsonArray(key).forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    /** The page numbers the screen asked the server for, from its request log lines. */
    private static List<Integer> pagesAsked(String tag) {
        List<Integer> pages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Only the first page=N in a log line counts, e.g. "...?page=2&size=10" gives 2; lines
            // without one are skipped.
            Matcher m = Pattern.compile("page=(\\d+)").matcher(item.msg);
            if (m.find()) {
                pages.add(Integer.parseInt(m.group(1)));
            }
        }
        return pages;
    }

    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Whole-message match, so a line that only contains msg does not count.
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    private static View option(RecyclerView answers, int position) {
        return answers.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.option);
    }

    /** Picks an answer and waits out the screen's 200 ms before the next question. */
    private static void answer(Activity eva, int position) {
        layout();
        option(eva.findViewById(R.id.answerRecyclerView), position).performClick();
        // Advances past the screen's 200 ms delay so the next question is showing on return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** A finger tap: down and up on the view, which clicks only a clickable view. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up at (2, 2) inside the view, 10 ms apart; the click is decided on the up
        // event.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 2, 2, 0));
        // Idles so the click posted by the up event runs before tap returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
