/*
 * Stores one weather reading for a point in a track, in fields that Gson matches to JSON keys by
 * name. The reading's fields use the service's key names, so renaming any of them breaks that
 * match. Guid setters trim and turn null into an empty string. Every other setter stores its value
 * exactly as passed. Strings start empty, times and dates start at -1, and the measurements start
 * at 0.
 */
package edu.evralix.android.apps.traveler.objects;

import com.google.gson.annotations.Expose;

/**
 * The weather at a moment of a track. The reading's fields carry the weather service's names
 * (temperature, apparentTemperature, humidity and cloudCover as fractions, windSpeed, windBearing,
 * visibility, icon, summary, precipType, time), so a "currently" object reads straight onto it;
 * hourlyIcon and hourlySummary come from the hourly block. time is the reading's time and
 * trackTime the track's moment it was asked for (ms).
 */
public class TrackWeather {

	private String trackWeatherGuid = "";
	private String trackGuid = "";
	/**
	 * trackTime and time start at -1. A value of -1 means the time has not been set yet.
	 */
	private long trackTime = -1;
	/**
	 * trackTimeTimeZone and timeZone go through plain setters that keep null if null is passed.
	 */
	private String trackTimeTimeZone = "";
	private long time = -1;
	private String timeZone = "";
	private String icon = "";
	private String summary = "";
	private String hourlyIcon = "";
	private String hourlySummary = "";
	private String precipType = "";
	/**
	 * The measurement doubles default to 0 and have no unset marker. A reading that lacks a value
	 * cannot be told apart from a real 0, such as 0 degrees or no wind.
	 */
	private double temperature;
	private double apparentTemperature;
	private double humidity;
	private double windSpeed;
	private double windBearing;
	private double visibility;
	private double cloudCover;
	private boolean deleted = false;
	private long enteredDate = -1;
	private long updatedDate = -1;
	/**
	 * Gson leaves this field out of the JSON it writes only when it is built to honor Expose
	 * annotations. It can still be read in.
	 */
	@Expose(serialize = false)
	private boolean uploadToSQL = false;

	public String getTrackWeatherGuid() {
		return trackWeatherGuid;
	}

	public void setTrackWeatherGuid(String trackWeatherGuid) {
		// Example: " w1 " is stored as "w1", and null is stored as "".
		this.trackWeatherGuid = trackWeatherGuid == null ? "" : trackWeatherGuid.trim();
	}

	public String getTrackGuid() {
		return trackGuid;
	}

	public void setTrackGuid(String trackGuid) {
		// The track guid gets the same trim and null handling, so a lookup by guid does not miss
		// because of stray spaces.
		this.trackGuid = trackGuid == null ? "" : trackGuid.trim();
	}

	public long getTrackTime() {
		return trackTime;
	}

	public void setTrackTime(long trackTime) {
		this.trackTime = trackTime;
	}

	public String getTrackTimeTimeZone() {
		return trackTimeTimeZone;
	}

	public void setTrackTimeTimeZone(String trackTimeTimeZone) {
		// Unlike the guid setters, this keeps the value exactly as passed, with no trim, and a
		// null stays null.
		this.trackTimeTimeZone = trackTimeTimeZone;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getIcon() {
		return icon;
	}

	public String getSummary() {
		return summary;
	}

	public String getHourlyIcon() {
		return hourlyIcon;
	}

	public String getHourlySummary() {
		return hourlySummary;
	}

	public String getPrecipType() {
		return precipType;
	}

	public double getTemperature() {
		return temperature;
	}

	public double getApparentTemperature() {
		return apparentTemperature;
	}

	public double getHumidity() {
		return humidity;
	}

	public double getWindSpeed() {
		return windSpeed;
	}

	public double getWindBearing() {
		return windBearing;
	}

	public double getVisibility() {
		return visibility;
	}

	public double getCloudCover() {
		return cloudCover;
	}

	public boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public long getEnteredDate() {
		return enteredDate;
	}

	public void setEnteredDate(long enteredDate) {
		this.enteredDate = enteredDate;
	}

	public long getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(long updatedDate) {
		this.updatedDate = updatedDate;
	}

	public void setUploadToSQL(boolean uploadToSQL) {
		this.uploadToSQL = uploadToSQL;
	}

	/**
	 * The weather setters from here down store their argument as given. A null icon, summary or
	 * precipType therefore replaces the empty default.
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setHourlyIcon(String hourlyIcon) {
		this.hourlyIcon = hourlyIcon;
	}

	public void setHourlySummary(String hourlySummary) {
		this.hourlySummary = hourlySummary;
	}

	public void setPrecipType(String precipType) {
		this.precipType = precipType;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	public void setApparentTemperature(double apparentTemperature) {
		this.apparentTemperature = apparentTemperature;
	}

	public void setHumidity(double humidity) {
		// Humidity is stored as passed, and no range check is applied here.
		this.humidity = humidity;
	}

	public void setWindSpeed(double windSpeed) {
		this.windSpeed = windSpeed;
	}

	public void setWindBearing(double windBearing) {
		// Wind bearing is kept as passed, and no range check or wrap-around is applied.
		this.windBearing = windBearing;
	}

	public void setVisibility(double visibility) {
		this.visibility = visibility;
	}

	public void setCloudCover(double cloudCover) {
		this.cloudCover = cloudCover;
	}

	public boolean getUploadToSQL() {
		return uploadToSQL;
	}
}
