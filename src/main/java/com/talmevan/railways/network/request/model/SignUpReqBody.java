/*
 * Registration data held in ten String fields fixed at construction. Nine fields have getters, but
 * code has none.
 */
package com.talmevan.railways.network.request.model;

public class SignUpReqBody {
	private String userName;
	private String userCode;
	private String password;
	private String identification;
	private String sex;
	private String mobile;
	private String mechanismCode;
	private String departmentCode;
	private String position;
	private String code;

	/**
	 * All ten parameters are Strings, so swapping two of them, such as mobile and identification,
	 * compiles without error. Callers must follow this exact order.
	 */
	public SignUpReqBody(String userName, String userCode, String password, String identification, String sex, String mobile, String mechanismCode, String departmentCode, String position, String code) {
		this.userName = userName;
		this.userCode = userCode;
		this.password = password;
		this.identification = identification;
		this.sex = sex;
		this.mobile = mobile;
		this.mechanismCode = mechanismCode;
		this.departmentCode = departmentCode;
		this.position = position;
		this.code = code;
	}

	/**
	 * Each getter returns the constructor's value unchanged, and no method in this class changes a
	 * field after construction.
	 */
	public String getUserName() {
		return userName;
	}

	public String getUserCode() {
		return userCode;
	}

	public String getPassword() {
		return password;
	}

	public String getIdentification() {
		return identification;
	}

	public String getSex() {
		return sex;
	}

	public String getMobile() {
		return mobile;
	}

	public String getMechanismCode() {
		return mechanismCode;
	}

	public String getDepartmentCode() {
		return departmentCode;
	}

	public String getPosition() {
		return position;
	}
}
