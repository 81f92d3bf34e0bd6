/*
 * Helpers for recorded paths: locating a track's geo JSON file, listing the two accuracy choices,
 * naming a path and recomputing stored distances. DistanceTask runs in the background, loads a
 * track by id, walks the points of each of its syncable activities and writes a fresh distance
 * back through ContentQueries. getPathName prefers a saved setting, then reverse geocoding through
 * reverseGeocodeLocation, then the track id formatted as date and time.
 */
package edu.evralix.android.apps.traveler.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.TravelerLocation;
import edu.evralix.android.apps.traveler.objects.Item;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackActivity;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PathUtils {

  /**
   * Returns geo_<guid>.json inside the track resource directory, e.g. guid "a1" gives
   * <dir>/geo_a1.json, or null when that directory cannot be written, so callers must check for
   * null.
   */
  public static File getGeoFile(String guid) {
    String path = "geo_" + guid + ".json";
    File dir = FileUtils.getDirectory(AppConstants.ResourceType.TRACK);
    if (dir.canWrite()) {
      return new File(dir.getPath() + "/" + path);
    }
    return null;
  }

  /**
   * Builds a new list of two Items, high accuracy first and balanced second; each option holds the
   * label and each value its description.
   */
  public static List<Item> getAccuracyOptions(Context context) {
    List<Item> list = new ArrayList<>();
    Item item = new Item();
    item.setOption(context.getString(R.string.content_path_option_high_accuracy));
    item.setValue(context.getString(R.string.content_path_option_high_accuracy_desc));
    list.add(item);
    Item item2 = new Item();
    item2.setOption(context.getString(R.string.content_path_option_balanced));
    item2.setValue(context.getString(R.string.content_path_option_balanced_desc));
    list.add(item2);
    return list;
  }

  public static class DistanceTask extends AsyncTask {

    /**
     * Held weakly so a pending task does not keep the context alive; once it is cleared the task
     * does nothing.
     */
    private WeakReference<Context> contextRef;
    private long trackId;

    public DistanceTask(Context context, long trackId) {
      this.contextRef = new WeakReference<>(context);
      this.trackId = trackId;
    }

    /**
     * Returns null in every case; results go to storage. Activities saved before an error or
     * interrupt keep their new distance, and later ones keep the old.
     */
    protected Void updateTrackDistances(Void... params) {
      ContentQueries cpUtils;
      Track track;
      LocationPair location;
      ContentQueries.LocationIterator cursor;

      try {
        if (contextRef != null && contextRef.get() != null) {
          cpUtils = ContentQueries.ContentStoreProvider.get(contextRef.get());
          track = cpUtils.findTrackById(trackId);

          if (track == null) {
            return null;
          }

          // Any failure stops the whole pass; the iterator is closed first.
          cursor = null;
          for (TrackActivity trackActivity : cpUtils.listSyncableTrackActivities(track.getTrackGuid(), false)) {
            // Distance is in metres and is added between consecutive valid points only. Steps are
            // summed as a double, and the total is truncated to whole metres when saved.
            double distance = 0;
            // A new pair per activity, so the first point of one activity is never measured
            // against the last point of the one before.
            location = new LocationPair();
            try {
              cursor = cpUtils.iterateTrackPoints(trackId, -1, trackActivity.getStartTime(),
                  trackActivity.getEndTime(), false, location);
              while (cursor.hasNext()) {
                // Thread.interrupted() also clears the flag; the thrown exception lands in the
                // outer catch and ends the pass.
                if (Thread.interrupted()) {
                  throw new InterruptedException();
                }
                Location loc = cursor.next();
                // The first point has no predecessor and adds nothing; a segment counts only when
                // both ends pass isValidLocation, so one bad point drops both segments touching
                // it.
                if (location.previousLocation != null) {
                  boolean validLocation = LocationUtils.isValidLocation(loc);
                  boolean validPreviousLocation = LocationUtils.isValidLocation(location.previousLocation);
                  if (validLocation && validPreviousLocation) {
                    distance += loc.distanceTo(location.previousLocation);
                  }
                }
                location.swapLocations();

              }
              trackActivity.setDistance((long) distance);
              trackActivity.setUpdatedDate(DateTimeUtils.currentUtcMillis());
              trackActivity.setUploadToSQL(true);
              cpUtils.updateTrackActivity(trackActivity, false);
              Logger.debug("***> distance", trackActivity.getActivityId() + "|" + distance);
            } finally {
              if (cursor != null)
                cursor.close();
            }
          }

        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
      // Started without parameters, which come as an Object[] (no Void[] cast).
      return updateTrackDistances();
    }

    /**
     * Passed to iterateTrackPoints as its factory so two Location objects serve the whole walk
     * instead of one per point.
     */
    private class LocationPair implements ContentQueries.LocationFactory {
      Location currentLocation;
      Location previousLocation;

      LocationPair() {
      }

      @Override
      public Location create() {
        if (currentLocation == null) {
          currentLocation = new TravelerLocation("");
        }
        return currentLocation;
      }

      /**
       * Trace: point one gets new A, swap leaves previous A and current null; point two gets new
       * B, B-to-A is measured, swap leaves previous B and current A reset; A and B then alternate.
       */
      void swapLocations() {
        Location swap = previousLocation;
        previousLocation = currentLocation;
        currentLocation = swap;
        if (currentLocation != null) {
          currentLocation.reset();
        }
      }
    }
  }

  /**
   * Returns null when the location is missing, no geocoder is present, coordinates are out of
   * range, nothing is found, or the lookup throws IOException.
   */
  private static String reverseGeocodeLocation(Context context, Location location) {
    if (location == null || !Geocoder.isPresent()) {
      return null;
    }
    List<Address> addresses;

    Geocoder geocoder = new Geocoder(context);
    try {
      // Inclusive bounds of ±90 latitude and ±180 longitude; NaN fails every comparison and is
      // rejected too.
      if (!(location.getLatitude() <= 90 && location.getLatitude() >= -90 && location.getLongitude() <= 180
          && location.getLongitude() >= -180)) {
        return null;
      }
      addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
      if (addresses.isEmpty()) {
        return null;
      }
      Address address = addresses.get(0);
      String featureName = address.getFeatureName();
      String addressLine = "";
      if (address.getMaxAddressLineIndex() > 0) {
        addressLine = address.getAddressLine(0);
      } else {
        try {
          addressLine = address.getAddressLine(0);
        } catch (Exception e) {
        }
      }
      // The feature name wins unless null or already inside the address line: feature "12" with
      // "12 Main St" yields the line, "City Hall" with "1 Main St" yields "City Hall". Then line,
      // thoroughfare, locality.
      if (featureName == null || addressLine.contains(featureName)) {
        if (!TextUtils.isEmpty(addressLine)) {
          return addressLine;
        }
        String thoroughfare = address.getThoroughfare();
        if (thoroughfare != null) {
          return thoroughfare;
        }
        String locality = address.getLocality();
        if (locality != null) {
          return locality;
        }
        return null;
      }
      return featureName;
    } catch (IOException e) {
      Log.e("error", e.getMessage());
    }
    return null;
  }

  public static String getPathName(Context context, long trackId, Location location) {
    // A saved path name is used only when no location is given.
    if (!TextUtils.isEmpty(SettingsPrefs.getStringSetting(context, R.string.recording_path_name_key, ""))
        && location == null) {
      return SettingsPrefs.getStringSetting(context, R.string.recording_path_name_key, "");
    }
    // With network and a location the geocoder result is returned even when null; the date
    // fallback below is not tried.
    if (SystemUtils.isNetworkConnected(context) && location != null) {
      return reverseGeocodeLocation(context, location);
    }

    // An id of -1 yields null; any other id goes to formatDateAndTime.
    if (trackId == -1L) {
      return null;
    }
    return DateTimeUtils.formatDateAndTime(context, trackId);
  }

}
