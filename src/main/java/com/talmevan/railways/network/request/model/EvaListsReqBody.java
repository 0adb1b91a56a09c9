/*
 * The same three fields as DynamicReqBody: token, numeric user id and a date string, with no
 * accessors.
 */
package com.talmevan.railways.network.request.model;

public class EvaListsReqBody {
	private String token;
	private int userId;
	private String date;

	public EvaListsReqBody(String token, int userId, String date) {
		this.token = token;
		this.userId = userId;
		this.date = date;
	}
}
