/*
 * Shows a paged list of evaluations. For the evaluate type it requests page 1 on create. After
 * that, each scroll event checks whether the list has reached the bottom, and if so requests the
 * next page while more pages exist and no request is pending. Each response appends its items and
 * replaces the page number and the more-pages flag with the server's values. Tapping an item opens
 * EvaluationDescActivity with that item's fields. For the investigate type no request is sent, so
 * the list stays empty.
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

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.EvaluationService;
import com.talmevan.railways.network.request.model.EvaluationListReqBody;
import com.talmevan.railways.network.response.EvaluationResponse;
import com.talmevan.railways.network.response.model.EvaluationResponseBody;
import com.talmevan.railways.network.response.model.EvaluationResponseBody.EvaluationDetailBody;
import com.talmevan.railways.ui.view.CustomRecyclerView;
import com.talmevan.railways.ui.view.CustomTitleBar;
import com.talmevan.railways.utils.BLog;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class EvaluationListActivity extends BaseActivity {
	private static final String TAG = "EvaluationListActivity";
	private CustomRecyclerView recyclerView;
	private ArrayList<EvaluationDetailBody> evaluationList;
	private InvestigateAdapter adapter;
	private CustomTitleBar titleBar;
	private ScrollView scrollView;
	private int questionType;
	private View nothingView;
	/**
	 * The last page number the server reported. It is 1 before the first response arrives.
	 */
	private int page;
	private boolean hasNextPage;
	/**
	 * True from the moment a request is sent until its success or failure callback runs.
	 */
	private boolean loading;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_list);
		evaluationList = new ArrayList<>();
		adapter = new InvestigateAdapter(evaluationList);
		recyclerView = findViewById(R.id.recycleView);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setAdapter(adapter);
		scrollView = findViewById(R.id.scrollView);
		scrollView.smoothScrollTo(0,0); // 实现回到上面
		nothingView = findViewById(R.id.nothing);
		page = 1;
		hasNextPage = true;
		questionType = getIntent().getExtras().getInt("questionType");
		// onScrolled fires many times per scroll, so slideBottom relies on `loading` to avoid
		// sending more than one request.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			/**
			 * recyclerView滑动时回调此方法
			 */
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				slideBottom(isSlideToBottom(recyclerView));
			}
		});

		// This is the only initial fetch, and it happens only for the evaluate type.
		if (questionType == Constant.QUESTION_TYPE_EVALUATE){  // 评估
			getQuestionList(page);
		}
		titleBar = (CustomTitleBar) findViewById(R.id.titleBar);
		if (questionType == Constant.QUESTION_TYPE_INVESTIGATE){
			titleBar.setTitleText(getResources().getString(R.string.home_investigation));
		}else if (questionType == Constant.QUESTION_TYPE_EVALUATE){
			titleBar.setTitleText(getResources().getString(R.string.home_evaluation));
		}
		titleBar.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void slideBottom(boolean bottom){
		if (bottom){
			if (hasNextPage){
				Log.d(TAG, "应该获取更多的列表了");
				// Requests the page after the last one loaded. page changes only when a response
				// arrives, so no other page is asked for while one is pending.
				if (!loading) {
					getQuestionList(page+1);
				}
			}else {
				Log.d(TAG, "没有更多了");
			}
		}
	}




	/**
	 * The parameter shadows the field; the field changes only in dealEvaluationList. The request
	 * carries the token, user id and mechanism code from preferences, along with the page number.
	 */
	private void getQuestionList(int page){
		String token = SharedPrefsManager.getStringPreference(this, "preToken");
		int userId = SharedPrefsManager.getIntegerPreference(this, "preUserId", -1);
		String mechanismCode = SharedPrefsManager.getStringPreference(this, "preMechanismCode");
		EvaluationListReqBody requestBody = new EvaluationListReqBody(token,userId,mechanismCode,1,page);
		String json = new Gson().toJson(requestBody);
		BLog.i(TAG,"getEvaluationList"+"&userId="+userId+",page="+page);
		// Set before enqueue, so scrolling while the request is in flight sends no second request.
		loading = true;
		RetrofitClient.getInstance().create(EvaluationService.class).getEvaluationList(
				RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)).enqueue(new RequestListener<EvaluationResponse>() {
			@Override
			protected void onSuccess(EvaluationResponse evaluationResponse) {
				loading = false;
				BLog.i(TAG,"getEvaluationList"+"&"+new Gson().toJson(evaluationResponse));
				if (evaluationResponse.code == Constant.REQUEST_CODE_200){
					dealEvaluationList(evaluationResponse.data);
				}else {
					// When the code is not 200, the list is hidden and the empty view is shown
					// even if earlier pages are already listed.
					showRequestError(TAG,evaluationResponse);
					scrollView.setVisibility(View.GONE);
					nothingView.setVisibility(View.VISIBLE);
				}
			}
			@Override
			protected void onFailure(String errorMsg) {
				loading = false;
				showReqFailure(TAG, "getEvaluationList", errorMsg);
				// items already loaded stay shown
				if (evaluationList.isEmpty()) {
					scrollView.setVisibility(View.GONE);
					nothingView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * The page comes from the server's pageNum rather than a local counter. For example, after
	 * pageNum 2, the next bottom scroll requests page 3. Items are appended in response order, and
	 * the whole list is then redrawn.
	 */
	private void dealEvaluationList(EvaluationResponseBody data) {
		Log.d(TAG, data.toString());
		page = data.pageNum;
		hasNextPage = !data.isLastPage;
		for (EvaluationDetailBody detailBody : data.list){
			evaluationList.add(detailBody);
		}
		adapter.notifyDataSetChanged();
	}

	private String generateEvaluationUrl(int gaugeId){
		return "https://www.railways.example/tlxqingapi/question/"+gaugeId;
	}

	/**
	 * Each row shows an item's image and name. The click listener is attached once per holder, and
	 * the item is looked up by position when tapped.
	 */
	class InvestigateAdapter extends RecyclerView.Adapter<InvestigateAdapter.ViewHolder>{

		ArrayList<EvaluationDetailBody> arrayList;

		public InvestigateAdapter(ArrayList<EvaluationDetailBody> arrayList){
			this.arrayList = arrayList;
		}

		@NonNull
		@Override
		public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_investigate_list, parent, false);
			final ViewHolder viewHolder = new ViewHolder(view);
			viewHolder.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = viewHolder.getAdapterPosition();
					// This covers NO_POSITION (-1), which is returned while a layout is pending.
					if (position < 0){
						return;
					}
					EvaluationDetailBody detailBody = arrayList.get(position);
					Intent intent = new Intent(EvaluationListActivity.this, EvaluationDescActivity.class);
					Bundle b = new Bundle();
					// These keys match the ones read in EvaluationDescActivity.onCreate.
					b.putInt("questionType", questionType);
					b.putString("image",detailBody.getImgUrl());
					b.putString("title",detailBody.getName());
					b.putString("desc",detailBody.getDescription());
					b.putInt("gaugeId",detailBody.getId());
					intent.putExtras(b);
					startActivity(intent);
				}
			});
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
			EvaluationDetailBody body = arrayList.get(position);
			Log.d(TAG, body.getImgUrl());
			setNetImage(holder.imageView,body.getImgUrl());
			holder.title.setText(body.getName());
		}

		@Override
		public int getItemCount() {
			return arrayList.size();
		}

		class ViewHolder extends RecyclerView.ViewHolder{
			View view;
			NetworkImageView imageView;
			TextView title;
			public ViewHolder(View itemView) {
				super(itemView);
				view = itemView;
				imageView = (NetworkImageView) view.findViewById(R.id.image);
				title = (TextView) view.findViewById(R.id.titleText);
			}
		}
	}
}
