/*
 * Wraps a single medical examination report under data.
 */
package com.talmevan.railways.network.response;

import com.talmevan.railways.network.response.model.MedicalExamBody;

public class MedicalExamResponse extends BaseResponse {
    // 体检检查报告等具体数据
    public MedicalExamBody data;
}
