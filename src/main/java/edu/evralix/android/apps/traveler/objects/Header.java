package edu.evralix.android.apps.traveler.objects;

/**
 * Three text lines and an image URL. The setters store null as an empty string and trim everything
 * else, so the getters return null only before the matching setter runs.
 */
public class Header {

	private String firstLine;
	private String imageUrl;
	private String secondLine;
	private String thirdLine;

	public String getFirstLine() {
		return firstLine;
	}//end getFirstLine

	public void setFirstLine(String value) {
		firstLine = value == null ? "" : value.trim();
	}//end setFirstLine

	public String getSecondLine() {
		return secondLine;
	}//end getSecondLine

	public void setSecondLine(String value) {
		secondLine = value == null ? "" : value.trim();
	}//end setSecondLine

	public String getThirdLine() {
		return thirdLine;
	}//end getThirdLine

	public void setThirdLine(String value) {
		thirdLine = value == null ? "" : value.trim();
	}//end setThirdLine

	public String getImageUrl() {
		return imageUrl;
	}//end getImageUrl

	public void setImageUrl(String value) {
		imageUrl = value == null ? "" : value.trim();
	}//end setImageUrl

}//end class
