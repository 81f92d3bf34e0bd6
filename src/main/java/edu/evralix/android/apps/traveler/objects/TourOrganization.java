package edu.evralix.android.apps.traveler.objects;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Comparator;

/**
 * An organization offering tours, places and events: its guid, name and location, whether its
 * items are filtered by location, and its distance from the device in meters (set after loading).
 */
public class TourOrganization implements Serializable {

	private String organizationGuid = "";
	private String organizationName = "";
	private double latitude;
	private double longitude;
	private boolean filterByLocation;
	@Expose(serialize = false)
	private long distanceTo;
	@Expose(serialize = false)
	public TourMedia media = new TourMedia();

	public TourOrganization() {
	}

	public String getOrganizationGuid() {
		return organizationGuid;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public boolean getFilterByLocation() {
		return filterByLocation;
	}

	public long getDistanceTo() {
		return distanceTo;
	}

	public void setDistanceTo(long distanceTo) {
		this.distanceTo = distanceTo;
	}

	public static class Comparators {

		/** Nearest first. */
		public static final Comparator<TourOrganization> DISTANCE_TO = new Comparator<TourOrganization>() {
			@Override
			public int compare(TourOrganization o1, TourOrganization o2) {
				return Long.compare(o1.distanceTo, o2.distanceTo);
			}
		};
	}
}
