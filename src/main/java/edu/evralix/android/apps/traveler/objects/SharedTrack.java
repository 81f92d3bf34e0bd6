/*
 * SharedTrack is a plain, non-Parcelable record that links a track GUID and a trip-to-person GUID
 * under its own GUID, with a row id, timestamps, a deleted flag and an uploadToSQL flag. The GUID
 * setters turn null into "" but, unlike the Parcelable classes, do not trim. Equality and hashing
 * cover the id, both dates and the three GUIDs, and leave out deleted and uploadToSQL. compareTo
 * orders records by sharedTrackGuid.
 */
package edu.evralix.android.apps.traveler.objects;

public class SharedTrack {
	private boolean deleted;
	private long enteredDate;
	private long id;
	/**
	 * Null until its setter runs, since no default is given; the setter itself never stores null.
	 */
	private String sharedTrackGuid;
	private String trackGuid;
	private String tripToPersonGuid;
	private long updatedDate;
	private boolean uploadToSQL;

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

	public String getSharedTrackGuid() {
		return sharedTrackGuid;
	}

	public void setSharedTrackGuid(String sharedTrackGuid) {
		this.sharedTrackGuid = (sharedTrackGuid == null) ? "" : sharedTrackGuid;
	}

	public String getTrackGuid() {
		return trackGuid;
	}

	public void setTrackGuid(String trackGuid) {
		this.trackGuid = (trackGuid == null) ? "" : trackGuid;
	}

	public String getTripToPersonGuid() {
		return tripToPersonGuid;
	}

	public void setTripToPersonGuid(String tripToPersonGuid) {
		this.tripToPersonGuid = (tripToPersonGuid == null) ? "" : tripToPersonGuid;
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
		final int prime = 31;
		int result = 1;
		result = prime * result + Long.toString(enteredDate).hashCode();
		// Each long is hashed through its decimal string, so an id of 12 adds "12".hashCode(),
		// which is 1569.
		result = prime * result + Long.toString(id).hashCode();
		result = prime * result + ((sharedTrackGuid == null) ? 0 : sharedTrackGuid.hashCode());
		result = prime * result + ((trackGuid == null) ? 0 : trackGuid.hashCode());
		result = prime * result + ((tripToPersonGuid != null) ? tripToPersonGuid.hashCode() : 0);
		result = prime * result + Long.toString(updatedDate).hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} if (obj == null) {
			return false;
		} if (this.getClass() != obj.getClass()) {
			return false;
		}
		
		SharedTrack other = (SharedTrack) obj;
		if(this.enteredDate != other.enteredDate) {
			return false;
		}
		if(this.id != other.id) {
			return false;
		}
		if(this.sharedTrackGuid == null) {
			if (other.sharedTrackGuid != null) {
				return false;
			}
		} else if (!this.sharedTrackGuid.equals(other.sharedTrackGuid)) {
			return false;
		}
		if(this.trackGuid == null) {
			if (other.trackGuid != null) {
				return false;
			}
		} else if (!this.trackGuid.equals(other.trackGuid)) {
			return false;
		}
		if(this.tripToPersonGuid == null) {
			if (other.tripToPersonGuid != null) {
				return false;
			}
		} else if (!this.tripToPersonGuid.equals(other.tripToPersonGuid)) {
			return false;
		}
		if(this.updatedDate != other.updatedDate) {
			return false;
		}
		return true;
	}

	/**
	 * Orders by sharedTrackGuid in descending order, so "b" ranks before "a". A null argument
	 * returns 1, which places this after null. A null sharedTrackGuid on either object throws
	 * NullPointerException.
	 */
	public int compareTo(SharedTrack another) {
		if (another == null) {
			return 1;
		}
		
		return another.sharedTrackGuid.compareTo(this.sharedTrackGuid);
	}
}
