/*
 * Wraps a single summary report object under data.
 */
package com.talmevan.railways.network.response;

import com.talmevan.railways.network.response.model.SummaryReportsBody;

public class SummaryReportResponse extends BaseResponse {
    // 综述报告等具体数据
    public SummaryReportsBody data;
}
