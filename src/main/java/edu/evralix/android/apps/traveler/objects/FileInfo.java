package edu.evralix.android.apps.traveler.objects;

public class FileInfo {

	private long modifiedDate;
	private String name;

	public long getModifiedDat() {
		return modifiedDate;
	}//end getModifiedDat

	public void setModifiedDat(long value) {
		modifiedDate = value;
	}//end setModifiedDat

	public String getName() {
		return name;
	}//end getName

	public void setName(String value) {
		// Unlike Header, null is not mapped to empty: trim() throws NullPointerException.
		name = value.trim();
	}//end setName

}//end class
