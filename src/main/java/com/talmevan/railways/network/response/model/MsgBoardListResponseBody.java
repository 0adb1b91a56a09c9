/*
 * One page of message board entries, with page counters around the datas list.
 */
package com.talmevan.railways.network.response.model;

import java.util.ArrayList;

public  class MsgBoardListResponseBody {


    public ArrayList<MsgBoardResponseBody> datas; // 信息视图列表
    public int totalPage; // 总页数
    public int totalCount; // 总记录数
    public int pageNo; // 当前页
    public int lastResult;
    public int firstResult;
    public int nextPage;
    public int upPage;

}
