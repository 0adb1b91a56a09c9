/*
 * Retrofit calls to fetch a page of music entries and to report playback progress.
 */
package com.talmevan.railways.network.request;

import com.talmevan.railways.network.response.BaseResponse;
import com.talmevan.railways.network.response.MusicListResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface MusicService {
	@POST("/tlxqing/api/getMusicList")
	Call<MusicListResponse> getMusicList(@Body RequestBody musicListRequest);

	/**
	 * Progress uploads are answered with the generic BaseResponse rather than a dedicated type.
	 */
	@POST("/tlxqing/api/uploadMusicProgress")
	Call<BaseResponse> postMusicProgress(@Body RequestBody musicProgressBody);
}
