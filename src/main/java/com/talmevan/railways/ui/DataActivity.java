/*
 * Shows the signed-in user's summary reports as a paged list and opens a report's detail screen
 * when a row is tapped. onCreate wires the footer tabs and the RecyclerView, reads the token, user
 * id, name and sex from shared preferences, then requests page 1 through getList. Scrolling calls
 * slideBottom, which asks getList for the next page only while no request is in flight and the
 * server's page count is not yet reached. Each successful response appends rows to the list the
 * adapter reads from, so the adapter only has to be told the data changed.
 */
package com.talmevan.railways.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.ReportService;
import com.talmevan.railways.network.request.model.SummaryReportReqBody;
import com.talmevan.railways.network.response.SummaryReportResponse;
import com.talmevan.railways.network.response.model.SummaryRepDetailBody;
import com.talmevan.railways.ui.view.MainFooterLayout;
import com.talmevan.railways.utils.BLog;
import com.talmevan.railways.utils.DateUtils;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class DataActivity extends BaseActivity {
    private static final String TAG = "DataActivity";
    private MainFooterLayout footerLayout;
    private DataAdapter adapter;
    /**
     * Shared with the adapter: this same instance is handed to DataAdapter, so rows appended here
     * appear once notifyDataSetChanged is called.
     */
    private ArrayList<SummaryRepDetailBody> arrayList;
    private RecyclerView recyclerView;
    /**
     * Page last confirmed by the server; it starts at 1 and is overwritten from each successful
     * response rather than incremented locally.
     */
    private int pageNow;
    /**
     * Total page count from the last response; it stays 0 until one arrives, so slideBottom treats
     * the list as finished before the first page loads (1 < 0 is false).
     */
    private int pageTotal;
    /**
     * True from the moment getList sends a request until either callback runs; slideBottom uses it
     * to avoid stacking requests while scroll events keep arriving.
     */
    private boolean loading;
    private String token;
    private int userId;
    private String sex;
    private String userName;
    /**
     * content holds the list and nothingView is the empty placeholder; the error paths in getList
     * swap their visibility.
     */
    private LinearLayout content;
    private View nothingView;
    private ScrollView scrollView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        initView();
        content = (LinearLayout) findViewById(R.id.content);
        nothingView = findViewById(R.id.nothing);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.smoothScrollTo(0, 0);

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // onScrolled fires many times per gesture, so slideBottom runs repeatedly and
                // relies on the loading flag and the page check to keep at most one request
                // pending.
                slideBottom(isSlideToBottom(recyclerView));
            }
        });

        arrayList = new ArrayList<>();
        adapter = new DataAdapter(arrayList);
        recyclerView.setAdapter(adapter);

        pageNow = 1;
        token = SharedPrefsManager.getStringPreference(this, "preToken");
        // Falls back to -1 when no user id is stored; the value is sent unchanged in every
        // request.
        userId = SharedPrefsManager.getIntegerPreference(this, "preUserId", -1);
        sex = SharedPrefsManager.getStringPreference(this, "preSex");
        userName = SharedPrefsManager.getStringPreference(this, "preUserName");

        getList(pageNow);

    }

    /**
     * Worked case: with pageNow 1, pageTotal 3, the bottom reached and nothing loading, page 2 is
     * requested; once the response sets pageNow to 2 the next bottom asks for 3, and after that
     * pageNow equals pageTotal and only the log line runs.
     */
    private void slideBottom(boolean bottom) {
        if (bottom) {
            if (pageNow < pageTotal) {
                // pageNow is updated from the server response, so one page is asked for at a time
                if (!loading) {
                    getList(pageNow + 1);
                }
            } else {
                Log.d(TAG, "到底了，没有更多了");
            }
        }
    }

    /**
     * Builds the JSON body from the token, user id and requested page, sends it asynchronously and
     * handles the reply in the listener; the parameter shadows the field, so the field changes
     * only in onSuccess.
     */
    private void getList(int pageNow) {
        Gson gson = new Gson();
        SummaryReportReqBody requestBody = new SummaryReportReqBody(token, userId, pageNow);
        String jsonRequest = gson.toJson(requestBody);

        BLog.i(TAG, "getSummaryReports&userId=" + userId + ",page=" + pageNow);
        // Set before enqueue so a scroll event arriving while the call is pending is ignored by
        // slideBottom.
        loading = true;

        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), jsonRequest);
        ReportService reportService = RetrofitClient.getInstance().create(ReportService.class);
        reportService.getSummaryReports(body).enqueue(new RequestListener<SummaryReportResponse>() {
            @Override
            protected void onSuccess(SummaryReportResponse response) {
                loading = false;
                BLog.i(TAG, "getSummaryReports&" + new Gson().toJson(response));
                if (response.code == Constant.REQUEST_CODE_200) {
                    Log.d(TAG, response.data.toString());
                    // Taking the page number from the server keeps pageNow in step with what was
                    // actually appended, so a failed request leaves it unchanged and the same page
                    // is asked for again on the next bottom.
                    DataActivity.this.pageNow = response.data.pageNo;
                    pageTotal = response.data.totalPage;
                    // Appends without clearing, so pages accumulate in the order their responses
                    // arrive.
                    arrayList.addAll(response.data.datas);
                    adapter.notifyDataSetChanged();
                } else {
                    showRequestError(TAG, response);
                    // Unlike onFailure, an error code hides the list even when earlier pages are
                    // already loaded.
                    content.setVisibility(View.GONE);
                    nothingView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onFailure(String msg) {
                loading = false;
                showReqFailure(TAG, "getSummaryReports&", msg);
                // rows already loaded stay shown
                if (arrayList.isEmpty()) {
                    content.setVisibility(View.GONE);
                    nothingView.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Adapter over the activity's row list; it keeps no copy, so its item count and bound rows
     * follow that list.
     */
    class DataAdapter extends RecyclerView.Adapter<DataAdapter.ViewHolder> {

        private ArrayList<SummaryRepDetailBody> arrayList;

        public DataAdapter(ArrayList<SummaryRepDetailBody> arrayList) {
            this.arrayList = arrayList;
        }

        @NonNull
        @Override
        public DataAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_data_list, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is negative (RecyclerView.NO_POSITION) while the holder
                    // has no valid position, for example during a layout pass after a change, so
                    // such a click is dropped instead of indexing the list.
                    int position = viewHolder.getAdapterPosition();
                    if (position < 0) {
                        return;
                    }
                    BLog.d(TAG, "DataAdapter position&" + position);
                    SummaryRepDetailBody detailBody = arrayList.get(position);
                    Intent intent = new Intent(DataActivity.this, GeneralReportActivity.class);
                    Bundle bundle = new Bundle();
                    // GeneralReportActivity receives the row's date and title under the keys
                    // "date" and "title".
                    bundle.putString("date", detailBody.getDate());
                    bundle.putString("title", detailBody.getTitleContent());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });


            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull DataAdapter.ViewHolder viewHolder, int i) {
            // Name and sex come from preferences and are the same on every row; only the formatted
            // date and the title vary per report.
            SummaryRepDetailBody detailBody = arrayList.get(i);

            viewHolder.username.setText(userName);
            viewHolder.usersex.setText(sex);
            viewHolder.reportTime.setText(DateUtils.getDateFromTimestamp(detailBody.getDate()));
            viewHolder.reportHospital.setText(detailBody.getTitleContent());
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            View view;
            TextView username;
            TextView usersex;
            TextView reportTime;
            TextView reportHospital;

            public ViewHolder(View view) {
                super(view);
                this.view = view;
                username = (TextView) this.view.findViewById(R.id.username);
                usersex = (TextView) this.view.findViewById(R.id.usersex);
                reportTime = (TextView) this.view.findViewById(R.id.reportTime);
                reportHospital = (TextView) this.view.findViewById(R.id.reportHospital);
            }
        }
    }


    /**
     * Each footer tab starts its screen and finishes this one, so pressing back there does not
     * return to this list.
     */
    private void initView() {
        footerLayout = (MainFooterLayout) findViewById(R.id.footer_layout);
        footerLayout.setOnHomeLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DataActivity.this, MainActivity.class));
                DataActivity.this.finish();
            }
        });
        footerLayout.setOnMonitorLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DataActivity.this, MonitorActivity.class));
                DataActivity.this.finish();
            }
        });
        footerLayout.setOnMedicalLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DataActivity.this, MedicalActivity.class));
                DataActivity.this.finish();
            }
        });
    }
}
