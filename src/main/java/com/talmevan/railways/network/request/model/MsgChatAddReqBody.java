/*
 * One chat message for the thread named by hcId, which is a string here while userId is an int.
 */
package com.talmevan.railways.network.request.model;

public class MsgChatAddReqBody {
	private int userId;
	private String hcId;
	private String msg;
	private String token;

	public MsgChatAddReqBody(int userId, String hcId, String msg, String token) {
		this.userId = userId;
		this.hcId = hcId;
		this.msg = msg;
		this.token = token;
	}
}
