/*
 * Describes one department with the same fields as an organization entry, but with no child list.
 */
package com.talmevan.railways.network.response.model;

public class DepartResponseBody {

    public int id;
    public String mechanismCode;
    public int parentId;
    public String mechanismName;
    public int level;
    /**
     * Kept as a long, unlike the String createTime of BusinessResponseBody, and toString prints
     * the raw number.
     */
    public long createTime;
    public int lifestatus;

    @Override
    public String toString() {
        return "DepartResponseBody{" +
                "id=" + id +
                ", mechanismCode='" + mechanismCode + '\'' +
                ", parentId=" + parentId +
                ", mechanismName='" + mechanismName + '\'' +
                ", level=" + level +
                ", createTime=" + createTime +
                ", lifestatus=" + lifestatus +
                '}';
    }
}
