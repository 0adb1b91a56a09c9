/*
 * Wraps the list of questionnaire questions, each with its answer options, under data.
 */
package com.talmevan.railways.network.response;

import com.talmevan.railways.network.response.model.EvaContentBody;

import java.util.ArrayList;

public class EvaContentResponse extends BaseResponse {
    // 问题答案选项等具体数据
    public ArrayList<EvaContentBody> data;
}
