/*
 * Retrofit calls behind the report views: exam reports in two variants, a paged summary list, and
 * monthly questionnaire and measurement results.
 */
package com.talmevan.railways.network.request;

import com.talmevan.railways.network.response.DynamicListsResponse;
import com.talmevan.railways.network.response.EvaResultsResponse;
import com.talmevan.railways.network.response.MedicalExamResponse;
import com.talmevan.railways.network.response.SummaryReportResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ReportService {
	/**
	 * getGeneralExamReport and getMedicalExamReport use different paths but decode into the same
	 * MedicalExamResponse type, so a change to that class affects both.
	 */
	@POST("/tlxqing/api/getMedicalExaminationReport")
	Call<MedicalExamResponse> getGeneralExamReport(@Body RequestBody medicalExamReqBody);

	@POST("/tlxqing/api/getNewMedicalExaminationReport")
	Call<MedicalExamResponse> getMedicalExamReport(@Body RequestBody body);

	@POST("/tlxqing/api/getSummaryReportPage")
	Call<SummaryReportResponse> getSummaryReports(@Body RequestBody summaryReportReqBody);

	@POST("/tlxqing/api/getGaugeMonthReport")
	Call<EvaResultsResponse> getEvaResults(@Body RequestBody evaListsReqBody);

	/**
	 * Without a leading slash, this path resolves against the base URL's path, while the other
	 * four resolve against its host root.
	 */
	@POST("tlxqing/api/getDynamicMonthReport")
	Call<DynamicListsResponse> getDynamicResults(@Body RequestBody dynamicReqBody);
}
