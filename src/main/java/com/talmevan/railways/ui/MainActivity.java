/*
 * Acts as the home screen. Footer items switch to the monitor, data and medical sections and
 * finish this activity, while title-bar buttons open the profile and notification screens on top
 * of it. Click takes a View, the form Android uses for android:onClick handlers, and routes six
 * home tiles by view id to article, evaluation-list or music screens with a type constant.
 * commonIntent and commonBundle are reused across taps, so the bundle is cleared before each fill.
 */
package com.talmevan.railways.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.ui.view.CustomTitleBar;
import com.talmevan.railways.ui.view.MainFooterLayout;

public class MainActivity extends BaseActivity {

  private static final String TAG = "MainActivity";

  private MainFooterLayout footerLayout;
  private CustomTitleBar titleBar;

  /**
   * These are shared by every tile branch in Click; clearing commonBundle first keeps keys from an
   * earlier tap, such as articleUrl, out of the next intent.
   */
  private Intent commonIntent;
  private Bundle commonBundle;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    commonBundle = new Bundle();

    initView();
  }

  private void initView() {
    footerLayout = findViewById(R.id.footer_layout);
    // Each footer target is started and this activity then finishes, so sections replace one
    // another instead of piling up on the back stack.
    footerLayout.setOnMonitorLayoutClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        userClick(TAG, "footerMonitor");
        startActivity(new Intent(MainActivity.this, MonitorActivity.class));
        finish();
      }
    });
    footerLayout.setOnDataLayoutClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        userClick(TAG, "footerData");
        startActivity(new Intent(MainActivity.this, DataActivity.class));
        finish();
      }
    });
    footerLayout.setOnMedicalLayoutClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        userClick(TAG, "footerMedical");
        startActivity(new Intent(MainActivity.this, MedicalActivity.class));
        finish();
      }
    });

    titleBar = findViewById(R.id.titleBar);
    // Title-bar targets open without finish, so back returns to this home screen.
    titleBar.setLeftClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        userClick(TAG, "mine");
        startActivity(new Intent(MainActivity.this, MineActivity.class));
      }
    });
    titleBar.setRightClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        userClick(TAG, "notification");
        startActivity(new Intent(MainActivity.this, NotificationActivity.class));
      }
    });
  }

  /**
   * Each case logs the tap through userClick, then passes a type constant and, for articles, a URL
   * string resource. An unmatched id does nothing.
   */
  public void Click(View view) {
    switch (view.getId()) {
      case R.id.home_read:
        userClick(TAG, "homeRead");
        commonBundle.clear();
        commonBundle.putInt("articleType", Constant.ARTICLE_TYPE_READ);
        commonBundle.putString("articleUrl", getResources().getString(R.string.article_url_heart));
        commonIntent = new Intent(MainActivity.this, ArticleActivity.class);
        commonIntent.putExtras(commonBundle);
        startActivity(commonIntent);
        break;

      case R.id.home_investigation:
        userClick(TAG, "homeInvestigation");
        // This branch builds a fresh intent with direct extras instead of using commonBundle, so
        // nothing needs clearing; ArticleActivity still receives the same articleType and
        // articleUrl keys.
        Intent intent = new Intent(MainActivity.this, ArticleActivity.class);
        intent.putExtra("articleType", Constant.ARTICLE_TYPE_INVESTIGATE);
        intent.putExtra("articleUrl", getResources().getString(R.string.article_url_diaocha));
        startActivity(intent);
        break;

      case R.id.home_evaluation:
        userClick(TAG, "homeEvaluation");
        commonBundle.clear();
        commonBundle.putInt("questionType", Constant.QUESTION_TYPE_EVALUATE);
        commonIntent = new Intent(MainActivity.this, EvaluationListActivity.class);
        commonIntent.putExtras(commonBundle);
        startActivity(commonIntent);
        break;

      case R.id.home_relax:
        userClick(TAG, "homeRelax");
        commonBundle.clear();
        commonBundle.putInt("musicType", Constant.MUSIC_TYPE_RELAX);
        commonIntent = new Intent(MainActivity.this, MusicPlayActivity.class);
        // Music screens receive the bundle nested under the key bundle rather than merged into the
        // extras, so the receiver must read musicType from that inner bundle. The relax and sleep
        // branches differ only in the constant.
        commonIntent.putExtra("bundle", commonBundle);
        startActivity(commonIntent);
        break;

      case R.id.home_sleep:
        userClick(TAG, "homeSleep");
        commonBundle.clear();
        commonBundle.putInt("musicType", Constant.MUSIC_TYPE_SLEEP);
        commonIntent = new Intent(MainActivity.this, MusicPlayActivity.class);
        commonIntent.putExtra("bundle", commonBundle);
        startActivity(commonIntent);
        break;

      case R.id.home_decompression:
        userClick(TAG, "homeDecompression");
        commonBundle.clear();
        commonBundle.putString("articleUrl", getResources().getString(R.string.article_url_decompression));
        // The decompression article sets its URL before its type; the order does not matter
        // because Bundle entries are keyed.
        commonBundle.putInt("articleType", Constant.ARTICLE_TYPE_DECOMPRESSION);
        commonIntent = new Intent(MainActivity.this, ArticleActivity.class);
        commonIntent.putExtras(commonBundle);
        startActivity(commonIntent);
        break;

      default:
        break;
    }
  }

}
