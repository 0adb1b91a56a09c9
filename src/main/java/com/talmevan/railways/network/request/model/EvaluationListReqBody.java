/*
 * Paged list query carrying token, userId, mechanismCode, a numeric type and a page number, all
 * fixed at construction.
 */
package com.talmevan.railways.network.request.model;

public class EvaluationListReqBody {
	private String token;
	private int userId;
	private String mechanismCode;
	private int type;
	private int page;

	public EvaluationListReqBody(String token, int userId, String mechanismCode, int type, int page) {
		this.token = token;
		this.userId = userId;
		this.mechanismCode = mechanismCode;
		this.type = type;
		this.page = page;
	}
}
