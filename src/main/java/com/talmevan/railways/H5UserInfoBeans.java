/*
 * Holds a user id and a token, set once in the constructor, with no getters.
 */
package com.talmevan.railways;

public class H5UserInfoBeans {
    private int userId;
    private String token;

    public H5UserInfoBeans(int userId, String token) {
        this.userId = userId;
        this.token = token;
    }
}
