/*
 * Wraps a list of chat messages, using the same record type as a single add.
 */
package com.talmevan.railways.network.response;

import com.talmevan.railways.network.response.model.MsgChatResponseBody;

import java.util.ArrayList;

public class MsgChatListResponse extends BaseResponse {
    // 聊天信息数据列表
    public ArrayList<MsgChatResponseBody> data;
}
