/*
 * Settings screen with a title-bar back button that finishes the activity and a logout button that
 * first records the click through userClick and then calls userLogout. Both helpers are inherited,
 * since neither is declared here.
 */
package com.talmevan.railways.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talmevan.railways.R;
import com.talmevan.railways.ui.view.CustomTitleBar;

public class SetupActivity extends BaseActivity {
    private static final String TAG = "SetupActivity";
    private CustomTitleBar titleBar;
    private TextView version;
    private Button logout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        titleBar = findViewById(R.id.titleBar);
        version = findViewById(R.id.version);
        logout = findViewById(R.id.logout);

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userClick(TAG, "logout");
                userLogout();
            }
        });
    }
}
