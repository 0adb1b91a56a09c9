/*
 * Token and numeric user id only, the dateless counterpart of MedicalExamReqBody.
 */
package com.talmevan.railways.network.request.model;

public class MediExamNoTimeReqBody {
	private String token;
	private int userId;

	public MediExamNoTimeReqBody(String token, int userId) {
		this.token = token;
		this.userId = userId;
	}
}
