/*
 * Holds one type name, defaulting to an empty string, and carries it through a Parcel as a single
 * string that CREATOR reads back in the same order it was written.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the type table as joined onto a trip-to-person link (Owner, Traveler, ...).
 */
public class Type implements Parcelable {

	public static final Parcelable.Creator<Type> CREATOR = new Parcelable.Creator<Type>() {
		public Type createFromParcel(Parcel in) {
			return new Type(in);
		}

		public Type[] newArray(int size) {
			return new Type[size];
		}
	};

	private String typeName = "";

	public Type() {
	}

	private Type(Parcel in) {
		// Reads the one string that writeToParcel writes, so any field added later must be written
		// and read in the same order.
		typeName = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(typeName);
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
}
