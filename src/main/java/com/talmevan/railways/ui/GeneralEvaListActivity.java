/*
 * Lists the evaluation results of one user for one date and opens a chosen one in detail. onCreate
 * reads token, userId and date from the intent and posts them as JSON to getEvaResults. On a 200
 * response it appends the returned items to the list shared with EvaResultAdapter and notifies the
 * adapter. A non-200 response or a failed request hides the scroll view and shows the empty-state
 * view instead. Tapping a row serializes that item with Gson and starts EvaluationResultActivity
 * with it as the "result" extra.
 */
package com.talmevan.railways.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.ReportService;
import com.talmevan.railways.network.request.model.EvaListsReqBody;
import com.talmevan.railways.network.response.EvaResultsResponse;
import com.talmevan.railways.network.response.model.EvaResultListBody;
import com.talmevan.railways.ui.view.CustomRecyclerView;
import com.talmevan.railways.ui.view.CustomTitleBar;
import com.talmevan.railways.utils.BLog;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;

public class GeneralEvaListActivity extends BaseActivity {

    private CustomRecyclerView recyclerView;

    /**
     * Starts empty and is shared with the adapter by reference, so the rows come only from what
     * the response appends.
     */
    private ArrayList<EvaResultListBody> evaList;

    private EvaResultAdapter adapter;

    private CustomTitleBar titleBar;
    private ScrollView scrollView;

    private View nothingView;

    private String token;

    private int userId;

    private String date;



    private static final String TAG="GeneralEvaListActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_eva_list);

        titleBar=findViewById(R.id.titleBar);

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView=findViewById(R.id.recycleView);
        scrollView=findViewById(R.id.scrollView);
        scrollView.smoothScrollTo(0,0);

        nothingView=findViewById(R.id.nothing);

        Intent intent=getIntent();
       token=intent.getStringExtra("token");
       // Defaults to -1 when the caller passed no userId; that value is sent to the server
       // unchanged.
       userId=intent.getIntExtra("userId",-1);
       date=intent.getStringExtra("date");


        evaList=new ArrayList<>();

        adapter=new EvaResultAdapter(evaList);

        recyclerView.setAdapter(adapter);
        LinearLayoutManager manager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);

        Gson gson=new Gson();
        /**
         * 请求打分表列表
         */
        EvaListsReqBody body=new EvaListsReqBody(token,userId,date);

        String json=gson.toJson(body);
        // Logs userId and date only; the token is not written to the log.
        BLog.i(TAG,"getEvaResults&userId="+userId+",date="+date);
        ReportService service= RetrofitClient.getInstance().create(ReportService.class);
        RequestBody reqBody=RequestBody.create(MediaType.parse("application/json;charset=utf-8"),json);
        Call<EvaResultsResponse> call=service.getEvaResults(reqBody);

        call.enqueue(new RequestListener<EvaResultsResponse>() {
            @Override
            protected void onSuccess(EvaResultsResponse response) {
                BLog.i(TAG,"getEvaResults&"+gson.toJson(response));
                if (response.code==Constant.REQUEST_CODE_200){
                    // A 200 response whose data is empty leaves the list empty without showing the
                    // empty-state view.
                    evaList.addAll(response.data);
                    adapter.notifyDataSetChanged();
                }else {
                    showRequestError(TAG,response);

                    // Swaps the content for the empty-state view, so a failed load does not show a
                    // blank list.
                    scrollView.setVisibility(View.GONE);
                    nothingView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onFailure(String errorStr) {
                showReqFailure(TAG,"getEvaResults",errorStr);
                scrollView.setVisibility(View.GONE);
                nothingView.setVisibility(View.VISIBLE);
            }
        });



    }


    /**
     * Holds the same list the activity fills; binding shows only each item's gauge name.
     */
    class EvaResultAdapter extends RecyclerView.Adapter<EvaResultAdapter.ViewHolder>{
        ArrayList<EvaResultListBody> arrayList;

        public EvaResultAdapter(ArrayList<EvaResultListBody>arrayList){
            this.arrayList=arrayList;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_eva_result_list,parent,false);
            // The click listener is attached once per holder here rather than in onBindViewHolder,
            // so the position must be looked up when the tap happens, because a holder is reused
            // for different rows.
            final ViewHolder holder=new ViewHolder(view);
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position=holder.getAdapterPosition();
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item is
                    // removed or its position is not yet known; such taps are ignored so the list
                    // is never indexed with -1.
                    if (position<0){
                        return;
                    }
                    Gson gson=new Gson();
                    // The whole EvaResultListBody is serialized; EvaluationResultActivity parses
                    // this string as EvaResultBody, so only fields whose JSON names match there
                    // carry over.
                    String json=gson.toJson(arrayList.get(position));
                    Intent intent=new Intent(GeneralEvaListActivity.this,EvaluationResultActivity.class);
                    intent.putExtra("result",json);
                    startActivity(intent);
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Uses the item at the bound position; the click handler reads the holder's position
            // again at tap time.
            holder.textView.setText(arrayList.get(position).getGaugeName());
        }

        @Override
        public int getItemCount() {
            // The row count follows the shared list, which grows only after a successful response.
            return arrayList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder{
            View view;
            TextView textView;
            public ViewHolder(View view){
                super(view);
                this.view=view;
                textView=view.findViewById(R.id.titleText);
            }
        }
    }
}
