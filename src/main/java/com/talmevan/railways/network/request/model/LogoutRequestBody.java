/*
 * Carries only the mobile number, set at construction.
 */
package com.talmevan.railways.network.request.model;

public class LogoutRequestBody {

	public LogoutRequestBody(String mobile) {
		this.mobile = mobile;
	}

	private String mobile;
}
