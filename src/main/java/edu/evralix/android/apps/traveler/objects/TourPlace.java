/*
 * Holds a place's contact and description strings, its coordinates, and nested media and category
 * objects, and moves them through Parcel. writeToParcel and the private Parcel constructor follow
 * one field order, and CREATOR is the only route into that constructor. Some setters trim and turn
 * null into empty, and others store values as given. hashCode covers the scalar fields only, and
 * compareTo sorts places by placeGuid in descending order.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class TourPlace implements Parcelable, Serializable, Comparable<TourPlace> {

	private String address;
	private String googlePlaceId;
	private double latitude;
	private double longitude;
	private String phone;
	private String placeDesc;
	private String placeGuid;
	private String placeName;
	private String placeSummary;
	private String website;
	@Expose(serialize = false) public TourMedia media;
	public TourCategory category;

	/**
	 * Every string starts empty and both nested objects start non-null, so getters and nested
	 * access work before any setter runs.
	 */
	public TourPlace(){
		address = "";
		googlePlaceId = "";
		latitude = 0.0;
		longitude = 0.0;
		phone = "";
		placeDesc = "";
		placeGuid = "";
		placeName = "";
		placeSummary = "";
		website = "";
		media = new TourMedia();
		category = new TourCategory();
	}

	/**
	 * Reads mirror writeToParcel: two strings, latitude then longitude, six more strings, then
	 * media and category. A misplaced read shifts every later field.
	 */
	private TourPlace(Parcel p){
		address = p.readString();
		googlePlaceId = p.readString();
		latitude = p.readDouble();
		longitude = p.readDouble();
		phone = p.readString();
		placeDesc = p.readString();
		placeGuid = p.readString();
		placeName = p.readString();
		placeSummary = p.readString();
		website = p.readString();
		// The class loader lets readParcelable locate the nested types' CREATORs; either object
		// comes back null if null was written.
		ClassLoader l = getClass().getClassLoader();
		media = p.readParcelable(l);
		category = p.readParcelable(l);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(address);
		dest.writeString(googlePlaceId);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(phone);
		dest.writeString(placeDesc);
		dest.writeString(placeGuid);
		dest.writeString(placeName);
		dest.writeString(placeSummary);
		dest.writeString(website);
		dest.writeParcelable(media, 0);
		dest.writeParcelable(category, 0);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<TourPlace> CREATOR
	= new Parcelable.Creator<TourPlace>(){
		@Override
		public TourPlace createFromParcel(Parcel source){
			return new TourPlace(source);
		}
		@Override
		public TourPlace[] newArray(int size){
			return new TourPlace[size];
		}
	};

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address == null ? "" : address.trim();
	}

	public String getGooglePlaceId() {
		return googlePlaceId;
	}

	public void setGooglePlaceId(String googlePlaceId) {
		this.googlePlaceId = googlePlaceId == null ? "" : googlePlaceId.trim();
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		// phone and placeDesc are stored as given, with no trimming and no null-to-empty step.
		this.phone = phone;
	}

	public String getPlaceDesc() {
		return placeDesc;
	}

	public void setPlaceDesc(String placeDesc) {
		this.placeDesc = placeDesc;
	}

	public String getPlaceGuid() {
		return placeGuid;
	}

	public void setPlaceGuid(String placeGuid) {
		// Trims and maps null to empty, so " p1 " becomes "p1"; this keeps compareTo from meeting
		// a null guid set through here.
		this.placeGuid = placeGuid == null ? "" : placeGuid.trim();
	}

	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName == null ? "" : placeName.trim();
	}

	public String getPlaceSummary() {
		return placeSummary;
	}

	public void setPlaceSummary(String placeSummary) {
		this.placeSummary = placeSummary == null ? "" : placeSummary.trim();
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website == null ? "" : website.trim();
	}

	public int hashCode(){

		// The hash covers the ten scalar fields only, not media or category, and mixes longitude
		// before latitude, the reverse of the Parcel order. Swapping these two lines would change
		// every hash.
		int result = 1;
		result = ( result * 31 ) + ( this.address == null ? 0 : this.address.hashCode() );
		result = ( result * 31 ) + ( this.googlePlaceId == null ? 0 : this.googlePlaceId.hashCode() );
		result = ( result * 31 ) + ( Double.toString( this.longitude ).hashCode() );
		result = ( result * 31 ) + ( Double.toString( this.latitude ).hashCode() );
		result = ( result * 31 ) + ( this.phone == null ? 0 : this.phone.hashCode() );
		result = ( result * 31 ) + ( this.placeDesc == null ? 0 : this.placeDesc.hashCode() );
		result = ( result * 31 ) + ( this.placeGuid == null ? 0 : this.placeGuid.hashCode() );
		result = ( result * 31 ) + ( this.placeName == null ? 0 : this.placeName.hashCode() );
		result = ( result * 31 ) + ( this.placeSummary == null ? 0 : this.placeSummary.hashCode() );
		result = ( result * 31 ) + ( this.website == null ? 0 : this.website.hashCode() );
		return result;

	}

    // required by Comparable
    @Override
    public int compareTo(TourPlace other) {
        // Sorts places by placeGuid in descending order; both guids must be non-null, or
        // String.compareTo throws.
        return other.placeGuid.compareTo(this.placeGuid);
    }

}
