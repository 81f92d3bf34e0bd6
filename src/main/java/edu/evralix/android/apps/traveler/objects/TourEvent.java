/*
 * Holds one event as fields that Gson or the parcel constructor fill. writeToParcel and the parcel
 * constructor go through every field in one fixed order, and the nested media and category travel
 * inside the same parcel. Both nested types are also Serializable, so an event can be serialized
 * together with them. There are getters but no setters, so values arrive only through those paths.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * An event of a tour organization: what, where, when (start and end dates, -1 for none, and a
 * time of day "HH:mm:ss"), cost and contact details, with its media and category.
 */
public class TourEvent implements Parcelable, Serializable {

	/**
	 * The creator hands each parcel to the private constructor. Arrays it makes hold nulls until
	 * filled.
	 */
	public static final Parcelable.Creator<TourEvent> CREATOR = new Parcelable.Creator<TourEvent>() {
		public TourEvent createFromParcel(Parcel in) {
			return new TourEvent(in);
		}

		public TourEvent[] newArray(int size) {
			return new TourEvent[size];
		}
	};

	private String eventGuid = "";
	private String eventTitle = "";
	private String eventDesc = "";
	private String categoryGuid = "";
	private String placeGuid = "";
	private String venue = "";
	private String website = "";
	private String cost = "";
	private String ageRestriction = "";
	private String contactEmail = "";
	private String contactName = "";
	private String contactPhone = "";
	/**
	 * dateTime stays empty when the event has no time of day.
	 */
	private String dateTime = "";
	/**
	 * startDate and endDate start at -1 and keep that value when the source gives no date.
	 */
	private long startDate = -1;
	private long endDate = -1;
	private double latitude;
	private double longitude;
	/**
	 * media is skipped when Gson writes JSON only if Gson honors Expose annotations. category has
	 * no such mark and is written along with the event.
	 */
	@Expose(serialize = false)
	public TourMedia media = new TourMedia();
	public TourCategory category = new TourCategory();

	public TourEvent() {
	}

	/**
	 * The reads mirror writeToParcel one for one: thirteen strings, two longs, two doubles, then
	 * media and category. Changing the order or the count on one side only would shift every later
	 * field.
	 */
	private TourEvent(Parcel in) {
		eventGuid = in.readString();
		eventTitle = in.readString();
		eventDesc = in.readString();
		categoryGuid = in.readString();
		placeGuid = in.readString();
		venue = in.readString();
		website = in.readString();
		cost = in.readString();
		ageRestriction = in.readString();
		contactEmail = in.readString();
		contactName = in.readString();
		contactPhone = in.readString();
		dateTime = in.readString();
		startDate = in.readLong();
		endDate = in.readLong();
		latitude = in.readDouble();
		longitude = in.readDouble();
		// This class's own loader is passed so Parcel can find the TourMedia and TourCategory
		// creators.
		ClassLoader loader = getClass().getClassLoader();
		// If a null was written for media or category, readParcelable returns null here, and the
		// field stays null instead of holding an empty object.
		media = in.readParcelable(loader);
		category = in.readParcelable(loader);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(eventGuid);
		out.writeString(eventTitle);
		out.writeString(eventDesc);
		out.writeString(categoryGuid);
		out.writeString(placeGuid);
		out.writeString(venue);
		out.writeString(website);
		out.writeString(cost);
		out.writeString(ageRestriction);
		out.writeString(contactEmail);
		out.writeString(contactName);
		out.writeString(contactPhone);
		out.writeString(dateTime);
		out.writeLong(startDate);
		out.writeLong(endDate);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		// writeParcelable records the nested class name before the object's own fields, so the
		// reader can pick the right creator.
		out.writeParcelable(media, 0);
		out.writeParcelable(category, 0);
	}

	public String getEventGuid() {
		return eventGuid;
	}

	public String getEventTitle() {
		return eventTitle;
	}

	public String getEventDesc() {
		return eventDesc;
	}

	public String getCategoryGuid() {
		return categoryGuid;
	}

	public String getPlaceGuid() {
		return placeGuid;
	}

	public String getVenue() {
		return venue;
	}

	public String getWebsite() {
		return website;
	}

	public String getCost() {
		return cost;
	}

	public String getAgeRestriction() {
		return ageRestriction;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public String getContactName() {
		return contactName;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	/** Time of day of the event, "HH:mm:ss", or empty. */
	public String getDateTime() {
		return dateTime;
	}

	public long getStartDate() {
		return startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
