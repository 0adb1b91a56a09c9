/*
 * A new board entry: the author's numeric id, the token, and the title and message text.
 */
package com.talmevan.railways.network.request.model;

public class MsgBoardAddReqBody {
	private int userId;
	private String token;
	private String title;
	private String msg;

	public MsgBoardAddReqBody(int userId, String token, String title, String msg) {
		this.userId = userId;
		this.token = token;
		this.title = title;
		this.msg = msg;
	}
}
