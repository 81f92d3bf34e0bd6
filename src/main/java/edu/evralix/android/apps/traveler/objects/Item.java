package edu.evralix.android.apps.traveler.objects;

/**
 * One choice of a list: the text shown (option) and the value it stands for.
 */
public class Item {

	private String option = "";
	private String value = "";

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
