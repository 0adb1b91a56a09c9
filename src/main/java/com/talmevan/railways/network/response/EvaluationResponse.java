/*
 * Wraps one paged listing of assessment scales under data.
 */
package com.talmevan.railways.network.response;

import com.talmevan.railways.network.response.model.EvaluationResponseBody;

public class EvaluationResponse extends BaseResponse {
    // 评估量表具体数据
    public EvaluationResponseBody data;
}
