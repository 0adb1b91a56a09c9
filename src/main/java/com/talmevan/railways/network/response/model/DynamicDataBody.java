/*
 * Holds one day's minimum, average and maximum for heart rate, temperature and blood oxygen, read
 * through getters only. DynamicResponseBody collects these objects as its per-day list, one entry
 * per date value.
 */
package com.talmevan.railways.network.response.model;

public class DynamicDataBody {

    /**
     * Each reading is a double, so a field that is never set stays 0.0 and cannot be told apart
     * from a real zero.
     */
    private double minHeartRate;
    private double avgHeartRate;
    private double maxHeartRate;
    private double minTemperature;
    private double avgTemperature;
    private double maxTemperature;
    private double minBloodOxygen;
    private double avgBloodOxygen;
    private double maxBloodOxygen;
    /**
     * The day these nine values belong to, kept as text with no format check.
     */
    private String date;

    public double getMinHeartRate() {
        return minHeartRate;
    }

    public double getAvgHeartRate() {
        return avgHeartRate;
    }

    public double getMaxHeartRate() {
        return maxHeartRate;
    }

    public double getMinTemperature() {
        return minTemperature;
    }

    public double getAvgTemperature() {
        return avgTemperature;
    }

    public double getMaxTemperature() {
        return maxTemperature;
    }

    public double getMinBloodOxygen() {
        return minBloodOxygen;
    }

    public double getAvgBloodOxygen() {
        return avgBloodOxygen;
    }

    public double getMaxBloodOxygen() {
        return maxBloodOxygen;
    }

    public String getDate() {
        return date;
    }


    /**
     * The leading newline starts each entry on a fresh line when the enclosing list is printed,
     * for example [\nDynamicDataBody{...}, \nDynamicDataBody{...}].
     */
    @Override
    public String toString() {
        return "\nDynamicDataBody{" +
                "minHeartRate=" + minHeartRate +
                ", avgHeartRate=" + avgHeartRate +
                ", maxHeartRate=" + maxHeartRate +
                ", minTemperature=" + minTemperature +
                ", avgTemperature=" + avgTemperature +
                ", maxTemperature=" + maxTemperature +
                ", minBloodOxygen=" + minBloodOxygen +
                ", avgBloodOxygen=" + avgBloodOxygen +
                ", maxBloodOxygen=" + maxBloodOxygen +
                ", date='" + date + '\'' +
                '}';
    }
}
