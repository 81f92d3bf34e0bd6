/*
 * Search bundles a description, GUID and name, an ordering value and a type id with one instance
 * each of Media, MediaToTripPerson, Track, Trip and TripToPerson, and passes the whole set through
 * a Parcel. The scalar fields are written first and the five nested objects after them, in the
 * order the Parcel constructor reads them back. Equality and hashing use only the five scalar
 * fields, so two searches with different nested objects can still be equal. Ordering uses the
 * GUID.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class Search implements Parcelable, Comparable<Search> {
	private String desc = "";
	private String guid = "";
	private String name = "";
	private int orderBy = -1;
	private long typeId = -1;
	/**
	 * Public and created eagerly, so callers can fill it without a null check. A Parcel round trip
	 * can leave it null if null was written.
	 */
	public Media media = new Media();
	public MediaToTripPerson mediaToTripPerson = new MediaToTripPerson();
	public Track track = new Track();
	public Trip trip = new Trip();
	public TripToPerson tripToPerson = new TripToPerson();
	
	public static final Parcelable.Creator<Search> CREATOR = new Parcelable.Creator<Search>() {
		public Search createFromParcel(Parcel in) {
			return new Search(in);
		}

		public Search[] newArray(int size) {
			return new Search[size];
		}
	};

	public Search() {
	}

	private Search(Parcel in) {
		desc = in.readString();
		guid = in.readString();
		name = in.readString();
		orderBy = in.readInt();
		typeId = in.readLong();

		// The nested values are rebuilt through this class's loader, which must be able to find
		// each nested type's CREATOR.
		ClassLoader loader = this.getClass().getClassLoader();
		media = in.readParcelable(loader);
		mediaToTripPerson = in.readParcelable(loader);
		track = in.readParcelable(loader);
		trip = in.readParcelable(loader);
		tripToPerson = in.readParcelable(loader);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(desc);
		out.writeString(guid);
		out.writeString(name);
		out.writeInt(orderBy);
		out.writeLong(typeId);
		// Flag 0 passes no write options. The constructor reads these five objects back in exactly
		// this order.
		out.writeParcelable(media, 0);
		out.writeParcelable(mediaToTripPerson, 0);
		out.writeParcelable(track, 0);
		out.writeParcelable(trip, 0);
		out.writeParcelable(tripToPerson, 0);
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = (desc == null) ? "" : desc.trim();
	}

	public String getGuid() {
		return guid;
	}

	/**
	 * Unlike setDesc, this keeps the value untrimmed and can store null; setName behaves the same
	 * way.
	 */
	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(int orderBy) {
		this.orderBy = orderBy;
	}

	public long getTypeId() {
		return typeId;
	}

	public void setTypeId(long typeId) {
		this.typeId = typeId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((desc == null) ? 0 : desc.hashCode());
		result = prime * result + ((guid == null) ? 0 : guid.hashCode());
		result = prime * result + ((name != null) ? name.hashCode() : 0);
		// orderBy is an int but goes through Long.toString, which yields the same string, so 3
		// gives "3".
		result = prime * result + Long.toString(orderBy).hashCode();
		result = prime * result + Long.toString(typeId).hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} if (obj == null) {
			return false;
		} if (this.getClass() != obj.getClass()) {
			return false;
		}
		
		Search other = (Search) obj;
		if (this.desc == null) {
			if (other.desc != null) {
				return false;
			}
		} else if (!this.desc.equals(other.desc)) {
			return false;
		}
		if (this.guid == null) {
			if (other.guid != null) {
				return false;
			}
		} else if (!this.guid.equals(other.guid)) {
			return false;
		}
		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}
		if (this.orderBy != other.orderBy) {
			return false;
		}
		if (this.typeId != other.typeId) {
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(Search another) {
		// The reversed operands sort GUIDs in descending order. A null guid on either object
		// throws NullPointerException.
		return another.guid.compareTo(this.guid);
	}
}
