/*
 * Holds one page of notification records from a paged response: the current, previous and next
 * page numbers, the overall record and page counts, and the records of this page.
 */
package com.talmevan.railways.network.response.model;

import java.util.ArrayList;

public class NotificationResponseBody {
    private int pageNo;
    private int upPage;
    private int nextPage;
    private int totalCount;
    private int totalPage;
    /**
     * Null when the response carries no list; getDatas hands back this same list object.
     */
    private ArrayList<NotifiDetailBody> datas;

    public int getPageNo() {
        return pageNo;
    }

    public int getUpPage() {
        return upPage;
    }

    public int getNextPage() {
        return nextPage;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public ArrayList<NotifiDetailBody> getDatas() {
        return datas;
    }
}
