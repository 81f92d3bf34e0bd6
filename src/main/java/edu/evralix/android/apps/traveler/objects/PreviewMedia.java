/*
 * Holds one media item's metadata (title, description, coordinates, type id, two palette ints,
 * file path, and owning trip and track guids) as a value object. Android can pass it between
 * components as a Parcel, and it can be compared and sorted. The no-arg constructor and every
 * string setter keep the string fields non-null and trimmed, so equals, hashCode and compareTo can
 * rely on them after normal use. writeToParcel and the private Parcel constructor must stay in
 * step field for field, and CREATOR is what Android calls to rebuild an instance.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

public class PreviewMedia implements Parcelable, Comparable<PreviewMedia> {
	private long dateTaken;
	private boolean deleted;
	private long enteredDate;
	private double latitude;
	private double longitude;
	private String mediaDesc;
	private String mediaGuid;
	private String mediaTitle;
	private long mediaTypeId;
	/**
	 * Not set by the default constructor, so both palette values start at 0.
	 */
	private int paletteBackground;
	private int paletteText;
	private String path;
	private String placename;
	private String trackGuid;
	private String trackName;
	private String tripGuid;
	private long updatedDate;

	public PreviewMedia() {
		// -1 marks an unset value for the three timestamps and for mediaTypeId, while coordinates
		// start at 0.0.
		dateTaken = -1;
		deleted = false;
		enteredDate = -1;
		latitude = 0.0;
		longitude = 0.0;
		// Strings start as "" rather than null, matching what the setters store for null input.
		mediaDesc = "";
		mediaGuid = "";
		mediaTitle = "";
		mediaTypeId = -1;
		path = "";
		placename = "";
		trackGuid = "";
		trackName = "";
		tripGuid = "";
		updatedDate = -1;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; parcel data is positional, so
	 * reordering or adding a field on one side only shifts every later read onto the wrong bytes.
	 */
	private PreviewMedia(Parcel in) {
		dateTaken = in.readLong();
		// deleted travels as a single byte, 1 for true and 0 for false.
		deleted = in.readByte() == 1;
		enteredDate = in.readLong();
		latitude = in.readDouble();
		longitude = in.readDouble();
		mediaDesc = in.readString();
		mediaGuid = in.readString();
		mediaTitle = in.readString();
		mediaTypeId = in.readLong();
		paletteBackground = in.readInt();
		paletteText = in.readInt();
		path = in.readString();
		placename = in.readString();
		trackGuid = in.readString();
		trackName = in.readString();
		tripGuid = in.readString();
		updatedDate = in.readLong();
	}

	@Override
	public int describeContents() {
		// 0 declares that the parcel carries no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This write order is the wire format and must mirror the Parcel constructor.
		out.writeLong(dateTaken);
		out.writeByte((byte) (deleted ? 1 : 0));
		out.writeLong(enteredDate);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeString(mediaDesc);
		out.writeString(mediaGuid);
		out.writeString(mediaTitle);
		out.writeLong(mediaTypeId);
		out.writeInt(paletteBackground);
		out.writeInt(paletteText);
		out.writeString(path);
		out.writeString(placename);
		out.writeString(trackGuid);
		out.writeString(trackName);
		out.writeString(tripGuid);
		out.writeLong(updatedDate);
	}

	public long getDateTaken() {
		return dateTaken;
	}

	public void setDateTaken(long dateTaken) {
		this.dateTaken = dateTaken;
	}

	public boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public long getEnteredDate() {
		return enteredDate;
	}

	public void setEnteredDate(long enteredDate) {
		this.enteredDate = enteredDate;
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

	public String getMediaDesc() {
		return mediaDesc;
	}

	public void setMediaDesc(String mediaDesc) {
		// Null becomes "" and surrounding whitespace is dropped, so "  Beach  " is stored as
		// "Beach"; every String setter in this class follows the same rule.
		this.mediaDesc = (mediaDesc == null) ? "" : mediaDesc.trim();
	}

	public String getMediaGuid() {
		return mediaGuid;
	}

	public void setMediaGuid(String mediaGuid) {
		this.mediaGuid = (mediaGuid == null) ? "" : mediaGuid.trim();
	}

	public String getMediaTitle() {
		return mediaTitle;
	}

	public void setMediaTitle(String mediaTitle) {
		this.mediaTitle = (mediaTitle == null) ? "" : mediaTitle.trim();
	}

	public long getMediaTypeId() {
		return mediaTypeId;
	}

	public void setMediaTypeId(long mediaTypeId) {
		this.mediaTypeId = mediaTypeId;
	}

	public int getPaletteBackground() {
		return paletteBackground;
	}

	public void setPaletteBackground(int paletteBackground) {
		this.paletteBackground = paletteBackground;
	}

	public int getPaletteText() {
		return paletteText;
	}

	public void setPaletteText(int paletteText) {
		this.paletteText = paletteText;
	}

	/**
	 * Returns a stored path that starts with "http" unchanged. Any other non-empty path is handed
	 * to MediaUtils.resolveMediaPath together with mediaTypeId, so the result can differ from the
	 * raw field that equals and hashCode use.
	 */
	public String getPath() {
		if (path.startsWith("http")) {
			return path;
		}
		else {
			// The empty check returns "" without calling resolveMediaPath, which is the case for a
			// default-constructed item.
			return (!TextUtils.isEmpty(path)) ? MediaUtils.resolveMediaPath(mediaTypeId, path) : "";
		}
	}

	public void setPath(String path) {
		this.path = (path == null) ? "" : path.trim();
	}

	public String getPlacename() {
		return placename;
	}

	public void setPlacename(String placename) {
		this.placename = (placename == null) ? "" : placename.trim();
	}

	public String getTrackGuid() {
		return trackGuid;
	}

	public void setTrackGuid(String trackGuid) {
		this.trackGuid = (trackGuid == null) ? "" : trackGuid.trim();
	}

	public String getTrackName() {
		return trackName;
	}

	public void setTrackName(String trackName) {
		this.trackName = (trackName == null) ? "" : trackName.trim();
	}

	public String getTripGuid() {
		return tripGuid;
	}

	public void setTripGuid(String tripGuid) {
		this.tripGuid = (tripGuid == null) ? "" : tripGuid.trim();
	}

	public long getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(long updatedDate) {
		this.updatedDate = updatedDate;
	}

	@Override
	public int hashCode() {
		// Folds each field into a 31-based running hash, hashing numeric fields through their
		// decimal strings; for example, dateTaken -1 contributes "-1".hashCode(). deleted is not
		// included, matching equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((Long.toString(dateTaken) == null) ? 0 : Long.toString(dateTaken).hashCode());
		result = prime * result + ((Long.toString(enteredDate) == null) ? 0 : Long.toString(enteredDate).hashCode());
		result = prime * result + ((Double.toString(longitude) == null) ? 0 : Double.toString(longitude).hashCode());
		result = prime * result + ((Double.toString(latitude) == null) ? 0 : Double.toString(latitude).hashCode());
		result = prime * result + ((mediaDesc == null) ? 0 : mediaDesc.hashCode());
		result = prime * result + ((mediaGuid == null) ? 0 : mediaGuid.hashCode());
		result = prime * result + ((mediaTitle == null) ? 0 : mediaTitle.hashCode());
		result = prime * result + ((Long.toString(mediaTypeId) == null) ? 0 : Long.toString(mediaTypeId).hashCode());
		result = prime * result
				+ ((Integer.toString(paletteBackground) == null) ? 0 : Integer.toString(paletteBackground).hashCode());
		result = prime * result
				+ ((Integer.toString(paletteText) == null) ? 0 : Integer.toString(paletteText).hashCode());
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + ((placename == null) ? 0 : placename.hashCode());
		result = prime * result + ((trackGuid == null) ? 0 : trackGuid.hashCode());
		result = prime * result + ((trackName == null) ? 0 : trackName.hashCode());
		result = prime * result + ((tripGuid == null) ? 0 : tripGuid.hashCode());
		result = prime * result + ((Long.toString(updatedDate) == null) ? 0 : Long.toString(updatedDate).hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares every field except deleted, so two items differing only in their deleted flag
		// are equal; the doubles must match exactly.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PreviewMedia other = (PreviewMedia) obj;
		if (dateTaken != other.dateTaken) {
			return false;
		}
		if (enteredDate != other.enteredDate) {
			return false;
		}
		if (latitude != other.latitude) {
			return false;
		}
		if (longitude != other.longitude) {
			return false;
		}
		if (mediaDesc == null) {
			if (other.mediaDesc != null) {
				return false;
			}
		}
		else if (!mediaDesc.equals(other.mediaDesc)) {
			return false;
		}
		if (mediaGuid == null) {
			if (other.mediaGuid != null) {
				return false;
			}
		}
		else if (!mediaGuid.equals(other.mediaGuid)) {
			return false;
		}
		if (mediaTitle == null) {
			if (other.mediaTitle != null) {
				return false;
			}
		}
		else if (!mediaTitle.equals(other.mediaTitle)) {
			return false;
		}
		if (mediaTypeId != other.mediaTypeId) {
			return false;
		}
		if (paletteBackground != other.paletteBackground) {
			return false;
		}
		if (paletteText != other.paletteText) {
			return false;
		}
		// Compares the raw stored path, not the resolved value from getPath.
		if (path == null) {
			if (other.path != null) {
				return false;
			}
		}
		else if (!path.equals(other.path)) {
			return false;
		}
		if (placename == null) {
			if (other.placename != null) {
				return false;
			}
		}
		else if (!placename.equals(other.placename)) {
			return false;
		}
		if (trackGuid == null) {
			if (other.trackGuid != null) {
				return false;
			}
		}
		else if (!trackGuid.equals(other.trackGuid)) {
			return false;
		}
		if (trackName == null) {
			if (other.trackName != null) {
				return false;
			}
		}
		else if (!trackName.equals(other.trackName)) {
			return false;
		}
		if (tripGuid == null) {
			if (other.tripGuid != null) {
				return false;
			}
		}
		else if (!tripGuid.equals(other.tripGuid)) {
			return false;
		}
		if (updatedDate != other.updatedDate) {
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(PreviewMedia other) {
		// Orders by mediaGuid in reverse: with guids "a" and "b", a.compareTo(b) evaluates
		// "b".compareTo("a") > 0, so "b" sorts first. Both guids must be non-null, which holds
		// when they come from the constructor or setMediaGuid.
		return other.mediaGuid.compareTo(mediaGuid);
	}

	/**
	 * Android reads this static CREATOR field to rebuild instances from a Parcel and to allocate
	 * typed arrays.
	 */
	public final static Parcelable.Creator<PreviewMedia> CREATOR = new Parcelable.Creator<PreviewMedia>() {
		public PreviewMedia createFromParcel(Parcel in) {
			return new PreviewMedia(in);
		}

		public PreviewMedia[] newArray(int size) {
			return new PreviewMedia[size];
		}
	};

}
