/*
 * Wraps the single message board entry returned under data.
 */
package com.talmevan.railways.network.response;

import com.talmevan.railways.network.response.model.MsgBoardResponseBody;

public class MsgBoardAddResponse extends BaseResponse {
    // 标题等具体数据
    public MsgBoardResponseBody data;
}
