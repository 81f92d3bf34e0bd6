package edu.evralix.android.apps.traveler.content;

import android.location.Location;

import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Place;
import edu.evralix.android.apps.traveler.objects.SimpleGeofence;
import edu.evralix.android.apps.traveler.objects.Track;

/**
 * Receives the data of the track {@link DataManager} follows, for the {@link ContentTable}s it
 * registered with. Every call comes on the main thread. A load hands things on in this order:
 * the track, the points (cleared, then one by one, then done), the media, the places, the
 * geofences, the settings, and last onPathReloaded.
 */
public interface TravelerDataListener {

    /** SELECTED_TRACK: the followed track, or null when none is followed or it is gone. */
    void setCurrentTrack(Track track);

    /** TRACKS_TABLE and SELECTED_TRACK: a track row changed. */
    void onTracksChanged();

    /** SAMPLED_IN: the drawn points are dropped (before the points are handed on again). */
    void checkServerPurchase();

    /** SAMPLED_IN: a point to draw, in recording order. */
    void onLocationUpdated(Location location);

    /** SAMPLED_IN: an invalid point; the path breaks here (the next point starts a new line). */
    void onLocationLost(Location location);

    /** SAMPLED_OUT: a point left out of the drawing (only long paths leave points out). */
    void onLastLocationSet(Location location);

    /** SAMPLED_IN: all points were handed on. */
    void onIntentTrackChanged();

    /** MEDIA_TABLE: a media link of the track. */
    void onMediaAdded(MediaToTripPerson media);

    /** MEDIA_TABLE: all media were handed on. */
    void onMarkersChanged();

    /** PLACE_TABLE: the places are dropped (before they are handed on again). */
    void onPlacesCleared();

    /** PLACE_TABLE: a place with a geofence of the current trip. */
    void onPlaceAdded(Place place);

    /** SIMPLE_GEOFENCE_TABLE: the geofences are dropped (before they are handed on again). */
    void onGeofencesCleared();

    /** SIMPLE_GEOFENCE_TABLE: a geofence of the current trip. */
    void onGeofenceAdded(SimpleGeofence geofence);

    /** SIMPLE_GEOFENCE_TABLE: all geofences were handed on. */
    void onGeofencesChanged();

    /** PREFERENCE: whether distances show in metric units. True asks for a new load. */
    boolean onBooleanChanged(boolean metricUnits);

    /** PREFERENCE: the recording distance interval in meters. True asks for a new load. */
    boolean onIntChanged(int distanceInterval);

    /** PREFERENCE: the GPS accuracy a fix needs, in meters. True asks for a new load. */
    boolean onAccuracyChanged(int minRequiredAccuracy);

    /** The path was loaded anew (after loadPath and after registering). */
    void onPathReloaded();
}
