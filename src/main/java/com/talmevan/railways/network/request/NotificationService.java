/*
 * A single Retrofit POST that fetches the user's messages from a request body the caller builds.
 */
package com.talmevan.railways.network.request;

import com.talmevan.railways.network.response.NotificationResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface NotificationService {
	@POST("/tlxqing/api/getUserMessage")
	Call<NotificationResponse> getNotificationList(@Body RequestBody notificationReqBody);
}
