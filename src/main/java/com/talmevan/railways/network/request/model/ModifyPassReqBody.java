package com.talmevan.railways.network.request.model;

public class ModifyPassReqBody {
	private String mobile;
	private String password;

	public ModifyPassReqBody(String mobile, String password) {
		this.mobile = mobile;
		this.password = password;
	}
}
