/*
 * Shows one evaluation result passed in as JSON. onCreate parses the "result" intent extra with
 * Gson into an EvaResultBody and puts its gauge result text in the summary view. It then copies
 * the body's symptom reports into a list that ResultAdapter renders, one row per symptom. The
 * activity and the adapter hold the same ArrayList, so rows added in onCreate appear only once the
 * adapter is notified. The JSON comes from GeneralEvaListActivity, which serializes an
 * EvaResultListBody; Gson matches fields by JSON name, so only the fields both classes name alike
 * carry over.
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
import com.talmevan.railways.network.response.model.EvaResultBody;
import com.talmevan.railways.network.response.model.SymptomBody;
import com.talmevan.railways.ui.view.CustomRecyclerView;
import com.talmevan.railways.ui.view.CustomTitleBar;

import java.util.ArrayList;

public class EvaluationResultActivity extends BaseActivity {

    private CustomRecyclerView recyclerView;

    private TextView sumSuggest;

    /**
     * Backing list for the rows; the same instance is handed to ResultAdapter, so adding here
     * changes what the adapter shows.
     */
    private ArrayList<SymptomBody> arrayList;

    private ResultAdapter adapter;

    private CustomTitleBar titleBar;

    private ScrollView scrollView;

    private View nothingView;

    private static final String TAG ="EvaluationResult";



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluation_result);
        nothingView=findViewById(R.id.nothing);
        scrollView=findViewById(R.id.scrollView);
        // Keeps the page scrolled to the top when it opens.
        scrollView.smoothScrollTo(0,0);

        recyclerView=findViewById(R.id.recycleView);

        sumSuggest=findViewById(R.id.all_text);

        titleBar=findViewById(R.id.titleBar);

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //这里获取到转过来的参数
        Intent intent=getIntent();

        String evaluationResult=intent.getStringExtra("result");
        Gson gson=new Gson();
        //将传过来的json串转化为实体类
        EvaResultBody result=gson.fromJson(evaluationResult,EvaResultBody.class);
        Log.d(TAG,"传过来了"+result.toString());
        sumSuggest.setText(result.getGaugeResult());

        arrayList=new ArrayList<>();
        adapter=new ResultAdapter(arrayList);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager manager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);

        // Copies each symptom report in the order the body lists them; an empty report list leaves
        // the screen with no rows.
        for (SymptomBody symptom: result.getSymptomReports()) {
            arrayList.add(symptom);
        }
        Log.d(TAG,"我获取到的arrayList"+arrayList.toString());

        // Tells the adapter its data grew after setAdapter, so the RecyclerView reads getItemCount
        // again instead of keeping the empty count.
        adapter.notifyDataSetChanged();
    }

    class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ViewHolder> {

        private ArrayList<SymptomBody> arrayList;

        public ResultAdapter(ArrayList<SymptomBody>arrayList){
            this.arrayList=arrayList;
        }

        /**
         * Caches the name and level TextViews of one row so binding does not look them up again.
         */
        class ViewHolder extends RecyclerView.ViewHolder{
            TextView name;
            TextView level;
            public ViewHolder(View view){
                super(view);
                name=view.findViewById(R.id.itemName);
                level=view.findViewById(R.id.itemLevel);
            }
        }
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_evaluation_result,parent,false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                SymptomBody symptomBody=arrayList.get(position);
                holder.name.setText(symptomBody.getSymptomName());
                // The level is shown with the suffix 级, e.g. a level of 2 is displayed as "2级".
                holder.level.setText(symptomBody.getSymptomLevel()+"级");
            Log.d(TAG,arrayList.get(position).getSymptomName());
            Log.d(TAG,String.valueOf(arrayList.get(position).getSymptomLevel())+"级");
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so its size after onCreate's copy decides the row count.
            return arrayList.size();
        }
    }
}
