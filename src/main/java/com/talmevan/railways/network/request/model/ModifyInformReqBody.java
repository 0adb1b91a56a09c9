/*
 * Account-edit request that names the user by a field called id rather than userId. It also
 * carries token, mechanismCode, departmentCode and position, all fixed at construction.
 */
package com.talmevan.railways.network.request.model;

public class ModifyInformReqBody {
	private String token;
	private int id;
	private String mechanismCode;
	private String departmentCode;
	private String position;

	public ModifyInformReqBody(String token, int id, String mechanismCode, String departmentCode, String position) {
		this.token = token;
		this.id = id;
		this.mechanismCode = mechanismCode;
		this.departmentCode = departmentCode;
		this.position = position;
	}
}
