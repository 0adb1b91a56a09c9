/*
 * Common status code and message that each response class here extends.
 */
package com.talmevan.railways.network.response;

public class BaseResponse {
    // 状态码
    public int code;
    // 提示信息
    public String msg;
}
