/*
 * Carries one set of monitor readings: temperature, heart rate, spo, the two pressures, microCir
 * and a raw datas string. Values come in through the full constructor or the setters and go out
 * through the getters or the two string forms, where toString extends toSimpleString with the
 * remaining fields.
 */
package com.talmevan.railways;

public class MonitorDataBeans {
    private double temperature;
    private int heartRate;
    private int spo;
    private int diaPressure;
    private int sysPressure;
    private int microCir;
    /**
     * Starts as the empty string so a bean made with the no-argument constructor prints "datas = "
     * rather than "datas = null"; the full constructor can still set it to null.
     */
    private String datas = "";

    public MonitorDataBeans(){

    }

    public MonitorDataBeans(double temperature, int heartRate, int spo, int diaPressure, int sysPressure, int microCir, String datas) {
        this.temperature = temperature;
        this.heartRate = heartRate;
        this.spo = spo;
        this.diaPressure = diaPressure;
        this.sysPressure = sysPressure;
        this.microCir = microCir;
        this.datas = datas;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getSpo() {
        return spo;
    }

    public void setSpo(int spo) {
        this.spo = spo;
    }

    public int getDiaPressure() {
        return diaPressure;
    }

    public void setDiaPressure(int diaPressure) {
        this.diaPressure = diaPressure;
    }

    public int getSysPressure() {
        return sysPressure;
    }

    public void setSysPressure(int sysPressure) {
        this.sysPressure = sysPressure;
    }

    public int getMicroCir() {
        return microCir;
    }

    public void setMicroCir(int microCir) {
        this.microCir = microCir;
    }

    public String getDatas() {
        return datas;
    }

    public void setDatas(String datas) {
        this.datas = datas;
    }

    /**
     * Gives only temperature, spo and heart rate, e.g. "temperature = 36.5,spo = 98,heart_rate =
     * 72".
     */
    public String toSimpleString(){
        return "temperature = " + temperature + ",spo = " + spo + ",heart_rate = " + heartRate;
    }

    @Override
    public String toString() {
        return toSimpleString() + " diaPressure = " + diaPressure + " sysPressure = " + sysPressure + " micro = " + microCir + " datas = " + datas;
    }
}
