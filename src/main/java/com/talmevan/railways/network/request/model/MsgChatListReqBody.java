/*
 * Lists the messages of one thread: numeric user id, token and the string hcId.
 */
package com.talmevan.railways.network.request.model;

public class MsgChatListReqBody {
	private int userId;
	private String token;
	private String hcId;

	public MsgChatListReqBody(int userId, String token, String hcId) {
		this.userId = userId;
		this.token = token;
		this.hcId = hcId;
	}
}
