/*
 * One dated reading of heart rate, blood oxygen and temperature, with every value kept as a
 * string.
 */
package com.talmevan.railways.network.response.model;

public class HistoryResponseBody {

    public String heartRate; // 心率
    public String bloodOxygen; // 血氧
    public String temperature; // 体温
    public String date; // 日期
}
