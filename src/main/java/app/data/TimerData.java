/*
 * Holds one alarm entry: its time, duration, repeat days, an optional location and flags.
 * Coordinates default to 200, which is outside both valid ranges, so the getters return null until
 * a real position is stored.
 */
package app.data;

import java.util.Date;

// Represents one item in the alarm list
public final class TimerData {
	public Date alarmTime = null;
	public Date duration = null;
	/**
	 * Bit (Calendar.DAY_OF_WEEK - 1) set means the alarm repeats on that day; 0 is shown as once
	 * only.
	 */
	public byte repeatDays = 0;
	public double latitude = 200;
	public double longitude = 200;
	public String locationName = null;

	public int maxDuration = 0;
	public int comfortLevel = 0;
	// 0 = duration is shown, otherwise departure time
	public int departureMode = 0;
	public final int controlId;
	public int key;

	public boolean checked = false;

	// Constructor
	public TimerData(int key, int controlId) {
		this.controlId = controlId;
		this.key = key;
	}

	public Double getLatitude() {
		if (latitude < -90 || latitude > 90)
			return null;
		return latitude;
	}

	public Double getLongitude() {
		if (longitude < -180 || longitude > 180)
			return null;
		return longitude;
	}
}
