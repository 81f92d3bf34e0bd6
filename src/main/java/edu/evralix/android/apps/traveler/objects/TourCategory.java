/*
 * Carries a category between Android components as a Parcelable, and through Java serialization as
 * a Serializable. The parcel constructor reads the three strings in the same order that
 * writeToParcel writes them.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A category of tour places and events (guid, name, description).
 */
public class TourCategory implements Parcelable, Serializable {

	/**
	 * Android uses CREATOR to rebuild instances from a parcel. newArray only allocates an array of
	 * null slots.
	 */
	public static final Parcelable.Creator<TourCategory> CREATOR = new Parcelable.Creator<TourCategory>() {
		public TourCategory createFromParcel(Parcel in) {
			return new TourCategory(in);
		}

		public TourCategory[] newArray(int size) {
			return new TourCategory[size];
		}
	};

	private String categoryGuid = "";
	private String categoryName = "";
	private String categoryDesc = "";

	public TourCategory() {
	}

	/**
	 * The reads must follow the same order as writeToParcel: guid, name, description. Swapping two
	 * of them would silently put one field's value into the other.
	 */
	private TourCategory(Parcel in) {
		categoryGuid = in.readString();
		categoryName = in.readString();
		categoryDesc = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Adding a field means writing it here and reading it in the parcel constructor at the
		// same position.
		out.writeString(categoryGuid);
		out.writeString(categoryName);
		out.writeString(categoryDesc);
	}

	public String getCategoryGuid() {
		return categoryGuid;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getCategoryDesc() {
		return categoryDesc;
	}
}
