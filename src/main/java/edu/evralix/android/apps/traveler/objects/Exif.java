/*
 * Carries one photo's camera make and model, capture time, GPS position and provider, elevation,
 * size and orientation, plus guids, entered and updated dates, and deleted and upload flags.
 * equals and hashCode cover the camera, capture, position, orientation, width and guid fields.
 * They ignore height, deleted, enteredDate, updatedDate and uploadToSQL, so two records that
 * differ only in those fields compare equal. copy makes a field-by-field duplicate, and compareTo
 * orders records by exifGuid.
 */
package edu.evralix.android.apps.traveler.objects;

public class Exif implements Comparable<Exif> {

	private String cameraMake;
	private String cameraModel;
	private long dateTime;
	private boolean deleted = false;
	private double elevation;
	/**
	 * enteredDate and updatedDate start at -1 rather than 0 and keep that value until their
	 * setters run; dateTime has no such default and starts at 0.
	 */
	private long enteredDate = -1;
	private String exifGuid;
	private String gpsLocationProvider;
	private int height;
	private double latitude;
	private double longitude;
	private String mediaGuid;
	private int orientation;
	private long updatedDate = -1;
	private boolean uploadToSQL = false;
	private int width;

	public String getCameraMake() {
		return cameraMake;
	}//end getCameraMake

	public void setCameraMake(String value) {
		cameraMake = value;
	}//end setCameraMake

	public String getCameraModel() {
		return cameraModel;
	}//end getCameraModel

	public void setCameraModel(String value) {
		cameraModel = value;
	}//end setCameraModel

	public long getDateTime() {
		return dateTime;
	}//end getDateTime

	public void setDateTime(long value) {
		dateTime = value;
	}//end setDateTime

	public boolean getDeleted() {
		return deleted;
	}//end getDeleted

	public void setDeleted(boolean value) {
		deleted = value;
	}//end setDeleted

	public double getElevation() {
		return elevation;
	}//end getElevation

	public void setElevation(double value) {
		elevation = value;
	}//end setElevation

	public long getEnteredDate() {
		return enteredDate;
	}//end getEnteredDate

	public void setEnteredDate(long value) {
		enteredDate = value;
	}//end setEnteredDate

	public String getExifGuid() {
		return exifGuid;
	}//end getExifGuid

	public void setExifGuid(String value) {
		exifGuid = value;
	}//end setExifGuid

	public String getGpsLocationProvider() {
		return gpsLocationProvider;
	}//end getGpsLocationProvider

	public void setGpsLocationProvider(String value) {
		gpsLocationProvider = value;
	}//end setGpsLocationProvider

	public int getHeight() {
		return height;
	}//end getHeight

	public void setHeight(int value) {
		height = value;
	}//end setHeight

	public double getLatitude() {
		return latitude;
	}//end getLatitude

	public void setLatitude(double value) {
		latitude = value;
	}//end setLatitude

	public double getLongitude() {
		return longitude;
	}//end getLongitude

	public void setLongitude(double value) {
		longitude = value;
	}//end setLongitude

	public String getMediaGuid() {
		return mediaGuid;
	}//end getMediaGuid

	public void setMediaGuid(String value) {
		mediaGuid = value;
	}//end setMediaGuid

	public int getOrientation() {
		return orientation;
	}//end getOrientation

	public void setOrientation(int value) {
		orientation = value;
	}//end setOrientation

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

	public int getWidth() {
		return width;
	}//end getWidth

	public void setWidth(int value) {
		width = value;
	}//end setWidth

	/**
	 * Strings are shared references, which is harmless because String is immutable, and every
	 * other field is a primitive, so changing the copy never touches the original. A field added
	 * to the class must be added here too, or the copy keeps that field's default.
	 */
	public Exif copy() {
		Exif copy = new Exif();
		copy.cameraMake = this.cameraMake;
		copy.cameraModel = this.cameraModel;
		copy.dateTime = this.dateTime;
		copy.deleted = this.deleted;
		copy.elevation = this.elevation;
		copy.enteredDate = this.enteredDate;
		copy.exifGuid = this.exifGuid;
		copy.gpsLocationProvider = this.gpsLocationProvider;
		copy.height = this.height;
		copy.latitude = this.latitude;
		copy.longitude = this.longitude;
		copy.mediaGuid = this.mediaGuid;
		copy.orientation = this.orientation;
		copy.updatedDate = this.updatedDate;
		copy.uploadToSQL = this.uploadToSQL;
		copy.width = this.width;
		return copy;
	}//end copy

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((cameraMake == null) ? 0 : cameraMake.hashCode());
		result = prime * result
				+ ((cameraModel == null) ? 0 : cameraModel.hashCode());
		result = prime * result + Long.toString(dateTime).hashCode();
		result = prime * result + Double.toString(elevation).hashCode();
		result = prime * result + ((exifGuid == null) ? 0 : exifGuid.hashCode());
		result = prime * result
				+ ((gpsLocationProvider == null) ? 0 : gpsLocationProvider
						.hashCode());
		result = prime * result + Double.toString(latitude).hashCode();
		result = prime * result + Double.toString(longitude).hashCode();
		result = prime * result + ((mediaGuid != null) ? mediaGuid.hashCode() : 0);
		result = prime * result + Integer.toString(orientation).hashCode();
		result = prime * result + Integer.toString(width).hashCode();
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
		Exif other = (Exif) obj;
		if (cameraMake == null) {
			if (other.cameraMake != null)
				return false;
		} else if (!cameraMake.equals(other.cameraMake))
			return false;
		if (cameraModel == null) {
			if (other.cameraModel != null)
				return false;
		} else if (!cameraModel.equals(other.cameraModel))
			return false;
		if (dateTime != other.dateTime)
			return false;
		if (elevation != other.elevation)
			return false;
		if (exifGuid == null) {
			if (other.exifGuid != null)
				return false;
		} else if (!exifGuid.equals(other.exifGuid))
			return false;
		if (gpsLocationProvider == null) {
			if (other.gpsLocationProvider != null)
				return false;
		} else if (!gpsLocationProvider.equals(other.gpsLocationProvider))
			return false;
		if (latitude != other.latitude)
			return false;
		if (longitude != other.longitude)
			return false;
		if (mediaGuid == null) {
			if (other.mediaGuid != null)
				return false;
		} else if (!mediaGuid.equals(other.mediaGuid))
			return false;
		if (orientation != other.orientation)
			return false;
		if (width != other.width)
			return false;
		return true;
	}//end equals

	@Override
	public int compareTo(Exif another) {
		// Sorts descending by exifGuid because the argument's guid is the receiver.
		// String.compareTo throws NullPointerException on a null side, so both records need
		// exifGuid set before they are sorted.
		return another.exifGuid.compareTo(exifGuid);
	}//end compareTo

}//end class
