package com.talmevan.railways.network.response.model;

/**
 * One notification in a NotificationResponseBody page; the url is opened as an article.
 */
public class NotifiDetailBody {
    private int id;
    private String title;
    private String url;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "\nNotifiDetailBody{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
