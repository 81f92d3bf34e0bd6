package edu.evralix.android.apps.traveler.objects;

/**
 * A place found by a places search near the map, kept locally with the guid of the reminder
 * geofence set on it, if any.
 */
public class Place {

	private String placeId = "";
	private String name = "";
	private String address = "";
	private String phone = "";
	private String website = "";
	private String icon = "";
	private String photoReference = "";
	private String photoUrl = "";
	private String reference = "";
	private double latitude;
	private double longitude;
	private String simpleGeofenceGuid = "";

	public Place() {
	}

	public String getPlaceId() {
		return placeId;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getPhone() {
		return phone;
	}

	public String getWebsite() {
		return website;
	}

	public String getIcon() {
		return icon;
	}

	public String getPhotoReference() {
		return photoReference;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public String getReference() {
		return reference;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getSimpleGeofenceGuid() {
		return simpleGeofenceGuid;
	}

	public void setSimpleGeofenceGuid(String simpleGeofenceGuid) {
		this.simpleGeofenceGuid = simpleGeofenceGuid == null ? "" : simpleGeofenceGuid.trim();
	}
}
