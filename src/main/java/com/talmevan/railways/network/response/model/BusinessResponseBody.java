/*
 * Describes one organization and, through sons, the departments under it. All fields are public
 * and can be changed by any caller.
 */
package com.talmevan.railways.network.response.model;

import java.util.ArrayList;

public class BusinessResponseBody {
    public int id;
    public String mechanismCode;
    public int parentId;
    public String mechanismName;
    public int level;
    /**
     * createTime is a String here but a long in DepartResponseBody, so the two cannot be compared
     * without conversion.
     */
    public String createTime;
    public int lifestatus;
    /**
     * Holds the child departments. toString calls sons.toString(), so sons must be non-null
     * whenever this object is printed.
     */
    public ArrayList<DepartResponseBody> sons;

    @Override
    public String toString() {
        return "BusinessResponseBody{" +
                "id=" + id +
                ", mechanismCode='" + mechanismCode + '\'' +
                ", parentId=" + parentId +
                ", mechanismName='" + mechanismName + '\'' +
                ", level=" + level +
                ", createTime=" + createTime +
                ", lifestatus=" + lifestatus +
                ",departList=" + sons.toString() +
                '}';
    }
}
