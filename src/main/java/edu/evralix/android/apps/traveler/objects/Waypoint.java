/*
 * Describes a point along a track, either a plain waypoint or a statistics entry, with name,
 * description, guids, length, duration, start and stop ids, an optional Location and optional
 * TripStatistics. It travels as a Parcelable. writeToParcel lays the fields out in a fixed order
 * with a presence byte ahead of each nullable nested object, and the private Parcel constructor
 * reads them back the same way through CREATOR. The deleted and upload flags are stored as ints
 * but exposed as booleans, and sorting goes by waypointGuid.
 */
package edu.evralix.android.apps.traveler.objects;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A way point object.
 */
public final class Waypoint implements Parcelable, Comparable<Waypoint> {

	/**
	 * Only the ordinal is parceled and mapped back through values(), so the writer and reader
	 * depend on this constant order.
	 */
	public enum WaypointType {
		WAYPOINT,
		STATISTICS,
	}

	@Expose(serialize=false)
	private long id = -1;
	/**
	 * Gson reads and writes this field under the key waypointName, and description under
	 * waypointDesc.
	 */
	@SerializedName("waypointName")
	private String name = "";
	@SerializedName("waypointDesc")
	private String description = "";
	private String trackGuid = "";
	private String mediaGuid = "";
	private String waypointGuid = "";

	private WaypointType type = WaypointType.WAYPOINT;
	private double length = 0;
	private long duration = 0;
	private long startId = -1;
	private long stopId = -1;
	/**
	 * The setters store these flags as 0 or 1, and the getters treat any nonzero value as true.
	 */
	private int deleted = 0;
	@Expose(serialize=false)
	private int uploadToSQL = 0;
	private Location location = null;
	private TripStatistics tripStatistics = null;
	/**
	 * This field has no initializer, so the no-argument constructor leaves it at 0.
	 */
	private long updatedDate;

	private Waypoint(Parcel source) {		
		id = source.readLong();
		name = source.readString();
		description = source.readString();
		trackGuid = source.readString();
		mediaGuid = source.readString();
		waypointGuid = source.readString();
		// An ordinal outside the range of values() throws ArrayIndexOutOfBoundsException here.
		type = WaypointType.values()[source.readInt()];
		length = source.readDouble();
		duration = source.readLong();
		startId = source.readLong();
		stopId = source.readLong();

		ClassLoader loader = this.getClass().getClassLoader();
		// A leading byte of 0 means the object was null when written, so nothing follows and the
		// field stays null.
		if (source.readByte() > 0)
		{
			location = source.readParcelable(loader);
		}
		if (source.readByte() > 0)
		{
			tripStatistics = source.readParcelable(loader);
		}

		updatedDate = source.readLong();
		deleted = source.readInt();
		uploadToSQL = source.readInt();
	}

	public Waypoint() { }

	/**
	 * Copies every argument as given, without trimming or null checks. The id keeps -1 and both
	 * flags stay 0.
	 */
	public Waypoint(String name, String description, String trackGuid, String mediaGuid, String waypointGuid,
			WaypointType waypointType, double length, long duration, long startId, long stopId, long updatedDate,
			Location location, TripStatistics tripStatistics) {
		this.name = name;
		this.description = description;
		this.trackGuid = trackGuid;
		this.mediaGuid = mediaGuid;
		this.waypointGuid = waypointGuid;
		this.type = waypointType;
		this.length = length;
		this.duration = duration;
		this.startId = startId;
		this.stopId = stopId;
		this.updatedDate = updatedDate;
		this.location = location;
		this.tripStatistics = tripStatistics;
	}

	@Override
	public int describeContents() { return 0; }
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(trackGuid);
		dest.writeString(mediaGuid);
		dest.writeString(waypointGuid);
		dest.writeInt(type.ordinal());
		dest.writeDouble(length);
		dest.writeLong(duration);
		dest.writeLong(startId);
		dest.writeLong(stopId);

		// Writes 1 followed by the Location, or only 0 when it is null, matching the presence
		// checks in the Parcel constructor.
		dest.writeByte(location == null ? (byte)0 : (byte)1);
		if (location != null)
		{
			dest.writeParcelable(location, 0);
		}

		dest.writeByte(tripStatistics == null ? (byte)0 : (byte)1);
		if (tripStatistics != null)
		{
			dest.writeParcelable(tripStatistics, 0);
		}

		// These three values come after the optional objects, so a reader must consume both
		// presence bytes first to stay aligned.
		dest.writeLong(updatedDate);
		dest.writeInt(deleted);
		dest.writeInt(uploadToSQL);
	}
	public static final Parcelable.Creator<Waypoint> CREATOR = new Creator<Waypoint>() { 
		@Override
		public Waypoint createFromParcel(Parcel source) { return new Waypoint(source);	}
		@Override
		public Waypoint[] newArray(int size) { return new Waypoint[size]; }
	};

	public long getId() { return this.id; }
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return this.description;	}
	public void setDescription(String description) { this.description = description; }
	public String getTrackGuid() { return this.trackGuid; }
	public void setTrackGuid(String trackGuid) { this.trackGuid = trackGuid; }
	public String getMediaGuid() { return this.mediaGuid; }
	public void setMediaGuid(String mediaGuid) { this.mediaGuid = mediaGuid; }
	public String getWaypointGuid() { return this.waypointGuid; }
	public void setWaypointGuid(String waypointGuid) { this.waypointGuid = waypointGuid; }
	public WaypointType getType() { return type; }
	public void setType(WaypointType type) { this.type = type; }
	public double getLength() { return length; }
	public void setLength(double length) { this.length = length; }
	public long getDuration() { return duration; }
	public void setDuration(long duration) { this.duration = duration; }
	public long getStartId() { return startId; }
	public void setStartId(long startId) { this.startId = startId; }
	public long getStopId() { return stopId; }
	public void setStopId(long stopId) { this.stopId = stopId; }
	public Location getLocation() { return location; }
	public void setLocation(Location location) { this.location = location; }
	public TripStatistics getTripStatistics() { return tripStatistics; }
	public void setTripStatistics(TripStatistics tripStatistics) { this.tripStatistics = tripStatistics; }
	public long getUpdatedDate() { return updatedDate; }
	public void setUpdatedDate(long updatedDate) { this.updatedDate = updatedDate; }
	public boolean getDeleted() { return deleted == 0 ? false : true; }
	public void setDeleted(boolean deleted) { this.deleted = deleted == true ? 1 : 0; }
	public boolean getUploadToSQL() { return uploadToSQL == 0 ? false : true; }
	public void setUploadToSQL(boolean uploadToSQL) { this.uploadToSQL = uploadToSQL == true ? 1 : 0; }

	/**
	 * Orders by waypointGuid in reverse string order, so guid "b" sorts before "a". Both guids
	 * must be non-null, because the setters accept null and a null receiver or argument makes
	 * compareTo throw NullPointerException.
	 */
	@Override
	public int compareTo(Waypoint other) 
	{
		int temp = other.waypointGuid.compareTo(this.waypointGuid);	
		return temp;
	}
}
