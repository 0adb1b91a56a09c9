/*
 * Mobile, new password and code for a password change, fixed at construction.
 */
package com.talmevan.railways.network.request.model;

public class ModifyPassReqBody {
	private String mobile;
	private String password;
	private String code;

	public ModifyPassReqBody(String mobile, String password, String code) {
		this.mobile = mobile;
		this.password = password;
		this.code = code;
	}
}
