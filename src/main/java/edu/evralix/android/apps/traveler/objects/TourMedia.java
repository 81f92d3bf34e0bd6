package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The picture of a tour, place, type, event or organization: its URL, the palette background
 * colour taken from it, and when it last changed (used as the image cache signature).
 */
public class TourMedia implements Parcelable, Serializable {

	public static final Parcelable.Creator<TourMedia> CREATOR = new Parcelable.Creator<TourMedia>() {
		public TourMedia createFromParcel(Parcel in) {
			return new TourMedia(in);
		}

		public TourMedia[] newArray(int size) {
			return new TourMedia[size];
		}
	};

	private String url = "";
	private int paletteBackground;
	private long updatedDate = -1;

	public TourMedia() {
	}

	private TourMedia(Parcel in) {
		url = in.readString();
		paletteBackground = in.readInt();
		updatedDate = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeInt(paletteBackground);
		out.writeLong(updatedDate);
	}

	public String getUrl() {
		return url;
	}

	public int getPaletteBackground() {
		return paletteBackground;
	}

	public void setPaletteBackground(int paletteBackground) {
		this.paletteBackground = paletteBackground;
	}

	public long getUpdatedDate() {
		return updatedDate;
	}
}
