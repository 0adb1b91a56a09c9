/*
 * Paged music query with token, numeric userId, numeric type, mechanismCode and page. Its
 * constructor puts type before mechanismCode, the reverse of EvaluationListReqBody, so take care
 * when copying calls between the two.
 */
package com.talmevan.railways.network.request.model;

public class MusicListRequestBody {
	private String token;
	private int userId;
	private int type;
	private String mechanismCode;
	private int page;

	public MusicListRequestBody(String token, int userId, int type, String mechanismCode, int page) {
		this.token = token;
		this.userId = userId;
		this.type = type;
		this.mechanismCode = mechanismCode;
		this.page = page;
	}
}
