/*
 * Read-only record of one summary entry: a string id, owning user id, title text and date string.
 * userId has no getter and shows up only in toString.
 */
package com.talmevan.railways.network.response.model;

public class SummaryRepDetailBody {
    private String id;
    private int userId;
    private String titleContent;
    private String date;

    /**
     * The leading newline makes a printed list show one entry per line.
     */
    @Override
    public String toString() {
        return "\nSummaryRepDetailBody{" +
                "id='" + id + '\'' +
                ", userId=" + userId +
                ", titleContent='" + titleContent + '\'' +
                ", date='" + date + '\'' +
                '}';
    }

    public String getId() {
        return id;
    }

    public String getTitleContent() {
        return titleContent;
    }

    public String getDate() {
        return date;
    }
}
