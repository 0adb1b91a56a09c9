/*
 * Models one page of music tracks with the same paging counters as EvaluationResponseBody, plus
 * hasPreviousPage and hasNextPage. The tracks sit in list as MusicBody entries, read through
 * getters.
 */
package com.talmevan.railways.network.response.model;

import java.util.ArrayList;

public class MusicListResponseBody {
    public int pageNum;
    public int pageSize;
    public int size;
    public int startRow;
    public int endRow;
    public int total;
    public int pages;
    /**
     * toString joins list by concatenation, so a null list prints as null rather than throwing.
     */
    public ArrayList<MusicBody> list;
    public int firstPage;
    public int lastPage;
    public boolean isFirstPage;
    public boolean isLastPage;
    /**
     * These two flags exist only here and not in EvaluationResponseBody, so code that pages
     * through scales cannot rely on them.
     */
    public boolean hasPreviousPage;
    public boolean hasNextPage;
    public int navigatePages;
    public ArrayList<Integer> navigatepageNums;


    @Override
    public String toString() {
        return "\nMusicListResponseBody{" +
                "\npageNum=" + pageNum +
                ",\npageSize=" + pageSize +
                ",\nsize=" + size +
                ",\nstartRow=" + startRow +
                ",\nendRow=" + endRow +
                ",\ntotal=" + total +
                ",\npages=" + pages +
                ",\nlist=" + list +
                ",\nfirstPage=" + firstPage +
                ",\nlastPage=" + lastPage +
                ",\nisFirstPage=" + isFirstPage +
                ",\nisLastPage=" + isLastPage +
                ",\nhasPreviousPage=" + hasPreviousPage +
                ",\nhasNextPage=" + hasNextPage +
                ",\nnavigatePages=" + navigatePages +
                ",\nnavigatepageNums=" + navigatepageNums +
                ",\n" +
                '}';
    }

    /**
     * A non-static inner class, so constructing one needs an enclosing MusicListResponseBody
     * instance. Its fields are private and have getters only.
     */
    public class MusicBody {

        private int id;
        private String name;
        private String record;
        private String author;
        private int type;
        private String style;
        private String url;
        private String imgurl;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getRecord() {
            return record;
        }

        public String getAuthor() {
            return author;
        }

        public int getType() {
            return type;
        }

        public String getStyle() {
            return style;
        }

        /**
         * This getter's name differs from its field: getMusicUrl returns url, and getImgUrl below
         * returns imgurl. Renaming a field therefore does not change what callers use.
         */
        public String getMusicUrl() {
            return url;
        }

        public String getImgUrl() {
            return imgurl;
        }

        @Override
        public String toString() {
            return "MusicBody{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", record='" + record + '\'' +
                    ", author='" + author + '\'' +
                    ", type=" + type +
                    ", style='" + style + '\'' +
                    ", url='" + url + '\'' +
                    ", imgUrl='" + imgurl + '\'' +
                    '}';
        }
    }
}
