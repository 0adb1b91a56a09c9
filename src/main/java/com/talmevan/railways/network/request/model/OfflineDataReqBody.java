/*
 * Holds the same fields in the same order as BluetoothDataReqBody, with every value, userId
 * included, stored as a string.
 */
package com.talmevan.railways.network.request.model;

public class OfflineDataReqBody {

	private String userId;
	private String temperature;
	private String heartRate;
	private String bloodOxygen;
	private String diastolicPressure;
	private String systolicPressure;
	private String microcirculation;
	private String date;
	private String datas;

	/**
	 * All nine parameters are Strings, so arguments given in the wrong order compile silently.
	 * Keep calls in declaration order.
	 */
	public OfflineDataReqBody(String userId, String temperature, String heartRate, String bloodOxygen, String diastolicPressure, String systolicPressure, String microcirculation, String date, String datas) {
		this.userId = userId;
		this.temperature = temperature;
		this.heartRate = heartRate;
		this.bloodOxygen = bloodOxygen;
		this.diastolicPressure = diastolicPressure;
		this.systolicPressure = systolicPressure;
		this.microcirculation = microcirculation;
		this.date = date;
		this.datas = datas;
	}
}
