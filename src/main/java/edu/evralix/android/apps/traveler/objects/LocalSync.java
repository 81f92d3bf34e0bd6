/*
 * Holds a record linking its own guid to trip, user and person-device guids, with an enable flag,
 * a deleted flag, a local id, entered and updated dates, and an upload flag. It can be passed
 * through an Android Parcel and sorted by its guid. The string setters trim and map null to "",
 * but the no-arg and Parcel constructors leave strings as they are, so null guids can still occur.
 * equals and hashCode use the dates, the id and the four guids, and ignore the three booleans.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class LocalSync implements Parcelable, Comparable<LocalSync> {

	/**
	 * Android locates this public static CREATOR by name to rebuild objects from a Parcel;
	 * createFromParcel hands the work to the private Parcel constructor.
	 */
	public static final Parcelable.Creator<LocalSync> CREATOR = new Parcelable.Creator<LocalSync>() {
		public LocalSync createFromParcel(Parcel in) {
			return new LocalSync(in);
		}

		public LocalSync[] newArray(int size) {
			return new LocalSync[size];
		}
	};
	private boolean deleted = false;
	/**
	 * Both dates start at -1 rather than 0 until their setters or the Parcel constructor set them.
	 */
	private long enteredDate = -1;
	private boolean localSyncEnabled = true;
	private String localSyncGuid;
	@Expose(serialize = false)
	private long id;

	private String personDeviceGuid;
	private String tripGuid;
	private long updatedDate = -1;
	private String userGuid;
	@Expose(serialize = false)
	private boolean uploadToSQL = false;

	public LocalSync() {
	}//end constructor

	public boolean getDeleted() {
		return deleted;
	}//end getDeleted

	public void setDeleted(boolean value) {
		deleted = value;
	}//end setDeleted

	public long getEnteredDate() {
		return enteredDate;
	}//end getEnteredDate

	public void setEnteredDate(long value) {
		enteredDate = value;
	}//end setEnteredDate

	public String getLocalSyncGuid() {
		return localSyncGuid;
	}//end getLocalSyncGuid

	public void setLocalSyncGuid(String value) {
		// Whitespace is trimmed and null becomes "", so " ab " is stored as "ab". The other guid
		// setters follow the same rule.
		localSyncGuid = value == null ? "" : value.trim();
	}//end setLocalSyncGuid

	public long getId() {
		return id;
	}//end getId

	public void setId(long value) {
		id = value;
	}//end setId

	public boolean getLocalSyncEnabled() {
		return localSyncEnabled;
	}//end getLocalSyncEnabled

	public void setLocalSyncEnabled(boolean value) {
		localSyncEnabled = value;
	}//end setLocalSyncEnabled

	public String getPersonDeviceGuid() {
		return personDeviceGuid;
	}//end getPersonDeviceGuid

	public void setPersonDeviceGuid(String value) {
		personDeviceGuid = value == null ? "" : value.trim();
	}//end setPersonDeviceGuid

	public String getTripGuid() {
		return tripGuid;
	}//end getTripGuid

	public void setTripGuid(String value) {
		tripGuid = value == null ? "" : value.trim();
	}//end setTripGuid

	public String getUserGuid() {
		return userGuid;
	}//end getUserGuid

	public void setUserGuid(String value) {
		userGuid = value == null ? "" : value.trim();
	}//end setUserGuid

	public long getUpdatedDate() {
		return updatedDate;
	}//end getUpdatedDate

	public void setUpdatedDate(long value) {
		updatedDate = value;
	}//end setUpdatedDate

	public boolean getUploadToSQL() {
		return uploadToSQL;
	}//end getUploadToSQL

	public void setUploadToSQL(boolean value) {
		uploadToSQL = value;
	}//end setUploadToSQL

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Longs are hashed through their text, so an unset enteredDate of -1 adds "-1".hashCode().
		// This uses the same seven fields that equals compares.
		result = prime * result + Long.toString(enteredDate).hashCode();
		result = prime * result
				+ ((localSyncGuid == null) ? 0 : localSyncGuid.hashCode());
		result = prime * result + Long.toString(id).hashCode();
		result = prime * result
				+ ((personDeviceGuid == null) ? 0 : personDeviceGuid.hashCode());
		result = prime * result + ((tripGuid == null) ? 0 : tripGuid.hashCode());
		result = prime * result + ((userGuid != null) ? userGuid.hashCode() : 0);
		result = prime * result + Long.toString(updatedDate).hashCode();
		return result;
	}//end hashCode

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocalSync other = (LocalSync) obj;
		if (enteredDate != other.enteredDate)
			return false;
		if (localSyncGuid == null) {
			if (other.localSyncGuid != null)
				return false;
		} else if (!localSyncGuid.equals(other.localSyncGuid))
			return false;
		if (id != other.id)
			return false;
		if (personDeviceGuid == null) {
			if (other.personDeviceGuid != null)
				return false;
		} else if (!personDeviceGuid.equals(other.personDeviceGuid))
			return false;
		if (tripGuid == null) {
			if (other.tripGuid != null)
				return false;
		} else if (!tripGuid.equals(other.tripGuid))
			return false;
		if (userGuid == null) {
			if (other.userGuid != null)
				return false;
		} else if (!userGuid.equals(other.userGuid))
			return false;
		if (updatedDate != other.updatedDate)
			return false;
		return true;
	}//end equals

	@Override
	public int compareTo(LocalSync another) {
		// Sorts descending by localSyncGuid. A record that still has a null guid, for example from
		// the no-arg constructor, throws NullPointerException here.
		return another.localSyncGuid.compareTo(localSyncGuid);
	}//end compareTo

	// ////////////////////////////////////
	// PARCEL METHODS
	// ////////////////////////////////////
	@Override
	public int describeContents() {
		// Returning 0 declares that the parcel holds no file descriptors.
		return 0;
	}//end describeContents

	/**
	 * Fields must be read in exactly the order writeToParcel writes them, because a Parcel has no
	 * field names. Reordering either side makes a boolean byte read as a long or a string land in
	 * the wrong field.
	 */
	private LocalSync(Parcel p) {
		deleted = p.readByte() == 1;
		enteredDate = p.readLong();
		localSyncGuid = p.readString();
		id = p.readLong();
		localSyncEnabled = p.readByte() == 1;
		personDeviceGuid = p.readString();
		tripGuid = p.readString();
		userGuid = p.readString();
		updatedDate = p.readLong();
		uploadToSQL = p.readByte() == 1;
	}//end constructor

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Each boolean is written as one byte, 1 or 0, and the constructor reads it back as true
		// only when the byte equals 1.
		out.writeByte((byte) (deleted ? 1 : 0));
		out.writeLong(enteredDate);
		out.writeString(localSyncGuid);
		out.writeLong(id);
		out.writeByte((byte) (localSyncEnabled ? 1 : 0));
		out.writeString(personDeviceGuid);
		out.writeString(tripGuid);
		out.writeString(userGuid);
		out.writeLong(updatedDate);
		out.writeByte((byte) (uploadToSQL ? 1 : 0));
	}//end writeToParcel

}//end class
