package com.talmevan.railways.network;

import android.os.Handler;
import android.os.Looper;

import com.talmevan.railways.constant.Constant;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit per server, built on first use. The app server's base URL is the system property
 * railways.server (default Constant.APP_BASE_PATH); the matrix server (OSS token, firmware) is
 * railways.matrix (default: the app server's). Service paths with a leading slash resolve against
 * the host root, paths without one resolve under the base URL.
 */
public class RetrofitClient {

	private static Retrofit instance;
	private static Retrofit matrixInstance;

	private RetrofitClient() {
	}

	public static synchronized Retrofit getInstance() {
		if (instance == null) {
			instance = build(appBaseUrl());
		}
		return instance;
	}

	public static synchronized Retrofit getMatrixInstance() {
		if (matrixInstance == null) {
			matrixInstance = build(System.getProperty("railways.matrix", appBaseUrl()));
		}
		return matrixInstance;
	}

	private static String appBaseUrl() {
		return System.getProperty("railways.server", Constant.APP_BASE_PATH);
	}

	private static Retrofit build(String baseUrl) {
		// Retrofit refuses a base URL that does not end in "/"
		if (!baseUrl.endsWith("/")) {
			baseUrl = baseUrl + "/";
		}
		return new Retrofit.Builder()
				.baseUrl(baseUrl)
				.addConverterFactory(GsonConverterFactory.create())
				// callbacks touch views: run them on the main thread, as Retrofit does on a phone
				.callbackExecutor(new Executor() {
					private final Handler main = new Handler(Looper.getMainLooper());

					@Override
					public void execute(Runnable command) {
						main.post(command);
					}
				})
				.build();
	}
}
