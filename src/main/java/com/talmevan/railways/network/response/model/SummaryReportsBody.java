package com.talmevan.railways.network.response.model;

import java.util.ArrayList;

/**
 * One page of summary reports with its paging counters.
 */
public class SummaryReportsBody {

    public ArrayList<SummaryRepDetailBody> datas; // 综述报告列表
    public int totalPage; // 总页数
    public int totalCount; // 总记录数
    public int pageNo; // 当前页
    public int nextPage;
    public int upPage;

    @Override
    public String toString() {
        return "SummaryReportsBody{" +
                "pageNo=" + pageNo +
                ", totalPage=" + totalPage +
                ", totalCount=" + totalCount +
                ", datas=" + datas +
                '}';
    }
}
