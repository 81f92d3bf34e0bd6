package edu.evralix.android.apps.traveler.objects;

/**
 * The "mediaRequest" part of a media upload: which media a file belongs to and whether it is the
 * thumbnail.
 */
public class PostMediaRequest {

	private String filename = "";
	private String mediaGuid = "";
	private long mediaTypeId = -1;
	private boolean thumbnail;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getMediaGuid() {
		return mediaGuid;
	}

	public void setMediaGuid(String mediaGuid) {
		this.mediaGuid = mediaGuid;
	}

	public long getMediaTypeId() {
		return mediaTypeId;
	}

	public void setMediaTypeId(long mediaTypeId) {
		this.mediaTypeId = mediaTypeId;
	}

	public boolean isThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(boolean thumbnail) {
		this.thumbnail = thumbnail;
	}
}
