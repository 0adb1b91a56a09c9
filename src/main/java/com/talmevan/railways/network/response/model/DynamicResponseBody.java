/*
 * Groups a user's per-day health summaries under a title and a date, read through getters only.
 */
package com.talmevan.railways.network.response.model;

import java.util.ArrayList;

public class DynamicResponseBody {

    private int userId; // 用户id
    private String titleContent; // 标题内容
    private String date; // 日期
    private ArrayList<DynamicDataBody> dynamicDayReports; // 动态健康情况数据

    public int getUserId() {
        return userId;
    }

    public String getTitleContent() {
        return titleContent;
    }

    public String getDate() {
        return date;
    }

    /**
     * Returns the stored list itself under a different name, so a caller who changes it also
     * changes this object.
     */
    public ArrayList<DynamicDataBody> getDatas() {
        return dynamicDayReports;
    }

    /**
     * Builds the text by concatenating the list, so a null list prints as null instead of failing.
     */
    @Override
    public String toString() {
        return "\nDynamicResponseBody{" +
                "userId=" + userId +
                ", titleContent='" + titleContent + '\'' +
                ", date='" + date + '\'' +
                ", dynamicDayReports=" + dynamicDayReports +
                '}';
    }
}
