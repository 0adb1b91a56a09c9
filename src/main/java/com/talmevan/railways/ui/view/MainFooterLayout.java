/*
 * Builds a four-tab footer bar by inflating a shared layout into itself and highlighting one tab.
 * That tab is chosen by the footerSelect XML attribute and is the homepage tab by default.
 * Highlighting happens once, at construction, when the chosen tab gets its icon drawable and the
 * primary text color. The host attaches click handling for each tab area through the four setters.
 */
package com.talmevan.railways.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmevan.railways.R;

public class MainFooterLayout extends LinearLayout {
    private static final String TAG = "MainFooterLayout";
    /**
     * setCurrentPage compares the raw footerSelect integer against these constants directly.
     */
    private static final int HOMEPAGE_SELECT = 0;
    private static final int MONITOR_SELECT = 1;
    private static final int DATA_SELECT = 2;
    private static final int MEDICAL_SELECT = 3;
    /**
     * The one-argument constructor reads no attributes, so it highlights this default.
     */
    private int select = HOMEPAGE_SELECT;

    public MainFooterLayout(Context context) {
        super(context);
        initView(context);
    }

    public MainFooterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read before initView, because initView highlights whichever tab
        // select holds at that moment.
        initAttrs(context, attrs);
        initView(context);
    }

    public MainFooterLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        initView(context);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.MainFooterLayout);
        // A missing attribute falls back to HOMEPAGE_SELECT, and the TypedArray is recycled once
        // it has been read.
        if (typeArray != null) {
            select = typeArray.getInt(R.styleable.MainFooterLayout_footerSelect, HOMEPAGE_SELECT);
            typeArray.recycle();
        } else {
            Log.e(TAG, "typeArray error");
        }
    }

    private void initView(Context context){
        // With attachToRoot true, the inflated children are added to this layout, so findViewById
        // here and in the setters finds them.
        LayoutInflater.from(context).inflate(R.layout.main_footer, this, true);
        setCurrentPage(select);
    }

    /**
     * Only the chosen tab changes, and the others keep the look the layout file gives them. A
     * value outside 0 to 3 highlights nothing. For example, 2 gives data_img the data drawable and
     * colors data_text with colorPrimary.
     */
    private void setCurrentPage(int select){
        switch (select) {
            case HOMEPAGE_SELECT:
                ImageView homePageImage = (ImageView) findViewById(R.id.homepage_img);
                homePageImage.setImageResource(R.drawable.homepage);
                TextView homePageText = (TextView) findViewById(R.id.homepage_text);
                homePageText.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
            case MONITOR_SELECT:
                ImageView monitorImage = (ImageView) findViewById(R.id.monitor_img);
                monitorImage.setImageResource(R.drawable.monitor);
                TextView monitorText = (TextView) findViewById(R.id.monitor_text);
                monitorText.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
            case DATA_SELECT:
                ImageView dataImage = (ImageView) findViewById(R.id.data_img);
                dataImage.setImageResource(R.drawable.data);
                TextView dataText = (TextView) findViewById(R.id.data_text);
                dataText.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
            case MEDICAL_SELECT:
                ImageView medicalCareImage = (ImageView) findViewById(R.id.medicalcare_img);
                medicalCareImage.setImageResource(R.drawable.medicalcare);
                TextView medicalCareText = (TextView) findViewById(R.id.medicalcare_text);
                medicalCareText.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
        }
    }

    public void setOnHomeLayoutClickListener(OnClickListener listener) {
        // A null listener is ignored rather than clearing the handler, so an earlier listener
        // stays in place. The other three setters behave the same way.
        if (listener == null) {
            return;
        }
        findViewById(R.id.homepage_layout).setOnClickListener(listener);
    }

    public void setOnMonitorLayoutClickListener(OnClickListener listener) {
        if (listener == null) {
            return;
        }
        findViewById(R.id.monitor_layout).setOnClickListener(listener);
    }

    public void setOnDataLayoutClickListener(OnClickListener listener) {
        if (listener == null) {
            return;
        }
        findViewById(R.id.data_layout).setOnClickListener(listener);
    }

    public void setOnMedicalLayoutClickListener(OnClickListener listener) {
        if (listener == null) {
            return;
        }
        findViewById(R.id.medicalcare_layout).setOnClickListener(listener);
    }
}
