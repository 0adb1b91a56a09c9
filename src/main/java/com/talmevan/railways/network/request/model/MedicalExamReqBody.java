/*
 * Token, numeric user id and a date string; the fields have no accessors and are fixed at
 * construction.
 */
package com.talmevan.railways.network.request.model;

public class MedicalExamReqBody {
	private String token;
	private int userId;
	private String date;

	public MedicalExamReqBody(String token, int userId, String date) {
		this.token = token;
		this.userId = userId;
		this.date = date;
	}
}
