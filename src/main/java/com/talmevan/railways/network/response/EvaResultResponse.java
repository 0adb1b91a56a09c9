/*
 * Wraps a single assessment result, with its symptom reports, under data.
 */
package com.talmevan.railways.network.response;

import com.talmevan.railways.network.response.model.EvaResultBody;

public class EvaResultResponse extends BaseResponse {
    // 评估结果等具体数据
    public EvaResultBody data;
}
