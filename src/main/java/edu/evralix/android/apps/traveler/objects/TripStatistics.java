/*
 * Accumulates the totals of a stretch of track in mutable fields. Callers add moving time,
 * distance and gain, widen the elevation, grade and coordinate ranges one value at a time, and set
 * the times and max speed directly. merge folds a second instance into this one. The copy
 * constructor and the parcel pair move the same seventeen fields. The two average speeds are
 * computed on demand from the stored distance and times, not stored.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Totals of a track or of a stretch of it: times (ms), distance (meters), speeds (meters per
 * second), elevation (meters), grade and the bounds. TripRecorder builds one segment at a time and
 * merges the segments.
 *
 * Unset extremities hold +/- infinity, so the first value seen sets both ends. The bounds are kept
 * in degrees; the int getters give microdegrees (degrees * 1E6) and an unset bound reads as 0.
 */
public class TripStatistics implements Parcelable {

	/**
	 * The creator passes each parcel to the private constructor, which reads the fields in
	 * writeToParcel's order.
	 */
	public static final Parcelable.Creator<TripStatistics> CREATOR = new Parcelable.Creator<TripStatistics>() {
		public TripStatistics createFromParcel(Parcel in) {
			return new TripStatistics(in);
		}

		public TripStatistics[] newArray(int size) {
			return new TripStatistics[size];
		}
	};

	/**
	 * startTime and stopTime use -1 to mean unset, and merge relies on that marker.
	 */
	private long startTime = -1;
	private String startTimeTimeZone = "";
	private long stopTime = -1;
	private String stopTimeTimeZone = "";
	/**
	 * totalTime has only a setter and merge to change it. movingTime grows through addMovingTime
	 * and merge.
	 */
	private long totalTime;
	private long movingTime;
	private double totalDistance;
	private double totalElevationGain;
	/**
	 * maxSpeed starts at 0, not at negative infinity, so Math.max in merge never returns less than
	 * 0.
	 */
	private double maxSpeed;
	/**
	 * The infinities let the first Math.min or Math.max call take the incoming value. Example: min
	 * starts at +inf, so min(+inf, 120.0) gives 120.0.
	 */
	private double minElevation = Double.POSITIVE_INFINITY;
	private double maxElevation = Double.NEGATIVE_INFINITY;
	private double minGrade = Double.POSITIVE_INFINITY;
	private double maxGrade = Double.NEGATIVE_INFINITY;
	private double minLatitude = Double.POSITIVE_INFINITY;
	private double maxLatitude = Double.NEGATIVE_INFINITY;
	private double minLongitude = Double.POSITIVE_INFINITY;
	private double maxLongitude = Double.NEGATIVE_INFINITY;

	public TripStatistics() {
	}

	/** Copy constructor. */
	public TripStatistics(TripStatistics other) {
		// Copies all seventeen fields one by one. A new field must be added here, in merge, in the
		// parcel constructor and in writeToParcel, or copies and parcels will drop it.
		startTime = other.startTime;
		startTimeTimeZone = other.startTimeTimeZone;
		stopTime = other.stopTime;
		stopTimeTimeZone = other.stopTimeTimeZone;
		totalTime = other.totalTime;
		movingTime = other.movingTime;
		totalDistance = other.totalDistance;
		totalElevationGain = other.totalElevationGain;
		maxSpeed = other.maxSpeed;
		minElevation = other.minElevation;
		maxElevation = other.maxElevation;
		minGrade = other.minGrade;
		maxGrade = other.maxGrade;
		minLatitude = other.minLatitude;
		maxLatitude = other.maxLatitude;
		minLongitude = other.minLongitude;
		maxLongitude = other.maxLongitude;
	}

