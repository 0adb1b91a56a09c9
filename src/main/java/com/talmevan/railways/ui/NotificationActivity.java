/*
 * Shows the signed-in user's notifications as a paged list of titles fetched from the server, and
 * opens a tapped item's URL in ArticleActivity. onCreate reads the saved token and user id and
 * requests page 1. Each scroll event that reaches the bottom asks for the next page. Each
 * successful reply appends its rows to one ArrayList that the activity and the adapter share, then
 * stores the page numbers the server reports. The loading flag keeps at most one request in
 * flight.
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.NotificationService;
import com.talmevan.railways.network.request.model.NotificationReqBody;
import com.talmevan.railways.network.response.NotificationResponse;
import com.talmevan.railways.network.response.model.NotifiDetailBody;
import com.talmevan.railways.ui.view.CustomRecyclerView;
import com.talmevan.railways.ui.view.CustomTitleBar;
import com.talmevan.railways.utils.BLog;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class NotificationActivity extends BaseActivity {
    private static final String TAG = "NotificationActivity";
    private CustomTitleBar titleBar;
    private ScrollView scrollView;
    private CustomRecyclerView recyclerView;
    private View nothingView;
    /**
     * The same list instance is handed to the adapter, so rows added here appear after
     * notifyDataSetChanged with no copying.
     */
    private ArrayList<NotifiDetailBody> arrayList;
    private NotificationAdapter adapter;
    /**
     * Both are set from each successful reply; pageTotal stays 0 until the first one arrives, so
     * until then slideBottom only logs.
     */
    private int pageNow, pageTotal;
    /**
     * Set just before a request is queued and cleared in both callbacks.
     */
    private boolean loading;
    private String token;
    private int userId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        titleBar = findViewById(R.id.titleBar);
        scrollView = findViewById(R.id.scrollView);
        recyclerView = findViewById(R.id.recycleView);
        nothingView = findViewById(R.id.nothing);
        scrollView.smoothScrollTo(0, 0);

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The adapter must receive this exact list, because onSuccess appends to the activity's
        // field and the adapter reads its own reference.
        arrayList = new ArrayList<>();
        adapter = new NotificationAdapter(arrayList);
        recyclerView.setAdapter(adapter);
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
                // onScrolled fires many times per gesture, so this check can run repeatedly while
                // the list sits at the bottom; the loading guard in slideBottom absorbs the
                // repeats.
                slideBottom(isSlideToBottom(recyclerView));
            }
        });

        token = SharedPrefsManager.getStringPreference(NotificationActivity.this, "preToken");
        userId = SharedPrefsManager.getIntegerPreference(NotificationActivity.this, "preUserId", -1);
        // Only the first request uses this value; after each reply pageNow is whatever page number
        // the server sent back.
        pageNow = 1;
        getNotificationList(pageNow);
    }

    private void slideBottom(boolean isBottom) {
        if (isBottom) {
            // For example, with pageNow 2 and pageTotal 3, page 3 is requested; once its reply
            // sets pageNow to 3, 3 < 3 fails and only the log line runs.
            if (pageNow < pageTotal) {
                // one page at a time: none is asked for while a reply is pending
                if (!loading) {
                    getNotificationList(pageNow + 1);
                }
            } else {
                Log.d(TAG, "没有更多消息列表了");
            }
        }
    }

    /**
     * Sends the token, user id and page number as a JSON body, and applies the reply
     * asynchronously through the callbacks below.
     */
    private void getNotificationList(int page) {
        NotificationReqBody body = new NotificationReqBody(token, userId, page);
        String json = new Gson().toJson(body);
        BLog.i(TAG, "getNotificationList&userId=" + userId + ",page=" + page);
        // Raised before enqueue, so scroll events that arrive during the wait cannot start a
        // second request.
        loading = true;
        NotificationService service = RetrofitClient.getInstance().create(NotificationService.class);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), json);
        service.getNotificationList(requestBody).enqueue(new RequestListener<NotificationResponse>() {

            @Override
            protected void onSuccess(NotificationResponse response) {
                loading = false;
                BLog.i(TAG, "getNotificationList" + new Gson().toJson(response));
                // Rows are appended only when the reply code is 200; any other code takes the
                // branch below.
                if (response.code == Constant.REQUEST_CODE_200) {
                    arrayList.addAll(response.data.getDatas());
                    // pageNow comes from the reply rather than from the requested page, so the
                    // next request is always one past what the server says it returned.
                    pageNow = response.data.getPageNo();
                    pageTotal = response.data.getTotalPage();
                    adapter.notifyDataSetChanged();
                } else {
                    // Unlike onFailure, this branch hides the list even if earlier pages are
                    // already shown.
                    showRequestError(TAG, response);
                    scrollView.setVisibility(View.GONE);
                    nothingView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onFailure(String errorMessage) {
                loading = false;
                showReqFailure(TAG, "getNotificationList", errorMessage);
                // rows already loaded stay shown
                if (arrayList.isEmpty()) {
                    scrollView.setVisibility(View.GONE);
                    nothingView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

        ArrayList<NotifiDetailBody> arrayList;

        public NotificationAdapter(ArrayList<NotifiDetailBody> arrayList) {
            this.arrayList = arrayList;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            View view;
            TextView titleText;

            public ViewHolder(View v) {
                super(v);
                view = v;
                titleText = view.findViewById(R.id.titleText);
            }
        }

        @NonNull
        @Override
        public NotificationAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification_list, parent, false);
            // Declared final so the click listener can read the holder's current position when a
            // tap happens, not the position it had when it was created.
            final NotificationAdapter.ViewHolder holder = new NotificationAdapter.ViewHolder(view);
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = holder.getAdapterPosition();
                    // getAdapterPosition returns -1 (NO_POSITION) when the holder is not bound to
                    // a current item, for example during a data change, so the tap is ignored.
                    if (position < 0) {
                        return;
                    }
                    Intent intent = new Intent(NotificationActivity.this, ArticleActivity.class);
                    intent.putExtra("articleType", Constant.ARTICLE_TYPE_NOTIFICATION);
                    // The position indexes the shared list, which is the list the activity appends
                    // to.
                    intent.putExtra("articleUrl", arrayList.get(position).getUrl());
                    startActivity(intent);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull NotificationAdapter.ViewHolder holder, int position) {
            holder.titleText.setText(arrayList.get(position).getTitle());
        }

        @Override
        public int getItemCount() {
            return arrayList.size();
        }
    }
}
