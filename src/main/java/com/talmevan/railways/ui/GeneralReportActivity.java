/*
 * Shows one dated general health report for the signed-in user and acts as a hub to three deeper
 * screens. onCreate reads the report date and title from the launching intent, and the user's
 * name, sex, token and id from shared preferences. It themes the header by sex, then calls
 * getMedicalExamReport, which posts a JSON body built from token, userId and date. On success
 * showBasicReport fills six measurement views and keeps the body in medicalExamBody. A tap on one
 * of three rows goes through onClick to showMoreReport, which either forwards that kept body as
 * JSON or hands userId, date and token to a screen that loads its own data.
 */
package com.talmevan.railways.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.ReportService;
import com.talmevan.railways.network.request.model.MedicalExamReqBody;
import com.talmevan.railways.network.response.MedicalExamResponse;
import com.talmevan.railways.network.response.model.MedicalExamBody;
import com.talmevan.railways.ui.view.CustomTitleBar;
import com.talmevan.railways.utils.BLog;
import com.talmevan.railways.utils.DateUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class GeneralReportActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = "GeneralReportActivity";
    /**
     * Row identifiers passed from onClick to showMoreReport; only their distinctness matters,
     * since each selects one target screen.
     */
    private static int ITEM_SELECT_EXAM = 0;
    private static int ITEM_SELECT_DYNAMIC = 1;
    private static int ITEM_SELECT_EVALUATION = 2;
    private RelativeLayout outer;
    private CustomTitleBar titleBar;
    private TextView timeBackground;
    private LinearLayout linearLayout;
    private TextView nameView;
    private ImageView imageView;
    private RelativeLayout examLayout;
    private RelativeLayout dynamicLayout;
    private RelativeLayout evaluationLayout;
    private ImageView examArrow;
    private ImageView dynamicArrow;
    private ImageView evaluationArrow;
    private TextView heightView;
    private TextView weightView;
    private TextView bmiView;
    private TextView diastoPresView;
    private TextView systoPresView;
    private TextView heartView;
    /**
     * Report date exactly as received in the intent extra; it is sent unchanged in the exam
     * request and to the dynamic and evaluation screens, and is formatted only for display.
     */
    private String date;
    /**
     * Read from preferences with -1 when absent, and that -1 is then sent as-is in the request
     * body and intent extras.
     */
    private int userId;
    private String sex;
    private String name;
    /**
     * Stored session token, included in the exam request body and forwarded to the dynamic and
     * evaluation screens.
     */
    private String token;
    private String titleContent;
    /**
     * Body returned by the last successful exam request; it stays null until such a request
     * succeeds, and it is what the exam row forwards.
     */
    private MedicalExamBody medicalExamBody;
    private int selectNow = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_report);
        outer = (RelativeLayout) findViewById(R.id.outer);
        titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
        timeBackground = (TextView) findViewById(R.id.report_time);
        linearLayout = (LinearLayout) findViewById(R.id.colorBackground);
        nameView = (TextView) findViewById(R.id.userName);
        imageView = (ImageView) findViewById(R.id.userImage);
        examLayout = (RelativeLayout) findViewById(R.id.layout_exam);
        dynamicLayout = (RelativeLayout) findViewById(R.id.layout_dynamic);
        evaluationLayout = (RelativeLayout) findViewById(R.id.layout_evaluation);
        examLayout.setOnClickListener(this);
        dynamicLayout.setOnClickListener(this);
        evaluationLayout.setOnClickListener(this);
        examArrow = (ImageView) findViewById(R.id.arrow_exam);
        dynamicArrow = (ImageView) findViewById(R.id.arrow_dynamic);
        evaluationArrow = (ImageView) findViewById(R.id.arrow_evaluation);
        heightView = (TextView) findViewById(R.id.report_value_height);
        weightView = (TextView) findViewById(R.id.report_value_weight);
        bmiView = (TextView) findViewById(R.id.report_value_bmi);
        diastoPresView = (TextView) findViewById(R.id.report_value_pressure_dia);
        systoPresView = (TextView) findViewById(R.id.report_value_pressure_sys);
        heartView = (TextView) findViewById(R.id.report_value_heart);
        // getExtras is dereferenced directly, so the launching intent must carry a bundle with the
        // date and title extras.
        Bundle bundle = getIntent().getExtras();
        date = bundle.getString("date");
        titleContent = bundle.getString("title");

        // These four values must be read before getMedicalExamReport runs, because the request
        // body is built from these fields.
        name = SharedPrefsManager.getStringPreference(GeneralReportActivity.this, "preUserName");
        sex = SharedPrefsManager.getStringPreference(GeneralReportActivity.this, "preSex");
        token = SharedPrefsManager.getStringPreference(GeneralReportActivity.this, "preToken");
        userId = SharedPrefsManager.getIntegerPreference(GeneralReportActivity.this, "preUserId", -1);

        nameView.setText(name);
        // Only the displayed time goes through DateUtils; the raw date string keeps being used for
        // requests and extras.
        timeBackground.setText(DateUtils.getDateFromTimestamp(date));

        // The left title-bar action just closes this screen, returning to whichever activity
        // launched it.
        titleBar.setLeftClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        // Picks the blue or pink palette and avatar from the stored sex value; the comparison is
        // exact, so any other string leaves the layout's default colours and image.
        if (sex.equals("男"))
        {
            titleBar.setBackgroundResId(R.color.report_blue_dark);
            outer.setBackground(getResources().getDrawable(R.color.report_blue_dark));
            linearLayout.setBackground(getResources().getDrawable(R.color.report_blue_light));
            timeBackground.setBackground(getResources().getDrawable(R.drawable.shape_report_blue_round));
            imageView.setImageResource(R.drawable.boy);
        } else if (sex.equals("女"))
        {
            titleBar.setBackgroundResId(R.color.report_pink_dark);
            outer.setBackground(getResources().getDrawable(R.color.report_pink_dark));
            titleBar.setWindowResId(R.color.report_pink_dark);
            linearLayout.setBackground(getResources().getDrawable(R.color.report_pink_light));
            timeBackground.setBackground(getResources().getDrawable(R.drawable.shape_report_pink_round));
            imageView.setImageResource(R.drawable.girl);
        }
        // 获取基本测量报告
        getMedicalExamReport();
    }

    /**
     * 获取体格检查报告
     */
    private void getMedicalExamReport()
    {
        // Serialises token, userId and date into JSON and posts it as the raw request body with a
        // UTF-8 JSON media type; the call is enqueued, so the result arrives later through the
        // listener.
        Gson gson = new Gson();
        MedicalExamReqBody medicalExamReqBody = new MedicalExamReqBody(token, userId, date);
        String data = gson.toJson(medicalExamReqBody);
        BLog.i(TAG, "getGeneralExamReport&userId=" + userId + ",date=" + date);
        RetrofitClient.getInstance().create(ReportService.class)
                .getGeneralExamReport(RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                        data)).enqueue(new RequestListener<MedicalExamResponse>()
        {
            @Override
            protected void onSuccess(MedicalExamResponse response)
            {
                BLog.i(TAG, "getGeneralExamReport&" + new Gson().toJson(response));
                // Only code 200 counts as success; any other code goes to the inherited error
                // display, and the measurement views keep their layout defaults.
                if (response.code == Constant.REQUEST_CODE_200)
                {
                    Log.d(TAG, response.data.toString());
                    showBasicReport(response.data);
                } else
                {
                    showRequestError(TAG, response);
                }
            }

            @Override
            protected void onFailure(String errorMessage)
            {
                // Transport-level failures land here instead of onSuccess; the screen stays as
                // laid out and medicalExamBody stays null.
                showReqFailure(TAG, "getGeneralExamReport", errorMessage);
            }
        });
    }

    /**
     * Writes each value with String.valueOf, so a double shows in Java's default form, for example
     * a height of 170 appears as 170.0. It also caches the whole body for the exam detail screen.
     */
    private void showBasicReport(MedicalExamBody data)
    {
        medicalExamBody = data;
        heightView.setText(String.valueOf(data.getHeight()));
        weightView.setText(String.valueOf(data.getWeight()));
        bmiView.setText(String.valueOf(data.getBmi()));
        diastoPresView.setText(String.valueOf(data.getDiastolicPressure()));
        systoPresView.setText(String.valueOf(data.getSystolicPressure()));
        heartView.setText(String.valueOf(data.getHeartRate()));
    }

    /**
     * Each row tap is first logged through the inherited userClick helper with the row name, then
     * mapped to its row constant; taps on other views fall through the switch untouched.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.layout_exam:
                userClick(TAG, "examLayout");
                showMoreReport(ITEM_SELECT_EXAM);
                break;
            case R.id.layout_dynamic:
                userClick(TAG, "dynamicLayout");
                showMoreReport(ITEM_SELECT_DYNAMIC);
                break;
            case R.id.layout_evaluation:
                userClick(TAG, "evaluationLayout");
                showMoreReport(ITEM_SELECT_EVALUATION);
                break;
        }
    }

    private void arrowChange(int selectNow)
    {
        if (this.selectNow == -1)
        {
            if (selectNow == ITEM_SELECT_EXAM)
            {
                examArrow.setBackground(getResources().getDrawable(R.drawable.mine_arrow_down));
            } else if (selectNow == ITEM_SELECT_DYNAMIC)
            {
                dynamicArrow.setBackground(getResources().getDrawable(R.drawable.mine_arrow_down));
            } else if (selectNow == ITEM_SELECT_EVALUATION)
            {
                evaluationArrow.setBackground(getResources().getDrawable(R.drawable.mine_arrow_down));
            }
        } else
        {
            if (selectNow == ITEM_SELECT_EXAM)
            {
                dynamicArrow.setBackground(getResources().getDrawable(R.drawable.mine_arrow_right));
                evaluationArrow.setBackground(getResources().getDrawable(R.drawable.mine_arrow_right));
                if (selectNow == this.selectNow)
                {
                    examArrow.setBackground(getResources().getDrawable(R.drawable.mine_arrow_right));
                } else
                {
                    examArrow.setBackground(getResources().getDrawable(R.drawable.mine_arrow_down));
                }

            } else if (selectNow == ITEM_SELECT_DYNAMIC)
            {
                examArrow.setBackground(getResources().getDrawable(R.drawable.mine_arrow_right));
                evaluationArrow.setBackground(getResources().getDrawable(R.drawable.mine_arrow_right));
                if (selectNow == this.selectNow)
                {
                    dynamicArrow.setBackground(getResources().getDrawable(R.drawable.mine_arrow_right));
                } else
                {
                    dynamicArrow.setBackground(getResources().getDrawable(R.drawable.mine_arrow_down));
                }

            } else if (selectNow == ITEM_SELECT_EVALUATION)
            {
                examArrow.setBackground(getResources().getDrawable(R.drawable.mine_arrow_right));
                dynamicArrow.setBackground(getResources().getDrawable(R.drawable.mine_arrow_right));
                if (selectNow == this.selectNow)
                {
                    evaluationArrow.setBackground(getResources().getDrawable(R.drawable.mine_arrow_right));
                } else
                {
                    evaluationArrow.setBackground(getResources().getDrawable(R.drawable.mine_arrow_down));
                }
            }
        }
        this.selectNow = selectNow;
    }

    /**
     * Chooses the target screen by row constant; an unknown value starts nothing.
     */
    private void showMoreReport(int selectItem)
    {
        if (selectItem == ITEM_SELECT_EXAM)
        {
            // The exam row sends no ids. It hands over the cached body as JSON with
            // TYPE_REPORT_GENERAL, so the detail screen shows it without a request. Before the
            // first successful load the body is null, so Gson writes JSON null, which the detail
            // screen parses back to null and answers with its empty view.
            Intent intent = new Intent(GeneralReportActivity.this, GeneralReportDataActivity.class);
            Gson gson = new Gson();
            String data = gson.toJson(medicalExamBody);
            intent.putExtra("type", GeneralReportDataActivity.TYPE_REPORT_GENERAL);
            intent.putExtra("datas", data);
            startActivity(intent);
        } else if (selectItem == ITEM_SELECT_DYNAMIC)
        {
            // The dynamic and evaluation screens receive userId, date and token so they can make
            // their own requests for this same report date.
            Intent intent = new Intent(GeneralReportActivity.this, DynamicDataActivity.class);
            intent.putExtra("userId", userId);
            intent.putExtra("date", date);
            intent.putExtra("token", token);
            startActivity(intent);
        } else if (selectItem == ITEM_SELECT_EVALUATION)
        {
            Intent intent = new Intent(GeneralReportActivity.this, GeneralEvaListActivity.class);
            intent.putExtra("token", token);
            intent.putExtra("userId", userId);
            intent.putExtra("date", date);
            startActivity(intent);
        }
    }
}
