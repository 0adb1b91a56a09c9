/*
 * Wraps a list of dated heart rate, blood oxygen and temperature readings.
 */
package com.talmevan.railways.network.response;

import com.talmevan.railways.network.response.model.HistoryResponseBody;

import java.util.ArrayList;

public class HistoryResponse extends BaseResponse {
    // 历史健康数据
    public ArrayList<HistoryResponseBody> data;
}
