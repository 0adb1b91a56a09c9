/*
 * Holds the signed-in account: an access token plus identity, contact, organization, department
 * and position details, all as public fields.
 */
package com.talmevan.railways.network.response.model;

public class LoginResponseBody {
    public String token;
    public int id;
    public String userName;
    public String userCode;
    public String identification;
    public String password;
    public String sex;
    public String mobile;
    public String mechanismCode;
    public String departmentCode;
    public String mechanismName;
    public String departmentName;
    public String position;

    /**
     * Lists every field except token and password, so neither of those appears in the printed
     * text.
     */
    @Override
    public String toString() {
        return "LoginResponseBody{" +
                "id=" + id +
                ", userName='" + userName + '\'' +
                ", userCode='" + userCode + '\'' +
                ", identification='" + identification + '\'' +
                ", sex='" + sex + '\'' +
                ", mobile='" + mobile + '\'' +
                ", mechanismCode='" + mechanismCode + '\'' +
                ", departmentCode='" + departmentCode + '\'' +
                ", mechanismName='" + mechanismName + '\'' +
                ", departmentName='" + departmentName + '\'' +
                ", position='" + position + '\'' +
                '}';
    }
}
