/*
 * Records one login with an application version, a platform id, a GCM registration id, login and
 * user guids, and login, entered and updated times, which can be passed through an Android Parcel
 * and sorted by user. The string setters trim and map null to "". The dates default to 0, and
 * loginId has a setter but no getter, yet it still travels through the Parcel and counts in equals
 * and hashCode. All nine fields take part in equality.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class Login implements Parcelable, Comparable<Login> {

	// /////////////////////////////////////////////////////////////
	// PARCELABLE METHODS AND VARIABLES
	// /////////////////////////////////////////////////////////////
	public static final Parcelable.Creator<Login> CREATOR = new Parcelable.Creator<Login>() {
		// Android finds CREATOR by name and calls it to rebuild a Login through the private Parcel
		// constructor.
		public Login createFromParcel(Parcel in) {
			return new Login(in);
		}

		public Login[] newArray(int size) {
			return new Login[size];
		}
	};
	private String applicationVersion;
	private long enteredDate;
	@Expose(serialize = false)
	private String gcmRegistrationId;
	private long loginDate;
	@Expose(serialize = false)
	private long loginId;
	private String loginGuid;
	private int platformId;
	private long updatedDate;
	private String userGuid;

	public Login() {
	}// end constructor

	// /////////////////////////////////////////////////////////////
	// PROPERTIES
	// /////////////////////////////////////////////////////////////

	public String getApplicationVersion() {
		return applicationVersion;
	}// end getApplicationVersion

	public void setApplicationVersion(String value) {
		// Trims whitespace and stores "" for null. The GCM id, loginGuid and userGuid setters use
		// the same rule, so values set this way are never null.
		applicationVersion = value == null ? "" : value.trim();
	}// end setApplicationVersion

	public long getEnteredDate() {
		return enteredDate;
	}// end getEnteredDate

	public void setEnteredDate(long value) {
		enteredDate = value;
	}// end setEnteredDate

	public String getGCMRegistrationId() {
		return gcmRegistrationId;
	}// end getGCMRegistrationId

	public void setGCMRegistrationId(String value) {
		gcmRegistrationId = value == null ? "" : value.trim();
	}// end setGCMRegistrationId

	public long getLoginDate() {
		return loginDate;
	}// end getLoginDate

	public void setLoginDate(long value) {
		loginDate = value;
	}// end setLoginDate

	public String getLoginGuid() {
		return loginGuid;
	}// end getLoginGuid

	public void setLoginGuid(String value) {
		loginGuid = value == null ? "" : value.trim();
	}// end setLoginGuid

	public void setLoginId(long value) {
		loginId = value;
	}// end setLoginId

	public int getPlatformId() {
		return platformId;
	}// end getPlatformId

	public void setPlatformId(int value) {
		platformId = value;
	}// end setPlatformId

	public long getUpdatedDate() {
		return updatedDate;
	}// end getUpdatedDate

	public void setUpdatedDate(long value) {
		updatedDate = value;
	}// end setUpdatedDate

	public String getUserGuid() {
		return userGuid;
	}// end getUserGuid

	public void setUserGuid(String value) {
		userGuid = value == null ? "" : value.trim();
	}// end setUserGuid

	// /////////////////////////////////////////////////////////////
	// PARCELABLE METHODS
	// /////////////////////////////////////////////////////////////
	private Login(Parcel p) {
		// Reads the nine fields in the same order writeToParcel writes them; both methods must
		// change together. Strings written as null come back as null here, and they are not
		// trimmed.
		applicationVersion = p.readString();
		enteredDate = p.readLong();
		gcmRegistrationId = p.readString();
		loginDate = p.readLong();
		loginId = p.readLong();
		loginGuid = p.readString();
		platformId = p.readInt();
		updatedDate = p.readLong();
		userGuid = p.readString();
	}// end unboxing constructor

	public int describeContents() {
		// Returning 0 declares that the parcel holds no file descriptors.
		return 0;
	}// end describeContents

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The flags argument is not consulted, so every field is always written the same way.
		out.writeString(applicationVersion);
		out.writeLong(enteredDate);
		out.writeString(gcmRegistrationId);
		out.writeLong(loginDate);
		out.writeLong(loginId);
		out.writeString(loginGuid);
		out.writeInt(platformId);
		out.writeLong(updatedDate);
		out.writeString(userGuid);
	}// end writeToParcel

	@Override
	public int hashCode() {
		// Hashes the same nine fields that equals compares, with numbers taken through their
		// decimal text: platformId 2 adds "2".hashCode().
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((applicationVersion == null) ? 0 : applicationVersion
						.hashCode());
		result = prime * result + Long.toString(enteredDate).hashCode();
		result = prime
				* result
				+ ((gcmRegistrationId == null) ? 0 : gcmRegistrationId
						.hashCode());
		result = prime * result + Long.toString(loginDate).hashCode();
		result = prime * result
				+ ((loginGuid == null) ? 0 : loginGuid.hashCode());
		result = prime * result + Long.toString(loginId).hashCode();
		result = prime * result + Integer.toString(platformId).hashCode();
		result = prime * result + Long.toString(updatedDate).hashCode();
		result = prime * result + ((userGuid != null) ? userGuid.hashCode() : 0);
		return result;
	}// end hashCode

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Login other = (Login) obj;
		if (applicationVersion == null) {
			if (other.applicationVersion != null)
				return false;
		} else if (!applicationVersion.equals(other.applicationVersion))
			return false;
		if (enteredDate != other.enteredDate)
			return false;
		if (gcmRegistrationId == null) {
			if (other.gcmRegistrationId != null)
				return false;
		} else if (!gcmRegistrationId.equals(other.gcmRegistrationId))
			return false;
		if (loginDate != other.loginDate)
			return false;
		if (loginGuid == null) {
			if (other.loginGuid != null)
				return false;
		} else if (!loginGuid.equals(other.loginGuid))
			return false;
		if (loginId != other.loginId)
			return false;
		if (platformId != other.platformId)
			return false;
		if (updatedDate != other.updatedDate)
			return false;
		if (userGuid == null) {
			if (other.userGuid != null)
				return false;
		} else if (!userGuid.equals(other.userGuid))
			return false;
		return true;
	}// end equals

	@Override
	public int compareTo(Login another) {
		// Sorts descending by userGuid and throws NullPointerException when either guid is null.
		// Logins for the same user compare as 0 even when equals is false, so a TreeSet or TreeMap
		// keyed on Login keeps only one login per userGuid.
		return another.userGuid.compareTo(userGuid);
	}// end compareTo

}// end class
