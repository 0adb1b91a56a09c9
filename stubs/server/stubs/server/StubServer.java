// Stand-in for the app's servers: the app server (/tlxqing/api/..., also under /app), the matrix
// server (/baby/...), the Aliyun OSS bucket matrixsci (object PUT) and the HTTPS media host the app
// downloads music, images and notification articles from. State lives in memory; the starting
// data comes from stubs/server/seed.json.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps every account, record and uploaded object in memory and answers each PUT on its HTTP port
 * as an Aliyun OSS PutObject into one bucket, matrixsci. Unlike OSS, which serves many buckets and
 * operations, only this one write works here. Temporary credentials from ossToken stay usable for
 * as long as this server object lives, because their expiration is never compared with the clock.
 * OSS refuses a request whose security token has expired.
 */
public class StubServer {

    /** Rows per page of every paged list. */
    public static final int PAGE = 5;
    private static final String API = "/tlxqing/api/";
    private static final String OSS_ENDPOINT = "http://oss-cn-beijing.aliyuncs.com/";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;

    private String seedText;
    private JsonObject seed;
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<Integer, List<JsonObject>> exams = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<Integer, List<JsonObject>> records = new HashMap<>();
    private final Map<Integer, List<JsonObject>> results = new HashMap<>();
    private final Map<Integer, List<JsonObject>> progress = new HashMap<>();
    private final List<JsonObject> boards = new ArrayList<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, String[]> ossKeys = new HashMap<>();
    private final Map<String, byte[]> ossObjects = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private int nextId = 1;

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Stub server on port " + s.port() + ", media over HTTPS on port " + s.tlsPort());
        System.out.println("Run the app with:");
        System.out.println("  -Drailways.server=http://127.0.0.1:" + s.port() + "/app");
        System.out.println("  -Drailways.matrix=http://127.0.0.1:" + s.port() + "/");
        System.out.println("  -Drailways.oss.endpoint=" + OSS_ENDPOINT + " -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port());
    }

    /** Starts both servers on the loopback address; 0 picks a free port. */
    public static StubServer start(int port) throws IOException {
        return start(port, 0);
    }

    public static StubServer start(int port, int tlsPort) throws IOException {
        StubServer s = new StubServer();
        String seedPath = System.getProperty("railways.seed", "stubs/server/seed.json");
        s.seedText = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        HttpsConfigurator tls;
        try {
            tls = new HttpsConfigurator(Media.ssl());
        } catch (Exception e) {
            throw new IOException("TLS key store not usable", e);
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        s.http.createContext("/", s::api);
        s.http.setExecutor(s.pool);
        s.https = HttpsServer.create(new InetSocketAddress(loopback, tlsPort), 0);
        s.https.setHttpsConfigurator(tls);
        s.https.createContext("/media/", s::media);
        s.https.setExecutor(s.pool);
        s.load();
        s.http.start();
        s.https.start();
        return s;
    }

    /**
     * Points the app at this server: the app and matrix servers by the system properties that
     * RetrofitClient reads; OSS by an OSS style endpoint (railways.oss.endpoint, plain http) reached
     * through this server as HTTP proxy. OSS SDK 2.9.5 cannot send to an IP or localhost endpoint
     * under Robolectric (it takes both for an IP address and then sends a null Host header).
     * Requests to 127.0.0.1 and localhost bypass the proxy (the JDK's default http.nonProxyHosts).
     */
    public void useInApp() {
        System.setProperty("railways.server", "http://127.0.0.1:" + port() + "/app");
        System.setProperty("railways.matrix", "http://127.0.0.1:" + port() + "/");
        System.setProperty("railways.oss.endpoint", OSS_ENDPOINT);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int tlsPort() {
        return https.getAddress().getPort();
    }

    // ---- read accessors for tests (copies) ----

    /** The last verification code the app sent for this mobile (the SMS the user would get). */
    public synchronized String codeFor(String mobile) {
        return codes.get(mobile);
    }

    /** The stored account (with password), or null. */
    public synchronized JsonObject user(String mobile) {
        JsonObject u = byMobile(mobile);
        return u == null ? null : u.deepCopy();
    }

    /** Band records received for the user, in arrival order. */
    public synchronized List<JsonObject> records(int userId) {
        return copy(records.get(userId));
    }

    /** Evaluation results computed for the user. */
    public synchronized List<JsonObject> results(int userId) {
        return copy(results.get(userId));
    }

    public synchronized List<JsonObject> musicProgress(int userId) {
        return copy(progress.get(userId));
    }

    /** The user's message boards (id, userId, title, createDate, updateDate, lifeStatus). */
    public synchronized List<JsonObject> boards(int userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : boards) {
            if (b.get("userId").getAsString().equals(String.valueOf(userId))) {
                list.add(b.deepCopy());
            }
        }
        return list;
    }

    /** Messages of a board, oldest first; "from" is the sender's user id, 0 for the doctor. */
    public synchronized List<JsonObject> messages(String hcId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : messages) {
            if (m.get("hcId").getAsString().equals(hcId)) {
                list.add(m.deepCopy());
            }
        }
        return list;
    }

    /** Adds the doctor's answer to a board (the app shows it on the left, type 2). */
    public synchronized void reply(String hcId, String text) {
        addMessage(hcId, text, 0);
    }

    /** Bytes stored in bucket matrixsci under the key, or null. */
    public synchronized byte[] ossObject(String key) {
        return ossObjects.get(key);
    }