	/**
	 * Adds another segment: the earliest start, the latest stop, summed times, distance and gain,
	 * and the wider extremities. An unset start (-1) takes the other's.
	 */
	public void merge(TripStatistics other) {
		// Example: this start is 5000 and the other is 3000, so the result is 3000. If this start
		// is -1 and the other is 7000, the result is 7000. If the other start is -1, this start is
		// kept.
		if (startTime < 0 || (other.startTime >= 0 && other.startTime < startTime)) {
			startTime = other.startTime;
			// The time zone always moves together with the start time it describes.
			startTimeTimeZone = other.startTimeTimeZone;
		}
		// Any set stop time beats the -1 default. When the two stop times are equal, this
		// instance's time zone is kept.
		if (other.stopTime > stopTime) {
			stopTime = other.stopTime;
			stopTimeTimeZone = other.stopTimeTimeZone;
		}
		// Times, distance and gain are added together. Example: 600000 ms plus 300000 ms gives
		// 900000 ms.
		totalTime += other.totalTime;
		movingTime += other.movingTime;
		totalDistance += other.totalDistance;
		totalElevationGain += other.totalElevationGain;
		maxSpeed = Math.max(maxSpeed, other.maxSpeed);
		// An unset side still holds its infinity, so a min or max against it takes the other
		// side's value. If both sides are unset, the range stays unset.
		minElevation = Math.min(minElevation, other.minElevation);
		maxElevation = Math.max(maxElevation, other.maxElevation);
		minGrade = Math.min(minGrade, other.minGrade);
		maxGrade = Math.max(maxGrade, other.maxGrade);
		minLatitude = Math.min(minLatitude, other.minLatitude);
		maxLatitude = Math.max(maxLatitude, other.maxLatitude);
		minLongitude = Math.min(minLongitude, other.minLongitude);
		maxLongitude = Math.max(maxLongitude, other.maxLongitude);
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getStartTimeTimeZone() {
		return startTimeTimeZone;
	}

	public void setStartTimeTimeZone(String startTimeTimeZone) {
		this.startTimeTimeZone = startTimeTimeZone;
	}

	public long getStopTime() {
		return stopTime;
	}

	public void setStopTime(long stopTime) {
		this.stopTime = stopTime;
	}

	public String getStopTimeTimeZone() {
		return stopTimeTimeZone;
	}

	public void setStopTimeTimeZone(String stopTimeTimeZone) {
		this.stopTimeTimeZone = stopTimeTimeZone;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public long getMovingTime() {
		return movingTime;
	}

	public void addMovingTime(long time) {
		movingTime += time;
	}

	public double getTotalDistance() {
		return totalDistance;
	}

	public void addTotalDistance(double distance) {
		totalDistance += distance;
	}

	public double getTotalElevationGain() {
		return totalElevationGain;
	}

	public void addTotalElevationGain(double gain) {
		totalElevationGain += gain;
	}

	public double getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(double maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	/** Distance over total time, in meters per second; 0 without time. */
	public double getAverageSpeed() {
		// Example: 1500 m over 600000 ms is 1500 / 600 s, which gives 2.5 m/s.
		return totalTime <= 0 ? 0 : totalDistance / (totalTime / 1000.0);
	}

	/** Distance over moving time, in meters per second; 0 without moving time. */
	public double getAverageMovingSpeed() {
		// This divides by moving time, not total time. With the same 1500 m over 300000 ms of
		// moving time, the result is 5.0 m/s.
		return movingTime <= 0 ? 0 : totalDistance / (movingTime / 1000.0);
	}

	public double getMinElevation() {
		return minElevation;
	}

	public double getMaxElevation() {
		return maxElevation;
	}

	public void updateElevationExtremities(double elevation) {
		// Feeding a NaN makes both ends NaN, because Math.min and Math.max return NaN when either
		// argument is NaN.
		minElevation = Math.min(minElevation, elevation);
		maxElevation = Math.max(maxElevation, elevation);
	}

	public double getMinGrade() {
		return minGrade;
	}

	public double getMaxGrade() {
		return maxGrade;
	}

	public void updateGradeExtremities(double grade) {
		minGrade = Math.min(minGrade, grade);
		maxGrade = Math.max(maxGrade, grade);
	}

	public void updateLatitudeExtremities(double latitude) {
		minLatitude = Math.min(minLatitude, latitude);
		maxLatitude = Math.max(maxLatitude, latitude);
	}

	public void updateLongitudeExtremities(double longitude) {
		minLongitude = Math.min(minLongitude, longitude);
		maxLongitude = Math.max(maxLongitude, longitude);
	}

	/** Sets the bounds from microdegrees: left = min longitude, top = max latitude, and so on. */
	public void setBounds(int left, int top, int right, int bottom) {
		// Dividing by 1E6 gives a double. Example: left 12345678 is stored as 12.345678 degrees.
		minLongitude = left / 1E6;
		maxLatitude = top / 1E6;
		maxLongitude = right / 1E6;
		minLatitude = bottom / 1E6;
	}

	/** Max latitude in microdegrees. */
	public int getTop() {
		// Example: a max latitude of 45.1234567 becomes 45123456.7, which rounds to 45123457.
		return toE6(maxLatitude);
	}

	/** Min latitude in microdegrees. */
	public int getBottom() {
		return toE6(minLatitude);
	}

	/** Min longitude in microdegrees. */
	public int getLeft() {
		return toE6(minLongitude);
	}

	/** Max longitude in microdegrees. */
	public int getRight() {
		return toE6(maxLongitude);
	}

	public double getTopDegrees() {
		// The degree getters also turn an unset infinity into 0, and they do not round.
		return finite(maxLatitude);
	}

	public double getBottomDegrees() {
		return finite(minLatitude);
	}

	public double getLeftDegrees() {
		return finite(minLongitude);
	}

	public double getRightDegrees() {
		return finite(maxLongitude);
	}

	private static double finite(double degrees) {
		// Only the infinities map to 0. NaN and every finite value pass through unchanged.
		return Double.isInfinite(degrees) ? 0 : degrees;
	}

	private static int toE6(double degrees) {
		// Rounding comes before the int cast. Values within ±180 degrees give at most ±180000000,
		// which fits in an int.
		return (int) Math.round(finite(degrees) * 1E6);
	}

	private TripStatistics(Parcel in) {
		// The reads follow writeToParcel's order exactly. The doubles keep their infinities across
		// the parcel, so an unset range stays unset after the round trip.
		startTime = in.readLong();
		startTimeTimeZone = in.readString();
		stopTime = in.readLong();
		stopTimeTimeZone = in.readString();
		totalTime = in.readLong();
		movingTime = in.readLong();
		totalDistance = in.readDouble();
		totalElevationGain = in.readDouble();
		maxSpeed = in.readDouble();
		minElevation = in.readDouble();
		maxElevation = in.readDouble();
		minGrade = in.readDouble();
		maxGrade = in.readDouble();
		minLatitude = in.readDouble();
		maxLatitude = in.readDouble();
		minLongitude = in.readDouble();
		maxLongitude = in.readDouble();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here must match the parcel constructor's read order field for field.
		out.writeLong(startTime);
		out.writeString(startTimeTimeZone);
		out.writeLong(stopTime);
		out.writeString(stopTimeTimeZone);
		out.writeLong(totalTime);
		out.writeLong(movingTime);
		out.writeDouble(totalDistance);
		out.writeDouble(totalElevationGain);
		out.writeDouble(maxSpeed);
		out.writeDouble(minElevation);
		out.writeDouble(maxElevation);
		out.writeDouble(minGrade);
		out.writeDouble(maxGrade);
		out.writeDouble(minLatitude);
		out.writeDouble(maxLatitude);
		out.writeDouble(minLongitude);
		out.writeDouble(maxLongitude);
	}
}
