/*
 * Describes one trip: name, description, location, start and end dates with their time zones, a
 * pass start and duration, owner and media GUIDs, and flags for public visibility, deletion and
 * upload. It travels between Android components as a Parcelable. writeToParcel writes the fields
 * in a fixed order, followed by the attached Media object, and the private Parcel constructor
 * reads them back the same way. Both constructors first fill every field with -1 or an empty
 * string and create a fresh Media. Natural ordering is by trip GUID, descending.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class Trip implements Parcelable, Comparable<Trip>
{

	/**
	 * Public and attached directly. An Expose-aware Gson never writes it, and it is parcelled last
	 * as a nested Parcelable.
	 */
	@Expose(serialize = false)
	public Media	media;

	private boolean	deleted;
	private long	endDate;
	private String	endDateTimeZone;
	private long	enteredDate;
	@Expose(serialize = false)
	private long	id;
	private boolean	isTripPublic;
	private String	location;
	private String	mediaGuid;
	private String	ownerUserGuid;
	/**
	 * Left out of written JSON when Gson honors Expose, like id and the upload flag, yet still
	 * parcelled.
	 */
	@Expose(serialize = false)
	private int		passDuration;
	private long	passStartDate;
	private String	passStartDateTimeZone;
	private long	startDate;
	private String	startDateTimeZone;
	private String	tripDesc;
	private String	tripGuid;
	private String	tripName;
	private long	updatedDate;
	@Expose(serialize = false)
	private boolean	uploadToSQL;

	public Trip()
	{
		// Numbers start at -1 and strings at empty. As a result, two freshly built trips compare
		// equal, and no string getter returns null until a setter that skips normalizing, such as
		// setMediaGuid, stores one.
		deleted = false;
		endDate = -1;
		endDateTimeZone = "";
		enteredDate = -1;
		id = -1;
		isTripPublic = false;
		location = "";
		mediaGuid = "";
		ownerUserGuid = "";
		passDuration = -1;
		passStartDate = -1;
		passStartDateTimeZone = "";
		startDate = -1;
		startDateTimeZone = "";
		tripDesc = "";
		tripGuid = "";
		tripName = "";
		updatedDate = -1;
		uploadToSQL = false;

		media = new Media();
	}

	private Trip(Parcel in)
	{
		// All of these defaults are overwritten below, including media, which is replaced by the
		// parcelled copy.
		deleted = false;
		endDate = -1;
		endDateTimeZone = "";
		enteredDate = -1;
		id = -1;
		isTripPublic = false;
		location = "";
		mediaGuid = "";
		ownerUserGuid = "";
		passDuration = -1;
		passStartDate = -1;
		passStartDateTimeZone = "";
		startDate = -1;
		startDateTimeZone = "";
		tripDesc = "";
		tripGuid = "";
		tripName = "";
		updatedDate = -1;
		uploadToSQL = false;

		media = new Media();

		// Reads must follow writeToParcel's order and types one for one; a single mismatch shifts
		// every later value.
		deleted = in.readByte() == (byte) 1;
		endDate = in.readLong();
		endDateTimeZone = in.readString();
		enteredDate = in.readLong();
		id = in.readLong();
		isTripPublic = in.readByte() == (byte) 1;
		location = in.readString();
		mediaGuid = in.readString();
		ownerUserGuid = in.readString();
		// passDuration is an int, so it is read with readInt to match writeInt; the other numbers
		// are longs.
		passDuration = in.readInt();
		passStartDate = in.readLong();
		passStartDateTimeZone = in.readString();
		startDate = in.readLong();
		startDateTimeZone = in.readString();
		tripDesc = in.readString();
		tripGuid = in.readString();
		tripName = in.readString();
		updatedDate = in.readLong();
		uploadToSQL = in.readByte() == (byte) 1;
		// This class's loader is passed so Android can find the CREATOR for Media when unpacking
		// the nested object.
		media = in.readParcelable(getClass().getClassLoader());
	}

	@Override
	public int describeContents()
	{

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeByte((byte) (deleted ? 1 : 0));
		dest.writeLong(endDate);
		dest.writeString(endDateTimeZone);
		dest.writeLong(enteredDate);
		dest.writeLong(id);
		dest.writeByte((byte) (isTripPublic ? 1 : 0));
		dest.writeString(location);
		dest.writeString(mediaGuid);
		dest.writeString(ownerUserGuid);
		dest.writeInt(passDuration);
		dest.writeLong(passStartDate);
		dest.writeString(passStartDateTimeZone);
		dest.writeLong(startDate);
		dest.writeString(startDateTimeZone);
		dest.writeString(tripDesc);
		dest.writeString(tripGuid);
		dest.writeString(tripName);
		dest.writeLong(updatedDate);
		dest.writeByte((byte) (uploadToSQL ? 1 : 0));
		// Media goes last, matching the constructor, and is written with no flags.
		dest.writeParcelable(media, 0);
	}

	/**
	 * Required by Parcelable: createFromParcel rebuilds a trip through the private constructor,
	 * and newArray sizes arrays during unmarshalling.
	 */
	public static final Parcelable.Creator<Trip>	CREATOR					= new Parcelable.Creator<Trip>()
																			{
																				public Trip createFromParcel(Parcel in)
																				{
																					return new Trip(in);
																				}

																				public Trip[] newArray(int size)
																				{
																					return new Trip[size];
																				}
																			};

	public boolean getDeleted()
	{
		return deleted;
	}

	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}

	public long getEndDate()
	{
		return endDate;
	}

	public void setEndDate(long endDate)
	{
		this.endDate = endDate;
	}

	public String getEndDateTimeZone()
	{
		return endDateTimeZone;
	}

	public void setEndDateTimeZone(String endDateTimeZone)
	{
		// Null becomes empty and whitespace is trimmed, so " Lisbon " given to setLocation becomes
		// "Lisbon". The same rule holds for the time zone, description, GUID and name setters.
		this.endDateTimeZone = endDateTimeZone == null ? "" : endDateTimeZone.trim();
	}

	public long getEnteredDate()
	{
		return enteredDate;
	}

	public void setEnteredDate(long enteredDate)
	{
		this.enteredDate = enteredDate;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public boolean getIsTripPublic()
	{
		return isTripPublic;
	}

	public void setIsTripPublic(boolean isTripPublic)
	{
		this.isTripPublic = isTripPublic;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location == null ? "" : location.trim();
	}

	public String getMediaGuid()
	{
		return mediaGuid;
	}

	public void setMediaGuid(String mediaGuid)
	{
		// Stored as given, with no trimming or null check, unlike most other string setters, so
		// this field and ownerUserGuid can hold null.
		this.mediaGuid = mediaGuid;
	}

	public String getOwnerUserGuid()
	{
		return ownerUserGuid;
	}

	public void setOwnerUserGuid(String ownerUserGuid)
	{
		this.ownerUserGuid = ownerUserGuid;
	}

	public int getPassDuration()
	{
		return passDuration;
	}

	public void setPassDuration(int passDuration)
	{
		this.passDuration = passDuration;
	}

	public long getPassStartDate()
	{
		return passStartDate;
	}

	public void setPassStartDate(long passStartDate)
	{
		this.passStartDate = passStartDate;
	}

	public String getPassStartDateTimeZone()
	{
		return passStartDateTimeZone;
	}

	public void setPassStartDateTimeZone(String passStartDateTimeZone)
	{
		this.passStartDateTimeZone = passStartDateTimeZone == null ? "" : passStartDateTimeZone.trim();
	}

	public long getStartDate()
	{
		return startDate;
	}

	public void setStartDate(long startDate)
	{
		this.startDate = startDate;
	}

	public String getStartDateTimeZone()
	{
		return startDateTimeZone;
	}

	public void setStartDateTimeZone(String startDateTimeZone)
	{
		this.startDateTimeZone = startDateTimeZone == null ? "" : startDateTimeZone.trim();
	}

	public String getTripDesc()
	{
		return tripDesc;
	}

	public void setTripDesc(String tripDesc)
	{
		this.tripDesc = tripDesc == null ? "" : tripDesc.trim();
	}

	public String getTripGuid()
	{
		return tripGuid;
	}

	public void setTripGuid(String tripGuid)
	{
		this.tripGuid = tripGuid == null ? "" : tripGuid.trim();
	}

	public String getTripName()
	{
		return tripName;
	}

	public void setTripName(String tripName)
	{
		this.tripName = tripName == null ? "" : tripName.trim();
	}

	public long getUpdatedDate()
	{
		return updatedDate;
	}

	public void setUpdatedDate(long updatedDate)
	{
		this.updatedDate = updatedDate;
	}

	public boolean getUploadToSQL()
	{
		return uploadToSQL;
	}

	public void setUploadToSQL(boolean uploadToSQL)
	{
		this.uploadToSQL = uploadToSQL;
	}

	// THIS EQUALS NEEDS TO IGNORE MEDIA
	@Override
	public int hashCode()
	{
		// Mixes the same sixteen fields that equals compares, each number through its decimal
		// string, so equal trips get equal hashes. deleted, isTripPublic and uploadToSQL do not
		// take part.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((Long.toString(endDate)).hashCode());
		result = prime * result + ((endDateTimeZone == null) ? 0 : endDateTimeZone.hashCode());
		result = prime * result + ((Long.toString(enteredDate)).hashCode());
		result = prime * result + ((Long.toString(id)).hashCode());
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result + ((mediaGuid == null) ? 0 : mediaGuid.hashCode());
		result = prime * result + ((ownerUserGuid == null) ? 0 : ownerUserGuid.hashCode());
		result = prime * result + ((Integer.toString(passDuration)).hashCode());
		result = prime * result + ((Long.toString(passStartDate)).hashCode());
		result = prime * result + ((passStartDateTimeZone == null) ? 0 : passStartDateTimeZone.hashCode());
		result = prime * result + ((Long.toString(startDate)).hashCode());
		result = prime * result + ((startDateTimeZone == null) ? 0 : startDateTimeZone.hashCode());
		result = prime * result + ((tripDesc == null) ? 0 : tripDesc.hashCode());
		result = prime * result + ((tripGuid == null) ? 0 : tripGuid.hashCode());
		result = prime * result + ((tripName != null) ? tripName.hashCode() : 0);
		result = prime * result + ((Long.toString(updatedDate)).hashCode());
		return result;
	}

	// THIS EQUALS NEEDS TO IGNORE MEDIA
	@Override
	public boolean equals(Object obj)
	{
		// Returns at the first differing field, and string fields use a null-safe check where two
		// nulls match. Two trips that differ only in the public, deleted or upload flags are
		// equal.
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		Trip other = (Trip) obj;
		if (endDate != other.endDate)
		{
			return false;
		}
		if (endDateTimeZone == null)
		{
			if (other.endDateTimeZone != null)
			{
				return false;
			}
		}
		else if (!endDateTimeZone.equals(other.endDateTimeZone))
		{
			return false;
		}
		if (enteredDate != other.enteredDate)
		{
			return false;
		}
		if (id != other.id)
		{
			return false;
		}
		if (location == null)
		{
			if (other.location != null)
			{
				return false;
			}
		}
		else if (!location.equals(other.location))
		{
			return false;
		}
		if (mediaGuid == null)
		{
			if (other.mediaGuid != null)
			{
				return false;
			}
		}
		else if (!mediaGuid.equals(other.mediaGuid))
		{
			return false;
		}
		if (ownerUserGuid == null)
		{
			if (other.ownerUserGuid != null)
			{
				return false;
			}
		}
		else if (!ownerUserGuid.equals(other.ownerUserGuid))
		{
			return false;
		}
		if (passDuration != other.passDuration)
		{
			return false;
		}
		if (passStartDate != other.passStartDate)
		{
			return false;
		}
		if (passStartDateTimeZone == null)
		{
			if (other.passStartDateTimeZone != null)
			{
				return false;
			}
		}
		else if (!passStartDateTimeZone.equals(other.passStartDateTimeZone))
		{
			return false;
		}
		if (startDate != other.startDate)
		{
			return false;
		}
		if (startDateTimeZone == null)
		{
			if (other.startDateTimeZone != null)
			{
				return false;
			}
		}
		else if (!startDateTimeZone.equals(other.startDateTimeZone))
		{
			return false;
		}
		if (tripDesc == null)
		{
			if (other.tripDesc != null)
			{
				return false;
			}
		}
		else if (!tripDesc.equals(other.tripDesc))
		{
			return false;
		}
		if (tripGuid == null)
		{
			if (other.tripGuid != null)
			{
				return false;
			}
		}
		else if (!tripGuid.equals(other.tripGuid))
		{
			return false;
		}
		if (tripName == null)
		{
			if (other.tripName != null)
			{
				return false;
			}
		}
		else if (!tripName.equals(other.tripName))
		{
			return false;
		}
		if (updatedDate != other.updatedDate)
		{
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(Trip another)
	{
		// The argument and receiver are swapped, so trips sort by GUID in descending order. For
		// "a" and "b", "b".compareTo("a") is positive, so "a" comes after "b". Neither GUID may be
		// null, or String.compareTo throws NullPointerException.
		return another.tripGuid.compareTo(tripGuid);
	}
}
