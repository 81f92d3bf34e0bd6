/*
 * Holds the metadata of one media item as a mutable bean: capture time and zone, duration,
 * location, titles, GUID links, stored and thumbnail paths, palette colours and flags. It moves
 * between Android components as a Parcel and is written to JSON through Gson. Every String setter
 * turns null into "" and trims, so string fields set through them, or left at the constructor
 * defaults, are never null. getPath and getThumbnailPath resolve the stored value through
 * MediaUtils, while the parcel, equals and hashCode all use the raw stored field. writeToParcel
 * and the private Parcel constructor must handle the fields in exactly the same order.
 */
package edu.evralix.android.apps.traveler.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

public class Media implements Parcelable, Comparable<Media> {

	private long 	dateTaken;
	private String 	dateTakenTimeZone;
	private long 	duration;
	private boolean deleted;
	private long 	enteredDate;
	@Expose(serialize = false)
	private long 	fileSize;
	@Expose(serialize = false)
	private long 	id;
	private double 	latitude;
	private double 	longitude;
	private String 	mediaDesc;
	private String 	mediaGuid;
	private String 	mediaTitle;
	/**
	 * Chooses how getPath resolves a non-URL path through MediaUtils.
	 */
	private long 	mediaTypeId;
	private String 	ownerUserGuid;
	@Expose(serialize = false)
	private int 	paletteBackground;
	@Expose(serialize = false)
	private int 	paletteText;
	/**
	 * Kept as trimmed by setPath; it may be an http URL or a stored path that getPath resolves.
	 */
	private String 	path;
	private String 	placename;
	private String 	relatedMediaGuid;
	@Expose(serialize = false)
	private boolean saveHistory;
	/**
	 * Resolved by getThumbnailPath with the thumbnail resource type rather than mediaTypeId.
	 */
	private String 	thumbnailPath;
	@Expose(serialize = false)
	private long 	thumbnailFileSize;
	private String 	trackGuid;
	@Expose(serialize = false)
	private String 	trackName;
	@Expose(serialize = false)
	private String 	tripGuid;
	private long 	updatedDate;
	@Expose(serialize = false)
	private boolean uploadToSQL;
	
	
	/**
	 * Starts the fields at placeholders: -1 for dates, duration, id and type, 0 for sizes and
	 * coordinates, "" for strings and false for flags. paletteBackground and paletteText are not
	 * assigned, so they keep Java's default of 0.
	 */
	public Media() {
		this.dateTaken = -1;
		this.dateTakenTimeZone = "";
		this.duration = -1;
		this.deleted = false;
		this.enteredDate = -1;
		this.fileSize = 0;
		this.id = -1;
		this.latitude = 0;
		this.longitude = 0;
		this.mediaDesc = "";
		this.mediaGuid = "";
		this.mediaTitle = "";
		this.mediaTypeId = -1;
		this.ownerUserGuid = "";
		this.path = "";
		this.placename = "";
		this.relatedMediaGuid = "";
		this.saveHistory = false;
		this.thumbnailPath = "";
		this.thumbnailFileSize = 0;
		this.trackGuid = "";
		this.trackName = "";
		this.tripGuid = "";
		this.updatedDate = -1;
		this.uploadToSQL = false;
	}
	
	/**
	 * Reads fields back in the exact order writeToParcel wrote them; reading one out of place
	 * would shift every later value, for example reading a long where a string was written.
	 * Booleans come back from one byte, with 1 meaning true and any other value false.
	 */
	private Media(Parcel in) {
		this.dateTaken = in.readLong();
		this.dateTakenTimeZone = in.readString();
		this.duration = in.readLong();
		this.deleted = in.readByte() == 1 ? true : false;
		this.enteredDate = in.readLong();
		this.fileSize = in.readLong();
		this.id = in.readLong();
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
		this.mediaDesc = in.readString();
		this.mediaGuid = in.readString();
		this.mediaTitle = in.readString();
		this.mediaTypeId = in.readLong();
		this.ownerUserGuid = in.readString();
		this.paletteBackground = in.readInt();
		this.paletteText = in.readInt();
		this.path = in.readString();
		this.placename = in.readString();
		this.relatedMediaGuid = in.readString();
		this.saveHistory = in.readByte() == 1 ? true : false;
		this.thumbnailPath = in.readString();
		this.thumbnailFileSize = in.readLong();
		this.trackGuid = in.readString();
		this.trackName = in.readString();
		this.tripGuid = in.readString();
		this.updatedDate = in.readLong();
		this.uploadToSQL = in.readByte() == 1 ? true : false;
	}

	
	
	
	
