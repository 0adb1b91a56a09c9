package com.talmevan.railways;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowLog;

import android.widget.EditText;

import com.talmevan.railways.ui.LoginActivity;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

import stubs.server.StubServer;

/**
 * Runs a test the way a phone runs the app, against the server stand-in: the stand-in is up and
 * the app's settings point at it before Robolectric creates RailwayApplication from the manifest.
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // started inside the sandbox, so the tests see the same server object
        sandbox.bootstrappedClass(Server.class).getMethod("get").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /**
     * Lets the main looper run (server answers come back on it) until the condition holds, at
     * most 20 s.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 20 s");
            }
            Thread.sleep(20);
        }
    }

    /** Fails if any log line holds the secret (a session token, say). */
    public static void assertNotLogged(String secret) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(secret)) {
                throw new AssertionError(item.tag + " logged it: " + item.msg);
            }
        }
    }

    /** Logs in through LoginActivity as a user does; returns the login screen, finished. */
    public static LoginActivity login(String mobile, String password) throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.idValue)).setText(mobile);
        ((EditText) a.findViewById(R.id.passValue)).setText(password);
        a.findViewById(R.id.login).performClick();
        await(a::isFinishing);
        return a;
    }

    /** The one server of this test run. */
    public static class Server {
        private static StubServer server;

        public static synchronized StubServer get() throws Exception {
            if (server == null) {
                server = StubServer.start(0);
                server.useInApp();
            }
            return server;
        }
    }
}
