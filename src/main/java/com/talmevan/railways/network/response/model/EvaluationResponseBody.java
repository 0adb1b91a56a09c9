/*
 * Models one page of assessment scales: paging counters and navigation page numbers around the
 * list of EvaluationDetailBody entries. All paging fields are public and are set from outside.
 * Nothing here computes or cross-checks them, so pageNum, pages, total and the first and last
 * flags agree only as far as their source makes them agree.
 */
package com.talmevan.railways.network.response.model;

import java.util.ArrayList;
import java.util.List;

public class EvaluationResponseBody {

    public int pageNum;	//	当前页页数
    public int pageSize;		//		每页条数
    public int size;		//		当前页总数
    public int startRow;	//			当前页首行记录
    public int endRow;	//			当前页尾行记录
    public int total;	//			总记录数
    public int pages;	//			总页数
    /**
     * toString calls list.toString(), so list must be non-null before this object is printed.
     */
    public ArrayList<EvaluationDetailBody> list;	//			评估量表具体详细信息
    public int firstPage;	//			首页页码
    public int lastPage;	//			尾页页码
    public boolean isFirstPage;	//			是否是第一页记录
    public boolean isLastPage;	//			是否是最后一页记录
    public int navigatePages;	//			一次可连续显示的总页数
    /**
     * Declared as List<Integer>, while MusicListResponseBody uses ArrayList<Integer> for the same
     * field.
     */
    public List<Integer> navigatepageNums;	//			连续显示的页码，是一组数字

    @Override
    public String toString() {
        return "\nEvaluationResponseBody{" +
                "pageNum=" + pageNum +
                "pageSize=" + pageSize +
                "\nsize=" + size +
                "\nstartRow=" + startRow +
                "\nendRow=" + endRow +
                "\ntotal=" + total +
                "\npages=" + pages +
                "\nfirstPage=" + firstPage +
                "\nlastPage=" + lastPage +
                "\nisFirstPage=" + isFirstPage +
                "\nisLastPage=" + isLastPage +
                "\nnavigatePages=" + navigatePages +
                "\n navigatepageNums=" + navigatepageNums +
                "\nlist=" + list.toString() +
                "\n}";
    }

    /**
     * A non-static inner class, so a new instance needs an enclosing EvaluationResponseBody, as in
     * outer.new EvaluationDetailBody(...).
     */
    public class EvaluationDetailBody {

        /**
         * These fields are package-private. Outside the package they can be read only through the
         * getters below.
         */
        int id; // 量表id
        String name; // 量表名称
        String imgUrl; // 量表图片链接
        int type; // 量表分类类型
        String updateTime; // 最近更新时间
        int lifestatus; // 生命状态
        String description; // 描述

        /**
         * Copies the seven values straight in, with no checks for nulls or ranges.
         */
        public EvaluationDetailBody(int id, String name, String imgUrl, int type, String updateTime, int lifestatus, String description) {
            this.id = id;
            this.name = name;
            this.imgUrl = imgUrl;
            this.type = type;
            this.updateTime = updateTime;
            this.lifestatus = lifestatus;
            this.description = description;
        }

        @Override
        public String toString() {
            return "\nEvaluationDetailBody{" +
                    "id=" + id +
                    ",name='" + name +
                    ",imgUrl='" + imgUrl +
                    ",type=" + type +
                    ",updateTime='" + updateTime +
                    ",lifestatus=" + lifestatus +
                    ",description='" + description +
                    '}';
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public int getType() {
            return type;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public int getLifestatus() {
            return lifestatus;
        }

        public String getDescription() {
            return description;
        }
    }
}
