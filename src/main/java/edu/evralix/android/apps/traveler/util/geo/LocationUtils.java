/*
 * Static map and location helpers: a zoom level that fits lat/lng bounds into a viewport, and
 * meter-to-degree conversion. They also build reverse-geocoded address and city strings through
 * Geocoder, check coordinates for validity and staleness, and send intents aimed at the Google
 * location settings screen. The helpers share no state.
 */
package edu.evralix.android.apps.traveler.util.geo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.Logger;

import java.util.List;
import java.util.Locale;

public class LocationUtils {

  /**
   * Takes the smaller of the zoom levels that fit the bounds' height and width, minus one, capped
   * at 21. Example: a 90-degree longitude span on a 1024 px width gives fraction 0.25, and
   * zoomLevelFor gives floor(log2(1024/256/0.25)) = 4. If the latitude zoom is larger, the result
   * is 3.
   */
  public static int getZoomLevel(LatLngBounds bounds, int viewportWidth, int viewportHeight) {
    LatLng southwest = bounds.southwest;
    LatLng northeast = bounds.northeast;

    final int MAX_ZOOM_LEVEL = 21;
    double northLat = northeast.latitude;
    double southLat = southwest.latitude;
    double latFraction = (toMercatorY(northLat) - toMercatorY(southLat)) / Math.PI;
    double lngDiff = northeast.longitude - southwest.longitude;
    // A negative difference means the bounds cross the 180th meridian, so 360 is added. For
    // example, west 170 and east -170 give a 20-degree span.
    double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;
    final double BASE_ZOOM_LEVEL = 256;
    int latZoom = (int) zoomLevelFor(viewportHeight, BASE_ZOOM_LEVEL, latFraction);
    int lngZoom = (int) zoomLevelFor(viewportWidth, BASE_ZOOM_LEVEL, lngFraction);
    // When both spans are zero, each fraction is 0 and the division gives infinity. The casts then
    // give Integer.MAX_VALUE, so the cap of 21 is returned.
    int result = Math.min(latZoom, lngZoom) - 1;
    return Math.min(result, MAX_ZOOM_LEVEL);
  }

  /**
   * Returns the Mercator y of a latitude, clamped to ±π and halved, so results lie in [-π/2, π/2]
   * and the caller's division by π gives a fraction up to 1. At ±90 degrees the log is infinite
   * and the clamp takes over.
   */
  private static double toMercatorY(double lat) {
    double sinLat = Math.sin(lat * Math.PI / 180);
    double y = Math.log((1 + sinLat) / (1 - sinLat)) / 2;
    y = Math.max(Math.min(y, Math.PI), -Math.PI) / 2;
    return y;
  }

  /**
   * Floors the base-2 log of how many times the 256 px zoom-0 unit, scaled by fraction, fits into
   * mapPx.
   */
  private static double zoomLevelFor(int mapPx, double zoomUnitPx, double fraction) {
    return Math.floor(Math.log(mapPx/zoomUnitPx/fraction)/Math.log(2));
  }


  /**
   * Example: 1000 m without adjustment gives 1000*0.001*360/40075.04 ≈ 0.00898 degrees. At
   * latitude 60 the parallel is half as long, giving ≈ 0.01797. Near ±90 the cosine nears zero and
   * the result grows without bound.
   */
  public static double metersToDegrees(boolean adjustForLatitude, double latitude, double meters) {
    final double mapDegs = 360;
    final double equatorCircumKm = 40075.04;
    final double meterKiloScale = 0.001;
    final double degreesAtEquator = meters * meterKiloScale * mapDegs / equatorCircumKm;
    if (adjustForLatitude) {
      // circumference of the parallel at this latitude
      final double width = Math.cos(Math.toRadians(latitude)) * equatorCircumKm;
      final double degreesAtLatitude = meters * meterKiloScale * mapDegs / width;
      return degreesAtLatitude;
    } else {
      return degreesAtEquator;
    }
  }

