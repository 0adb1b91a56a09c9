/*
 * Checks small rules that the account jobs depend on, with each test run under AppRunner and using
 * helpers and paths shared from AccountJobsTest. The rules covered are the day stamp inside debug
 * log file names, keeping the failed-data file when its upload cannot reach a server, the toast
 * text for refused requests, and byte, int and date conversions in CommonUtils.
 * failedDataStaysWhenNotSent changes the process-wide server address property and the cached
 * RetrofitClient instance, and it restores both in its finally block so that later tests again
 * reach the stub server.
 */
package com.talmevan.railways;

import android.content.Intent;

import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.response.BaseResponse;
import com.talmevan.railways.ui.UserInformationActivity;
import com.talmevan.railways.utils.BLog;
import com.talmevan.railways.utils.CommonUtils;
import com.talmevan.railways.utils.DateUtils;
import com.talmevan.railways.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static com.talmevan.railways.AccountJobsTest.await;
import static com.talmevan.railways.AccountJobsTest.pref;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Rules the account jobs rest on: log file names, the failed-data file, request errors, conversions. */
@RunWith(AppRunner.class)
public class AccountRulesTest {

    @Test
    public void logFileNames() {
        // zero is the start of today for the current time; after one debug line is written,
        // today's file is expected to be named DEBUG_LOG_PRE, then zero, then an underscore and
        // more.
        String zero = String.valueOf(DateUtils.getZeroTimestampToday(System.currentTimeMillis()));
        BLog.d("AccountRulesTest", "today's line");
        File[] today = new File(AccountJobsTest.LOG_DIR).listFiles((dir, name) -> name.startsWith(BLog.DEBUG_LOG_PRE + zero + "_"));
        // Exactly one match is required, so writing a line must not start a second file for the
        // same day.
        assertEquals(1, today.length);
        assertEquals(zero, BLog.getTimeStampFromLogFileName(today[0].getName()));
        // A name with no stamp, or one whose stamp is not followed by an underscore, is expected
        // to give null rather than a timestamp.
        assertNull(BLog.getTimeStampFromLogFileName("railwaysDebug.txt"));
        assertNull(BLog.getTimeStampFromLogFileName("railwaysDebug_1000"));
    }

    @Test
    public void failedDataStaysWhenNotSent() throws Exception {
        // the app server cannot be reached: a closed port, and a Retrofit built anew for it
        int port;
        // Port 0 asks the system for a free local port; the socket closes when the try block ends,
        // so connections to that port are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        String server = System.getProperty("railways.server");
        // RetrofitClient keeps its client in the static field instance; setting it to null after
        // changing the property makes the next use build a client for the refused address.
        Field instance = RetrofitClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        System.setProperty("railways.server", "http://127.0.0.1:" + port + "/app");
        instance.set(null, null);
        try {
            List<String> lines = Arrays.asList("{\"userId\":\"1\",\"date\":\"1000\"}", "{\"userId\":\"1\",\"date\":\"2000\"}");
            File file = new File(AccountJobsTest.FAILED);
            // The empty line between the two records is deliberate: the file left behind must hold
            // only the two records and no blank line.
            Files.write(file.toPath(), (lines.get(0) + "\n\n" + lines.get(1) + "\n").getBytes(StandardCharsets.UTF_8));
            // One upload-failure log is expected per record, so a count of 2 means both records
            // were tried.
            await(() -> ShadowLog.getLogsForTag("RailwayApplication").stream()
                    .filter(l -> l.msg.startsWith("failed monitor data upload failed")).count() == 2);
            List<String> kept = Files.readAllLines(file.toPath());
            // Sorting makes the check independent of the order in which records are written back;
            // the date 1000 line sorts before the 2000 line, which matches lines.
            kept.sort(null);
            assertEquals(lines, kept);
        } finally {
            // Both steps are needed: the old address comes back, and clearing instance again
            // forces a client built for it.
            System.setProperty("railways.server", server);
            instance.set(null, null);
        }
    }

    @Test
    public void requestErrors() throws Exception {
        String mobile = "13900000041";
        AccountJobsTest.account(mobile, "pw4141");
        AccountJobsTest.logIn(mobile, "pw4141");
        UserInformationActivity u = AccountJobsTest.open(new Intent(RuntimeEnvironment.getApplication(), UserInformationActivity.class)
                .putExtra("infoType", 8));
        BaseResponse refused = new BaseResponse();
        refused.code = 403;
        refused.msg = "工种不存在";
        // Code 403 puts the server's msg after the fixed prefix of the toast.
        u.showRequestError("test", refused);
        assertEquals("请求失败：工种不存在", ShadowToast.getTextOfLatestToast());
        // Any other code, such as 400, shows the generic retry text and does not include msg.
        refused.code = 400;
        u.showRequestError("test", refused);
        assertEquals("请求失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        // After either error the screen starts no other activity and the saved mobile is kept, so
        // the user stays signed in.
        assertNull(shadowOf(u).getNextStartedActivity());
        assertEquals(mobile, pref("preMobile"));
    }

    @Test
    public void conversions() {
        // Bytes are read as unsigned values, so -1 becomes 255; an input of one byte for the
        // argument 2 gives null.
        assertArrayEquals(new int[]{255, 1, 0}, CommonUtils.bytesToDecimal(new byte[]{-1, 1, 7}, 2));
        assertNull(CommonUtils.bytesToDecimal(new byte[]{1}, 2));
        // Big-endian order: 300 = 1 × 256 + 44 gives {0, 0, 1, 44}, and -2 in two's complement
        // gives three 0xFF bytes, each printed as -1, followed by -2.
        assertArrayEquals(new byte[]{0, 0, 1, 44}, CommonUtils.intToByteArray(300));
        assertArrayEquals(new byte[]{-1, -1, -1, -2}, CommonUtils.intToByteArray(-2));
        // Joins indexes from 1 up to, but not including, 3, giving "-1,2"; equal start and end
        // give an empty string.
        assertEquals("-1,2", CommonUtils.setArrayToStringComma(new byte[]{9, -1, 2, 9}, 1, 3));
        assertEquals("", CommonUtils.setArrayToStringComma(new byte[]{9}, 1, 1));
        // GregorianCalendar takes a zero-based month constant, while timeStrToMillis takes the
        // text "3"; both are compared to the whole second.
        long march5 = new GregorianCalendar(2019, Calendar.MARCH, 5).getTimeInMillis();
        assertEquals(march5 / 1000, CommonUtils.timeStrToMillis("2019", "3", "5") / 1000); // midnight, to the second
    }
}
