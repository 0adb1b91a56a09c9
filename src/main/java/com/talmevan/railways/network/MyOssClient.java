/*
 * Builds and caches one shared OSS client from temporary STS credentials that the app's backend
 * provides. getOSS and init call each other. When a credential is missing, getOSS calls init,
 * which queues an asynchronous token request. On success, that request stores the three credential
 * fields and calls getOSS again to build the client. The first call therefore returns null, and
 * callers must call again after the request completes. All state lives in static fields shared
 * across the process.
 */
package com.talmevan.railways.network;

import android.support.annotation.Nullable;

import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.talmevan.railways.app.RailwayApplication;
import com.talmevan.railways.network.request.model.OssService;
import com.talmevan.railways.network.response.model.OssTokenResponse;
import com.talmevan.railways.utils.BLog;

public class MyOssClient {

	private static final String TAG = "MyOssClient";
	/**
	 * The railways.oss.endpoint system property overrides the endpoint; without it, the Beijing
	 * region URL is used.
	 */
	private static final String ENDPOINT = System.getProperty("railways.oss.endpoint", "https://oss-cn-beijing.aliyuncs.com/");
	public static final String BUCKET_NAME = "matrixsci";

	/**
	 * Each object-key prefix ends in a slash so a file name can be appended directly, e.g.
	 * PORTRAIT + "a.jpg" gives portrait/a.jpg.
	 */
	public static final String PORTRAIT = "portrait/";
	public static final String FIRMWARE = "firmware/";
	public static final String FEEDBACK = "feedback/";
	public static final String RAILWAY_LOG = "railway_log/";
	public static final String CODE = "code/";

	private static OSS oss;

	private MyOssClient() {
	}

	private static String accessKeyId;
	private static String secretKeyId;
	private static String securityToken;

	@Nullable
	public static OSS getOSS() {
		// Once a client exists, this branch runs and init only logs, so the cached client is
		// returned as is. A client is built only when oss is null and all three credentials are
		// set.
		if (oss != null || accessKeyId == null || secretKeyId == null ||securityToken ==null){
			init();
		} else {
			OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, secretKeyId, securityToken);
			oss = new OSSClient(RailwayApplication.getAppContext(), ENDPOINT, credentialProvider);
			BLog.d(TAG, "oss init success");
		}

		return oss;
	}
	
	public static void init() {
		// When all credentials are present, no token is requested. Otherwise the fetch is
		// asynchronous, so this method returns before any credential is stored.
		if (accessKeyId != null && secretKeyId != null && securityToken != null) {
			BLog.e(TAG, "key or token is null");
		} else{
			RetrofitClient.getMatrixInstance().create(OssService.class).getOssToken()
					.enqueue(new RequestListener<OssTokenResponse>() {
						@Override
						protected void onSuccess(OssTokenResponse ossTokenResponse) {
							BLog.d(TAG, "get oss token success");
							accessKeyId = ossTokenResponse.accessKeyId;
							secretKeyId = ossTokenResponse.accessKeySecret;
							securityToken = ossTokenResponse.securityToken;
							// If oss is still null and the response filled all three fields, this
							// call takes the build branch.
							getOSS();
						}

						@Override
						protected void onFailure(String msg) {
							BLog.e(TAG, "getOssToken failed! msg = " + msg);
						}
					});
		}
	}

	public static String getBaseUrl() {
		return "http://" + BUCKET_NAME + ".oss-cn-beijing.aliyuncs.com/";

	}
}
