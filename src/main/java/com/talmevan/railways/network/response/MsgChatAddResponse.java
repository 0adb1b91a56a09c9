/*
 * Wraps a single chat message record under data.
 */
package com.talmevan.railways.network.response;

import com.talmevan.railways.network.response.model.MsgChatResponseBody;

public class MsgChatAddResponse extends BaseResponse {
    // 聊天信息数据
    public MsgChatResponseBody data;
}
