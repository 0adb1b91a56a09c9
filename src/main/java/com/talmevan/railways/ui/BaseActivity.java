/*
 * Base for the app's activities. On create it makes the bars translucent on API 19+ and registers
 * the activity with the application, and onDestroy removes it again. It also builds a Volley
 * ImageLoader from the application's request queue and the shared LruImageCache for setNetImage.
 * It holds a single non-cancelable loading dialog and toast helpers for request results. It owns
 * the logout chain: userLogout posts to the server, and either a 200 reply or a 401 seen by
 * showRequestError runs clearUserInfo. clearUserInfo wipes the stored user preferences, asks the
 * application to finish its activities, stops three services if they are running and opens
 * LoginActivity.
 */
package com.talmevan.railways.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.talmevan.railways.R;
import com.talmevan.railways.app.RailwayApplication;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.network.RequestListener;
import com.talmevan.railways.network.RetrofitClient;
import com.talmevan.railways.network.request.LogService;
import com.talmevan.railways.network.request.model.LogoutRequestBody;
import com.talmevan.railways.network.response.BaseResponse;
import com.talmevan.railways.service.BluetoothService;
import com.talmevan.railways.service.MonitorService;
import com.talmevan.railways.service.MusicPlayService;
import com.talmevan.railways.utils.BLog;
import com.talmevan.railways.utils.LruImageCache;
import com.talmevan.railways.utils.ServiceUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class BaseActivity extends AppCompatActivity {

	private static final String TAG = "BaseActivity";

	/**
	 * The dialog now shown, or null; it is only touched inside the synchronized showLoading and
	 * hideLoading.
	 */
	private Dialog loadingDialog;
	private RequestQueue mQueue;
	private RailwayApplication application;
	private ImageLoader loader;
	private LruImageCache lruImageCache;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// API 19 (KitKat) is the first level with the translucent status and navigation flags.
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		// The window resizes when the soft keyboard opens, so content above it stays reachable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		application = (RailwayApplication)getApplication();
		// Pairs with removeActivity in onDestroy; subclasses must call super.onCreate, or the
		// activity is not registered and loader stays null.
		application.addActivity(this);
		mQueue = ((RailwayApplication)getApplication()).getmQueue();
		lruImageCache = LruImageCache.instance();
		// The cache is a singleton, so images fetched in one activity are reused by the others.
		loader = new ImageLoader(mQueue,lruImageCache);
	}

	public void showToastMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Any earlier dialog is dismissed first, so at most one loading dialog is held; synchronized
	 * with hideLoading(). A null msg hides the text line. Back and outside touches cannot cancel
	 * the dialog, so every path must call hideLoading(); onDestroy() does too.
	 */
	public synchronized void showLoading(String msg) {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}

		View view = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
		TextView tipTextView = view.findViewById(R.id.dialog_loading_title);
		if (msg != null) {
			tipTextView.setVisibility(View.VISIBLE);
			tipTextView.setText(msg);
		} else {
			tipTextView.setVisibility(View.GONE);
		}

		loadingDialog = new Dialog(this,R.style.dialog_loading);
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(view);
		loadingDialog.show();
	}

	/**
	 * Does nothing when no dialog is held; it dismisses only a dialog still showing, and clears
	 * the reference either way so the next showLoading starts fresh.
	 */
	public synchronized void hideLoading() {
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = null;
		}
	}

	public void finishAllActivity() {
		// application is set in onCreate, so before that this does nothing.
		if (application != null) {
			application.finishAllActivity();
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed while its window still exists, and only then is the activity
		// taken off the application's list.
		hideLoading();
		application.removeActivity(this);
		super.onDestroy();
	}

	/**
	 * True when the visible extent plus the scroll offset reaches the content range. Example:
	 * range 2000 and extent 800 give true at offset 1200 and false at offset 1199. A null view
	 * gives false.
	 */
	public boolean isSlideToBottom(RecyclerView recyclerView) {
		if (recyclerView == null) {
			return false;
		}
		return recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset() >= recyclerView.computeVerticalScrollRange();
	}

	/**
	 * 用户登出
	 */
	public void userLogout(){
		String mobile = SharedPrefsManager.getStringPreference(this, "preMobile");
		LogoutRequestBody body = new LogoutRequestBody(mobile);
		Gson gson = new Gson();
		String jsonString = gson.toJson(body);
		BLog.i(TAG, "postLogoutData&"+jsonString);
		// The JSON body is sent as UTF-8 application/json and the reply arrives through
		// RequestListener. Local data is cleared on code 200 and, through showRequestError, on
		// 401. A transport failure only shows a toast and leaves the user signed in.
		RetrofitClient.getInstance().create(LogService.class).postLogoutData(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonString))
				.enqueue(new RequestListener<BaseResponse>() {
					@Override
					protected void onSuccess(BaseResponse response) {
						BLog.i(TAG, "postLogoutData&"+gson.toJson(response));
						if (response.code == Constant.REQUEST_CODE_200){
							Log.d(TAG,"登出成功");
							clearUserInfo();
						}else {
							showRequestError(TAG, response);
						}
					}

					@Override
					protected void onFailure(String message) {
						showReqFailure(TAG, "postLogoutData", message);
					}
				});

	}

	/**
	 * 清除用户登录信息
	 */
	public void clearUserInfo(){
		// Identity strings are reset to "" and the user id to -1. Then finishAllActivity runs, the
		// services are stopped and LoginActivity is started last, so the login screen opens after
		// the finish request was issued.
		SharedPrefsManager.setStringPreference(BaseActivity.this, "preToken","");
		SharedPrefsManager.setIntegerPreference(BaseActivity.this, "preUserId",-1);
		SharedPrefsManager.setStringPreference(BaseActivity.this, "preUserName","");
		SharedPrefsManager.setStringPreference(BaseActivity.this, "preUserCode","");
		SharedPrefsManager.setStringPreference(BaseActivity.this, "preIdcard","");
		SharedPrefsManager.setStringPreference(BaseActivity.this, "preMobile","");
		SharedPrefsManager.setStringPreference(BaseActivity.this, "preMechanismCode","");
		SharedPrefsManager.setStringPreference(BaseActivity.this, "preMechanismName","");
		SharedPrefsManager.setStringPreference(BaseActivity.this, "preDepartmentCode","");
		SharedPrefsManager.setStringPreference(BaseActivity.this, "preDepartmentName","");
		SharedPrefsManager.setStringPreference(BaseActivity.this, "prePosition","");
		finishAllActivity();
		// The class name is built from getPackageName(), so it matches the imported service
		// classes only while the application id equals the Java package.
		if (ServiceUtils.isServiceRunning(this, getPackageName() + ".service.MusicPlayService")){
			Intent intent = new Intent(this, MusicPlayService.class);
			stopService(intent);
		}
		if (ServiceUtils.isServiceRunning(this, getPackageName() + ".service.MonitorService")){
			Intent intent = new Intent(this, MonitorService.class);
			stopService(intent);
		}
		if (ServiceUtils.isServiceRunning(this, getPackageName() + ".service.BluetoothService")){
			Intent intent = new Intent(this, BluetoothService.class);
			stopService(intent);
		}
		startActivity(new Intent(this, LoginActivity.class));
	}

	/**
	 * 错误结果信息处理
	 *
	 * @param TAG
	 * @param response
	 */
	public void showRequestError(String TAG, BaseResponse response) {
		// 401, 403 and 404 show the server's msg in a long toast, and only 401 also signs the user
		// out. Any other code gets a generic short toast.
		if (response.code == Constant.REQUEST_CODE_401 || response.code == Constant.REQUEST_CODE_403 || response.code == Constant.REQUEST_CODE_404) {
			Toast.makeText(this, "请求失败：" + response.msg, Toast.LENGTH_LONG).show();
			Log.d(TAG, response.code + "错误信息" + response.msg);
			if (response.code == Constant.REQUEST_CODE_401 ){
				clearUserInfo();
			}
		} else {
			Log.d(TAG, response.code + response.msg);
			Toast.makeText(this, "请求失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 请求失败提示
	 *
	 * @param TAG
	 * @param function
	 * @param message
	 */
	public void showReqFailure(String TAG, String function, String message) {
		// For transport-level failures, where no BaseResponse exists; the message is shown and
		// logged under function.
		Toast.makeText(this, "请求失败，请稍后重试:" + message, Toast.LENGTH_SHORT).show();
		BLog.e(TAG, function + "&" + message);
	}

	/**
	 * 用户操作上报
	 *
	 * @param TAG  标签
	 * @param page 页面
	 */
	public void userClick(String TAG, String page) {
		// Only logs the page name; nothing is sent anywhere.
		BLog.d(TAG, "User Click " + page);
	}

	/**
	 * 设置网络图片
	 *
	 * @param imageView
	 * @param url
	 */
	public void setNetImage(NetworkImageView imageView, String url) {
		if (imageView != null && url != null) {
			imageView.setDefaultImageResId(R.mipmap.logo_launcher);
			imageView.setErrorImageResId(R.mipmap.logo_launcher);
			imageView.setImageUrl("https://" + url, loader);
		}
	}

}
