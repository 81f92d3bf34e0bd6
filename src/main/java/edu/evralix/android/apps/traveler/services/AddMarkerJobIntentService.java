/*
 * Records a map marker for the path being recorded. A queued intent may carry the trip-to-person
 * guid; the work then asks LocationFetcher for one fix, and its callback stores the fix and saves
 * the marker. Saving resolves the track id from settings or preferences, falls back to the track's
 * last stored location when there is no fix, and inserts a Media row. Only when that insert
 * succeeds is the marker linked to the trip person as owner.
 */
package edu.evralix.android.apps.traveler.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.JobIntentService;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.LoginProvider;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.geo.LocationFetcher;

import java.util.UUID;

/**
 * Adds a marker to the current path using the current location
 *
 */
public class AddMarkerJobIntentService extends JobIntentService {

    /**
     * Kept on the service instance, so a work item without the extra leaves the value from any
     * earlier item in place.
     */
    private String tripToPersonGuid;
    /**
     * Set by the location callback and read by saveMarker; a null fix makes saveMarker use the
     * track's last stored point.
     */
    private Location location;

    public static void enqueueAddMarker(Context context, Intent intent) {
        // Job id 4 belongs to this service class and must stay the same on every enqueue.
        AddMarkerJobIntentService.enqueueWork(context, AddMarkerJobIntentService.class, 4, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID")) {
                tripToPersonGuid = intent.getStringExtra("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID");
            }
        }

        // The marker is saved only from the location callback, not here, so saving depends on
        // LocationFetcher invoking it.
        requestLocation();
    }

    private void requestLocation() {
        LocationFetcher.LocationCallback locationCallback = new LocationFetcher.LocationCallback() {
            @Override
            public void onLocation(Location _location) {
                location = _location;
                saveMarker();
            }
        };

        // Get single location fix
        LocationFetcher locationFetcher = new LocationFetcher();
        locationFetcher.requestLocation(this, locationCallback);
    }

    private void saveMarker() {
        long trackId = SettingsPrefs.getLongSetting(this, R.string.recording_path_id_key);
        Logger.debug("***> marker service", trackId+"----");
        // Zero or negative ids count as unset and the preference copy is tried instead; if that is
        // missing too, the id becomes -1.
        if (trackId <= 0) {
            // if trackId from settings bad
            // try to get trackId from preferences
            trackId = PreferenceUtils.getLongPreference(this, "pref_track_id", -1L);
        }

        Login login = LoginProvider.getLogin(this);

        ContentQueries contentProvider = ContentQueries.ContentStoreProvider.get(this);

        Track track = contentProvider.findTrackById(trackId);

        // Get last location fix if location service inactive
        if (location == null) {
            // If there is neither a fix nor a stored track point, no marker is written at all.
            location = contentProvider.getLastTrackLocation(trackId);
        }

        if (location != null) {
            String mediaGuid = UUID.randomUUID().toString();

            Media marker = new Media();
            marker.setEnteredDate(DateTimeUtils.currentUtcMillis());
            marker.setDateTaken(DateTimeUtils.currentUtcMillis());
            marker.setDateTakenTimeZone(DateTimeUtils.getDefaultZone().getID());
            marker.setDeleted(false);
            marker.setMediaGuid(mediaGuid);
            marker.setMediaTitle(PathUtils.getPathName(this, -1, location));
            marker.setMediaTypeId(AppConstants.ResourceType.MAP_MARKER.getValue());
            marker.setOwnerUserGuid(login.getUserGuid());
            marker.setUploadToSQL(true);
            marker.setLatitude(location.getLatitude());
            marker.setLongitude(location.getLongitude());
            // Without a matching track the marker is still saved, just with no track guid or name.
            if (track != null) {
                marker.setTrackGuid(track.getTrackGuid());
                marker.setTrackName(track.getTrackName());
            }

            Uri result = contentProvider.insertMedia(marker);

            // The inserted row id comes from the last segment of the returned URI, so a URI ending
            // in /12 gives 12; a non-numeric segment makes parseLong throw NumberFormatException.
            long count = Long.parseLong(result.getLastPathSegment());

            // Only a positive row id links the marker to the trip person, so an insert that yields
            // no row adds no link row.
            if (count > 0) {
                MediaToTripPerson mediaToTripPerson = new MediaToTripPerson();
                mediaToTripPerson.setDeleted(false);
                mediaToTripPerson.setEnteredDate(DateTimeUtils.currentUtcMillis());
                mediaToTripPerson.setMediaGuid(mediaGuid);
                mediaToTripPerson.setMediaToTripPersonGuid(UUID.randomUUID().toString());
                // This may be null when no work item has supplied the guid yet.
                mediaToTripPerson.setTripToPersonGuid(tripToPersonGuid);
                mediaToTripPerson.setTypeId(AppConstants.ResourceType.OWNER.getValue());
                mediaToTripPerson.setUploadToSQL(true);

                contentProvider.insertMediaToTripPerson(mediaToTripPerson);
            }
        }

    }
}
