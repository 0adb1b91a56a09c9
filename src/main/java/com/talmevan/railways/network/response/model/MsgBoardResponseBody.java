/*
 * One message board thread. The ids are strings and lifeStatus is a boolean, unlike the int
 * lifestatus used elsewhere.
 */
package com.talmevan.railways.network.response.model;

public  class MsgBoardResponseBody {

    public String id;
    public String userId; // 用户id
    public String title; // 标题
    public String createDate; // 创建时间
    public String updateDate; // 更新时间
    public boolean lifeStatus; // 生命状态

}