	//GETTERS / SETTERS ////////////////////////////////////////////////
	
	public long getDateTaken() {
		return dateTaken;
	}

	public void setDateTaken(long dateTaken) {
		this.dateTaken = dateTaken;
	}

	public String getDateTakenTimeZone() {
		return dateTakenTimeZone;
	}

	public void setDateTakenTimeZone(String dateTakenTimeZone) {
		// Follows the same rule as the other String setters: " UTC " is stored as "UTC" and null
		// becomes "".
		this.dateTakenTimeZone = dateTakenTimeZone == null ? "" : dateTakenTimeZone.trim();
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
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

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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
		this.mediaDesc = mediaDesc == null ? "" : mediaDesc.trim();
	}

	public String getMediaGuid() {
		return mediaGuid;
	}

	public void setMediaGuid(String mediaGuid) {
		this.mediaGuid = mediaGuid == null ? "" : mediaGuid.trim();
	}

	public String getMediaTitle() {
		return mediaTitle;
	}

	public void setMediaTitle(String mediaTitle) {
		this.mediaTitle = mediaTitle == null ? "" : mediaTitle.trim();
	}

	public long getMediaTypeId() {
		return mediaTypeId;
	}

	public void setMediaTypeId(long mediaTypeId) {
		this.mediaTypeId = mediaTypeId;
	}

	public String getOwnerUserGuid() {
		return ownerUserGuid;
	}

