/*
 * Wraps one paged list of message board entries under data.
 */
package com.talmevan.railways.network.response;

import com.talmevan.railways.network.response.model.MsgBoardListResponseBody;

public class MsgBoardResponse extends BaseResponse {
    // 留言版信息数据列表
    public MsgBoardListResponseBody data;
}
