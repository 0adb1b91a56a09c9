/*
 * Paged board listing: numeric user id, token and page number.
 */
package com.talmevan.railways.network.request.model;

public class MsgBoardReqBody {
	private int userId;
	private String token;
	private int page;

	public MsgBoardReqBody(int userId, String token, int page) {
		this.userId = userId;
		this.token = token;
		this.page = page;
	}
}
