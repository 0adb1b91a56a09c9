/*
 * Runs the data report, medical and message board screens, and the empty report views, against the
 * stub server. The server is seeded first through the app's own Retrofit services: login stores
 * the token and user id in the prefs, post uploads band records, evaluate submits a full set of
 * gauge answers and register signs up fresh accounts. Each job test then builds activities with
 * Robolectric, follows each click to the activity it started through open, and waits for lists and
 * charts to fill before reading their text. The rule tests check the chart's day axis labels and
 * the views shown when no report exists.
 */
package com.talmevan.railways;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.DataService;
import com.talmevan.railways.network.request.EvaluationService;
import com.talmevan.railways.network.request.UserInfoService;
import com.talmevan.railways.network.request.model.AnswerListSubmitReq;
import com.talmevan.railways.network.request.model.AnswerReqBody;
import com.talmevan.railways.network.request.model.BluetoothDataReqBody;
import com.talmevan.railways.network.request.model.GetVerificationReqBody;
import com.talmevan.railways.network.request.model.SignUpReqBody;
import com.talmevan.railways.network.response.model.EvaContentBody;
import com.talmevan.railways.ui.ArticleActivity;
import com.talmevan.railways.ui.DataActivity;
import com.talmevan.railways.ui.DynamicDataActivity;
import com.talmevan.railways.ui.EvaluationResultActivity;
import com.talmevan.railways.ui.GeneralEvaListActivity;
import com.talmevan.railways.ui.GeneralReportActivity;
import com.talmevan.railways.ui.GeneralReportDataActivity;
import com.talmevan.railways.ui.LoginActivity;
import com.talmevan.railways.ui.MedicalActivity;
import com.talmevan.railways.ui.MessageAddActivity;
import com.talmevan.railways.ui.MessageChatActivity;
import com.talmevan.railways.ui.MessageListActivity;
import com.talmevan.railways.utils.DateAxisFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class ReportJobsTest {

    /**
     * The demo account's mobile; it logs in with password 123456.
     */
    private static final String DEMO = "13800000000";

    // ---- jobs ----

    @Test
    public void dataReports() throws Exception {
        int userId = login(DEMO, "123456");
        // band records on 3 and 25 November 2024 and an evaluation answered that month
        post(userId, at(2024, 11, 3, 8), "60", "96", "36.4");
        post(userId, at(2024, 11, 3, 20), "90", "98", "36.8");
        post(userId, at(2024, 11, 25, 9), "72", "97", "36.5");
        // Gauge 4, with every answer at option order 3, submitted one hour after the last band
        // record.
        evaluate(userId, 4, 3, at(2024, 11, 25, 10));

        DataActivity data = Robolectric.buildActivity(DataActivity.class).setup().get();
        RecyclerView list = data.findViewById(R.id.recycleView);
        // six reports, newest first: page 1 has 5 rows, scrolling to the bottom loads page 2
        AppRunner.await(() -> list.getAdapter().getItemCount() == 5);
        row(list, 0); // laid out, so it can scroll
        // Scrolling by the whole scroll range reaches the bottom, which asks for page 2.
        list.scrollBy(0, list.computeVerticalScrollRange());
        // back at the bottom before page 2 has come: it is not asked for again
        list.scrollBy(0, -1);
        list.scrollBy(0, 1);
        // Only one request for page 2 is logged under the activity's tag, even though the bottom
        // was reached twice.
        assertEquals(1, ShadowLog.getLogsForTag("DataActivity").stream().filter(l -> l.msg.endsWith("page=2")).count());
        AppRunner.await(() -> list.getAdapter().getItemCount() == 6);
        list.scrollToPosition(0);
        View row = row(list, 0);
        // Newest first, so the report of 25 November is row 0.
        assertEquals("2024-11-25", text(row, R.id.reportTime));
        assertEquals("北京铁路中心医院 年终体检", text(row, R.id.reportHospital));
        assertEquals("张伟", text(row, R.id.username));
        row.performClick();

        // open checks that the started intent names GeneralReportActivity before building it.
        GeneralReportActivity report = open(data, GeneralReportActivity.class);
        AppRunner.await(() -> text(report, R.id.report_value_height).equals("175.0"));
        assertEquals("23.51", text(report, R.id.report_value_bmi)); // 72 kg / 1.75 m², by the server
        assertEquals("123.0", text(report, R.id.report_value_pressure_sys));
        // The demo account's stored sex picks the boy image; reportThemeBySex shows the girl image
        // for a female account.
        assertEquals(R.drawable.boy, shadowOf(((ImageView) report.findViewById(R.id.userImage)).getDrawable()).getCreatedFromResId());

        report.findViewById(R.id.layout_exam).performClick();
        GeneralReportDataActivity exam = open(report, GeneralReportDataActivity.class);
        RecyclerView rows = exam.findViewById(R.id.recycleView);
        // Opened from the report, the exam list has only the 27 detail rows; the medical entry
        // adds six basic rows in front of them.
        assertEquals(27, rows.getAdapter().getItemCount());
        assertEquals("36.6", text(exam, R.id.temperatureValue));
        assertEquals("83.0", text(row(rows, 0), R.id.itemValue)); // waist

        report.findViewById(R.id.layout_dynamic).performClick();
        DynamicDataActivity dynamic = open(report, DynamicDataActivity.class);
        LineChart rate = dynamic.findViewById(R.id.rateChart);
        AppRunner.await(() -> rate.getData() != null);
        // Three data sets in order: the high, average and low heart rate of each day.
        ILineDataSet high = rate.getData().getDataSetByIndex(0), aver = rate.getData().getDataSetByIndex(1),
                low = rate.getData().getDataSetByIndex(2);
        // One entry per day of the month, at index day - 1.
        assertEquals(30, high.getEntryCount());
        // Day 3 (index 2) had records of 60 and 90: high 90, low 60, average (60 + 90) / 2 = 75.
        assertEquals(90f, high.getEntryForIndex(2).getY(), 0.001);
        assertEquals(75f, aver.getEntryForIndex(2).getY(), 0.001);
        assertEquals(60f, low.getEntryForIndex(2).getY(), 0.001);
        // Day 25 had a single record of 72, so its average is 72.
        assertEquals(72f, aver.getEntryForIndex(24).getY(), 0.001);
        // Day 4 had no record and plots 0.
        assertEquals(0f, high.getEntryForIndex(3).getY(), 0.001);
        LineChart temp = dynamic.findViewById(R.id.temperatureChart);
        // On day 3 the first temperature data set holds 36.8, the larger of that day's 36.4 and
        // 36.8.
        assertEquals(36.8f, temp.getData().getDataSetByIndex(0).getEntryForIndex(2).getY(), 0.001);

        report.findViewById(R.id.layout_evaluation).performClick();
        GeneralEvaListActivity evaList = open(report, GeneralEvaListActivity.class);
        RecyclerView evas = evaList.findViewById(R.id.recycleView);
        AppRunner.await(() -> evas.getAdapter().getItemCount() > 0);
        assertEquals("职业倦怠", text(row(evas, 0), R.id.titleText));
        row(evas, 0).performClick();
        EvaluationResultActivity result = open(evaList, EvaluationResultActivity.class);
        // The result screen shows the gaugeResult of the last result stored for this user, which
        // is the one submitted above.
        List<JsonObject> stored = AppRunner.Server.get().results(userId);
        assertEquals(stored.get(stored.size() - 1).get("gaugeResult").getAsString(), text(result, R.id.all_text));
        View symptom = row(result.findViewById(R.id.recycleView), 0);
        // The first symptom row, after answers given at option order 3.
        assertEquals("3级", text(symptom, R.id.itemLevel));
    }

    @Test
    public void medical() throws Exception {
        login(DEMO, "123456");
        MedicalActivity medical = Robolectric.buildActivity(MedicalActivity.class).setup().get();

        medical.findViewById(R.id.medical_exam).performClick();
        GeneralReportDataActivity exam = open(medical, GeneralReportDataActivity.class);
        RecyclerView rows = exam.findViewById(R.id.recycleView);
        AppRunner.await(() -> rows.getAdapter().getItemCount() > 0);
        // the latest report (2024-11-25): six basic rows first, then the 27 detail rows
        assertEquals(33, rows.getAdapter().getItemCount());
        // The first basic row is the height of the 25 November report.
        assertEquals("175.0", text(row(rows, 0), R.id.itemValue));
        assertEquals("72.0", text(row(rows, 5), R.id.itemValue)); // heart rate
        assertEquals("73.0", text(exam, R.id.rateValue));
        // Scrolling first lays row 26 out, so row() can find its holder.
        rows.scrollToPosition(26);
        assertEquals("脉率(次/分)", text(row(rows, 26), R.id.itemName));

        medical.findViewById(R.id.medical_health).performClick();
        ArticleActivity article = open(medical, ArticleActivity.class);
        // The article screen takes its title and its web view's url from string resources.
        assertEquals(medical.getString(R.string.medical_health), text(article, R.id.title_text));
        assertEquals(medical.getString(R.string.article_url_health),
                shadowOf((android.webkit.WebView) article.findViewById(R.id.webView)).getLastLoadedUrl());

        medical.findViewById(R.id.medical_message).performClick();
        // Only checks that the message entry starts MessageListActivity.
        open(medical, MessageListActivity.class);
    }

    @Test
    public void messageBoards() throws Exception {
        int userId = login(DEMO, "123456");
        StubServer server = AppRunner.Server.get();
        // Boards already stored for the user; the list shows at most StubServer.PAGE of them.
        int before = server.boards(userId).size();
        // a first load the server refuses (another user's id) shows the empty view ...
        SharedPrefsManager.setIntegerPreference(RuntimeEnvironment.getApplication(), "preUserId", userId + 1);
        // The controller is kept so that the same activity can be restarted later.
        ActivityController<MessageListActivity> c = Robolectric.buildActivity(MessageListActivity.class).setup();
        MessageListActivity boards = c.get();
        AppRunner.await(() -> boards.findViewById(R.id.nothing).getVisibility() == View.VISIBLE);
        // ... and the next start, answered, shows the list again
        SharedPrefsManager.setIntegerPreference(RuntimeEnvironment.getApplication(), "preUserId", userId);
        // The restart reloads the list with the user's own id.
        c.pause().stop().restart().resume();
        RecyclerView list = boards.findViewById(R.id.recycleView);
        AppRunner.await(() -> boards.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, boards.findViewById(R.id.nothing).getVisibility());
        assertEquals(Math.min(before, StubServer.PAGE), list.getAdapter().getItemCount());

        boards.findViewById(R.id.title_right).performClick();
        MessageAddActivity add = open(boards, MessageAddActivity.class);
        // An empty title gives a toast and creates no board.
        add.findViewById(R.id.create).performClick();
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.titleValue)).setText("胸闷");
        add.findViewById(R.id.create).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        // Neither refused create reached the server.
        assertEquals(before, server.boards(userId).size());
        ((EditText) add.findViewById(R.id.msgValue)).setText("夜班后胸闷");
        add.findViewById(R.id.create).performClick();
        // A successful create finishes the add screen.
        AppRunner.await(add::isFinishing);
        List<JsonObject> now = server.boards(userId);
        // The new board's id is the last one the server stored for the user; the reply adds a
        // message from the other side.
        String hcId = now.get(now.size() - 1).get("id").getAsString();
        server.reply(hcId, "请注意休息");

        // After the create, the add screen starts the chat for the new board.
        MessageChatActivity chat = open(add, MessageChatActivity.class);
        assertEquals("胸闷", text(chat, R.id.title_text));
        RecyclerView msgs = chat.findViewById(R.id.recycleView);
        AppRunner.await(() -> msgs.getAdapter().getItemCount() == 2);
        assertEquals("夜班后胸闷", text(row(msgs, 0), R.id.chat_msg_right)); // oldest first, own on the right
        assertEquals("请注意休息", text(row(msgs, 1), R.id.chat_msg_left));
        chat.findViewById(R.id.send).performClick();
        assertEquals("输入内容不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) chat.findViewById(R.id.msg)).setText("好的，谢谢");
        chat.findViewById(R.id.send).performClick();
        AppRunner.await(() -> msgs.getAdapter().getItemCount() == 3);
        View sent = row(msgs, 2);
        assertEquals("好的，谢谢", text(sent, R.id.chat_msg_right));
        // The user's own message hides the left bubble.
        assertEquals(View.GONE, sent.findViewById(R.id.chat_msg_left).getVisibility());
        // Three messages: the board's text, the reply and the one just sent.
        assertEquals(3, server.messages(hcId).size());
        // The session token must appear in no log line.
        AppRunner.assertNotLogged(SharedPrefsManager.getStringPreference(chat, "preToken"));

        // back on the list: it reloads, the new board on top
        c.pause().stop().restart().resume();
        // One more board than before, still capped at one page.
        AppRunner.await(() -> list.getAdapter().getItemCount() == Math.min(before + 1, StubServer.PAGE));
        assertEquals("胸闷", text(row(list, 0), R.id.theme));
    }

    // ---- rules ----

    @Test
    public void axisLabels() {
        DateAxisFormatter day = new DateAxisFormatter();
        // The value is a zero-based day index, cut down to a whole day and then plus one: 0 gives
        // 1, 2.7 gives 3 and 30 gives 31.
        assertEquals("1日", day.getFormattedValue(0f, null));
        assertEquals("3日", day.getFormattedValue(2.7f, null));
        assertEquals("31日", day.getFormattedValue(30f, null));
    }

    /** No report shows the empty view. */
    @Test
    public void noReportShowsTheEmptyView() throws Exception {
        // The extra datas holds the text "null", which makes the activity show its empty view.
        GeneralReportDataActivity none = Robolectric.buildActivity(GeneralReportDataActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GeneralReportDataActivity.class)
                        .putExtra("type", 0).putExtra("datas", "null")).setup().get();
        assertEquals(View.VISIBLE, none.findViewById(R.id.nothing).getVisibility());

        // a new account without reports: type 1 gets the server's refusal and shows the empty view
        register("13900000077", "女");
        login("13900000077", "pw7777");
        MedicalActivity medical = Robolectric.buildActivity(MedicalActivity.class).setup().get();
        medical.findViewById(R.id.medical_exam).performClick();
        GeneralReportDataActivity exam = open(medical, GeneralReportDataActivity.class);
        AppRunner.await(() -> exam.findViewById(R.id.nothing).getVisibility() == View.VISIBLE);
        // The toast carries the server's refusal message.
        assertEquals("请求失败：暂无体检报告", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, exam.findViewById(R.id.reportScrollView).getVisibility());
    }

    /** The report screen's theme follows the stored sex; a day without a report leaves the values empty. */
    @Test
    public void reportThemeBySex() throws Exception {
        // A fresh female account, so the report screen takes the girl theme.
        register("13900000088", "女");
        login("13900000088", "pw7777");
        GeneralReportActivity report = Robolectric.buildActivity(GeneralReportActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GeneralReportActivity.class)
                        .putExtra("date", String.valueOf(at(2024, 11, 25, 9))).putExtra("title", "t")).setup().get();
        assertEquals(R.drawable.girl, shadowOf(((ImageView) report.findViewById(R.id.userImage)).getDrawable()).getCreatedFromResId());
        AppRunner.await(() -> "请求失败：该日期没有体检报告".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the value fields stay empty.
        assertEquals("", text(report, R.id.report_value_height));
    }

    // ---- helpers ----

    /** Logs in through LoginActivity, so the prefs hold the token; returns the stored user id. */
    private int login(String mobile, String password) throws Exception {
        LoginActivity a = AppRunner.login(mobile, password);
        // The id that login left in the prefs, or -1 if none is stored.
        return SharedPrefsManager.getIntegerPreference(a, "preUserId", -1);
    }

    /** Signs up an account with the server's code, through the app's UserInfoService. */
    private void register(String mobile, String sex) throws Exception {
        // The same code 4321 is given to testVerify and then to signUp.
        UserInfoService s = RetrofitClient.getInstance().create(UserInfoService.class);
        assertEquals(200, s.testVerify(json(new GetVerificationReqBody(mobile, "4321"))).execute().body().code);
        assertEquals(200, s.signUp(json(new SignUpReqBody("李娜", "JW0077", "pw7777", "110101199001010027", sex, mobile,
                "BJJWD", "BJJWD-YY", "司机", "4321"))).execute().body().code);
    }

    /** Uploads one band record through the app's DataService. */
    private void post(int userId, long date, String heart, String oxygen, String temperature) throws Exception {
        // Arguments as passed: user id, temperature, heart rate, oxygen, then fixed values, the
        // date as millis text and an empty last field.
        BluetoothDataReqBody r = new BluetoothDataReqBody(String.valueOf(userId), temperature, heart, oxygen,
                "80", "120", "0", String.valueOf(date), "");
        assertEquals(200, RetrofitClient.getInstance().create(DataService.class).postBluetoothData(json(r)).execute().body().code);
    }

    /** Answers every question of the gauge with the given option order and submits, ending at the given time. */
    private void evaluate(int userId, int gaugeId, int order, long end) throws Exception {
        EvaluationService s = RetrofitClient.getInstance().create(EvaluationService.class);
        ArrayList<AnswerReqBody> answers = new ArrayList<>();
        for (EvaContentBody q : s.getEvaContent(gaugeId).execute().body().data) {
            // order is 1-based, so order 3 picks answers.get(2) of every question.
            answers.add(new AnswerReqBody(q.id, q.answers.get(order - 1).getId(), q.answers.get(order - 1).getAnswerScore()));
        }
        // The token that login stored in the prefs.
        String token = SharedPrefsManager.getStringPreference(RuntimeEnvironment.getApplication(), "preToken");
        // The start time is one minute before end.
        AnswerListSubmitReq req = new AnswerListSubmitReq(token, userId, gaugeId, String.valueOf(end - 60000), String.valueOf(end), answers);
        assertEquals(200, s.submitEvaluation(json(req)).execute().body().code);
    }

    private static RequestBody json(Object o) {
        // Serialised with Gson into a JSON body of media type application/json with charset utf-8.
        return RequestBody.create(MediaType.parse("application/json;charset=utf-8"), new Gson().toJson(o));
    }

    private static long at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds; the month is 1-based here and moved to
        // Calendar's 0-based month, so at(2024, 11, 3, 8) is 3 November 2024 at 08:00 in the
        // default time zone.
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    /** The activity the given one started last, created and shown. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Takes the next intent that the activity started, which Robolectric then removes from its
        // queue.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** The laid out row at the position. */
    private static View row(RecyclerView list, int position) {
        // Idling the main looper first lets pending layout run, so the holder exists.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
