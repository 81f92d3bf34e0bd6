/*
 * Describes one recorded point on a track: its coordinates, time, its own guid and its track's
 * guid, plus change timestamps and a deleted flag. It supports value equality and ordering by
 * point guid. It is not Parcelable and has no explicit constructor, so every field starts at its
 * Java default: numbers 0, deleted false, and both guid strings null until their setters run.
 */
package edu.evralix.android.apps.traveler.objects;

public class PreviewTrackPoint implements Comparable<PreviewTrackPoint> {

	private boolean deleted;
	private long enteredDate;
	/**
	 * Coordinates are held as whole-number longs here, unlike the doubles in PreviewMedia.
	 */
	private long latitude;
	private long longitude;
	private long time;
	private String trackGuid;
	private String trackPointGuid;
	private long updatedDate;

	public boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
	public void setEnteredDate(long enteredDate) {
		this.enteredDate = enteredDate;
	}

	public long getLatitude() {
		return latitude;
	}

	public void setLatitude(long latitude) {
		this.latitude = latitude;
	}

	public long getLongitude() {
		return longitude;
	}

	public void setLongitude(long longitude) {
		this.longitude = longitude;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getTrackGuid() {
		return trackGuid;
	}

	public void setTrackGuid(String trackGuid) {
		// Null becomes "" and whitespace is trimmed; setTrackPointGuid applies the same rule.
		this.trackGuid = (trackGuid == null) ? "" : trackGuid.trim();
	}

	public String getTrackPointGuid() {
		return trackPointGuid;
	}

	public void setTrackPointGuid(String trackPointGuid) {
		this.trackPointGuid = (trackPointGuid == null) ? "" : trackPointGuid.trim();
	}

	public long getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(long updatedDate) {
		this.updatedDate = updatedDate;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// deleted is left out, as in equals. The long coordinates are widened to double before
		// hashing, so a latitude of 45 contributes "45.0".hashCode().
		result = prime * result + ((Long.toString(enteredDate) == null) ? 0 : Long.toString(enteredDate).hashCode());
		result = prime * result + ((Double.toString(latitude) == null) ? 0 : Double.toString(latitude).hashCode());
		result = prime * result + ((Double.toString(longitude) == null) ? 0 : Double.toString(longitude).hashCode());
		result = prime * result + ((Long.toString(time) == null) ? 0 : Long.toString(time).hashCode());
		result = prime * result + ((trackGuid == null) ? 0 : trackGuid.hashCode());
		result = prime * result + ((trackPointGuid == null) ? 0 : trackPointGuid.hashCode());
		result = prime * result + ((Long.toString(updatedDate) == null) ? 0 : Long.toString(updatedDate).hashCode());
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
		// Equality covers every field except deleted; guids are compared by content, and a null
		// guid equals only another null.
		PreviewTrackPoint other = (PreviewTrackPoint) obj;
		if (enteredDate != other.enteredDate) {
			return false;
		}
		if (latitude != other.latitude) {
			return false;
		}
		if (longitude != other.longitude) {
			return false;
		}
		if (time != other.time) {
			return false;
		}
		if (trackGuid == null) {
			if (other.trackGuid != null) {
				return false;
			}
		}
		else if (!trackGuid.equals(other.trackGuid)) {
			return false;
		}
		if (trackPointGuid == null) {
			if (other.trackPointGuid != null) {
				return false;
			}
		}
		else if (!trackPointGuid.equals(other.trackPointGuid)) {
			return false;
		}
		if (updatedDate != other.updatedDate) {
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(PreviewTrackPoint other) {
		// Descending by trackPointGuid; both points need a non-null guid, which only holds after
		// setTrackPointGuid has been called, otherwise NullPointerException is thrown.
		return other.trackPointGuid.compareTo(trackPointGuid);
	}

}
