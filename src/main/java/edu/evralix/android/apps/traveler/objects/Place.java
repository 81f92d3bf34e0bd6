/*
 * Holds one search result as plain fields with getters and setters. The strings start empty and
 * the coordinates start at 0. Only setSimpleGeofenceGuid trims its input and turns null into an
 * empty string. Every other setter stores its value as given, null included.
 */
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
	/**
	 * Latitude and longitude default to 0.0. A place whose coordinates were never set therefore
	 * reads as the point where the equator crosses the prime meridian, not as unknown.
	 */
	private double latitude;
	private double longitude;
	/**
	 * The empty string means no geofence is tied to the place. setSimpleGeofenceGuid keeps it
	 * empty when given null.
	 */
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
		// Example: " g1 " is stored as "g1", and null is stored as "", so the empty check for no
		// geofence still holds.
		this.simpleGeofenceGuid = simpleGeofenceGuid == null ? "" : simpleGeofenceGuid.trim();
	}

	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setPhotoReference(String photoReference) {
		this.photoReference = photoReference;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
