/*
 * Lists detailed body measurements in a scrolling table, taking its data from one of two sources
 * chosen by the type extra. With TYPE_REPORT_MEDICAL it requests the user's exam record without a
 * date, using the stored token and user id. With TYPE_REPORT_GENERAL it parses a JSON body handed
 * over by the launching screen. Both paths end in setDatas, which rebuilds the shared row list and
 * refreshes ReportAdapter, while temperature and pulse go into two fixed header views. Missing
 * data or a failed request hides the scroll view and shows the empty placeholder instead.
 */
package com.talmevan.railways.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.ReportService;
import com.talmevan.railways.network.request.model.MediExamNoTimeReqBody;
import com.talmevan.railways.network.response.MedicalExamResponse;
import com.talmevan.railways.network.response.model.MedicalExamBody;
import com.talmevan.railways.ui.view.CustomRecyclerView;
import com.talmevan.railways.ui.view.CustomTitleBar;
import com.talmevan.railways.utils.BLog;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class GeneralReportDataActivity extends BaseActivity
{

    private static final String TAG = "GeneralReportDataAc";
    /**
     * Values of the type extra; any other value, including the -1 default read in onCreate,
     * matches neither branch and leaves an empty list with no placeholder.
     */
    public static int TYPE_REPORT_GENERAL = 0;
    public static int TYPE_REPORT_MEDICAL = 1;
    private CustomTitleBar titleBar;
    private TextView temperatureName;
    private TextView temperatureValue;
    private TextView rateName;
    private TextView rateValue;
    private CustomRecyclerView recyclerView;
    /**
     * Backing list owned by the activity and shared by reference with the adapter; setDatas clears
     * and refills it in place, so assigning a new list here would leave the adapter showing the
     * old one.
     */
    private ArrayList<ReportData> dataList;
    private MedicalExamBody medicalExamBody;
    private ReportAdapter adapter;
    private ScrollView scrollView;
    private View nothingView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_report_data);
        nothingView = findViewById(R.id.nothing);
        titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        temperatureName = (TextView) findViewById(R.id.temperatureName);
        temperatureValue = (TextView) findViewById(R.id.temperatureValue);
        rateName = (TextView) findViewById(R.id.rateName);
        rateValue = (TextView) findViewById(R.id.rateValue);
        scrollView = (ScrollView) findViewById(R.id.reportScrollView);
        recyclerView = (CustomRecyclerView) findViewById(R.id.recycleView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(GeneralReportDataActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is attached while the list is still empty, so the table has zero rows until
        // setDatas runs.
        dataList = new ArrayList<>();
        adapter = new ReportAdapter(dataList);
        recyclerView.setAdapter(adapter);
        scrollView.smoothScrollTo(0, 0);
        // Header labels use the same black-name, grey-unit styling as the list rows.
        temperatureName.setText(getItemName("体温", "(°C)"));
        rateName.setText(getItemName("脉搏", "(次/分)"));
        Intent intent = getIntent();
        int type = intent.getIntExtra("type", -1);
        BLog.i(TAG, "type=" + type);
        if (type == TYPE_REPORT_MEDICAL)
        {
            // 获取用户的体格数据
            String token = SharedPrefsManager.getStringPreference(GeneralReportDataActivity.this,
                    "preToken");
            // Falls back to -1 when no id is stored, and the request is still sent with it.
            int userId = SharedPrefsManager.getIntegerPreference(GeneralReportDataActivity.this,
                    "preUserId", -1);
            // Unlike the dated request on the report screen, this body carries only the token and
            // the user id.
            MediExamNoTimeReqBody mediExamNoTimeReqBody = new MediExamNoTimeReqBody(token, userId);
            Gson gson = new Gson();
            String data = gson.toJson(mediExamNoTimeReqBody);
            BLog.i(TAG, "getMedicalExamReport&userId=" + userId);
            RetrofitClient.getInstance().create(ReportService.class)
                    .getMedicalExamReport(
                            RequestBody.create(MediaType.parse("application/json;charset=utf-8"), data)).enqueue(
                    new RequestListener<MedicalExamResponse>()
                    {
                        @Override
                        protected void onSuccess(MedicalExamResponse response)
                        {
                            BLog.i(TAG, "getMedicalExamReport&" + new Gson().toJson(response));
                            // Success needs both code 200 and a non-null body; otherwise the
                            // inherited error display runs and the placeholder replaces the table.
                            if (response.code == Constant.REQUEST_CODE_200 && response.data != null)
                            {
                                setDatas(TYPE_REPORT_MEDICAL, response.data);
                            } else
                            {
                                showRequestError(TAG, response);
                                scrollView.setVisibility(View.GONE);
                                nothingView.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        protected void onFailure(String errorMessage)
                        {
                            scrollView.setVisibility(View.GONE);
                            nothingView.setVisibility(View.VISIBLE);
                            showReqFailure(TAG, "getMedicalExamReport", errorMessage);
                        }
                    });
        } else if (type == TYPE_REPORT_GENERAL)
        {
            // Gson returns null both for a missing extra and for the text null, and either case
            // takes the placeholder path instead of setDatas.
            String data = intent.getStringExtra("datas");
            Gson gson = new Gson();
            MedicalExamBody medicalExamBody = gson.fromJson(data, MedicalExamBody.class);
            if (medicalExamBody == null)
            {
                scrollView.setVisibility(View.GONE);
                nothingView.setVisibility(View.VISIBLE);
            } else
            {
                setDatas(TYPE_REPORT_GENERAL, medicalExamBody);
            }
        }
    }

    /**
     * Rebuilds the rows for a known type. A medical report gets six basic rows (height, weight,
     * BMI, systolic, diastolic, heart rate) followed by the 27 shared rows, 33 in all, while a
     * general report gets only the 27 shared rows. Pulse comes from getRate both in the header and
     * as a list row. A null body returns before clearing, so earlier rows stay.
     */
    private void setDatas(int type, MedicalExamBody data)
    {
        if (data == null)
        {
            return;
        }
        dataList.clear();
        if (type == TYPE_REPORT_MEDICAL)
        {
            dataList.add(new ReportData("身高", "(cm)", data.getHeight()));
            dataList.add(new ReportData("体重", "(kg)", data.getWeight()));
            dataList.add(new ReportData("体重指数", "", data.getBmi()));
            dataList.add(new ReportData("收缩压", "(mmHg)", data.getSystolicPressure()));
            dataList.add(new ReportData("舒张压", "(mmHg)", data.getDiastolicPressure()));
            dataList.add(new ReportData("心率", "", data.getHeartRate()));
        }
        if (type == TYPE_REPORT_GENERAL || type == TYPE_REPORT_MEDICAL)
        {
            temperatureValue.setText(String.valueOf(data.getTemperature()));
            rateValue.setText(String.valueOf(data.getRate()));
            dataList.add(new ReportData("腰围", "(cm)", data.getWaist()));
            dataList.add(new ReportData("臀围", "(cm)", data.getHipline()));
            dataList.add(new ReportData("腰臀比", "(%)", data.getWhr()));
            dataList.add(new ReportData("体脂占比", "(%)", data.getBfr()));
            dataList.add(new ReportData("体脂肪量", "(kg)", data.getBodyFat()));
            dataList.add(new ReportData("非脂肪量", "(kg)", data.getNonFat()));
            dataList.add(new ReportData("体水占比", "(%)", data.getBwr()));
            dataList.add(new ReportData("水含量", "(kg)", data.getBodyWater()));
            dataList.add(new ReportData("矿物质", "(kg)", data.getBodyMineral()));
            dataList.add(new ReportData("蛋白质含量", "(kg)", data.getProtein()));
            dataList.add(new ReportData("细胞内液", "(kg)", data.getCellInsideFluid()));
            dataList.add(new ReportData("细胞外液", "(%)", data.getExtracellularFluid()));
            dataList.add(new ReportData("肌肉量", "(kg)", data.getMuscle()));
            dataList.add(new ReportData("脂肪调节", "(kg)", data.getFatRegulation()));
            dataList.add(new ReportData("体重调节", "(kg)", data.getWeightRegulation()));
            dataList.add(new ReportData("肌肉调节", "(kg)", data.getMuscleRegulation()));
            dataList.add(new ReportData("基础代谢", "(kcal)", data.getBasalMetabolism()));
            dataList.add(new ReportData("内脏脂肪等级", "", data.getVisceralAdiposeGrade()));
            dataList.add(new ReportData("骨骼量", "(kg)", data.getBone()));
            dataList.add(new ReportData("血氧", "(%)", data.getBloodOxygen()));
            dataList.add(new ReportData("脉率", "(次/分)", data.getPulseRate()));
            dataList.add(new ReportData("脉搏", "(次/分)", data.getRate()));
            dataList.add(new ReportData("空腹血糖", "(mmol/L)", data.getFastingGlucose()));
            dataList.add(new ReportData("餐后两小时血糖", "(mmol/L)", data.getTwoHourGlucose()));
            dataList.add(new ReportData("随机血糖", "(mmol/L)", data.getRandomGlucose()));
            dataList.add(new ReportData("尿酸", "(mmol/L)", data.getUricAcid()));
            dataList.add(new ReportData("胆固醇", "(mmol/L)", data.getCholesterin()));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the list reference it is given and reads it live, so its count and rows follow the
     * current contents of dataList.
     */
    class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ViewHolder>
    {

        private ArrayList<ReportData> reportDataList;

        public ReportAdapter(ArrayList<ReportData> reportDataList)
        {
            this.reportDataList = reportDataList;
        }

        /**
         * Caches the name and value views of one inflated row so binding does not look them up
         * again.
         */
        class ViewHolder extends RecyclerView.ViewHolder
        {
            TextView name;
            TextView value;

            public ViewHolder(View view)
            {
                super(view);
                name = (TextView) view.findViewById(R.id.itemName);
                value = (TextView) view.findViewById(R.id.itemValue);
            }
        }

        @NonNull
        @Override
        public ReportAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // Inflates with the parent for layout parameters but with attachToRoot false, because
            // the RecyclerView attaches rows itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report_data, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ReportAdapter.ViewHolder holder, int position)
        {
            holder.name.setText(reportDataList.get(position).getItemName());
            // The double value becomes text through String.valueOf, so whole numbers gain a
            // trailing .0, for example 65 kg shows as 65.0; no rounding or unit is applied here.
            holder.value.setText(String.valueOf(reportDataList.get(position).getItemData()));
        }

        @Override
        public int getItemCount()
        {
            return reportDataList.size();
        }
    }

    /**
     * Builds two font-coloured HTML spans and converts them with Html.fromHtml; for example
     * getItemName("体温", "(°C)") renders the name in black followed by the unit in grey. Both
     * strings are inserted without escaping, so they must not contain HTML markup.
     */
    public Spanned getItemName(String itemBlack, String itemGrey)
    {
        String itemName = "<font color=\"#000000\">" + itemBlack + "</font><font color=\"#999999\">" + itemGrey
                + "</font>";
        return Html.fromHtml(itemName);
    }

    /**
     * One table row: a name, a unit suffix that may be empty, as for BMI, and a numeric value
     * stored as a double.
     */
    class ReportData
    {
        String itemBlack;
        String itemGrey;
        double itemData;

        public ReportData(String itemBlack, String itemGrey, double itemData)
        {
            this.itemBlack = itemBlack;
            this.itemGrey = itemGrey;
            this.itemData = itemData;
        }

        /**
         * Uses the same markup as the activity's getItemName, so header labels and row labels look
         * alike.
         */
        public Spanned getItemName()
        {
            String itemName = "<font color=\"#000000\">" + itemBlack + "</font><font color=\"#999999\">" + itemGrey
                    + "</font>";
            return Html.fromHtml(itemName);
        }

        public double getItemData()
        {
            return itemData;
        }
    }

}
