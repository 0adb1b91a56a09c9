package com.talmevan.railways.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmevan.railways.R;

/**
 * Title bar of every screen: left button, title text, right button (layout custom_title_bar).
 * The title and the right button come from the attributes titleText and showRight (default false).
 */
public class CustomTitleBar extends RelativeLayout {

    private ImageView leftView;
    private ImageView rightView;
    private TextView titleView;

    public CustomTitleBar(Context context) {
        this(context, null);
    }

    public CustomTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.custom_title_bar, this, true);
        leftView = findViewById(R.id.title_left);
        rightView = findViewById(R.id.title_right);
        titleView = findViewById(R.id.title_text);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTitleBar);
        titleView.setText(a.getString(R.styleable.CustomTitleBar_titleText));
        rightView.setVisibility(a.getBoolean(R.styleable.CustomTitleBar_showRight, false) ? VISIBLE : GONE);
        a.recycle();
    }

    public void setLeftClickListener(View.OnClickListener listener) {
        leftView.setOnClickListener(listener);
    }

    public void setRightClickListener(View.OnClickListener listener) {
        rightView.setOnClickListener(listener);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    /**
     * @param colorResId colour resource for the bar
     */
    public void setBackgroundResId(int colorResId) {
        setBackgroundColor(getResources().getColor(colorResId));
    }

    /**
     * Colours the status bar of the window this bar is in (Android 5.0 and later).
     * @param colorResId colour resource
     */
    public void setWindowResId(int colorResId) {
        Activity activity = getActivity();
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        // BaseActivity makes the status bar translucent, which hides the colour
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(colorResId));
    }

    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
