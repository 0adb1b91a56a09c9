/*
 * Retrofit calls for uploading live and offline measurement data, fetching stored history and
 * checking for firmware updates.
 */
package com.talmevan.railways.network.request;

import com.talmevan.railways.network.response.BaseResponse;
import com.talmevan.railways.network.response.HistoryResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface DataService {
	@POST("/tlxqing/api/receiveDynamicData")
	Call<BaseResponse> postBluetoothData(@Body RequestBody bluetoothDataReqBody);

	/**
	 * This is the only GET here, and it uses a different path prefix. Both arguments become query
	 * parameters, e.g. app=2 and hardware=h1 give /baby/firmware?app=2&hardware=h1.
	 */
	@GET("/baby/firmware")
	Call<BaseResponse> checkFirmwareUpdate(@Query("app") String app, @Query("hardware") String hardware);

	@POST("/tlxqing/api/receiveDynamicDatas")
	Call<BaseResponse> postOfflineData(@Body RequestBody bodyRequest);

	@POST("/tlxqing/api/getHistoryDynamicData")
	Call<HistoryResponse> getHistoryData(@Body RequestBody historyDataReqBody);
}
