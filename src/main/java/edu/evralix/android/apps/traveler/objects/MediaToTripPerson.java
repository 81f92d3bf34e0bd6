/*
 * Links a media item to a trip-person entry through GUIDs and a type id, and carries Media, Track
 * and TripToPerson objects alongside those keys. The nested Comparators order by the embedded
 * media's dates, by the link's own id, or by the track's and then the media's entered date; the
 * natural order uses the id one. writeToParcel sends the scalar fields first and then the three
 * nested objects, and the Parcel constructor reads them back in the same order. equals and
 * hashCode look only at the link's own scalar fields, never at the nested objects.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Comparator;

public class MediaToTripPerson implements Parcelable, Comparable<MediaToTripPerson> {
	
	public static class Comparators {
		/**
		 * Sorts by the embedded media's entered date, oldest first, not by this link's own
		 * enteredDate. Long.compareTo gives the sign without subtracting, so -1 compared against a
		 * large date cannot overflow.
		 */
		public static Comparator<MediaToTripPerson> ENTERED_DATE = new Comparator<MediaToTripPerson>() {
			@Override
			public int compare(MediaToTripPerson mediaToTripPerson1, MediaToTripPerson mediaToTripPerson2) {
				return (Long.valueOf(mediaToTripPerson1.media.getEnteredDate())).compareTo((Long.valueOf(mediaToTripPerson2.media.getEnteredDate())));
			}
		};
		
		/**
		 * Earliest capture time first, read from the embedded media.
		 */
		public static Comparator<MediaToTripPerson> DATE_TAKEN = new Comparator<MediaToTripPerson>() {
			@Override
			public int compare(MediaToTripPerson mediaToTripPerson1, MediaToTripPerson mediaToTripPerson2) {
				return (Long.valueOf(mediaToTripPerson1.media.getDateTaken())).compareTo((Long.valueOf(mediaToTripPerson2.media.getDateTaken())));
			}
		};
		
		/**
		 * Ascending by the link's own id, so entries still holding the default -1 come before
		 * positive ids.
		 */
		public static Comparator<MediaToTripPerson> ID = new Comparator<MediaToTripPerson>() {
			@Override
			public int compare(MediaToTripPerson mediaToTripPerson1, MediaToTripPerson mediaToTripPerson2) {
				return (Long.valueOf(mediaToTripPerson1.getId())).compareTo((Long.valueOf(mediaToTripPerson2.getId())));
			}
		};
		
		
		public static Comparator<MediaToTripPerson> TRACK = new Comparator<MediaToTripPerson>() {
			@Override
			public int compare(MediaToTripPerson mediaToTripPerson1, MediaToTripPerson mediaToTripPerson2) {
				//First compare the track date (newest first)
				int result = (Long.valueOf(mediaToTripPerson2.track.getEnteredDate())).compareTo((Long.valueOf(mediaToTripPerson1.track.getEnteredDate())));
				// Only a tie on the track date falls through to the media date; the swapped
				// arguments put track dates 200 and 100 in the order 200 first.
				if ( result != 0 ) return result;
				
				//Then Compare the media entered date (newest first)
				return (Long.valueOf(mediaToTripPerson2.media.getEnteredDate())).compareTo((Long.valueOf(mediaToTripPerson1.media.getEnteredDate())));
			}
		};
	}
	
	
	private boolean deleted;
	private long enteredDate;
	@Expose(serialize = false)
	private long id;
	private String mediaGuid;
	private String mediaToTripPersonGuid;
	private String simpleGeofenceGuid;
	private String tripToPersonGuid;
	private long typeId;
	private long updatedDate;
	@Expose(serialize = false)
	private boolean uploadToSQL;
	/**
	 * Filled with a fresh object by the no-arg constructor, so the comparators dereference media
	 * and track directly.
	 */
	public Media media;
	/**
	 * Gson leaves the track out when writing JSON, whereas media and tripToPerson carry no such
	 * mark.
	 */
	@Expose(serialize = false)
	public Track track;
	
	public TripToPerson tripToPerson;

	
	
	/**
	 * Defaults follow Media: -1 for dates, id and type, and "" for GUIDs. The nested objects are
	 * created empty rather than left null.
	 */
	public MediaToTripPerson() {
		super();
		this.deleted = false;
		this.enteredDate = -1;
		this.id = -1;
		this.mediaGuid = "";
		this.mediaToTripPersonGuid = "";
		this.simpleGeofenceGuid = "";
		this.tripToPersonGuid = "";
		this.typeId = -1;
		this.updatedDate = -1;
		this.uploadToSQL = false;
		this.media = new Media();
		this.track = new Track();
		this.tripToPerson = new TripToPerson();
	}
	
	/**
	 * Scalars are read in writeToParcel's order before the nested objects.
	 */
	private MediaToTripPerson(Parcel in) {
		this.deleted = in.readByte() == 1 ? true : false;
		this.enteredDate = in.readLong();
		this.id = in.readLong();
		this.mediaGuid = in.readString();
		this.mediaToTripPersonGuid = in.readString();
		this.simpleGeofenceGuid = in.readString();
		this.tripToPersonGuid = in.readString();
		this.typeId = in.readLong();
		this.updatedDate = in.readLong();
		this.uploadToSQL = in.readByte() == 1 ? true : false;
		
		// readParcelable needs a class loader that can find the nested classes' CREATOR fields, so
		// this class's own loader is passed.
		ClassLoader classLoader = getClass().getClassLoader();
		this.media = in.readParcelable(classLoader);
		this.track = in.readParcelable(classLoader);
		this.tripToPerson = in.readParcelable(classLoader);
	}
	
	
	
	
	
	public boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}


	public long getEnteredDate() {
		return enteredDate;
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


	public String getMediaGuid() {
		return mediaGuid;
	}

	public void setMediaGuid(String mediaGuid) {
		this.mediaGuid = mediaGuid == null ? "" : mediaGuid.trim();
	}


	public String getMediaToTripPersonGuid() {
		return mediaToTripPersonGuid;
	}

	public void setMediaToTripPersonGuid(String mediaToTripPersonGuid) {
		this.mediaToTripPersonGuid = mediaToTripPersonGuid == null ? "" : mediaToTripPersonGuid.trim();
	}


	public String getSimpleGeofenceGuid() {
		return simpleGeofenceGuid;
	}

	public void setSimpleGeofenceGuid(String simpleGeofenceGuid) {
		this.simpleGeofenceGuid = simpleGeofenceGuid == null ? "" : simpleGeofenceGuid.trim();
	}


	public String getTripToPersonGuid() {
		return tripToPersonGuid;
	}

	public void setTripToPersonGuid(String tripToPersonGuid) {
		this.tripToPersonGuid = tripToPersonGuid == null ? "" : tripToPersonGuid.trim();
	}


	public long getTypeId() {
		return typeId;
	}

	public void setTypeId(long typeId) {
		this.typeId = typeId;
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

	
    //PARCELABLE IMPLEMENTATION ////////////////////////////////////////////////
    @Override
    public int describeContents() {
            return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
		// Writes the scalars first and then the nested objects as media, track and tripToPerson,
		// matching the constructor's reads.
		dest.writeByte((byte) (this.deleted ? 1 : 0));
		dest.writeLong(this.enteredDate);
		dest.writeLong(this.id);
		dest.writeString(this.mediaGuid);
		dest.writeString(this.mediaToTripPersonGuid);
		dest.writeString(this.simpleGeofenceGuid);
		dest.writeString(this.tripToPersonGuid);
		dest.writeLong(this.typeId);
		dest.writeLong(this.updatedDate);
		dest.writeByte((byte) (this.uploadToSQL ? 1 : 0));
		
		// writeParcelable records each object's class name before its data, which is how
		// readParcelable knows which CREATOR to call.
		dest.writeParcelable(this.media, 0);
		dest.writeParcelable(this.track, 0);
		dest.writeParcelable(this.tripToPerson, 0);
    }

    /**
     * Android rebuilds instances through this field, which delegates to the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<MediaToTripPerson> CREATOR = new Creator<MediaToTripPerson>() {
            @Override
            public MediaToTripPerson createFromParcel(Parcel source) {
                    return new MediaToTripPerson(source);
            }

            @Override
            public MediaToTripPerson[] newArray(int size) {
                    return new MediaToTripPerson[size];
            }
    };
	
	
	//Overrides
	@Override
	public int hashCode() {
		// Covers the link's own dates, id, GUIDs and typeId, with each number hashed through its
		// decimal string. deleted, uploadToSQL and the nested objects are excluded, as they are in
		// equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + Long.toString(this.enteredDate).hashCode();
		result = prime * result + Long.toString(this.id).hashCode();
		result = prime * result	+ ((this.mediaGuid == null) ? 0 : this.mediaGuid.hashCode());
		result = prime * result + ((this.mediaToTripPersonGuid == null) ? 0 : this.mediaToTripPersonGuid.hashCode());
		result = prime * result + ((this.simpleGeofenceGuid == null) ? 0 : this.simpleGeofenceGuid.hashCode());
		result = prime * result + (this.tripToPersonGuid != null ? this.tripToPersonGuid.hashCode() : 0);
		result = prime * result + Long.toString(this.typeId).hashCode();
		result = prime * result + Long.toString(this.updatedDate).hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Two links holding different Media or Track objects are equal if their own compared
		// fields match; deleted and uploadToSQL are also ignored.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MediaToTripPerson other = (MediaToTripPerson) obj;
		if (this.enteredDate != other.enteredDate)
			return false;
		if (this.id != other.id)
			return false;
		if (this.mediaGuid == null) {
			if (other.mediaGuid != null)
				return false;
		}
		else if (!this.mediaGuid.equals(other.mediaGuid))
			return false;
		if (this.mediaToTripPersonGuid == null) {
			if (other.mediaToTripPersonGuid != null)
				return false;
		}
		else if (!this.mediaToTripPersonGuid.equals(other.mediaToTripPersonGuid))
			return false;
		if (this.simpleGeofenceGuid == null) {
			if (other.simpleGeofenceGuid != null)
				return false;
		}
		else if (!this.simpleGeofenceGuid.equals(other.simpleGeofenceGuid))
			return false;
		if (this.tripToPersonGuid == null) {
			if (other.tripToPersonGuid != null)
				return false;
		}
		else if (!this.tripToPersonGuid.equals(other.tripToPersonGuid))
			return false;
		if (this.typeId != other.typeId)
			return false;
		if (this.updatedDate != other.updatedDate)
			return false;
		return true;
	}

	
	
	
	@Override
	public int compareTo(MediaToTripPerson mediaToTripPerson) {
		// The natural order is ascending id, so it returns 0 for two links that equals may call
		// different, for example two links both still at id -1.
		return Comparators.ID.compare(this, mediaToTripPerson);
	}
	
}
