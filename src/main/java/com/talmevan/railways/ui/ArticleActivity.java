/*
 * Shows a web page named in the launching intent inside a WebView and titles the bar first from
 * the article type and then from each page's own title. The page script gets a bridge object named
 * "contact". onPageStarted stores each loading URL in currentPageUrl, which the bridge reads on
 * the WebView's JavaScript thread. getUserInfo hands the stored user id and token only to pages
 * whose scheme, host and port match articleUrl. The Back key walks the WebView history before it
 * leaves the screen.
 */
package com.talmevan.railways.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.talmevan.railways.H5UserInfoBeans;
import com.talmevan.railways.R;
import com.talmevan.railways.constant.Constant;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.ui.view.CustomTitleBar;
import com.talmevan.railways.utils.BLog;

public class ArticleActivity extends BaseActivity {

	private static final String TAG = "ArticleActivity";

	private CustomTitleBar titleBar;
	private WebView webView;
	/**
	 * First URL loaded and the reference origin for isArticleOrigin.
	 */
	private String articleUrl;
	/**
	 * Picks the initial title; a value matching none of the article types keeps the layout's own
	 * title.
	 */
	private int articleType;
	/**
	 * Written on the UI thread and read from the bridge thread, hence volatile; it stays null
	 * until the first page starts loading.
	 */
	private volatile String currentPageUrl;

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);
		titleBar = findViewById(R.id.titleBar);
		webView = findViewById(R.id.webView);

		// The launcher must supply extras; getInt yields 0 when "articleType" is absent, and
		// getString yields null when "articleUrl" is absent.
		Bundle bundle = getIntent().getExtras();
		articleType = bundle.getInt("articleType");
		articleUrl = bundle.getString("articleUrl");

		// This title lasts only until onReceivedTitle delivers the page's own title.
		if (articleType == Constant.ARTICLE_TYPE_READ) {
			titleBar.setTitleText(getResources().getString(R.string.home_read));
		} else if (articleType == Constant.ARTICLE_TYPE_DECOMPRESSION) {
			titleBar.setTitleText(getResources().getString(R.string.home_decompression));
		} else if (articleType == Constant.ARTICLE_TYPE_HEALTH) {
			titleBar.setTitleText(getResources().getString(R.string.medical_health));
		} else if (articleType == Constant.ARTICLE_TYPE_NOTIFICATION) {
			titleBar.setTitleText(getResources().getString(R.string.notification_list));
		} else if (articleType == Constant.ARTICLE_TYPE_INVESTIGATE) {
			titleBar.setTitleText(getResources().getString(R.string.home_investigation));
		}

		BLog.d(TAG, "articleType&" + articleType + "articleUrl&" + articleUrl);

		titleBar.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 加载需要显示的网页
		webView.loadUrl(articleUrl);

		// 覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The bridge checks the page that is loading now rather than the first URL, so
				// after a redirect or a link to another host getUserInfo refuses.
				currentPageUrl = url;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView webView, String title) {
				super.onReceivedTitle(webView, title);
				titleBar.setTitleText(title);
			}
		});

		// 开启javascript交互
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Every load goes to the network; nothing is served from the WebView cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 添加js交互接口类，并起别名 contact
		webView.addJavascriptInterface(new JavascriptInterface(), "contact");
	}

	/**
	 * 判断网络是否可用
	 *
	 * @param context 上下文
	 * @return 是否连接
	 */
	public boolean isNetworkConnected(Context context) {
		// Returns false for a null context or when there is no active network; otherwise returns
		// the network's availability.
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				return info.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Compares scheme and host ignoring case and compares the port exactly; a URL without an
	 * explicit port reports -1. Example: the same https host with an explicit port 8443 against an
	 * article URL with no port compares 8443 with -1 and is rejected.
	 */
	private boolean isArticleOrigin(String url) {
		if (url == null || articleUrl == null) {
			return false;
		}
		Uri page = Uri.parse(url);
		Uri article = Uri.parse(articleUrl);
		// A null article scheme or host makes equalsIgnoreCase false, so every page is then
		// rejected.
		return page.getScheme() != null && page.getScheme().equalsIgnoreCase(article.getScheme())
				&& page.getHost() != null && page.getHost().equalsIgnoreCase(article.getHost())
				&& page.getPort() == article.getPort();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Methods carrying the annotation are callable from page script as contact.tokenExpired() and
	 * contact.getUserInfo(); WebView runs them on its own background thread.
	 */
	final class JavascriptInterface {
		@android.webkit.JavascriptInterface
		public void tokenExpired(int type) {
			Log.d("h5", "tokenExpired();");
			userLogout();
		}

		@android.webkit.JavascriptInterface
		public String getUserInfo() {
			Log.d("h5", "tokenExpired();");
			if (!isArticleOrigin(currentPageUrl)) {
				// Script on a foreign origin, or before any page has started, receives null.
				return null;
			}
			// -1 and the token stored at login; after clearUserInfo these read back as -1 and an
			// empty token.
			int userId = SharedPrefsManager.getIntegerPreference(ArticleActivity.this, "preUserId", -1);
			String token = SharedPrefsManager.getStringPreference(ArticleActivity.this, "preToken");
			H5UserInfoBeans beans = new H5UserInfoBeans(userId, token);
			Gson gson = new Gson();
			// Gson serialises the bean's fields as a JSON object string for the page.
			return gson.toJson(beans);
		}
	}

}