    // ---- seed ----

    private void load() throws IOException {
        seedText = seedText.replace("{media}", "localhost:" + tlsPort() + "/media");
        seed = JsonParser.parseString(seedText).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            int id = nextId++;
            u.addProperty("id", id);
            setOrg(u, str(u, "mechanismCode"), str(u, "departmentCode"), str(u, "position"));
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement x : u.getAsJsonArray("exams")) {
                JsonObject exam = x.getAsJsonObject();
                try {
                    exam.addProperty("date", String.valueOf(new SimpleDateFormat("yyyy-MM-dd").parse(str(exam, "date")).getTime()));
                } catch (ParseException pe) {
                    throw new IOException("bad exam date in seed: " + exam, pe);
                }
                list.add(exam);
            }
            list.sort(Comparator.comparingLong((JsonObject x) -> x.get("date").getAsLong()).reversed());
            exams.put(id, list);
            u.remove("exams");
            users.add(u);
            for (JsonElement r : u.remove("records").getAsJsonArray()) {
                r.getAsJsonObject().addProperty("userId", String.valueOf(id));
                receive(r);
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, id);
            for (JsonElement a : u.remove("evaluations").getAsJsonArray()) {
                a.getAsJsonObject().addProperty("token", token);
                submit(a.getAsJsonObject());
            }
            tokens.remove(token);
        }
    }

    // ---- HTTP ----

    private void api(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            if ("PUT".equals(ex.getRequestMethod())) {
                ossPut(ex, body);
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/app/")) {
                path = path.substring(4);
            }
            JsonObject out;
            int status = 200;
            try {
                JsonElement req = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                synchronized (this) {
                    out = route(path, req);
                }
            } catch (Fail f) {
                out = envelope(f.code, f.getMessage(), null);
                status = f.http;
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                     | NumberFormatException | ClassCastException | NullPointerException e) {
                out = envelope(400, "请求参数错误", null);
            } catch (RuntimeException e) {
                e.printStackTrace();
                out = envelope(500, "服务器内部错误", null);
                status = 500;
            }
            send(ex, status, "application/json; charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonObject route(String path, JsonElement req) {
        if (path.equals("/baby/users/getOSSToken")) {
            return ossToken();
        }
        if (!path.startsWith(API)) {
            throw new Fail(404, "接口不存在", 404);
        }
        String name = path.substring(API.length());
        if (name.startsWith("question/")) {
            return ok(questions(gauge(Integer.parseInt(name.substring(9)))));
        }
        if (name.equals("receiveDynamicData") || name.equals("receiveDynamicDatas")) {
            return ok(receive(req));
        }
        JsonObject o = req.getAsJsonObject();
        switch (name) {
            case "mechanismTree":
                return ok(seed.get("mechanismTree"));
            case "positionList":
                return ok(seed.get("positionList"));
            case "verifyPhone":
                return verifyPhone(o);
            case "register":
                return register(o);
            case "login":
                return login(o);
            case "loginOut":
                return loginOut(o);
            case "modify":
                return o.has("token") ? modifyProfile(o) : resetPassword(o);
            case "getHistoryDynamicData":
                return ok(history(o));
            case "getDynamicMonthReport":
                return ok(monthReport(o));
            case "getMedicalExaminationReport":
                return ok(examOfDay(o));
            case "getNewMedicalExaminationReport":
                return ok(latestExam(o));
            case "getSummaryReportPage":
                return ok(summaries(o));
            case "gaugeProList":
                return ok(gaugeList(o));
            case "recordsSubmit":
                return ok(submit(o));
            case "getGaugeMonthReport":
                return ok(gaugeMonth(o));
            case "getMusicList":
                return ok(musicList(o));
            case "uploadMusicProgress":
                return musicProgress(o);
            case "getUserMessage":
                return ok(notifications(o));
            case "getHealthConsultationPage":
                return ok(boardPage(o));
            case "createHealthConsultation":
                return ok(createBoard(o));
            case "getHealthConsultationMsgList":
                return ok(messageList(o));
            case "addHealthConsultationMsg":
                return ok(addMessage(o));
            default:
                throw new Fail(404, "接口不存在", 404);
        }
    }

    // ---- accounts ----

    private JsonObject verifyPhone(JsonObject o) {
        String mobile = need(o, "mobile");
        String code = need(o, "code");
        if (!mobile.matches("1\\d{10}")) {
            throw new Fail(403, "手机号格式不正确");
        }
        if (!code.matches("\\d{4,6}")) {
            throw new Fail(400, "验证码格式不正确");
        }
        codes.put(mobile, code);
        System.out.println("[StubServer] SMS to " + mobile + ": verification code " + code);
        return envelope(200, "验证码已发送", null);
    }

    /** Refuses unless a code was sent to the mobile and the request carries the same code. */
    private void checkCode(JsonObject o, String mobile) {
        String sent = codes.get(mobile);
        if (sent == null) {
            throw new Fail(403, "请先获取验证码");
        }
        if (!sent.equals(str(o, "code"))) {
            throw new Fail(403, "验证码错误");
        }
    }

    private JsonObject register(JsonObject o) {
        String mobile = need(o, "mobile");
        if (byMobile(mobile) != null) {
            throw new Fail(403, "该手机号已注册");
        }
        checkCode(o, mobile);
        JsonObject u = new JsonObject();
        for (String k : new String[]{"userName", "userCode", "password", "identification", "sex"}) {
            u.addProperty(k, need(o, k));
        }
        u.addProperty("mobile", mobile);
        setOrg(u, need(o, "mechanismCode"), need(o, "departmentCode"), need(o, "position"));
        u.addProperty("id", nextId++);
        users.add(u);
        codes.remove(mobile);
        return envelope(200, "注册成功", null);
    }

    private JsonObject login(JsonObject o) {
        JsonObject u = byMobile(need(o, "mobile"));
        if (u == null) {
            throw new Fail(404, "用户不存在");
        }
        if (!str(u, "password").equals(need(o, "password"))) {
            throw new Fail(403, "密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, id(u));
        JsonObject profile = u.deepCopy();
        profile.remove("password");
        profile.addProperty("token", token);
        return ok(profile);
    }

    private JsonObject loginOut(JsonObject o) {
        JsonObject u = byMobile(need(o, "mobile"));
        if (u == null) {
            throw new Fail(404, "用户不存在");
        }
        tokens.values().removeIf(id -> id == id(u));
        return envelope(200, "已退出登录", null);
    }

    private JsonObject resetPassword(JsonObject o) {
        String mobile = need(o, "mobile");
        JsonObject u = byMobile(mobile);
        if (u == null) {
            throw new Fail(404, "该手机号未注册");
        }
        checkCode(o, mobile);
        u.addProperty("password", need(o, "password"));
        codes.remove(mobile);
        // a new password ends every session of the account
        tokens.values().removeIf(id -> id == id(u));
        return envelope(200, "密码修改成功", null);
    }

    private JsonObject modifyProfile(JsonObject o) {
        JsonObject u = me(o);
        setOrg(u, need(o, "mechanismCode"), need(o, "departmentCode"), need(o, "position"));
        return envelope(200, "修改成功", null);
    }

    /** Sets unit, department (codes and names from the tree) and position, refusing unknown ones. */
    private void setOrg(JsonObject u, String mechanismCode, String departmentCode, String position) {
        JsonObject mech = null, dept = null;
        for (JsonElement m : seed.getAsJsonArray("mechanismTree")) {
            if (str(m.getAsJsonObject(), "mechanismCode").equals(mechanismCode)) {
                mech = m.getAsJsonObject();
                for (JsonElement d : mech.getAsJsonArray("sons")) {
                    if (str(d.getAsJsonObject(), "mechanismCode").equals(departmentCode)) {
                        dept = d.getAsJsonObject();
                    }
                }
            }
        }
        if (dept == null) {
            throw new Fail(403, "工作单位或部门不存在");
        }
        boolean known = false;
        for (JsonElement p : seed.getAsJsonArray("positionList")) {
            known |= str(p.getAsJsonObject(), "name").equals(position);
        }
        if (!known) {
            throw new Fail(403, "工种不存在");
        }
        u.addProperty("mechanismCode", mechanismCode);
        u.addProperty("mechanismName", str(mech, "mechanismName"));
        u.addProperty("departmentCode", departmentCode);
        u.addProperty("departmentName", str(dept, "mechanismName"));
        u.addProperty("position", position);
    }

    /** The user owning the token; 401 for an unknown or ended token, 403 for another user's id. */
    private JsonObject me(JsonObject o) {
        Integer id = tokens.get(str(o, "token"));
        if (id == null) {
            throw new Fail(401, "登录已失效，请重新登录");
        }
        String claimed = o.has("userId") ? str(o, "userId") : str(o, "id");
        if (claimed != null && !claimed.equals(String.valueOf(id))) {
            throw new Fail(403, "无权访问其他用户的数据");
        }
        return byId(id);
    }

    // ---- band data ----

    /** One record or a list of them; every record must name a known user and a millisecond date. */
    private JsonElement receive(JsonElement req) {
        List<JsonObject> in = new ArrayList<>();
        if (req.isJsonArray()) {
            for (JsonElement e : req.getAsJsonArray()) {
                in.add(e.getAsJsonObject());
            }
        } else {
            in.add(req.getAsJsonObject());
        }
        for (JsonObject r : in) {
            ms(need(r, "date"));
            if (byId(Integer.parseInt(need(r, "userId"))) == null) {
                throw new Fail(404, "用户不存在");
            }
        }
        for (JsonObject r : in) {
            List<JsonObject> list = records.computeIfAbsent(Integer.parseInt(need(r, "userId")), k -> new ArrayList<>());
            // a record sent again (failed upload retried) replaces the earlier copy
            list.removeIf(x -> str(x, "date").equals(str(r, "date")));
            list.add(r.deepCopy());
        }
        JsonObject data = new JsonObject();
        data.addProperty("received", in.size());
        return data;
    }

    private JsonArray history(JsonObject o) {
        JsonObject u = me(o);
        long[] day = range(ms(need(o, "date")), Calendar.DATE);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : records.getOrDefault(id(u), new ArrayList<>())) {
            long t = r.get("date").getAsLong();
            if (t >= day[0] && t < day[1]) {
                JsonObject h = new JsonObject();
                for (String k : new String[]{"heartRate", "bloodOxygen", "temperature", "date"}) {
                    h.addProperty(k, str(r, k));
                }
                list.add(h);
            }
        }
        list.sort(Comparator.comparingLong(x -> x.get("date").getAsLong()));
        return array(list);
    }

    /** Per day of the month of "date": min, average and max of heart rate, SpO2 and temperature. */
    private JsonObject monthReport(JsonObject o) {
        JsonObject u = me(o);
        String date = need(o, "date");
        long[] month = range(ms(date), Calendar.MONTH);
        TreeMap<Long, List<JsonObject>> days = new TreeMap<>();
        for (JsonObject r : records.getOrDefault(id(u), new ArrayList<>())) {
            long t = r.get("date").getAsLong();
            if (t >= month[0] && t < month[1]) {
                days.computeIfAbsent(range(t, Calendar.DATE)[0], k -> new ArrayList<>()).add(r);
            }
        }
        JsonArray rows = new JsonArray();
        days.forEach((day, list) -> {
            JsonObject row = new JsonObject();
            stats(row, list, "heartRate", "HeartRate");
            stats(row, list, "temperature", "Temperature");
            stats(row, list, "bloodOxygen", "BloodOxygen");
            row.addProperty("date", String.valueOf(day));
            rows.add(row);
        });
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(month[0]);
        JsonObject data = new JsonObject();
        data.addProperty("userId", id(u));
        data.addProperty("titleContent", c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月动态健康报告");
        data.addProperty("date", date);
        data.add("dynamicDayReports", rows);
        return data;
    }

    /** Values of 0 or below (no reading) and unreadable values are left out. */
    private static void stats(JsonObject row, List<JsonObject> list, String field, String suffix) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0;
        int n = 0;
        for (JsonObject r : list) {
            try {
                double v = Double.parseDouble(str(r, field));
                if (v > 0) {
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                    sum += v;
                    n++;
                }
            } catch (NumberFormatException | NullPointerException e) {
                // no usable value in this record
            }
        }
        row.addProperty("min" + suffix, n == 0 ? 0 : min);
        row.addProperty("avg" + suffix, n == 0 ? 0 : round(sum / n));
        row.addProperty("max" + suffix, n == 0 ? 0 : max);
    }

    // ---- medical exams and summary reports ----

    private JsonObject examOfDay(JsonObject o) {
        JsonObject u = me(o);
        long[] day = range(ms(need(o, "date")), Calendar.DATE);
        for (JsonObject e : exams.getOrDefault(id(u), new ArrayList<>())) {
            long t = e.get("date").getAsLong();
            if (t >= day[0] && t < day[1]) {
                return exam(u, e);
            }
        }
        throw new Fail(404, "该日期没有体检报告");
    }

    private JsonObject latestExam(JsonObject o) {
        JsonObject u = me(o);
        List<JsonObject> list = exams.getOrDefault(id(u), new ArrayList<>());
        if (list.isEmpty()) {
            throw new Fail(404, "暂无体检报告");
        }
        return exam(u, list.get(0));
    }

    /** The exam with the person's data, age and birthday from the identity number, and the derived ratios. */
    private static JsonObject exam(JsonObject u, JsonObject e) {
        JsonObject r = e.deepCopy();
        r.remove("titleContent");
        r.addProperty("userId", id(u));
        for (String k : new String[]{"userName", "sex", "identification"}) {
            r.addProperty(k, str(u, k));
        }
        String idNo = str(u, "identification");
        if (idNo != null && idNo.matches("\\d{17}[\\dXx]")) {
            r.addProperty("birthday", idNo.substring(6, 10) + "-" + idNo.substring(10, 12) + "-" + idNo.substring(12, 14));
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(e.get("date").getAsLong());
            int age = at.get(Calendar.YEAR) - Integer.parseInt(idNo.substring(6, 10));
            if ((at.get(Calendar.MONTH) + 1) * 100 + at.get(Calendar.DAY_OF_MONTH) < Integer.parseInt(idNo.substring(10, 14))) {
                age--;
            }
            r.addProperty("age", age);
        }
        double weight = num(e, "weight"), height = num(e, "height") / 100;
        if (height > 0) {
            r.addProperty("bmi", round(weight / (height * height)));
        }
        if (num(e, "hipline") > 0) {
            r.addProperty("whr", round(num(e, "waist") / num(e, "hipline")));
        }
        r.addProperty("bodyFat", round(weight * num(e, "bfr") / 100));
        r.addProperty("nonFat", round(weight - weight * num(e, "bfr") / 100));
        r.addProperty("bodyWater", round(weight * num(e, "bwr") / 100));
        return r;
    }

    private JsonObject summaries(JsonObject o) {
        JsonObject u = me(o);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject e : exams.getOrDefault(id(u), new ArrayList<>())) {
            JsonObject s = new JsonObject();
            s.addProperty("id", str(e, "examinationId"));
            s.addProperty("userId", id(u));
            s.addProperty("titleContent", str(e, "titleContent"));
            s.addProperty("date", str(e, "date"));
            list.add(s);
        }
        return pageNo(list, page(o));
    }

    // ---- evaluations ----

    private JsonObject gauge(int id) {
        for (JsonElement g : seed.getAsJsonArray("gauges")) {
            if (g.getAsJsonObject().get("id").getAsInt() == id) {
                return g.getAsJsonObject();
            }
        }
        throw new Fail(404, "量表不存在");
    }

    private JsonObject gaugeList(JsonObject o) {
        me(o);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("gauges")) {
            JsonObject g = e.getAsJsonObject();
            if (!o.has("type") || g.get("type").getAsInt() == o.get("type").getAsInt()) {
                JsonObject d = new JsonObject();
                for (String k : new String[]{"id", "name", "imgUrl", "type", "updateTime", "description"}) {
                    d.add(k, g.get(k));
                }
                d.addProperty("lifestatus", 1);
                list.add(d);
            }
        }
        return pageHelper(list, page(o));
    }

    /**
     * The questions of a gauge in order; question n of gauge g has id g*100+n, its answers take the
     * shared options with id questionId*10+order.
     */
    private JsonArray questions(JsonObject g) {
        JsonArray out = new JsonArray();
        int gaugeId = g.get("id").getAsInt(), n = 0;
        JsonArray options = seed.getAsJsonObject("scoring").getAsJsonArray("options");
        for (JsonElement s : g.getAsJsonArray("symptoms")) {
            for (JsonElement text : s.getAsJsonObject().getAsJsonArray("questions")) {
                int qid = gaugeId * 100 + ++n;
                JsonObject q = new JsonObject();
                q.addProperty("id", qid);
                q.addProperty("gaugeId", gaugeId);
                q.addProperty("questionContent", text.getAsString());
                q.addProperty("questionOrder", n);
                JsonArray answers = new JsonArray();
                for (int i = 0; i < options.size(); i++) {
                    JsonObject a = new JsonObject();
                    a.addProperty("id", qid * 10 + i + 1);
                    a.addProperty("questionId", qid);
                    a.addProperty("answerContent", str(options.get(i).getAsJsonObject(), "content"));
                    a.addProperty("answerOrder", i + 1);
                    a.addProperty("answerScore", options.get(i).getAsJsonObject().get("score").getAsInt());
                    answers.add(a);
                }
                q.add("answers", answers);
                out.add(q);
            }
        }
        return out;
    }

    /**
     * Scores the answers with the server's own answer scores: each symptom gets the mean score of
     * its questions and the level whose bound it reaches; the gauge result follows the mean of all.
     */
    private JsonObject submit(JsonObject o) {
        JsonObject u = me(o);
        JsonObject g = gauge(Integer.parseInt(need(o, "gaugeId")));
        Map<Integer, Integer> picked = new HashMap<>();
        if (o.has("data")) {
            for (JsonElement e : o.getAsJsonArray("data")) {
                picked.put(e.getAsJsonObject().get("questionId").getAsInt(), e.getAsJsonObject().get("answerId").getAsInt());
            }
        }
        JsonObject scoring = seed.getAsJsonObject("scoring");
        JsonArray options = scoring.getAsJsonArray("options");
        JsonArray symptoms = new JsonArray();
        int gaugeId = g.get("id").getAsInt(), n = 0;
        double total = 0;
        for (JsonElement se : g.getAsJsonArray("symptoms")) {
            JsonObject s = se.getAsJsonObject();
            double sum = 0;
            int count = s.getAsJsonArray("questions").size();
            for (int i = 0; i < count; i++) {
                int qid = gaugeId * 100 + ++n;
                Integer answer = picked.get(qid);
                if (answer == null) {
                    throw new Fail(403, "第" + n + "题未作答");
                }
                int order = answer - qid * 10;
                if (order < 1 || order > options.size()) {
                    throw new Fail(400, "第" + n + "题的答案无效");
                }
                sum += options.get(order - 1).getAsJsonObject().get("score").getAsDouble();
            }
            total += sum;
            double score = round(sum / count);
            JsonObject level = band(scoring.getAsJsonArray("levels"), score);
            JsonObject r = new JsonObject();
            r.addProperty("gaugeId", gaugeId);
            r.addProperty("symptomId", s.get("id").getAsInt());
            r.addProperty("symptomName", str(s, "name"));
            r.addProperty("symptomScore", score);
            r.addProperty("symptomLevel", level.get("level").getAsInt());
            r.addProperty("levelName", str(level, "name"));
            r.addProperty("symptomResult", str(s, "name") + str(level, "result"));
            r.addProperty("symptomSuggest", str(level, "suggest"));
            symptoms.add(r);
        }
        double mean = round(total / n);
        JsonObject overall = band(scoring.getAsJsonArray("results"), mean);
        long start = parseOr(str(o, "startTime"), 0), end = parseOr(str(o, "endTime"), System.currentTimeMillis());
        JsonObject res = new JsonObject();
        res.addProperty("userId", id(u));
        for (String k : new String[]{"userName", "identification", "sex"}) {
            res.addProperty(k, str(u, k));
        }
        res.addProperty("mechanism", str(u, "mechanismName") + " " + str(u, "departmentName"));
        res.addProperty("gaugeId", gaugeId);
        res.addProperty("gaugeName", str(g, "name"));
        res.addProperty("gaugeResult", str(overall, "result") + "（总均分" + mean + "）");
        res.addProperty("gaugeSuggest", str(overall, "suggest"));
        res.addProperty("createTime", String.valueOf(end));
        res.addProperty("useTime", start > 0 && end >= start ? (int) ((end - start) / 1000) : 0);
        res.add("symptomReports", symptoms);
        results.computeIfAbsent(id(u), k -> new ArrayList<>()).add(res);
        return res;
    }

    /** The first band whose "max" the score does not exceed (the last one otherwise). */
    private static JsonObject band(JsonArray bands, double score) {
        for (JsonElement b : bands) {
            if (score <= b.getAsJsonObject().get("max").getAsDouble()) {
                return b.getAsJsonObject();
            }
        }
        return bands.get(bands.size() - 1).getAsJsonObject();
    }

    private JsonArray gaugeMonth(JsonObject o) {
        JsonObject u = me(o);
        long[] month = range(ms(need(o, "date")), Calendar.MONTH);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : results.getOrDefault(id(u), new ArrayList<>())) {
            long t = r.get("createTime").getAsLong();
            if (t >= month[0] && t < month[1]) {
                JsonObject item = r.deepCopy();
                item.addProperty("useTime", str(r, "useTime"));
                list.add(0, item);
            }
        }
        return array(list);
    }

    // ---- music ----

    private JsonObject musicList(JsonObject o) {
        me(o);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement m : seed.getAsJsonArray("music")) {
            if (!o.has("type") || m.getAsJsonObject().get("type").getAsInt() == o.get("type").getAsInt()) {
                list.add(m.getAsJsonObject());
            }
        }
        return pageHelper(list, page(o));
    }

    private JsonObject musicProgress(JsonObject o) {
        JsonObject u = me(o);
        int musicId = Integer.parseInt(need(o, "musicId"));
        JsonObject music = null;
        for (JsonElement m : seed.getAsJsonArray("music")) {
            if (m.getAsJsonObject().get("id").getAsInt() == musicId) {
                music = m.getAsJsonObject();
            }
        }
        if (music == null) {
            throw new Fail(404, "音乐不存在");
        }
        JsonObject p = new JsonObject();
        p.addProperty("musicId", musicId);
        p.addProperty("musicName", str(music, "name"));
        p.addProperty("finish", o.has("finish") ? o.get("finish").getAsInt() : 0);
        p.addProperty("progress", o.has("progress") ? o.get("progress").getAsDouble() : 0);
        p.addProperty("date", str(o, "date"));
        progress.computeIfAbsent(id(u), k -> new ArrayList<>()).add(p);
        return envelope(200, "进度已保存", null);
    }

    // ---- notifications ----

    private JsonObject notifications(JsonObject o) {
        me(o);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("notifications")) {
            JsonObject n = new JsonObject();
            for (String k : new String[]{"id", "title", "url"}) {
                n.add(k, e.getAsJsonObject().get(k));
            }
            list.add(n);
        }
        return pageNo(list, page(o));
    }

    // ---- message boards ----

    private JsonObject boardPage(JsonObject o) {
        JsonObject u = me(o);
        List<JsonObject> list = boards(id(u));
        list.sort(Comparator.comparingLong((JsonObject b) -> b.get("updateDate").getAsLong())
                .thenComparingInt(b -> b.get("id").getAsInt()).reversed());
        return pageNo(list, page(o));
    }

    private JsonObject createBoard(JsonObject o) {
        JsonObject u = me(o);
        String now = String.valueOf(System.currentTimeMillis());
        JsonObject b = new JsonObject();
        b.addProperty("id", String.valueOf(boards.size() + 1));
        b.addProperty("userId", String.valueOf(id(u)));
        b.addProperty("title", need(o, "title"));
        b.addProperty("createDate", now);
        b.addProperty("updateDate", now);
        b.addProperty("lifeStatus", true);
        boards.add(b);
        String msg = str(o, "msg");
        if (msg != null && !msg.trim().isEmpty()) {
            addMessage(str(b, "id"), msg, id(u));
        }
        return b;
    }

    private JsonObject ownBoard(JsonObject o, JsonObject u) {
        String hcId = need(o, "hcId");
        for (JsonObject b : boards) {
            if (str(b, "id").equals(hcId)) {
                if (!str(b, "userId").equals(String.valueOf(id(u)))) {
                    throw new Fail(403, "无权查看该留言板");
                }
                return b;
            }
        }
        throw new Fail(404, "留言板不存在");
    }

    /** Newest first; type 1 for the user's own messages, 2 for the answers. */
    private JsonArray messageList(JsonObject o) {
        JsonObject u = me(o);
        String hcId = str(ownBoard(o, u), "id");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : messages) {
            if (str(m, "hcId").equals(hcId)) {
                list.add(0, view(m, id(u)));
            }
        }
        return array(list);
    }

    private JsonObject addMessage(JsonObject o) {
        JsonObject u = me(o);
        JsonObject b = ownBoard(o, u);
        return view(addMessage(str(b, "id"), need(o, "msg"), id(u)), id(u));
    }

    private JsonObject addMessage(String hcId, String text, int from) {
        String now = String.valueOf(System.currentTimeMillis());
        JsonObject m = new JsonObject();
        m.addProperty("id", String.valueOf(messages.size() + 1));
        m.addProperty("hcId", hcId);
        m.addProperty("msg", text);
        m.addProperty("date", now);
        m.addProperty("from", from);
        messages.add(m);
        for (JsonObject b : boards) {
            if (str(b, "id").equals(hcId)) {
                b.addProperty("updateDate", now);
            }
        }
        return m;
    }

    private static JsonObject view(JsonObject m, int userId) {
        JsonObject v = m.deepCopy();
        v.remove("from");
        v.addProperty("type", m.get("from").getAsInt() == userId ? 1 : 2);
        return v;
    }

    // ---- OSS ----

    /** Temporary credentials as the matrix server hands them out; the fields sit beside code and msg. */
    private JsonObject ossToken() {
        String id = "STS." + randomHex(8), secret = randomHex(16), token = randomHex(32);
        ossKeys.put(id, new String[]{secret, token});
        JsonObject r = envelope(200, "success", null);
        r.addProperty("accessKeyId", id);
        r.addProperty("accessKeySecret", secret);
        r.addProperty("securityToken", token);
        // This expiration is only reported to the client. ossPut never reads it, so an hour-old
        // key id and token still pass here, where OSS would refuse them.
        r.addProperty("expiration", System.currentTimeMillis() + 3600_000L);
        return r;
    }

    /**
     * PutObject into bucket matrixsci, virtual host style (Host matrixsci.*, as the SDK sends it
     * through the proxy) or path style (/matrixsci/key). Checks the signature (OSS key id, HMAC-SHA1
     * with the secret handed out above), the security token and Content-MD5 when sent; answers with
     * ETag, x-oss-request-id and x-oss-hash-crc64ecma as OSS does.
     */
    private void ossPut(HttpExchange ex, byte[] body) throws IOException {
        Headers h = ex.getRequestHeaders();
        // Only the path is read and the query string is ignored. A PUT with sub-resources such as
        // ?acl or ?partNumber=&uploadId= is therefore stored here as a whole object under the key,
        // while OSS runs a different operation for those requests (setting an ACL, uploading one
        // part).
        String path = ex.getRequestURI().getPath();
        String host = String.valueOf(h.getFirst("Host"));
        String key = host.startsWith("matrixsci.") ? path.substring(1)
                : path.startsWith("/matrixsci/") ? path.substring("/matrixsci/".length()) : null;
        String auth = String.valueOf(h.getFirst("Authorization"));
        String keyId = auth.startsWith("OSS ") && auth.contains(":") ? auth.substring(4, auth.lastIndexOf(':')) : "";
        byte[] md5 = digest(body);
        String sentMd5 = h.getFirst("Content-MD5");
        String requestId = randomHex(12).toUpperCase();
        ex.getResponseHeaders().set("x-oss-request-id", requestId);
        synchronized (this) {
            String[] cred = ossKeys.get(keyId);
            // An empty key, as in a PUT to the bucket root, gets NoSuchBucket here. OSS instead
            // takes a PUT on the bucket root as PutBucket.
            if (key == null || key.isEmpty()) {
                ossError(ex, 404, "NoSuchBucket", "The specified bucket does not exist.", requestId);
            } else if (cred == null || !cred[1].equals(h.getFirst("x-oss-security-token"))) {
                ossError(ex, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.", requestId);
            } else if (!auth.equals("OSS " + keyId + ":" + signature(h, key, cred[0]))) {
                // The error body here carries only Code, Message, RequestId and HostId. OSS also
                // returns the string it signed (StringToSign) in a SignatureDoesNotMatch error,
                // which helps when comparing signatures.
                ossError(ex, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.", requestId);
            } else if (sentMd5 != null && !sentMd5.equals(Base64.getEncoder().encodeToString(md5))) {
                ossError(ex, 400, "InvalidDigest", "The Content-MD5 you specified was invalid.", requestId);
            } else {
                ossObjects.put(key, body);
                StringBuilder etag = new StringBuilder();
                for (byte b : md5) {
                    etag.append(String.format("%02X", b));
                }
                ex.getResponseHeaders().set("ETag", "\"" + etag + "\"");
                ex.getResponseHeaders().set("x-oss-hash-crc64ecma", Long.toUnsignedString(Media.crc64(body)));
                send(ex, 200, null, new byte[0]);
            }
        }
    }

    /** OSS signature v1: HMAC-SHA1 over verb, Content-MD5, Content-Type, Date, x-oss-* headers and /bucket/key. */
    private static String signature(Headers h, String key, String secret) {
        // The verb is fixed to PUT and the canonical resource ends with /matrixsci/key and no
        // sub-resources, since only PutObject reaches this method. OSS signs the request's own
        // verb and appends any sub-resources to the resource.
        StringBuilder s = new StringBuilder("PUT\n");
        for (String k : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            s.append(h.getFirst(k) == null ? "" : h.getFirst(k)).append('\n');
        }
        TreeMap<String, String> oss = new TreeMap<>();
        h.forEach((k, v) -> {
            if (k.toLowerCase().startsWith("x-oss-")) {
                oss.put(k.toLowerCase(), v.get(0).trim());
            }
        });
        oss.forEach((k, v) -> s.append(k).append(':').append(v).append('\n'));
        s.append("/matrixsci/").append(key);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(s.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void ossError(HttpExchange ex, int status, String code, String message, String requestId) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>";
        send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    // ---- media over HTTPS ----

    /**
     * GET /media/name: the notification article (.html) or a generated tone (.mp3) or image (.png)
     * for a name the seed refers to; supports HEAD and single byte ranges.
     */
    private void media(HttpExchange ex) throws IOException {
        try {
            readAll(ex.getRequestBody());
            String name = ex.getRequestURI().getPath().substring("/media/".length());
            byte[] data;
            String type;
            synchronized (this) {
                data = media.get(name);
                if (data == null && seedText.contains("/media/" + name + "\"")) {
                    data = name.endsWith(".mp3") ? Media.tone(name) : name.endsWith(".png") ? Media.png(name)
                            : name.endsWith(".html") ? article(name) : null;
                    if (data != null) {
                        media.put(name, data);
                    }
                }
            }
            type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
            if (data == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            int from = 0, to = data.length - 1, status = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.matches("bytes=\\d+-\\d*")) {
                String[] r = range.substring(6).split("-", -1);
                from = Integer.parseInt(r[0]);
                to = r[1].isEmpty() ? to : Math.min(to, Integer.parseInt(r[1]));
                if (from > to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    send(ex, 416, null, new byte[0]);
                    return;
                }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.getResponseHeaders().set("Content-Type", type);
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1));
                ex.sendResponseHeaders(status, -1);
                return;
            }
            ex.sendResponseHeaders(status, to - from + 1);
            ex.getResponseBody().write(data, from, to - from + 1);
        } finally {
            ex.close();
        }
    }

    private byte[] article(String name) {
        for (JsonElement e : seed.getAsJsonArray("notifications")) {
            JsonObject n = e.getAsJsonObject();
            if (str(n, "url").endsWith("/media/" + name)) {
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + str(n, "title")
                        + "</title></head><body><h1>" + str(n, "title") + "</h1><p>" + str(n, "content") + "</p></body></html>";
                return html.getBytes(StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    // ---- paging ----

    private static int page(JsonObject o) {
        return o.has("page") ? Math.max(1, o.get("page").getAsInt()) : 1;
    }

    /** PageHelper style page (music, gauges): pageNum, list, isLastPage, hasNextPage, ... */
    private static JsonObject pageHelper(List<JsonObject> all, int p) {
        int total = all.size(), pages = (total + PAGE - 1) / PAGE;
        int from = Math.min((p - 1) * PAGE, total), to = Math.min(from + PAGE, total);
        JsonObject r = new JsonObject();
        r.addProperty("pageNum", p);
        r.addProperty("pageSize", PAGE);
        r.addProperty("size", to - from);
        r.addProperty("startRow", to > from ? from + 1 : 0);
        r.addProperty("endRow", to);
        r.addProperty("total", total);
        r.addProperty("pages", pages);
        r.add("list", array(all.subList(from, to)));
        r.addProperty("firstPage", 1);
        r.addProperty("lastPage", pages);
        r.addProperty("isFirstPage", p == 1);
        r.addProperty("isLastPage", p >= pages);
        r.addProperty("hasPreviousPage", p > 1);
        r.addProperty("hasNextPage", p < pages);
        r.addProperty("navigatePages", 8);
        JsonArray nums = new JsonArray();
        for (int i = 1; i <= Math.min(pages, 8); i++) {
            nums.add(i);
        }
        r.add("navigatepageNums", nums);
        return r;
    }

    /** pageNo style page (notifications, summary reports, boards): datas, pageNo, totalPage, ... */
    private static JsonObject pageNo(List<JsonObject> all, int p) {
        int total = all.size(), pages = (total + PAGE - 1) / PAGE;
        int from = Math.min((p - 1) * PAGE, total), to = Math.min(from + PAGE, total);
        JsonObject r = new JsonObject();
        r.add("datas", array(all.subList(from, to)));
        r.addProperty("totalPage", pages);
        r.addProperty("totalCount", total);
        r.addProperty("pageNo", p);
        r.addProperty("firstResult", from);
        r.addProperty("lastResult", to);
        r.addProperty("nextPage", p < pages ? p + 1 : p);
        r.addProperty("upPage", p > 1 ? p - 1 : 1);
        return r;
    }

    // ---- small helpers ----

    private static JsonObject envelope(int code, String msg, JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        if (data != null) {
            r.add("data", data);
        }
        return r;
    }

    private static JsonObject ok(JsonElement data) {
        return envelope(200, "success", data);
    }

    private JsonObject byMobile(String mobile) {
        for (JsonObject u : users) {
            if (str(u, "mobile").equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    private JsonObject byId(int id) {
        for (JsonObject u : users) {
            if (id(u) == id) {
                return u;
            }
        }
        return null;
    }

    private static int id(JsonObject u) {
        return u.get("id").getAsInt();
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String need(JsonObject o, String k) {
        String v = str(o, k);
        if (v == null || v.trim().isEmpty()) {
            throw new Fail(400, "缺少参数 " + k);
        }
        return v.trim();
    }

    private static double num(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsDouble() : 0;
    }

    private static long ms(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new Fail(400, "日期格式错误，应为毫秒时间戳");
        }
    }

    private static long parseOr(String s, long fallback) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** [start, end) of the local day (Calendar.DATE) or month (Calendar.MONTH) holding t. */
    private static long[] range(long t, int field) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        if (field == Calendar.MONTH) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long start = c.getTimeInMillis();
        c.add(field, 1);
        return new long[]{start, c.getTimeInMillis()};
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    private static List<JsonObject> copy(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        if (list != null) {
            list.forEach(x -> out.add(x.deepCopy()));
        }
        return out;
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static byte[] digest(byte[] body) {
        try {
            return MessageDigest.getInstance("MD5").digest(body);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    /** A refused request: code and msg go into the envelope; http is the HTTP status (200 unless the path is unknown). */
    private static class Fail extends RuntimeException {
        final int code;
        final int http;

        Fail(int code, String msg) {
            this(code, msg, 200);
        }

        Fail(int code, String msg, int http) {
            super(msg, null, false, false);
            this.code = code;
            this.http = http;
        }
    }
}
