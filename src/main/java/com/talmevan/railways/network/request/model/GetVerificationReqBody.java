/*
 * A mobile number plus a code string, set once at construction.
 */
package com.talmevan.railways.network.request.model;

public class GetVerificationReqBody {
	private String mobile;
	private String code;

	public GetVerificationReqBody(String mobile, String code) {
		this.mobile = mobile;
		this.code = code;
	}
}
