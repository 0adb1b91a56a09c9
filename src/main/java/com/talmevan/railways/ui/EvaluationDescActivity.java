/*
 * Shows the intro screen for one questionnaire using the type, image URL, title, description and
 * gauge id passed in the extras. The title bar text is chosen by type. For the evaluate type only,
 * the start button opens EvaluationActivity with the gauge id and closes this screen, so back
 * returns to the list.
 */
package com.talmevan.railways.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.ui.view.CustomTitleBar;
import com.talmevan.railways.utils.BLog;

public class EvaluationDescActivity extends BaseActivity {
	private static final String TAG = "EvaluationDescActivity";
	private CustomTitleBar titleBar;
	private int questionType;
	private String descContent;
	private String titleContent;
	private String imageUrl;
	private int imageId;
	private NetworkImageView imageView;
	private TextView title;
	private TextView desc;
	private Button start;
	private int gaugeId;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_desc);
		titleBar = findViewById(R.id.titleBar);
		titleBar.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		imageView = findViewById(R.id.image);
		title = findViewById(R.id.title);
		desc = findViewById(R.id.desc);
		start = findViewById(R.id.start);

		// Reads the keys that the list screen's item click puts in the Bundle. getInt returns 0
		// for a missing key.
		Bundle bundle = getIntent().getExtras();
		questionType = bundle.getInt("questionType");
		imageUrl = bundle.getString("image");
		titleContent = bundle.getString("title");
		descContent = bundle.getString("desc");
		gaugeId = bundle.getInt("gaugeId");
		// Any other type leaves the title bar text as it is.
		if (questionType == Constant.QUESTION_TYPE_INVESTIGATE){
			titleBar.setTitleText(getResources().getString(R.string.home_investigation));
		}else if (questionType == Constant.QUESTION_TYPE_EVALUATE){
			titleBar.setTitleText(getResources().getString(R.string.home_evaluation));
		}
		setNetImage(imageView,imageUrl);
		title.setText(titleContent);
		desc.setText(descContent);
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BLog.i(TAG,"start");
				// For any type other than evaluate, a tap only writes the log line.
				if (questionType == Constant.QUESTION_TYPE_EVALUATE){   //评估
					Intent intent = new Intent(EvaluationDescActivity.this, EvaluationActivity.class);
					intent.putExtra("gaugeId", gaugeId);
					startActivity(intent);
					finish();
				}

			}
		});

	}
}
