/*
 * Retrofit declarations for the mechanism tree and the position list, each a POST with no body.
 */
package com.talmevan.railways.network.request;

import com.talmevan.railways.network.response.BusinessResponse;
import com.talmevan.railways.network.response.PositionResponse;
import com.talmevan.railways.network.response.model.BusinessResponseBody;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.POST;

public interface BusinessService {
	@POST("/tlxqing/api/mechanismTree")
	Call<BusinessResponse> getBusinessTree();

	/**
	 * Uses the same path as getBusinessTree, but the reply is decoded directly as a list rather
	 * than a wrapping response object.
	 */
	@POST("/tlxqing/api/mechanismTree")
	Call<List<BusinessResponseBody>> getBusinessTreeList();

	@POST("/tlxqing/api/positionList")
	Call<PositionResponse> getPosition();
}
