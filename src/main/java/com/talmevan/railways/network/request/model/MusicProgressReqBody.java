/*
 * Playback report: token, userId and musicId, an int named finish, a progress value and a date
 * string.
 */
package com.talmevan.railways.network.request.model;

public class MusicProgressReqBody {

	private String token;
	private int userId;
	private int musicId;
	private int finish;
	/**
	 * progress is the only double among these request models, so fractional values such as 0.35
	 * are kept rather than truncated.
	 */
	private double progress;
	private String date;

	public MusicProgressReqBody(String token, int userId, int musicId, int finish, double progress, String date) {
		this.token = token;
		this.userId = userId;
		this.musicId = musicId;
		this.finish = finish;
		this.progress = progress;
		this.date = date;
	}
}
