/*
 * Runs a multiple-choice questionnaire for one gauge id. On create it fetches the questions and
 * shows them one at a time, with the current question's answers in a list. Each tap records an
 * answer and, after a short delay, moves to the next question. Once the index passes the last
 * question, a submit button appears; it posts every recorded answer with start and end timestamps
 * and then opens the result screen. The activity and the adapter share the current index, the
 * answer list that is refilled for each question, and the `clickable` and `selPosition` flags that
 * are read on every bind.
 */
package com.talmevan.railways.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.EvaluationService;
import com.talmevan.railways.network.request.model.AnswerListSubmitReq;
import com.talmevan.railways.network.request.model.AnswerReqBody;
import com.talmevan.railways.network.response.EvaContentResponse;
import com.talmevan.railways.network.response.EvaResultResponse;
import com.talmevan.railways.network.response.model.AnswerBody;
import com.talmevan.railways.network.response.model.EvaContentBody;
import com.talmevan.railways.ui.view.CustomRecyclerView;
import com.talmevan.railways.ui.view.CustomTextDialog;
import com.talmevan.railways.ui.view.CustomTitleBar;
import com.talmevan.railways.utils.BLog;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class EvaluationActivity extends BaseActivity {
	private static final String TAG = "EvaluationActivity";
	private CustomTitleBar titleBar;
	private CustomRecyclerView recyclerView;
	private Button submit;
	private TextView question;
	private EvaluationAnswerAdapter adapter;
	private ArrayList<EvaContentBody> questionList;
	private ArrayList<AnswerBody> answerList;
	private int questionNow = -1;   //  当前的题干，初始为-1
	private int questionId;
	private int answerId;
	private int answerScore;
	/**
	 * Gets one entry per recorded tap, in tap order, and is sent as it stands when the user
	 * submits.
	 */
	private ArrayList<AnswerReqBody> answerReqBodyList;
	private int gaugeId;
	private ScrollView scrollView;
	/**
	 * Read by onBindViewHolder. It is true while a question waits for an answer and false from a
	 * tap until the next question loads, so the options can't be tapped in between.
	 */
	private boolean clickable;
	private TextView progress;
	private TextView total;
	/**
	 * Index of the tapped option within the current answer list, or -1 when none is tapped. It
	 * decides each row's text colour on bind.
	 */
	private int selPosition = -1;
	/**
	 * Both are epoch milliseconds as strings. startTime is set when the questions arrive and
	 * endTime when the user submits.
	 */
	String startTime;
	String endTime;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluation);
		// If the extra is missing this is -1, and that value is still sent to getEvaContent.
		gaugeId = getIntent().getIntExtra("gaugeId",-1);
		titleBar = findViewById(R.id.titleBar);
		recyclerView = findViewById(R.id.answerRecyclerView);
		submit = findViewById(R.id.submit);
		question = findViewById(R.id.question);
		scrollView = findViewById(R.id.scrollView);
		scrollView.smoothScrollTo(0,0); // 实现回到上面
		progress = findViewById(R.id.progress);
		total = findViewById(R.id.total);
		titleBar.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Stays hidden until updateQuestions is called with an index equal to the question count.
		setSubmitVisible(false);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitAnswer();
			}
		});
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The adapter keeps this same list object, and updateQuestions refills it in place, so no
		// new adapter is needed for each question.
		answerList = new ArrayList<>();
		answerReqBodyList = new ArrayList<>();
		adapter = new EvaluationAnswerAdapter(answerList);
		recyclerView.setAdapter(adapter);

		BLog.i(TAG,"getEvaContent"+"&gaugeId="+gaugeId);
		// On code 200 the question list is stored, the index is set to 0, the total is shown and
		// the timer starts before the first question is drawn. Otherwise an error is shown,
		// questionList stays null and updateQuestions does nothing.
		RetrofitClient.getInstance().create(EvaluationService.class).getEvaContent(gaugeId).enqueue(new RequestListener<EvaContentResponse>() {
			@Override
			protected void onSuccess(EvaContentResponse body) {
				BLog.i(TAG,"getEvaContent"+"&"+new Gson().toJson(body));
				if (body.code == Constant.REQUEST_CODE_200){
					Log.d(TAG, "获取到的题目"+body.data.toString());
					questionList = body.data;
					questionNow = 0;
					total.setText(String.valueOf(questionList.size()));
					startTime = getTimeStamp();
					updateQuestions(questionNow);
				}else {
					showRequestError(TAG,body);
				}
			}

			@Override
			protected void onFailure(String body) {
				showReqFailure(TAG, "getEvaContent",body);
			}
		});
	}
	private String getTimeStamp(){
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * Reads the token and the user id (-1 when absent) from preferences and serialises the request
	 * with Gson as a JSON body. A non-cancellable dialog is shown while the request runs. On code
	 * 200 the result data goes to EvaluationResultActivity as JSON under "result" and this screen
	 * finishes; in every other case the dialog is dismissed.
	 */
	private void submitAnswer() {
		String token = SharedPrefsManager.getStringPreference(this, "preToken");
		int userId = SharedPrefsManager.getIntegerPreference(this, "preUserId", -1);
		endTime = getTimeStamp();
		AnswerListSubmitReq listSubmitReq = new AnswerListSubmitReq(token,userId,gaugeId,startTime,endTime,answerReqBodyList);
		String submitRequest = new Gson().toJson(listSubmitReq);
		BLog.i(TAG,"submitEvaluation"+"&userId="+userId+",gaugeId="+gaugeId);
		final CustomTextDialog dialog = new CustomTextDialog(this);
		dialog.show();
		RetrofitClient.getInstance().create(EvaluationService.class).submitEvaluation(
				RequestBody.create(MediaType.parse("application/json; charset=utf-8"), submitRequest)).enqueue(new RequestListener<EvaResultResponse>() {
			@Override
			protected void onSuccess(EvaResultResponse body) {
				BLog.i(TAG,"submitEvaluation"+"&"+new Gson().toJson(body));
				if (body.code == Constant.REQUEST_CODE_200){
					Log.d(TAG, "提交成功了");
					dialog.dismiss();
					Log.d(TAG, body.data.toString());
					Intent intent = new Intent(EvaluationActivity.this, EvaluationResultActivity.class);
					intent.putExtra("result", new Gson().toJson(body.data));
					startActivity(intent);
					finish();
				}else{
					showRequestError(TAG,body);
					dialog.dismiss();
				}
			}

			@Override
			protected void onFailure(String body) {
				dialog.dismiss();
				showReqFailure(TAG, "submitEvaluation", body);
			}
		});
		// The dialog width is set after show() to 0.8773 of the screen width, e.g. 1080 px gives
		// (int) 947.48 = 947 px. Making it non-cancellable keeps the back key from closing it
		// while the request runs.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		layoutParams.width =  (int) (width * 0.8773);
		dialog.getWindow().setAttributes(layoutParams);
		dialog.setCancelable(false);
	}


	/**
	 * An index equal to the question count only reveals submit, and any larger index returns with
	 * no change. For 5 questions, the fifth tap moves questionNow to 5, which shows submit and
	 * leaves the last question on screen. A valid index resets the scroll, copies that question's
	 * answers into the shared list, re-enables taps, clears the selection and shows a 1-based
	 * progress number.
	 */
	public void updateQuestions(int index){
		if (questionList != null){
			if (index == questionList.size()){   //说明已经选完了，加载发布按钮
				setSubmitVisible(true);
			}
			if (index >= questionList.size()){
				return;
			}
			scrollView.scrollTo(0,0);
			question.setText(questionList.get(index).questionContent);  //更新题干
			answerList.clear();
			for (AnswerBody ans: questionList.get(index).answers){
				answerList.add(ans);
			}
			adapter.notifyDataSetChanged();
			clickable = true;
			adapter.notifyDataSetChanged();
			selPosition = -1;
			progress.setText(String.valueOf(index+1));
		}
	}

	public void setSubmitVisible(boolean v){
		submit.setVisibility(v?View.VISIBLE:View.GONE);
	}

	/**
	 * Binds each AnswerBody of the current question to one option row. Taps are handled through
	 * the listener attached to each holder.
	 */
	class EvaluationAnswerAdapter extends RecyclerView.Adapter<EvaluationAnswerAdapter.ViewHolder> {

		ArrayList<AnswerBody> arrayList;
		class ViewHolder extends RecyclerView.ViewHolder {
			View view;
			TextView option;
			public ViewHolder(View itemView) {
				super(itemView);
				view = itemView;
				option = view.findViewById(R.id.option);
			}
		}
		public EvaluationAnswerAdapter(ArrayList<AnswerBody> arrayList){
			this.arrayList = arrayList;
		}
		@NonNull
		@Override
		public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_evaluation_answer, parent, false);
			final ViewHolder viewHolder = new ViewHolder(view);
			viewHolder.option.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is NO_POSITION while a layout is pending, and such taps are
					// ignored.
					int position = viewHolder.getAdapterPosition();
					if (answerList == null || position == RecyclerView.NO_POSITION){
						return;
					}
					// Colours the tapped row at once, before the rebind below repaints every row.
					viewHolder.option.setTextColor(getResources().getColor(R.color.main_color));  // 设置选中的文字颜色
					// The tag holds the position given at bind time, so this is the same index as
					// the adapter position.
					selPosition =  Integer.parseInt(v.getTag().toString());   //获取更新选中的索引
					Log.d(TAG, "你得到了"+arrayList.get(position).getAnswerScore());
					answerId = answerList.get(position).getId();
					questionId = answerList.get(position).getQuestionId();
					answerScore = answerList.get(position).getAnswerScore();
					// The answer is recorded before taps are disabled. The rebind then makes every
					// option unclickable and keeps only the selected row coloured.
					recordAnswer(questionId,answerId,answerScore);
					clickable = false;   //设置不可点击了
					adapter.notifyDataSetChanged();
					// The Handler is created on the main thread, so after 200 ms the index is
					// pre-incremented and the next question loads on the UI thread.
					new Handler().postDelayed(new Runnable() { // 0.2 s后再跳转
						@Override
						public void run() {
							updateQuestions(++questionNow);
						}
					},200);
				}
			});
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
			final AnswerBody answer = arrayList.get(position);
			holder.option.setText(answer.getAnswerContent());
			Log.d("evaluate", "set的是" + position);
			holder.option.setTag(position); //设置索引
			if(clickable){  // 设置答案是否可点击
				holder.option.setClickable(true);
			}else {
				holder.option.setClickable(false);
			}
			// Both branches set a colour because recycled rows may still carry the colour of an
			// earlier question's selection.
			if (selPosition != -1){    //判断是否已经有了选中的
				if (selPosition == position){
					holder.option.setTextColor(getResources().getColor(R.color.main_color));
				}else{
					holder.option.setTextColor(getResources().getColor(R.color.pure_black));
				}
			}
			else {
				holder.option.setTextColor(getResources().getColor(R.color.pure_black));
				Log.d("evaluate", "是-1");
			}
		}
		@Override
		public int getItemCount() {
			return arrayList.size();
		}
	}

	/**
	 * Appends in call order and does not look for an earlier entry with the same question id.
	 */
	public void recordAnswer(int questionId,int answerId,int answerScore){
		answerReqBodyList.add(new AnswerReqBody(questionId,answerId,answerScore));
	}
}
