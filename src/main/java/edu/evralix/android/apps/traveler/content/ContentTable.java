package edu.evralix.android.apps.traveler.content;

/**
 * What a {@link TravelerDataListener} asks {@link DataManager} for, and what
 * {@link ContentObserverManager} watches. The *_TABLE values and PREFERENCE have an observer
 * (SAMPLED_OUT through the trackpoints one); SELECTED_TRACK is the track the manager follows,
 * watched through the tracks table; LOCATION has no observer and no data here (the map follows
 * the device through its own location provider).
 */
public enum ContentTable {
    SELECTED_TRACK,
    TRACKS_TABLE,
    MEDIA_TABLE,
    PLACE_TABLE,
    SIMPLE_GEOFENCE_TABLE,
    SAMPLED_IN_TRACK_POINTS_TABLE,
    SAMPLED_OUT_TRACK_POINTS_TABLE,
    LOCATION,
    PREFERENCE
}
