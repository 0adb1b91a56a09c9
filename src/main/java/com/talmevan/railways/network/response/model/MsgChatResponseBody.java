/*
 * One chat message with its text, its send time and a numeric type.
 */
package com.talmevan.railways.network.response.model;

public class MsgChatResponseBody {

    public String id;
    public String hcId; // 消息id
    public String msg; // 发送聊天信息
    public String date; // 发送聊天信息时间
    public int type; // 消息类型
}
