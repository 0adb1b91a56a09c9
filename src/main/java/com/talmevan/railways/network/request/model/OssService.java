/*
 * Retrofit declaration of the POST that returns temporary OSS credentials; MyOssClient.init queues
 * this call.
 */
package com.talmevan.railways.network.request.model;

import com.talmevan.railways.network.response.model.OssTokenResponse;

import retrofit2.Call;
import retrofit2.http.POST;

public interface OssService {
	@POST("/baby/users/getOSSToken")
	Call<OssTokenResponse> getOssToken();
}
