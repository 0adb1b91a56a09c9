/*
 * Wraps one dynamic health summary object, not a list, under data.
 */
package com.talmevan.railways.network.response;

import com.talmevan.railways.network.response.model.DynamicResponseBody;

public class DynamicListsResponse extends BaseResponse {
    // 动态情况数据
    public DynamicResponseBody data;
}
