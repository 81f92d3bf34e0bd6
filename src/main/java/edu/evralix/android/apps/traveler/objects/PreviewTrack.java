/*
 * Carries one track's summary together with a nested PreviewMedia, and lets Android pass it as a
 * Parcel. The summary covers name, description, owning trip guid, change timestamps, an integer
 * bounding box from min and max latitude and longitude, and the guid of its media. The nested
 * media is written and read as its own Parcelable inside this parcel, so both classes' write and
 * read orders must stay matched. The setters here store strings exactly as given, with no trimming
 * or null handling.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class PreviewTrack implements Parcelable, Comparable<PreviewTrack> {

	private boolean deleted;
	private String trackDesc;
	private long enteredDate;
	private int maxLatitude;
	private int maxLongitude;
	private int minLatitude;
	private int minLongitude;
	private String trackName;
	private String trackGuid;
	private String trackMediaGuid;
	private String tripGuid;
	private long updatedDate;

	/**
	 * Public and mutable; the default constructor fills it with an empty PreviewMedia so it starts
	 * non-null.
	 */
	public PreviewMedia media;

	public PreviewTrack() {
		deleted = false;
		trackDesc = "";
		// -1 marks unset timestamps; the bounding box starts at 0 on all four sides.
		enteredDate = -1;
		maxLatitude = 0;
		maxLongitude = 0;
		minLatitude = 0;
		minLongitude = 0;
		trackName = "";
		trackGuid = "";
		trackMediaGuid = "";
		tripGuid = "";
		updatedDate = -1;
		media = new PreviewMedia();
	}

	/**
	 * Field order here must equal writeToParcel's order exactly, since parcel data is positional.
	 */
	private PreviewTrack(Parcel in) {
		deleted = in.readByte() == 1;
		trackDesc = in.readString();
		enteredDate = in.readLong();
		maxLatitude = in.readInt();
		maxLongitude = in.readInt();
		minLatitude = in.readInt();
		minLongitude = in.readInt();
		trackName = in.readString();
		trackGuid = in.readString();
		trackMediaGuid = in.readString();
		tripGuid = in.readString();
		updatedDate = in.readLong();
		// Passing this class's loader lets readParcelable find the nested PreviewMedia class and
		// its CREATOR when unparcelling.
		media = (PreviewMedia) in.readParcelable(getClass().getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeByte((byte) (deleted ? 1 : 0));
		out.writeString(trackDesc);
		out.writeLong(enteredDate);
		out.writeInt(maxLatitude);
		out.writeInt(maxLongitude);
		out.writeInt(minLatitude);
		out.writeInt(minLongitude);
		out.writeString(trackName);
		out.writeString(trackGuid);
		out.writeString(trackMediaGuid);
		out.writeString(tripGuid);
		out.writeLong(updatedDate);
		// Writes the nested media's class name followed by its own fields; 0 means no special
		// write flags.
		out.writeParcelable(media, 0);
	}

	public boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getTrackDesc() {
		return trackDesc;
	}

	public void setTrackDesc(String trackDesc) {
		// Stored as given, so trackDesc, trackName, trackGuid, trackMediaGuid and tripGuid may be
		// null or untrimmed after a setter call.
		this.trackDesc = trackDesc;
	}

	public long getEnteredDate() {
		return enteredDate;
	}

	public void setEnteredDate(long enteredDate) {
		this.enteredDate = enteredDate;
	}

	public int getMaxLatitude() {
		return maxLatitude;
	}

	public void setMaxLatitude(int maxLatitude) {
		this.maxLatitude = maxLatitude;
	}

	public int getMaxLongitude() {
		return maxLongitude;
	}

	public void setMaxLongitude(int maxLongitude) {
		this.maxLongitude = maxLongitude;
	}

	public int getMinLatitude() {
		return minLatitude;
	}

	public void setMinLatitude(int minLatitude) {
		this.minLatitude = minLatitude;
	}

	public int getMinLongitude() {
		return minLongitude;
	}

	public void setMinLongitude(int minLongitude) {
		this.minLongitude = minLongitude;
	}

	public String getTrackName() {
		return trackName;
	}

	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}

	public String getTrackGuid() {
		return trackGuid;
	}

	public void setTrackGuid(String trackGuid) {
		this.trackGuid = trackGuid;
	}

	public String getTrackMediaGuid() {
		return trackMediaGuid;
	}

	public void setTrackMediaGuid(String trackMediaGuid) {
		this.trackMediaGuid = trackMediaGuid;
	}

	public String getTripGuid() {
		return tripGuid;
	}

	public void setTripGuid(String tripGuid) {
		this.tripGuid = tripGuid;
	}

	public long getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(long updatedDate) {
		this.updatedDate = updatedDate;
	}

	@Override
	public int compareTo(PreviewTrack other) {
		// Sorts by trackGuid in descending order; a null trackGuid on either side throws
		// NullPointerException.
		return other.trackGuid.compareTo(trackGuid);
	}

	public final static Parcelable.Creator<PreviewTrack> CREATOR = new Parcelable.Creator<PreviewTrack>() {
		public PreviewTrack createFromParcel(Parcel in) {
			return new PreviewTrack(in);
		}

		public PreviewTrack[] newArray(int size) {
			return new PreviewTrack[size];
		}
	};

}
