/*
 * Request model for one completed questionnaire: the token, user, gaugeId, start and end time
 * strings, and one AnswerReqBody per answered question.
 */
package com.talmevan.railways.network.request.model;

import java.util.ArrayList;

public class AnswerListSubmitReq {
	private String token;
	private int userId;
	private int gaugeId;
	private String startTime;
	private String endTime;
	private ArrayList<AnswerReqBody> data;

	public AnswerListSubmitReq(String token, int userId, int gaugeId, String startTime, String endTime, ArrayList<AnswerReqBody> data) {
		this.token = token;
		this.userId = userId;
		this.gaugeId = gaugeId;
		this.startTime = startTime;
		this.endTime = endTime;
		// Keeps the caller's list object itself, so later additions to that list show up in this
		// request.
		this.data = data;
	}
}
