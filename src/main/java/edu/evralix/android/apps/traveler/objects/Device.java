/*
 * Holds one device's identifier, its phone, 7-inch and 10-inch tablet flags, a support flag and
 * option id, and an error text, with value equality and an ordering by identifier. equals compares
 * all seven fields, but hashCode mixes only error, deviceId and supportOptionId. Equal objects
 * therefore still hash alike, and objects that differ only in a boolean land in the same bucket.
 */
package edu.evralix.android.apps.traveler.objects;

public class Device implements Comparable<Device> {

	private long deviceId;
	private String error;
	private boolean is10InchTablet;
	private boolean is7InchTablet;
	private boolean isPhone;
	private boolean supported;
	private int supportOptionId;

	public long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}

	public String getError() {
		return error;
	}

	public void setError(String value) {
		this.error = value;
	}

	public boolean getIsPhone() {
		return isPhone;
	}

	public void setIsPhone(boolean isPhone) {
		this.isPhone = isPhone;
	}

	public boolean getIs7InchTablet() {
		return is7InchTablet;
	}

	public void setIs7InchTablet(boolean is7InchTablet) {
		this.is7InchTablet = is7InchTablet;
	}

	public boolean getIs10InchTablet() {
		return is10InchTablet;
	}

	public void setIs10InchTablet(boolean is10InchTablet) {
		this.is10InchTablet = is10InchTablet;
	}

	public boolean getSupported() {
		return supported;
	}

	public void setSupported(boolean supported) {
		this.supported = supported;
	}

	public int getSupportOptionId() {
		return supportOptionId;
	}

	public void setSupportOptionId(int supportOptionId) {
		this.supportOptionId = supportOptionId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((error == null) ? 0 : error.hashCode());
		result = prime * result + Long.toString(deviceId).hashCode();
		result = prime * result + Integer.toString(supportOptionId).hashCode();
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
		Device other = (Device) obj;
		if (deviceId != other.deviceId)
			return false;
		if (error == null) {
			if (other.error != null)
				return false;
		} else if (!error.equals(other.error))
			return false;
		if (isPhone != other.isPhone)
			return false;
		if (is7InchTablet != other.is7InchTablet)
			return false;
		if (is10InchTablet != other.is10InchTablet)
			return false;
		if (supported != other.supported)
			return false;
		if (supportOptionId != other.supportOptionId)
			return false;
		return true;
	}//end equals

	@Override
	public int compareTo(Device another) {
		// Ordering is by the decimal text of deviceId, and it is descending because the argument's
		// text is the receiver. Being textual, it is not numeric: ids 9 and 10 give
		// "10".compareTo("9"), which is negative, so 9 sorts before 10.
		return Long.toString(another.deviceId).compareTo(Long.toString(deviceId));
	}//end compareTo

}//end class
