/*
 * Wraps a single notification object under data.
 */
package com.talmevan.railways.network.response;

import com.talmevan.railways.network.response.model.NotificationResponseBody;

public class NotificationResponse extends BaseResponse {
    // 通知具体数据
    public NotificationResponseBody data;
}
