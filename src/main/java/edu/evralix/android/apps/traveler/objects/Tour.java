/*
 * Tour holds a tour's descriptive text, booking URL, cost, duration, group size, start and end
 * dates and a public flag, along with nested TourMedia, TourCategory and TourPath objects. It can
 * move through an Android Parcel and also declares Serializable. The Parcel path writes thirteen
 * scalar fields first and the three nested objects last, and the private constructor reads them
 * back in that same order. Most string setters turn null into "" and trim, but setTourGuid and
 * setTourName store the value as given. Hashing uses the string fields and both dates, and
 * ordering uses tourGuid with an explicit rule for nulls.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Tour implements Parcelable, Serializable, Comparable<Tour> {
	private String additionalInfo = "";
	private String bookNowUrl = "";
	private String cost = "";
	private String duration = "";
	/**
	 * Starts at -1, as startDate does, until a setter or Parcel supplies a value.
	 */
	private long endDate = -1;
	private String groupSize = "";
	private long startDate = -1;
	private String tourDesc = "";
	private String tourGuid = "";
	private boolean tourIsPublic = false;
	private String tourName = "";
	private String tourSummary = "";
	private String url = "";
	@Expose(serialize = false)
	public TourMedia media = new TourMedia();
	public TourCategory category = new TourCategory();
	public TourPath path = new TourPath();

	// Build from Parcel Constructor
	public static final Parcelable.Creator<Tour> CREATOR = new Parcelable.Creator<Tour>() {
		public Tour createFromParcel(Parcel in) {
			return new Tour(in);
		}

		public Tour[] newArray(int size) {
			return new Tour[size];
		}
	};

	private Tour(Parcel in) {
		additionalInfo = in.readString();
		bookNowUrl = in.readString();
		cost = in.readString();
		duration = in.readString();
		endDate = in.readLong();
		groupSize = in.readString();
		startDate = in.readLong();
		tourDesc = in.readString();
		tourGuid = in.readString();
		// The public flag travels as one byte, and only a byte of 1 reads back as true.
		tourIsPublic = (in.readByte() == 1);
		tourName = in.readString();
		tourSummary = in.readString();
		url = in.readString();

		// The nested objects are rebuilt with this class's loader, and a null written by
		// writeParcelable comes back as null here.
		ClassLoader loader = this.getClass().getClassLoader();
		media = in.readParcelable(loader);
		category = in.readParcelable(loader);
		path = in.readParcelable(loader);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(additionalInfo);
		out.writeString(bookNowUrl);
		out.writeString(cost);
		out.writeString(duration);
		out.writeLong(endDate);
		out.writeString(groupSize);
		out.writeLong(startDate);
		out.writeString(tourDesc);
		out.writeString(tourGuid);
		out.writeByte((byte) (tourIsPublic ? 1 : 0));
		out.writeString(tourName);
		out.writeString(tourSummary);
		out.writeString(url);
		out.writeParcelable(media, 0);
		out.writeParcelable(category, 0);
		// path is written last. A new field must go at the matching position in both this method
		// and the Parcel constructor.
		out.writeParcelable(path, 0);
	}

	/**
	 * Default Constructor
	 */
	public Tour() {
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = (additionalInfo == null) ? "" : additionalInfo
				.trim();
	}

	public String getBookNowUrl() {
		return bookNowUrl;
	}

	public void setBookNowUrl(String bookNowUrl) {
		this.bookNowUrl = (bookNowUrl == null) ? "" : bookNowUrl.trim();
	}

	public String getCost() {
		return cost;
	}

	public void setCost(String cost) {
		this.cost = (cost == null) ? "" : cost.trim();
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = (duration == null) ? "" : duration.trim();
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public String getGroupSize() {
		return groupSize;
	}

	public void setGroupSize(String groupSize) {
		this.groupSize = (groupSize == null) ? "" : groupSize.trim();
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public String getTourDesc() {
		return tourDesc;
	}

	public void setTourDesc(String tourDesc) {
		this.tourDesc = (tourDesc == null) ? "" : tourDesc.trim();
	}

	public String getTourGuid() {
		return tourGuid;
	}

	public void setTourGuid(String tourGuid) {
		// May store null, which is the case compareTo handles explicitly.
		this.tourGuid = tourGuid;
	}

	public boolean getTourIsPublic() {
		return tourIsPublic;
	}

	public void setTourIsPublic(boolean tourIsPublic) {
		this.tourIsPublic = tourIsPublic;
	}

	public String getTourName() {
		return tourName;
	}

	public void setTourName(String tourName) {
		this.tourName = tourName;
	}

	public String getTourSummary() {
		return tourSummary;
	}

	public void setTourSummary(String tourSummary) {
		this.tourSummary = (tourSummary == null) ? "" : tourSummary.trim();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = (url == null) ? "" : url.trim();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((additionalInfo == null) ? 0 : additionalInfo.hashCode());
		result = prime * result + ((bookNowUrl == null) ? 0 : bookNowUrl.hashCode());
		result = prime * result + ((cost == null) ? 0 : cost.hashCode());
		result = prime * result + ((duration == null) ? 0 : duration.hashCode());
		result = prime * result + Long.toString(endDate).hashCode();
		result = prime * result + ((groupSize == null) ? 0 : groupSize.hashCode());
		result = prime * result + Long.toString(startDate).hashCode();
		result = prime * result + ((tourDesc == null) ? 0 : tourDesc.hashCode());
		result = prime * result + ((tourGuid == null) ? 0 : tourGuid.hashCode());
		result = prime * result + ((tourName == null) ? 0 : tourName.hashCode());
		result = prime * result + ((tourSummary == null) ? 0 : tourSummary.hashCode());
		// tourIsPublic and the three nested objects are left out, so changing them does not change
		// the hash.
		result = prime * result + ((url != null) ? url.hashCode() : 0);
		return result;
	}

	@Override
	public int compareTo(Tour another) {
		// Null GUIDs sort after every non-null GUID: a null this against "a" returns 1, "a"
		// against a null argument returns -1, and two nulls return 0. Otherwise GUIDs compare in
		// descending order, so "b" comes before "a".
		if (another.tourGuid == null || this.tourGuid == null) {
			return (another.tourGuid == null) ? ((this.tourGuid == null) ? 0 : -1) : 1;
		}
		return another.tourGuid.compareTo(this.tourGuid);
	}
}
