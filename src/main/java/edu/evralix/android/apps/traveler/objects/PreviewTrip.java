/*
 * Holds one trip's summary plus a nested PreviewMedia, and can be passed through Android Parcels,
 * compared and sorted. The summary covers name, description, location, start and end dates, cover
 * media guid and change timestamps. The default constructor sets only deleted, the two change
 * timestamps and media, leaving strings null and start and end dates at 0 until setters run.
 * writeToParcel and the private Parcel constructor share one positional field order, with the
 * nested media parcelled last. Equality and hashing use the trip's own fields only, leaving out
 * deleted and media.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class PreviewTrip implements Parcelable, Comparable<PreviewTrip> {

	private boolean deleted;
	private long endDate;
	private long enteredDate;
	private String location;
	private String mediaGuid;
	private long startDate;
	private String tripDesc;
	private String tripGuid;
	private String tripName;
	private long updatedDate;
	
	@Expose(serialize = false)
	public PreviewMedia media;
	
	public PreviewTrip() {
		deleted = false;
		// -1 marks unset change timestamps; media starts as an empty PreviewMedia rather than
		// null.
		enteredDate = -1;
		updatedDate = -1;
		media = new PreviewMedia();
	}

	/**
	 * Reads in exactly the order writeToParcel writes; the nested media comes last and needs this
	 * class's loader to locate its CREATOR.
	 */
	private PreviewTrip(Parcel in) {
		deleted = in.readByte() == 1;
		endDate = in.readLong();
		enteredDate = in.readLong();
		location = in.readString();
		mediaGuid = in.readString();
		startDate = in.readLong();
		tripDesc = in.readString();
		tripGuid = in.readString();
		tripName = in.readString();
		updatedDate = in.readLong();
		media = (PreviewMedia) in.readParcelable(getClass().getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeByte((byte) (deleted ? 1 : 0));
		out.writeLong(endDate);
		out.writeLong(enteredDate);
		out.writeString(location);
		out.writeString(mediaGuid);
		out.writeLong(startDate);
		out.writeString(tripDesc);
		out.writeString(tripGuid);
		out.writeString(tripName);
		out.writeLong(updatedDate);
		// Must stay last to match the reading constructor.
		out.writeParcelable(media, 0);
	}

	public boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public long getEnteredDate() {
		return enteredDate;
	}

	public void setEnteredDate(long enteredDate) {
		this.enteredDate = enteredDate;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		// Null becomes "" and whitespace is trimmed; setTripDesc, setTripGuid and setTripName
		// apply the same rule.
		this.location = (location == null) ? "" : location.trim();
	}

	public String getMediaGuid() {
		return mediaGuid;
	}

	public void setMediaGuid(String mediaGuid) {
		// Stored as given, without trimming or null handling, so mediaGuid can be null.
		this.mediaGuid = mediaGuid;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public String getTripDesc() {
		return tripDesc;
	}

	public void setTripDesc(String tripDesc) {
		this.tripDesc = (tripDesc == null) ? "" : tripDesc.trim();
	}

	public String getTripGuid() {
		return tripGuid;
	}

	public void setTripGuid(String tripGuid) {
		this.tripGuid = (tripGuid == null) ? "" : tripGuid.trim();
	}

	public String getTripName() {
		return tripName;
	}

	public void setTripName(String tripName) {
		this.tripName = (tripName == null) ? "" : tripName.trim();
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
		// Numbers are hashed through their decimal strings; for example, endDate 0 contributes
		// "0".hashCode(). deleted and media are not included, matching equals.
		result = prime * result + ((Long.toString(endDate) == null) ? 0 : Long.toString(endDate).hashCode());
		result = prime * result + ((Long.toString(enteredDate) == null) ? 0 : Long.toString(enteredDate).hashCode());
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result + ((mediaGuid == null) ? 0 : mediaGuid.hashCode());
		result = prime * result + ((Long.toString(startDate) == null) ? 0 : Long.toString(startDate).hashCode());
		result = prime * result + ((tripDesc == null) ? 0 : tripDesc.hashCode());
		result = prime * result + ((tripGuid == null) ? 0 : tripGuid.hashCode());
		result = prime * result + ((tripName == null) ? 0 : tripName.hashCode());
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
		// Every field except deleted and media must match; string fields treat null as equal only
		// to null.
		PreviewTrip other = (PreviewTrip) obj;
		if (endDate != other.endDate) {
			return false;
		}
		if (enteredDate != other.enteredDate) {
			return false;
		}
		if (location == null) {
			if (other.location != null) {
				return false;
			}
		}
		else if (!location.equals(other.location)) {
			return false;
		}
		if (mediaGuid == null) {
			if (other.mediaGuid != null) {
				return false;
			}
		}
		else if (!mediaGuid.equals(other.mediaGuid)) {
			return false;
		}
		if (startDate != other.startDate) {
			return false;
		}
		if (tripDesc == null) {
			if (other.tripDesc != null) {
				return false;
			}
		}
		else if (!tripDesc.equals(other.tripDesc)) {
			return false;
		}
		if (tripGuid == null) {
			if (other.tripGuid != null) {
				return false;
			}
		}
		else if (!tripGuid.equals(other.tripGuid)) {
			return false;
		}
		if (tripName == null) {
			if (other.tripName != null) {
				return false;
			}
		}
		else if (!tripName.equals(other.tripName)) {
			return false;
		}
		if (updatedDate != other.updatedDate) {
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(PreviewTrip other) {
		// Descending by tripGuid; tripGuid starts null, so both trips need a tripGuid set first,
		// otherwise NullPointerException is thrown.
		return other.tripGuid.compareTo(tripGuid);
	}

	/**
	 * Android reads this static CREATOR to rebuild trips from a Parcel and to allocate typed
	 * arrays.
	 */
	public final static Parcelable.Creator<PreviewTrip> CREATOR = new Parcelable.Creator<PreviewTrip>() {
		public PreviewTrip createFromParcel(Parcel in) {
			return new PreviewTrip(in);
		}

		public PreviewTrip[] newArray(int size) {
			return new PreviewTrip[size];
		}
	};

}
