/*
 * Token, numeric user id and page number, fixed at construction.
 */
package com.talmevan.railways.network.request.model;

public class SummaryReportReqBody {
	private String token;
	private int userId;
	private int page;

	public SummaryReportReqBody(String token, int userId, int page) {
		this.token = token;
		this.userId = userId;
		this.page = page;
	}
}
