/*
 * Wraps the logged-in account's token and profile details under data.
 */
package com.talmevan.railways.network.response;

import com.talmevan.railways.network.response.model.LoginResponseBody;

public class LoginResponse extends BaseResponse {
    // 用户或管理员的详细数据
    public LoginResponseBody data;
}