  /**
   * Builds "address line, locality, admin area" from the first Geocoder match, skipping empty
   * parts. A null context or out-of-range coordinates give an empty string, and location must be
   * non-null. A Geocoder exception is printed, and the text built so far is returned.
   */
  public static String getAddressText(Context context, Location location) {
    String address = "";
    if (context != null
            && location.getLatitude() <= 90 && location.getLatitude() >= -90
            && location.getLongitude() <= 180 && location.getLongitude() >= -180) {
      Geocoder geocoder = new Geocoder(context, Locale.getDefault());
      try {
        List<Address> addresses = geocoder.getFromLocation(
                location.getLatitude(), location.getLongitude(), 1);
        if (addresses != null && !addresses.isEmpty()) {
          if (!TextUtils.isEmpty(addresses.get(0).getAddressLine(0))) {
            address += addresses.get(0).getAddressLine(0) + ", ";
          }
          if (!TextUtils.isEmpty(addresses.get(0).getLocality())) {
            address +=
                    addresses.get(0).getLocality();
            if (!TextUtils.isEmpty(addresses.get(0).getAdminArea())) {
              address +=
                      ", " + addresses.get(0).getAdminArea();
            }
          } else if (TextUtils.isEmpty(addresses.get(0).getLocality())) {
            if (!TextUtils.isEmpty(addresses.get(0).getAdminArea())) {
              address +=
                      " " + addresses.get(0).getAdminArea();
            } else {
              address = address.replace(", ", "");
            }
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return address;
  }

  /**
   * Same checks and error handling as getAddressText, but returns only "locality, admin area". The
   * result is empty when the match has no locality, even if it has an admin area.
   */
  public static String getCityText(Context context, Location location) {
    String cityText = "";
    if (context != null
            && location.getLatitude() <= 90 && location.getLatitude() >= -90
            && location.getLongitude() <= 180 && location.getLongitude() >= -180) {
      Geocoder geocoder = new Geocoder(context,
              Locale.getDefault());
      try {
        List<Address> addresses = geocoder
                .getFromLocation(location.getLatitude(), location.getLongitude(),
                        1);
        if (addresses != null && !addresses.isEmpty()) {
          if (!TextUtils.isEmpty(addresses.get(0).getLocality())) {
            cityText += addresses.get(0).getLocality();
            if (!TextUtils.isEmpty(addresses.get(0).getAdminArea())) {
              cityText += ", " + addresses.get(0).getAdminArea();
            }
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return cityText;
  }


  /**
   * True when some activity resolves this settings action under MATCH_DEFAULT_ONLY, so callers can
   * test before launching it.
   */
  public static boolean hasLocationSettingsActivity(Context context) {
    Intent locationSettingsIntent = new Intent("com.google.android.gsf.GOOGLE_LOCATION_SETTINGS");
    PackageManager packageManager = context.getPackageManager();
    ResolveInfo resolveInfo = packageManager.resolveActivity(locationSettingsIntent,
            PackageManager.MATCH_DEFAULT_ONLY);
    return resolveInfo != null;
  }

  /**
   * Stale means invalid under isValidLocation, or older than 60000 ms (one minute) measured
   * against DateTimeUtils.currentUtcMillis. A null location is therefore stale.
   */
  public static boolean isStale(Location location) {
    return !isValidLocation(location) || DateTimeUtils.currentUtcMillis() - location.getTime() > 60000L;
  }


  /**
   * Zero latitude or zero longitude counts as invalid, so points exactly on the equator or prime
   * meridian are rejected, as in the two checks below.
   */
  public static boolean isValidCoordinate(double lat, double lng) {
    return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 && lat != 0 && lng != 0;
  }


  public static boolean isValidLocation(Location loc) {
    return loc != null && Math.abs(loc.getLatitude()) <= 90 && Math.abs(loc.getLongitude()) <= 180
            && loc.getLatitude() != 0 && loc.getLongitude() != 0;
  }


  public static boolean isValidLatLng(LatLng latLng) {
    return latLng != null && Math.abs(latLng.latitude) <= 90 && Math.abs(latLng.longitude) <= 180
            && latLng.latitude != 0 && latLng.longitude != 0;
  }





  /**
   * Asks the Google settings activity to turn location use on or off through the inverted
   * "disable" extra. Only a missing activity is caught and logged; other exceptions from
   * startActivity propagate.
   */
  public static void setLocationEnabled(Context context, boolean enabled) {
    String providerName = "com.google.android.gsf.action.SET_USE_LOCATION_FOR_SERVICES";
    Intent intent = new Intent(providerName);
    intent.setFlags(0x10000000);
    intent.putExtra("disable", !enabled);
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Logger.log("GoogleLocationSettingHelper", "Problem while starting GSF location activity");
    }
  }


}
