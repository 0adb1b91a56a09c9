/*
 * Like MedicalExamReqBody, but the user id is held as a string rather than an int.
 */
package com.talmevan.railways.network.request.model;

public class HistoryDataReqBody {

	private String token;
	private String userId;
	private String date;

	public HistoryDataReqBody(String token, String userId, String date) {
		this.token = token;
		this.userId = userId;
		this.date = date;
	}
}
