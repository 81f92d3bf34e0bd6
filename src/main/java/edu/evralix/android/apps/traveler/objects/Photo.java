package edu.evralix.android.apps.traveler.objects;

/**
 * A picture in the device's media store: its id, file path, size in pixels and orientation.
 */
public class Photo {

	private long id = -1;
	private String path = "";
	private int width;
	private int height;
	private int orientation;

	public void setId(long id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
}
