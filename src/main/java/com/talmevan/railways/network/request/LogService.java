/*
 * Retrofit calls for signing in and out. Login replies are decoded as LoginResponse and logout
 * replies as the generic BaseResponse.
 */
package com.talmevan.railways.network.request;

import com.talmevan.railways.network.response.BaseResponse;
import com.talmevan.railways.network.response.LoginResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LogService {
	@POST("/tlxqing/api/login")
	Call<LoginResponse> postLoginData(@Body RequestBody loginRequest);

	@POST("/tlxqing/api/loginOut")
	Call<BaseResponse> postLogoutData(@Body RequestBody logoutRequest);
}
