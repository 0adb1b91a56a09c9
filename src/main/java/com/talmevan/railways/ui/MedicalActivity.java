/*
 * Shows the medical section. Its footer switches to home, monitor or data and finishes this
 * activity, while three buttons open screens on top of it. The exam button opens the general
 * report screen with a type extra, the health button opens an article from a URL resource, and the
 * message button opens the message list without extras.
 */
package com.talmevan.railways.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.ui.view.MainFooterLayout;

/**
 * 描述: 我的体检(报告)页面
 */
public class MedicalActivity extends BaseActivity {

  private static final String TAG = "MedicalActivity";

  private MainFooterLayout footerLayout;

  private Button exam;
  private Button health;
  private Button message;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_medical);

    initView();
  }

  private void initView() {
    footerLayout = findViewById(R.id.footer_layout);
    // Each footer choice finishes this activity after starting the target, matching MainActivity,
    // so sections replace each other instead of stacking.
    footerLayout.setOnHomeLayoutClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        userClick(TAG, "footerHome");
        startActivity(new Intent(MedicalActivity.this, MainActivity.class));
        finish();
      }
    });
    footerLayout.setOnMonitorLayoutClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        userClick(TAG, "footerMonitor");
        startActivity(new Intent(MedicalActivity.this, MonitorActivity.class));
        finish();
      }
    });
    footerLayout.setOnDataLayoutClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        userClick(TAG, "footerData");
        startActivity(new Intent(MedicalActivity.this, DataActivity.class));
        finish();
      }
    });

    exam = findViewById(R.id.medical_exam);
    health = findViewById(R.id.medical_health);
    message = findViewById(R.id.medical_message);

    exam.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        userClick(TAG, "exam");
        Intent intent = new Intent(MedicalActivity.this, GeneralReportDataActivity.class);
        // The type value is a constant declared on GeneralReportDataActivity itself and selects
        // its medical-report variant.
        intent.putExtra("type", GeneralReportDataActivity.TYPE_REPORT_MEDICAL);
        startActivity(intent);
      }
    });
    health.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        userClick(TAG, "health");
        Intent intent = new Intent(MedicalActivity.this, ArticleActivity.class);
        // These are the same articleUrl and articleType keys that MainActivity uses for its
        // article tiles, so ArticleActivity reads both the same way.
        Bundle bundle = new Bundle();
        bundle.putString("articleUrl", getResources().getString(R.string.article_url_health));
        bundle.putInt("articleType", Constant.ARTICLE_TYPE_HEALTH);
        intent.putExtras(bundle);
        startActivity(intent);
      }
    });
    message.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        userClick(TAG, "message");
        startActivity(new Intent(MedicalActivity.this, MessageListActivity.class));
      }
    });
  }
}
