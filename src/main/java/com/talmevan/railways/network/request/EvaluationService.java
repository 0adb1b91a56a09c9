/*
 * Retrofit calls to load a questionnaire's questions, submit its answers and list the available
 * questionnaires.
 */
package com.talmevan.railways.network.request;

import com.talmevan.railways.network.response.EvaContentResponse;
import com.talmevan.railways.network.response.EvaResultResponse;
import com.talmevan.railways.network.response.EvaluationResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface EvaluationService {
	/**
	 * With no leading slash, this path resolves against the base URL's path rather than its host
	 * root. A gaugeId of 12 yields tlxqing/api/question/12, sent as a POST without a body.
	 */
	@POST("tlxqing/api/question/{gaugeId}")
	Call<EvaContentResponse> getEvaContent(@Path("gaugeId") int gaugeId);

	@POST("tlxqing/api/recordsSubmit")
	Call<EvaResultResponse> submitEvaluation(@Body RequestBody answerList);

	@POST("/tlxqing/api/gaugeProList")
	Call<EvaluationResponse> getEvaluationList(@Body RequestBody body);
}