	public void setOwnerUserGuid(String ownerUserGuid) {
		this.ownerUserGuid = ownerUserGuid == null ? "" : ownerUserGuid.trim();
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

	public String getPath() {
		// Values beginning with "http" are returned unchanged; anything else is treated as a
		// stored path and resolved according to mediaTypeId. The startsWith call depends on path
		// being non-null, which the constructor and setPath both ensure.
		if (path.startsWith("http")) {
			return path;
		}
		else {
			// An empty stored path yields "" without calling MediaUtils.
			return !TextUtils.isEmpty(this.path) ? MediaUtils.resolveMediaPath(this.mediaTypeId, this.path) : "";
		}
	}

	public void setPath(String path) {
		this.path = path == null ? "" : path.trim();
	}
	
	public String getPlacename() {
		return placename;
	}

	public void setPlacename(String placename) {
		this.placename = placename == null ? "" : placename.trim();
	}

	public String getRelatedMediaGuid() {
		return relatedMediaGuid;
	}

	public void setRelatedMediaGuid(String relatedMediaGuid) {
		this.relatedMediaGuid = relatedMediaGuid == null ? "" : relatedMediaGuid.trim();
	}

	public boolean getSaveHistory() {
		return saveHistory;
	}

	public void setSaveHistory(boolean saveHistory) {
		this.saveHistory = saveHistory;
	}

	public String getThumbnailPath() {
		// Unlike getPath, there is no "http" check here: any non-empty thumbnail path is resolved
		// with the THUMBNAIL resource type's value, and an empty one gives "".
		return !TextUtils.isEmpty(this.thumbnailPath) ? MediaUtils.resolveMediaPath(AppConstants.ResourceType.THUMBNAIL.getValue(), this.thumbnailPath) : "";
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath == null ? "" : thumbnailPath.trim();
	}

	public long getThumbnailFileSize() {
		return thumbnailFileSize;
	}

	public void setThumbnailFileSize(long thumbnailFileSize) {
		this.thumbnailFileSize = thumbnailFileSize;
	}

	public String getTrackGuid() {
		return trackGuid;
	}

	public void setTrackGuid(String trackGuid) {
		this.trackGuid = trackGuid == null ? "" : trackGuid.trim();
	}

	public String getTrackName() {
		return trackName;
	}

	public void setTrackName(String trackName) {
		this.trackName = trackName == null ? "" : trackName.trim();
	}

	public String getTripGuid() {
		return tripGuid;
	}

	public void setTripGuid(String tripGuid) {
		this.tripGuid = tripGuid == null ? "" : tripGuid.trim();
	}

	public long getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(long updatedDate) {
		this.updatedDate = updatedDate;
	}

	public boolean getUploadToSQL() {
		return uploadToSQL;
	}

	public void setUploadToSQL(boolean uploadToSQL) {
		this.uploadToSQL = uploadToSQL;
	}
	
	
	//PARCELABLE IMPLEMENTATION ////////////////////////////////////////////////
    @Override
    public int describeContents() {
            // 0 means the parcel holds no file descriptors.
            return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
		// Writes every field, including those Gson skips, in a fixed order that the Parcel
		// constructor mirrors; a new field must go in at the same position in both places.
		dest.writeLong(this.dateTaken);
		dest.writeString(this.dateTakenTimeZone);
		dest.writeLong(this.duration);
		// Each boolean is written as one byte, 1 or 0, to match the readByte check in the
		// constructor.
		dest.writeByte((byte) (this.deleted ? 1 : 0));
		dest.writeLong(this.enteredDate);
		dest.writeLong(this.fileSize);
		dest.writeLong(this.id);
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
		dest.writeString(this.mediaDesc);
		dest.writeString(this.mediaGuid);
		dest.writeString(this.mediaTitle);
		dest.writeLong(this.mediaTypeId);
		dest.writeString(this.ownerUserGuid);
		dest.writeInt(this.paletteBackground);
		dest.writeInt(this.paletteText);
		dest.writeString(this.path);
		dest.writeString(this.placename);
		dest.writeString(this.relatedMediaGuid);
		dest.writeByte((byte) (this.saveHistory ? 1 : 0));
		dest.writeString(this.thumbnailPath);
		dest.writeLong(this.thumbnailFileSize);
		dest.writeString(this.trackGuid);
		dest.writeString(this.trackName);
		dest.writeString(this.tripGuid);
		dest.writeLong(this.updatedDate);
		dest.writeByte((byte) (this.uploadToSQL ? 1 : 0));
    }

    /**
     * Android finds this public static field by the name CREATOR to rebuild Media from a Parcel,
     * for example when MediaToTripPerson calls readParcelable.
     */
    public static final Parcelable.Creator<Media> CREATOR = new Creator<Media>() {
            @Override
            public Media createFromParcel(Parcel source) {
                    return new Media(source);
            }

            @Override
            public Media[] newArray(int size) {
                    return new Media[size];
            }
    };
	
	
	//OVERRIDES ////////////////////////////////////////////////
	@Override
	public int hashCode() {
		// Uses the usual multiply-by-31 combination, but numbers are hashed through their decimal
		// strings: id -1 contributes "-1".hashCode() = 45 * 31 + 49 = 1444. deleted, saveHistory
		// and uploadToSQL are left out. Every field used here is also compared in equals, so equal
		// objects hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + Long.toString(this.dateTaken).hashCode();
		result = prime * result + ((this.dateTakenTimeZone == null) ? 0 : this.dateTakenTimeZone.hashCode());
		result = prime * result + Long.toString(this.duration).hashCode();
		result = prime * result + Long.toString(this.enteredDate).hashCode();
		result = prime * result + Long.toString(this.fileSize).hashCode();
		result = prime * result + Long.toString(this.id).hashCode();
		result = prime * result + Double.toString(this.longitude).hashCode();
		result = prime * result + Double.toString(this.latitude).hashCode();
		result = prime * result + ((this.mediaDesc == null) ? 0 : this.mediaDesc.hashCode());
		result = prime * result	+ ((this.mediaGuid == null) ? 0 : this.mediaGuid.hashCode());
		result = prime * result + ((this.mediaTitle == null) ? 0 : this.mediaTitle.hashCode());
		result = prime * result + Long.toString(this.mediaTypeId).hashCode();
		result = prime * result + ((this.ownerUserGuid == null) ? 0 : this.ownerUserGuid.hashCode());
		result = prime * result + Integer.toString(this.paletteBackground).hashCode();
		result = prime * result + Integer.toString(this.paletteText).hashCode();
		result = prime * result + ((this.path == null) ? 0 : this.path.hashCode());
		result = prime * result + ((this.relatedMediaGuid == null) ? 0 : this.relatedMediaGuid.hashCode());
		result = prime * result + ((this.placename == null) ? 0 : this.placename.hashCode());
		result = prime * result + ((this.thumbnailPath == null) ? 0 : this.thumbnailPath.hashCode());
		result = prime * result + Long.toString(this.thumbnailFileSize).hashCode();
		result = prime * result + ((this.trackGuid == null) ? 0 : this.trackGuid.hashCode());
		result = prime * result + ((this.trackName == null) ? 0 : this.trackName.hashCode());
		result = prime * result + (this.tripGuid != null ? this.tripGuid.hashCode() : 0);
		result = prime * result + Long.toString(this.updatedDate).hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the raw stored fields one by one, so path is compared as stored, not as getPath
		// resolves it. deleted and uploadToSQL are not compared, so copies differing only in those
		// flags are equal, while saveHistory is compared.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Media other = (Media) obj;
		if (this.dateTaken != other.dateTaken)
			return false;
		if (this.dateTakenTimeZone == null) {
			if (other.dateTakenTimeZone != null)
				return false;
		}
		else if (!this.dateTakenTimeZone.equals(other.dateTakenTimeZone))
			return false;
		if (this.duration != other.duration)
			return false;
		if (this.enteredDate != other.enteredDate)
			return false;
		if (this.fileSize != other.fileSize)
			return false;
		if (this.id != other.id)
			return false;
		// Coordinates are compared with primitive !=, so they must match exactly.
		if (this.latitude != other.latitude)
			return false;
		if (this.longitude != other.longitude)
			return false;
		if (this.mediaDesc == null) {
			if (other.mediaDesc != null)
				return false;
		}
		else if (!this.mediaDesc.equals(other.mediaDesc))
			return false;
		if (this.mediaGuid == null) {
			if (other.mediaGuid != null)
				return false;
		}
		else if (!this.mediaGuid.equals(other.mediaGuid))
			return false;
		if (this.mediaTitle == null) {
			if (other.mediaTitle != null)
				return false;
		}
		else if (!this.mediaTitle.equals(other.mediaTitle))
			return false;
		if (this.mediaTypeId != other.mediaTypeId)
			return false;
		if (this.ownerUserGuid == null) {
			if (other.ownerUserGuid != null)
				return false;
		}
		else if (!this.ownerUserGuid.equals(other.ownerUserGuid))
			return false;
		if (this.paletteBackground != other.paletteBackground)
			return false;
		if (this.paletteText != other.paletteText)
			return false;
		if (this.path == null) {
			if (other.path != null)
				return false;
		}
		else if (!this.path.equals(other.path))
			return false;
		if (this.placename == null) {
			if (other.placename != null)
				return false;
		}
		else if (!this.placename.equals(other.placename))
			return false;
		if (this.relatedMediaGuid == null) {
			if (other.relatedMediaGuid != null)
				return false;
		}
		else if (!this.relatedMediaGuid.equals(other.relatedMediaGuid))
			return false;
		if (this.saveHistory != other.saveHistory)
		    return false;
		if (this.thumbnailPath == null) {
			if (other.thumbnailPath != null)
				return false;
		}
		else if (!this.thumbnailPath.equals(other.thumbnailPath))
			return false;
		if (this.thumbnailFileSize != other.thumbnailFileSize)
			return false;
		if (this.trackName == null) {
			if (other.trackName != null)
				return false;
		}
		else if (!this.trackName.equals(other.trackName))
			return false;
		if (this.trackGuid == null) {
			if (other.trackGuid != null)
				return false;
		}
		else if (!this.trackGuid.equals(other.trackGuid))
			return false;
		if (this.tripGuid == null) {
			if (other.tripGuid != null)
				return false;
		}
		else if (!this.tripGuid.equals(other.tripGuid))
			return false;
		if (this.updatedDate != other.updatedDate)
			return false;
		return true;
	}
	
	
	
	
	@Override
	public int compareTo(Media media) {
		// The operands are reversed, which gives descending order by mediaGuid: with this "a" and
		// other "b", "b".compareTo("a") is positive, so "a" sorts after "b". The result depends
		// only on mediaGuid, and a null argument throws NullPointerException.
		return media.getMediaGuid().compareTo(this.mediaGuid);
	}
}
