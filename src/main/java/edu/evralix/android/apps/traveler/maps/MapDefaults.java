package edu.evralix.android.apps.traveler.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

/**
 * Where a map looks before it has anything of its own to show.
 */
public final class MapDefaults {

	/** Used when the device knows no location (or may not tell it). */
	private static final LatLng FALLBACK_CENTER = new LatLng(0d, 0d);

	private MapDefaults() {
	}

	/**
	 * The newest last-known fix of any enabled provider, or {@link #FALLBACK_CENTER} when there is
	 * none or the location permission is missing.
	 */
	public static LatLng defaultCenter(Context context) {
		Location best = null;
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (manager != null) {
				for (String provider : manager.getProviders(true)) {
					Location location = manager.getLastKnownLocation(provider);
					if (location != null && (best == null || location.getTime() > best.getTime())) {
						best = location;
					}
				}
			}
		} catch (SecurityException | IllegalArgumentException e) {
			best = null;
		}
		return (best == null) ? FALLBACK_CENTER : new LatLng(best.getLatitude(), best.getLongitude());
	}
}
