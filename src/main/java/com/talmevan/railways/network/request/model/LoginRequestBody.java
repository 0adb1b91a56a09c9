/*
 * Mobile and password for sign-in; the fields are declared after the constructor, which Java
 * allows.
 */
package com.talmevan.railways.network.request.model;

public class LoginRequestBody {

	public LoginRequestBody(String mobile, String password) {
		this.mobile = mobile;
		this.password = password;
	}

	private String mobile;
	private String password;
}
