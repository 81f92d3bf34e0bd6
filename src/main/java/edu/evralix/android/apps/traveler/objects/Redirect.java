/*
 * Redirect carries an asset GUID, controller name, id, name, two flags and entered/updated
 * timestamps, and moves between Android components as a Parcel. writeToParcel and the private
 * Parcel constructor must handle the same eight fields in the same order, because a Parcel stores
 * no field names. The string setters turn null into "" and trim whitespace. Equality and hashing
 * use only the GUID, name, id and the two dates, and ordering uses the GUID alone.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class Redirect implements Parcelable, Comparable<Redirect> {
	private String assetGuid;
	/**
	 * Default controller name. setAssetControllerName replaces it, and a null argument becomes ""
	 * rather than restoring this default.
	 */
	private String assetControllerName = "Trips";
	private boolean deleted = false;
	/**
	 * Starts at -1 until a setter or Parcel supplies a value; updatedDate does the same.
	 */
	private long enteredDate = -1;
	private boolean isRestricted = false;
	private int redirectId;
	private String redirectName;
	private long updatedDate = -1;
	
	public static final Parcelable.Creator<Redirect> CREATOR = new Parcelable.Creator<Redirect>() {
		public Redirect createFromParcel(Parcel in) {
			return new Redirect(in);
		}

		public Redirect[] newArray(int size) {
			return new Redirect[size];
		}
	};

	public Redirect() {
	}

	private Redirect(Parcel in) {
		assetGuid = in.readString();
		// Booleans travel as one byte, and only a byte of 1 reads back as true.
		deleted = in.readByte() == 1;
		enteredDate = in.readLong();
		redirectId = in.readInt();
		redirectName = in.readString();
		updatedDate = in.readLong();
		// assetControllerName comes after updatedDate here and in writeToParcel, not in
		// field-declaration order. Moving only one of the two calls shifts every later read.
		assetControllerName = in.readString();
		isRestricted = in.readByte() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(assetGuid);
		out.writeByte((byte) (deleted ? 1 : 0));
		out.writeLong(enteredDate);
		out.writeInt(redirectId);
		out.writeString(redirectName);
		out.writeLong(updatedDate);
		out.writeString(assetControllerName);
		out.writeByte((byte) (isRestricted ? 1 : 0));
	}

	public String getAssetGuid() {
		return assetGuid;
	}

	public void setAssetGuid(String assetGuid) {
		this.assetGuid = (assetGuid == null) ? "" : assetGuid.trim();
	}

	public String getAssetControllerName() {
		return assetControllerName;
	}

	public void setAssetControllerName(String assetControllerName) {
		this.assetControllerName = (assetControllerName == null) ? "" : assetControllerName.trim();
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

	public boolean getIsRestricted() {
		return isRestricted;
	}

	public void setIsRestricted(boolean isRestricted) {
		this.isRestricted = isRestricted;
	}

	public int getRedirectId() {
		return redirectId;
	}

	public void setRedirectId(int redirectId) {
		this.redirectId = redirectId;
	}

	public String getRedirectName() {
		return redirectName;
	}

	public void setRedirectName(String redirectName) {
		this.redirectName = (redirectName == null) ? "" : redirectName.trim();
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
		// Mixes only the fields that equals compares, so equal objects hash alike. deleted,
		// isRestricted and assetControllerName change neither. Numbers are hashed through their
		// decimal string, so a redirectId of 7 contributes "7".hashCode(), which is 55.
		result = prime *result + ((assetGuid == null) ? 0 : assetGuid.hashCode());
		result = prime * result + Long.toString(enteredDate).hashCode();
		result = prime * result + Integer.toString(redirectId).hashCode();
		result = prime * result + ((redirectName != null) ? redirectName.hashCode() : 0);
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
		
		Redirect other = (Redirect) obj;
		if (this.assetGuid == null) {
			if (other.assetGuid != null) {
				return false;
			}
		} else if (!this.assetGuid.equals(other.assetGuid)) {
			return false;
		}
		if (this.enteredDate != other.enteredDate) {
			return false;
		}
		if (this.redirectId != other.redirectId) {
			return false;
		}
		if (this.redirectName == null) {
			if (other.redirectName != null) {
				return false;
			}
		} else if (!this.redirectName.equals(other.redirectName)) {
			return false;
		}
		if (this.updatedDate != other.updatedDate) {
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(Redirect another) {
		// The operands are swapped, so sorting puts GUIDs in descending order and "b" comes before
		// "a". A null assetGuid on either object throws NullPointerException.
		return another.assetGuid.compareTo(this.assetGuid);
	}
}
