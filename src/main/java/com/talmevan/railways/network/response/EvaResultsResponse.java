/*
 * Wraps a list of assessment result records, each with symptom reports, under data.
 */
package com.talmevan.railways.network.response;

import com.talmevan.railways.network.response.model.EvaResultListBody;

import java.util.ArrayList;

public class EvaResultsResponse extends BaseResponse {
    // 评估结果详细数据列表
    public ArrayList<EvaResultListBody> data;
}
