/*
 * One answered question: its questionId, the chosen answerId and the score that answer carries.
 */
package com.talmevan.railways.network.request.model;

public class AnswerReqBody {
	private int questionId;
	private int answerId;
	private int answerScore;

	public AnswerReqBody(int questionId, int answerId, int answerScore) {
		this.questionId = questionId;
		this.answerId = answerId;
		this.answerScore = answerScore;
	}
}
