package com.talmevan.railways;

import android.content.Intent;
import android.widget.EditText;

import com.talmevan.railways.ui.LoginActivity;
import com.talmevan.railways.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class SmokeTest {
    @Test
    public void login() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.idValue)).setText("13800000000");
        ((EditText) a.findViewById(R.id.passValue)).setText("123456");
        a.findViewById(R.id.login).performClick();
        AppRunner.await(() -> shadowOf(a).getNextStartedActivity() != null || a.isFinishing());
        assertEquals(true, a.isFinishing());
    }
}
