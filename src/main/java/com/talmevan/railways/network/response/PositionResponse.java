/*
 * Wraps a list of position records under data.
 */
package com.talmevan.railways.network.response;

import com.talmevan.railways.network.response.model.PositionResponseBody;

import java.util.ArrayList;

public class PositionResponse extends BaseResponse {
    // 职位具体数据
    public ArrayList<PositionResponseBody> data;
}
