/*
 * Holds one recorded point of a track: position, elevation, accuracy, bearing, speed and
 * timestamps, plus the track it belongs to and flags for deletion and upload. It moves between
 * Android components as a Parcelable. writeToParcel puts the fields in a fixed order, and the
 * private Parcel constructor reads them back in that same order. The local id and upload flag are
 * marked so that a Gson instance honoring Expose does not write them. Equality and hashing cover
 * every field except the deleted and upload flags. The natural order sorts by id, and a nested
 * class offers an alternative order by time.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Comparator;

public class TrackPoint implements Parcelable, Comparable<TrackPoint>
{
    private float	accuracy;
    private float	bearing;
    private boolean deleted;
    private double	elevation;
    private long	enteredDate;
    /**
     * Marked so an Expose-aware Gson can read but never writes this value; the same marking
     * applies to the upload flag below.
     */
    @Expose(serialize = false)
    private long	id;
    private long	latitude;
    private long	longitude;
    private float	speed;
    private long	time;
    private String	timeZone;
    private String	trackGuid;
    private long	trackId;
    private String	trackPointGuid;
    private long	updatedDate;
	@Expose(serialize = false)
	private boolean uploadToSQL;

    public TrackPoint() {
		
	}

    /**
     * Restores a point written by writeToParcel. Each read must match the write order and type
     * exactly, because a Parcel carries no field names and one mismatch shifts every later value.
     * Booleans come back as a byte compared against 1.
     */
    private TrackPoint(Parcel in) {
	accuracy = in.readFloat();
	bearing = in.readFloat();
	deleted = in.readByte() == (byte) 1;
	elevation = in.readDouble();
	enteredDate = in.readLong();
	id = in.readLong();
	latitude = in.readLong();
	longitude = in.readLong();
	speed = in.readFloat();
	time = in.readLong();
	timeZone = in.readString();
	trackGuid = in.readString();
	trackId = in.readLong();
	trackPointGuid = in.readString();
	updatedDate = in.readLong();
	uploadToSQL = in.readByte() == (byte) 1;
    }

    @Override
    public int describeContents() {
	return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeFloat(accuracy);
	dest.writeFloat(bearing);
	dest.writeByte((byte) (deleted ? 1 : 0));
	dest.writeDouble(elevation);
	dest.writeLong(enteredDate);
	dest.writeLong(id);
	dest.writeLong(latitude);
	dest.writeLong(longitude);
	dest.writeFloat(speed);
	dest.writeLong(time);
	// writeString accepts null and readString returns it as null, so an unset string field
	// survives the round trip.
	dest.writeString(timeZone);
	dest.writeString(trackGuid);
	dest.writeLong(trackId);
	dest.writeString(trackPointGuid);
	dest.writeLong(updatedDate);
	dest.writeByte((byte) (uploadToSQL ? 1 : 0));
    }

    /**
     * Required by the Parcelable contract: Android calls createFromParcel to rebuild a point, and
     * newArray when unmarshalling arrays of points.
     */
    public static final Parcelable.Creator<TrackPoint> CREATOR = new Parcelable.Creator<TrackPoint>() {
	public TrackPoint createFromParcel(Parcel in) {
	    return new TrackPoint(in);
	}

	public TrackPoint[] newArray(int size) {
	    return new TrackPoint[size];
	}
    };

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

    public boolean getDeleted() {
	return deleted;
    }

    public void setDeleted(boolean deleted) {
	this.deleted = deleted;
    }

    public double getElevation() {
	return elevation;
    }

    public void setElevation(double elevation) {
	this.elevation = elevation;
    }

    public void setEnteredDate(long enteredDate) {
	this.enteredDate = enteredDate;
    }

    public long getId() {
	return id;
    }

    public void setId(long id) {
	this.id = id;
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

    public String getTimeZone() {
	return timeZone;
    }

    public void setTimeZone(String timeZone) {
	// Null becomes an empty string and surrounding whitespace is removed, so " UTC " is stored as
	// "UTC". The two GUID setters below follow the same rule.
	this.timeZone = timeZone == null ? "" : timeZone.trim();
    }

    public String getTrackGuid() {
	return trackGuid;
    }

    public void setTrackGuid(String trackGuid) {
	this.trackGuid = trackGuid == null ? "" : trackGuid.trim();
    }

    public long getTrackId() {
	return trackId;
    }

    public void setTrackId(long trackId) {
	this.trackId = trackId;
    }

    public String getTrackPointGuid() {
	return trackPointGuid;
    }

    public void setTrackPointGuid(String trackPointGuid) {
	this.trackPointGuid = trackPointGuid == null ? "" : trackPointGuid
		.trim();
    }

    public long getUpdatedDate() {
	return updatedDate;
    }

    public void setUpdatedDate(long updatedDate) {
	this.updatedDate = updatedDate;
    }

	public boolean getUploadToSQL() {
		return uploadToSQL;
	}

	public void setUploadToSQL(boolean uploadToSQL) {
		this.uploadToSQL = uploadToSQL;
	}

    @Override
    public int hashCode() {
	// Combines the same fields that equals compares, hashing each value's string form, so equal
	// numbers give equal strings and equal points get equal hashes. Latitude and longitude are
	// widened to double before being turned into strings.
	final int prime = 31;
	int result = 1;
	result = prime * result + ((Float.toString(accuracy)).hashCode());
	result = prime * result + ((Float.toString(bearing)).hashCode());
	result = prime * result + ((Double.toString(elevation)).hashCode());
	result = prime * result + ((Long.toString(enteredDate)).hashCode());
	result = prime * result + ((Long.toString(id)).hashCode());
	result = prime * result + ((Double.toString(latitude)).hashCode());
	result = prime * result + ((Double.toString(longitude)).hashCode());
	result = prime * result + ((Float.toString(speed)).hashCode());
	result = prime * result + ((Long.toString(time)).hashCode());
	result = prime * result + ((timeZone == null) ? 0 : timeZone.hashCode());
	result = prime * result
		+ ((trackGuid == null) ? 0 : trackGuid.hashCode());
	result = prime * result + ((Long.toString(trackId)).hashCode());
	result = prime * result
		+ ((trackPointGuid != null) ? trackPointGuid.hashCode() : 0);
	result = prime * result + ((Long.toString(updatedDate)).hashCode());
	return result;
    }

    @Override
    public boolean equals(Object obj) {
	// Compares field by field and returns at the first difference. The deleted and upload flags
	// are never checked, so two points that differ only in those flags are equal.
	if (this == obj) {
	    return true;
	}
	if (obj == null) {
	    return false;
	}
	if (getClass() != obj.getClass()) {
	    return false;
	}
	TrackPoint other = (TrackPoint) obj;
	if (accuracy != other.accuracy) {
	    return false;
	}
	if (bearing != other.bearing) {
	    return false;
	}
	if (elevation != other.elevation) {
	    return false;
	}
	if (enteredDate != other.enteredDate) {
	    return false;
	}
	if (id != other.id) {
	    return false;
	}
	if (latitude != other.latitude) {
	    return false;
	}
	if (longitude != other.longitude) {
	    return false;
	}
	if (speed != other.speed) {
	    return false;
	}
	if (time != other.time) {
	    return false;
	}
	// Null-safe string comparison: two nulls match, and a null never matches a non-null.
	if (timeZone == null) {
	    if (other.timeZone != null) {
		return false;
	    }
	} else if (!timeZone.equals(other.timeZone)) {
	    return false;
	}
	if (trackGuid == null) {
	    if (other.trackGuid != null) {
		return false;
	    }
	} else if (!trackGuid.equals(other.trackGuid)) {
	    return false;
	}
	if (trackId != other.trackId) {
	    return false;
	}
	if (trackPointGuid == null) {
	    if (other.trackPointGuid != null) {
		return false;
	    }
	} else if (!trackPointGuid.equals(other.trackPointGuid)) {
	    return false;
	}
	if (updatedDate != other.updatedDate) {
	    return false;
	}
	return true;
    }

    @Override
    public int compareTo(TrackPoint another) {
	// Natural order is by id, ascending; Long.compareTo avoids the overflow that subtracting ids
	// could hit. For ids 5 and 9 the result is negative, so 5 sorts first.
	return TrackPoint.Comparators.ID.compare(this, another);
    }

    public static class Comparators {
	/**
	 * Orders points by time, ascending, for chronological sorting regardless of id.
	 */
	public static Comparator<TrackPoint> TIME = new Comparator<TrackPoint>() {
	    public int compare(TrackPoint left, TrackPoint right) {
		return Long.valueOf(left.time).compareTo(Long.valueOf(right.time));
	    }
	};
	public static Comparator<TrackPoint> ID = new Comparator<TrackPoint>() {
	    public int compare(TrackPoint left, TrackPoint right) {
		return Long.valueOf(left.id).compareTo(Long.valueOf(right.id));
	    }
	};
    }
}
