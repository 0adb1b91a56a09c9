/*
 * Retrofit calls for phone verification, registration and account edits, all answered with
 * BaseResponse.
 */
package com.talmevan.railways.network.request;

import com.talmevan.railways.network.response.BaseResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface UserInfoService {
	@POST("/tlxqing/api/verifyPhone")
	Call<BaseResponse> testVerify(@Body RequestBody getVerificationReqBody);

	@POST("/tlxqing/api/register")
	Call<BaseResponse> signUp(@Body RequestBody signUpRequest);

	/**
	 * modifyPassword and modifyInformation post to the same path, so the server can tell them
	 * apart only by the body fields sent.
	 */
	@POST("/tlxqing/api/modify")
	Call<BaseResponse> modifyPassword(@Body RequestBody modifyPassReqBody);

	@POST("/tlxqing/api/modify")
	Call<BaseResponse> modifyInformation(@Body RequestBody modifyInformReqBody);
}
