/*
 * Holds a path's descriptive strings, a latitude/longitude bounding box and a total distance, and
 * moves them between Android components through Parcel. writeToParcel and the private Parcel
 * constructor share one order: four strings, then five doubles. CREATOR is the only route into
 * that constructor. hashCode mixes every field, and compareTo sorts paths by pathGuid in
 * descending order.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class TourPath implements Parcelable, Serializable, Comparable<TourPath> {

	private String geojsonUrl;
	private String pathDesc;
	private String pathGuid;
	private String pathName;
	private double minLatitude;
	private double maxLatitude;
	private double minLongitude;
	private double maxLongitude;
	private double totalDistance;
	
	/**
	 * All strings start empty and all numbers start at zero, so a fresh path has a zero-size box
	 * at 0,0 and a distance of 0.
	 */
	public TourPath(){
		geojsonUrl = "";
		pathDesc = "";
		pathGuid = "";
		pathName = "";
		minLatitude = 0.0;
		maxLatitude = 0.0;
		minLongitude = 0.0;
		maxLongitude = 0.0;
		totalDistance = 0.0;
	}

	/**
	 * Reads must match writeToParcel's order exactly, and a string written as null is read back as
	 * null rather than empty.
	 */
	private TourPath(Parcel p){
		geojsonUrl = p.readString();
		pathDesc = p.readString();
		pathGuid = p.readString();
		pathName = p.readString();
		minLatitude = p.readDouble();
		maxLatitude = p.readDouble();
		minLongitude = p.readDouble();
		maxLongitude = p.readDouble();
		totalDistance = p.readDouble();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The layout is geojsonUrl, pathDesc, pathGuid and pathName, then minLatitude,
		// maxLatitude, minLongitude, maxLongitude and totalDistance; any change here needs the
		// same change in the Parcel constructor.
		dest.writeString(geojsonUrl);
		dest.writeString(pathDesc);
		dest.writeString(pathGuid);
		dest.writeString(pathName);
		dest.writeDouble(minLatitude);
		dest.writeDouble(maxLatitude);
		dest.writeDouble(minLongitude);
		dest.writeDouble(maxLongitude);
		dest.writeDouble(totalDistance);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<TourPath> CREATOR
	= new Parcelable.Creator<TourPath>(){
		@Override
		public TourPath createFromParcel(Parcel source){
			return new TourPath(source);
		}
		@Override
		public TourPath[] newArray(int size){
			return new TourPath[size];
		}
	};
	
	public String getGeojsonUrl() {
		return geojsonUrl;
	}

	public void setGeojsonUrl(String geojsonUrl) {
		// Stored as given; unlike pathDesc and pathGuid, null and surrounding whitespace are kept.
		this.geojsonUrl = geojsonUrl;
	}

	public String getPathDesc() {
		return pathDesc;
	}

	public void setPathDesc(String pathDesc) {
		this.pathDesc = pathDesc == null ? "" : pathDesc.trim();
	}

	public String getPathGuid() {
		return pathGuid;
	}

	public void setPathGuid(String pathGuid) {
		this.pathGuid = pathGuid == null ? "" : pathGuid.trim();
	}

	public String getPathName() {
		return pathName;
	}

	public void setPathName(String pathName) {
		this.pathName = pathName;
	}

	public double getMinLatitude() {
		return minLatitude;
	}

	public void setMinLatitude(double minLatitude) {
		this.minLatitude = minLatitude;
	}

	public double getMaxLatitude() {
		return maxLatitude;
	}

	public void setMaxLatitude(double maxLatitude) {
		this.maxLatitude = maxLatitude;
	}

	public double getMinLongitude() {
		return minLongitude;
	}

	public void setMinLongitude(double minLongitude) {
		this.minLongitude = minLongitude;
	}

	public double getMaxLongitude() {
		return maxLongitude;
	}

	public void setMaxLongitude(double maxLongitude) {
		this.maxLongitude = maxLongitude;
	}

	public double getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
	}

	@Override
	public int hashCode(){

		// Doubles are hashed through their text, so 0.0 contributes "0.0".hashCode(); 0.0 and -0.0
		// print differently and so change the hash differently.
		int result = 1;
		result = ( result * 31 ) + ( this.geojsonUrl == null ? 0 : this.geojsonUrl.hashCode() );
		result = ( result * 31 ) + ( this.pathDesc == null ? 0 : this.pathDesc.hashCode() );
		result = ( result * 31 ) + ( this.pathGuid == null ? 0 : this.pathGuid.hashCode() );
		result = ( result * 31 ) + ( this.pathName == null ? 0 : this.pathName.hashCode() );
		result = ( result * 31 ) + ( Double.toString( this.minLatitude ).hashCode() );
		result = ( result * 31 ) + ( Double.toString( this.maxLatitude ).hashCode() );
		result = ( result * 31 ) + ( Double.toString( this.minLongitude ).hashCode() );
		result = ( result * 31 ) + ( Double.toString( this.maxLongitude ).hashCode() );
		result = ( result * 31 ) + ( Double.toString( this.totalDistance ).hashCode() );
		return result;

	}

    // required by Comparable
    @Override
    public int compareTo(TourPath other) {
        // The operands are swapped, so paths sort by pathGuid in descending order, with "b" before
        // "a". Both guids must be non-null, or String.compareTo throws.
        return other.pathGuid.compareTo(this.pathGuid);
    }

}
