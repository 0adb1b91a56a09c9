/*
 * Adapts Retrofit's Callback into two simpler hooks. Subclasses get the decoded body on a 2xx
 * status and one message string for every other outcome, whether a transport error or a non-2xx
 * status.
 */
package com.talmevan.railways.network;

import com.talmevan.railways.utils.BLog;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class RequestListener<T> implements Callback<T> {

	protected abstract void onSuccess(T response);

	protected abstract void onFailure(String msg);

	@Override
	public void onFailure(Call<T> call, Throwable t) {
		BLog.i("RequestListener","onFailure");
		// A failed host lookup gets its own fixed message; any other throwable's message is
		// appended to a fixed prefix.
		if (t instanceof UnknownHostException) {
			onFailure("网络连接失败");
		} else {
			onFailure("是这里错误" + t.getMessage());
		}
	}

	@Override
	public void onResponse(Call<T> call, Response<T> response) {
		int responseCode = response.code();
		BLog.i("RequestListener", "onResponse, response code = " + responseCode);
		// The range includes 200 and excludes 300: 200 and 299 reach onSuccess, while 300 or 404
		// reach onFailure with the code and the HTTP reason phrase.
		if (responseCode >= 200 && responseCode < 300) {
			BLog.d("Requestlistener","response body = " + response.body() + " " + responseCode);
			onSuccess(response.body());
		} else {
			onFailure("请求错误，错误代码" + responseCode + "错误信息"
					+ response.message());
		}
	}
}
