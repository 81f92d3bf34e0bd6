/*
 * A compact point carrying only accuracy, bearing, id, speed and time, with Gson keys shortened to
 * single letters to keep JSON small. Equality and hashing use all five fields. The natural order
 * and nested comparators work like the fuller track point's: by id, or by time.
 */
package edu.evralix.android.apps.traveler.objects;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

public class TrackPointGeoJson implements Comparable<TrackPointGeoJson> {
	@SerializedName("a")
	private float accuracy;
	@SerializedName("b")
	private float bearing;
	/**
	 * Has no SerializedName, so Gson uses the field name itself as the JSON key.
	 */
	private long id;
	@SerializedName("s")
	private float speed;
	@SerializedName("t")
	private long time;

	public TrackPointGeoJson() {
	}

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public int hashCode() {
		// Hashes each field's string form, in the same order that equals compares them, so equal
		// objects give equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((Float.toString(accuracy)).hashCode());
		result = prime * result + ((Float.toString(bearing)).hashCode());
		result = prime * result + ((Long.toString(id)).hashCode());
		result = prime * result + ((Float.toString(speed)).hashCode());
		result = prime * result + ((Long.toString(time)).hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		TrackPointGeoJson other = (TrackPointGeoJson) obj;
		if (accuracy != other.accuracy) {
			return false;
		}
		if (bearing != other.bearing) {
			return false;
		}
		if (id != other.id) {
			return false;
		}
		if (speed != other.speed) {
			return false;
		}
		if (time != other.time) {
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(TrackPointGeoJson another) {
		// Ascending by id via Long.compareTo. For ids 12 and 3 the result is positive, so 3 sorts
		// first.
		return TrackPointGeoJson.Comparators.ID.compare(this, another);
	}

	public static class Comparators {
		/**
		 * Ascending by time, using boxed comparison rather than subtraction.
		 */
		public static Comparator<TrackPointGeoJson> TIME = new Comparator<TrackPointGeoJson>() {
			public int compare(TrackPointGeoJson left, TrackPointGeoJson right) {
				return Long.valueOf(left.time).compareTo(Long.valueOf(right.time));
			}
		};
		public static Comparator<TrackPointGeoJson> ID = new Comparator<TrackPointGeoJson>() {
			public int compare(TrackPointGeoJson left, TrackPointGeoJson right) {
				return Long.valueOf(left.id).compareTo(Long.valueOf(right.id));
			}
		};
	}
}
