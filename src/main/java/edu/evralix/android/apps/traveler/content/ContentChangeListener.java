package edu.evralix.android.apps.traveler.content;

/**
 * {@link ContentChangeListener} is notified of changes in the content provider
 * and in the preferences.
 * 
 *
 */ 
public interface ContentChangeListener {
    /**
     * Callbacks only say which content changed. Only preference changes pass a key.
     */
    void onSampledPointsChanged();
    void onTracksChanged();
    void onMediaChanged();
    void onPlaceChanged();
    void onPreferenceChanged(String key);
    void onGeofenceChanged();
}
