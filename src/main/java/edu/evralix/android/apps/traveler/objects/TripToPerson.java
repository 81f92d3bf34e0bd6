/*
 * Holds one record linking a trip to a person, with its own guid, type id, dates and two flags,
 * plus nested Person, Trip, LocalSync and Type objects. It travels between Android components as a
 * Parcelable. writeToParcel emits the scalar fields and then the four nested objects, and the
 * private Parcel constructor, reached through CREATOR, reads them back in that same order.
 * Equality and hashing cover the scalar fields except the two flags, while ordering uses the id
 * alone.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class TripToPerson implements Parcelable, Comparable<TripToPerson>
{
	private boolean deleted = false;
	private long enteredDate = -1;
	@Expose(serialize=false)
	private long id = -1;
	private long passStartDate = -1;
	private String tripGuid = "";
	private String tripToPersonGuid = "";
	private long typeId = -1;
	private String userGuid = "";
	private long updatedDate = -1;
	@Expose(serialize=false)
	private boolean uploadToSQL = false;
	
	/**
	 * Each nested object starts as an empty instance, but the Parcel constructor replaces all four
	 * with whatever readParcelable returns.
	 */
	public Person person = new Person();
	public Trip trip = new Trip();
	public LocalSync localSync = new LocalSync();
	public Type type = new Type();

	private TripToPerson(Parcel in)
	{
		// Reads must follow the exact order and types used in writeToParcel. Booleans travel as
		// one byte, where 1 means true and any other value means false.
		deleted = in.readByte() == 1;
		enteredDate = in.readLong();
		id = in.readLong();
		passStartDate = in.readLong();
		tripGuid = in.readString();
		tripToPersonGuid = in.readString();
		typeId = in.readLong();
		userGuid = in.readString();
		updatedDate = in.readLong();
		uploadToSQL = in.readByte() == 1;

		// Passing this class's loader lets readParcelable resolve the nested Parcelable types.
		ClassLoader loader = this.getClass().getClassLoader();

		person = in.readParcelable(loader);
		trip = in.readParcelable(loader);
		localSync = in.readParcelable(loader);
		type = in.readParcelable(loader);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeByte(deleted ? (byte)1 : (byte)0);
		dest.writeLong(enteredDate);
		dest.writeLong(id);
		dest.writeLong(passStartDate);
		dest.writeString(tripGuid);
		dest.writeString(tripToPersonGuid);
		dest.writeLong(typeId);
		dest.writeString(userGuid);
		dest.writeLong(updatedDate);
		dest.writeByte(uploadToSQL ? (byte)1 : (byte)0);
		
		// Nested objects follow the scalars in the order person, trip, localSync, type, matching
		// the reads in the Parcel constructor.
		dest.writeParcelable(person, 0);
		dest.writeParcelable(trip, 0);
		dest.writeParcelable(localSync, 0);
		dest.writeParcelable(type, 0);
	}

	public static final Parcelable.Creator<TripToPerson> CREATOR = new Parcelable.Creator<TripToPerson>()
	{
		@Override
		public TripToPerson createFromParcel(Parcel source)
		{
			return new TripToPerson(source);
		}
		@Override
		public TripToPerson[] newArray(int size)
		{
			return new TripToPerson[size];
		}
	};

	@Override
	public int describeContents() { return 0; }

	public TripToPerson() {}
	
	public boolean getDeleted() { return deleted; }
	public void setDeleted(boolean deleted) { this.deleted = deleted; }
	public long getEnteredDate() { return enteredDate; }
	public void setEnteredDate(long enteredDate) { this.enteredDate = enteredDate; }
	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public long getPassStartDate() { return passStartDate; }
	public void setPassStartDate(long passStartDate) { this.passStartDate = passStartDate; }
	public String getTripGuid() { return tripGuid; }
	/**
	 * The string setters store null as an empty string and trim surrounding whitespace, so " abc "
	 * is kept as "abc".
	 */
	public void setTripGuid(String tripGuid) { this.tripGuid = tripGuid == null ? "" : tripGuid.trim(); }
	public String getTripToPersonGuid() { return tripToPersonGuid; }
	public void setTripToPersonGuid(String tripToPersonGuid) { this.tripToPersonGuid = tripToPersonGuid == null ? "" : tripToPersonGuid.trim(); }
	public long getTypeId() { return typeId; }
	public void setTypeId(long typeId) { this.typeId = typeId; }
	public String getUserGuid() { return userGuid; }
	public void setUserGuid(String userGuid) { this.userGuid = userGuid == null ? "" : userGuid.trim(); }
	public long getUpdatedDate() { return updatedDate; }
	public void setUpdatedDate(long updatedDate) { this.updatedDate = updatedDate; }
	public boolean getUploadToSQL() { return uploadToSQL; }
	public void setUploadToSQL(boolean uploadToSQL) { this.uploadToSQL = uploadToSQL; }
	
	/**
	 * Hashes the decimal text of each long rather than the long itself. Equal longs give equal
	 * text, so the result stays consistent with equals. Both use the same eight fields and ignore
	 * deleted, uploadToSQL and the nested objects.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + Long.toString(enteredDate).hashCode();
		result = prime * result + Long.toString(id).hashCode();
		result = prime * result + Long.toString(passStartDate).hashCode();
		result = prime * result + ((tripGuid == null) ? 0 : tripGuid.hashCode());
		result = prime * result + ((tripToPersonGuid == null) ? 0 : tripToPersonGuid.hashCode());
		result = prime * result + Long.toString(typeId).hashCode();
		result = prime * result + ((userGuid == null) ? 0 : userGuid.hashCode());
		result = prime * result + Long.toString(updatedDate).hashCode();
		return result;
	}
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		TripToPerson other = (TripToPerson) obj;
		if (enteredDate != other.enteredDate) return false;
		if (id != other.id) return false;
		if (passStartDate != other.passStartDate) return false;
		if (tripGuid == null)
		{
			if (other.tripGuid != null) return false;
		}
		else if (!tripGuid.equals(other.tripGuid)) return false;
		if (tripToPersonGuid == null)
		{
			if (other.tripToPersonGuid != null) return false;
		}
		else if (!tripToPersonGuid.equals(other.tripToPersonGuid)) return false;
		if (typeId != other.typeId) return false;
		if (userGuid == null)
		{
			if (other.userGuid != null) return false;
		}
		else if (!userGuid.equals(other.userGuid)) return false;
		if (updatedDate != other.updatedDate) return false;
		return true;
	}
	/**
	 * Orders by the decimal text of id in reverse string order. For this id 9 against other id 10,
	 * the call is "10".compareTo("9"), which is negative, so 9 sorts before 10. Equal ids return 0
	 * whatever the other fields hold.
	 */
	@Override
	public int compareTo(TripToPerson other)
	{
		String value = Long.toString(other.id);
		String myValue = Long.toString(this.id);
		return value.compareTo(myValue);
	}
}
