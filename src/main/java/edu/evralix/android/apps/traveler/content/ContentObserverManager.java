/*
 * Turns a requested set of tables into registered observers and forwards each change to one
 * ContentChangeListener. The manager keeps one observer per table, created once in the constructor
 * and reused, and records in enabledTables which tables are currently registered. updateListeners
 * compares the requested set with that record, unregisters what is no longer wanted, registers
 * what is new, and then overwrites the record. Every observer forwards its callback to the
 * matching listener method and carries no data beyond the preference key. Registration itself goes
 * through the ObserverRegistry, so this class never touches the resolver or the preferences
 * directly.
 */
package edu.evralix.android.apps.traveler.content;

import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import edu.evralix.android.apps.traveler.content.contract.MediaColumns;
import edu.evralix.android.apps.traveler.content.contract.PlaceColumns;
import edu.evralix.android.apps.traveler.content.contract.SimpleGeofenceColumns;
import edu.evralix.android.apps.traveler.content.contract.TrackpointsColumns;
import edu.evralix.android.apps.traveler.content.contract.TracksColumns;

import java.util.EnumSet;
import java.util.Set;

/**
 *  ContentObserverManager is essentially a list of observers the application is "watching"
 *  for changes in the content provider.
 *
 */
public class ContentObserverManager {
    private final TracksObserver tracksObserver;
    private final MediaObserver mediaObserver;
    private final PlaceObserver placeObserver;
    private final GeofenceObserver geofenceObserver;
    private final SampledPointsObserver sampledPointsObserver;
    private final PreferenceObserver preferenceObserver;
    /**
     * Mirrors exactly the tables whose observers are registered now; it must only change together
     * with register or unregister calls, or later diffs will skip or repeat registrations.
     */
    private final Set<ContentTable> enabledTables;
    private final ObserverRegistry registry;
    private final Handler handler;
    private final ContentChangeListener listener;

    public ContentObserverManager(ObserverRegistry observerRegistry, ContentChangeListener contentChangeListener) {
        enabledTables = EnumSet.noneOf(ContentTable.class);
        registry = observerRegistry;
        listener = contentChangeListener;
        // The no-argument Handler binds to the Looper of the constructing thread, so content
        // callbacks are delivered on that thread and the manager must be built on a thread that
        // has a Looper.
        handler = new Handler();
        tracksObserver = new TracksObserver();
        mediaObserver = new MediaObserver();
        placeObserver = new PlaceObserver();
        geofenceObserver = new GeofenceObserver();
        sampledPointsObserver = new SampledPointsObserver();
        preferenceObserver = new PreferenceObserver();
    }

    public void unregisterAll() {
        // Walks every table value rather than only enabledTables, so each observer is asked to
        // unregister even if it was never registered.
        for (ContentTable table : ContentTable.values()) {
            unregisterTable(table);
        }
        enabledTables.clear();
    }

    public void updateListeners(EnumSet<ContentTable> requestedTables) {
        // Copies the argument so that replacing the sampled-out table below does not change the
        // caller's set.
        requestedTables = EnumSet.copyOf(requestedTables);
        if (requestedTables.contains(ContentTable.SAMPLED_OUT_TRACK_POINTS_TABLE)) {

            // Listen to SAMPLED_IN_TRACK_POINTS_TABLE in place of
            // SAMPLED_OUT_TRACK_POINTS_TABLE
            requestedTables.remove(ContentTable.SAMPLED_OUT_TRACK_POINTS_TABLE);
            requestedTables.add(ContentTable.SAMPLED_IN_TRACK_POINTS_TABLE);
        }

        Log.d("traveler", "Updating listeners " + requestedTables);

        // Example: with enabledTables {TRACKS, MEDIA} and a request for {MEDIA, PLACE},
        // tablesToDrop is {TRACKS} and tablesToAdd is {PLACE}, while MEDIA keeps its existing
        // registration.
        Set<ContentTable> tablesToDrop = EnumSet.copyOf(enabledTables);
        tablesToDrop.removeAll(requestedTables);

        Set<ContentTable> tablesToAdd = EnumSet.copyOf(requestedTables);
        tablesToAdd.removeAll(enabledTables);

        for (ContentTable drop : tablesToDrop) {
            unregisterTable(drop);
        }

        for (ContentTable add : tablesToAdd) {
            registerTable(add);
        }

        // The record is replaced only after all unregister and register calls, so it reflects the
        // request after the substitution made above.
        enabledTables.clear();
        enabledTables.addAll(requestedTables);
    }

    /**
     * Tables that have no observer here fall to the default branch and register nothing, yet they
     * are still stored in enabledTables.
     */
    private void registerTable(ContentTable contentTable) {
        switch(contentTable) {
        case TRACKS_TABLE:
            registry.registerObserver(TracksColumns.contentUri, tracksObserver);
            break;
        case MEDIA_TABLE:
            registry.registerObserver(MediaColumns.contentUri, mediaObserver);
            break;
        case PLACE_TABLE:
            registry.registerObserver(PlaceColumns.contentUri, placeObserver);
            break;
        case SIMPLE_GEOFENCE_TABLE:
            registry.registerObserver(SimpleGeofenceColumns.contentUri, geofenceObserver);
            break;
        case SAMPLED_IN_TRACK_POINTS_TABLE:
            // The sampled-in table is observed through the track points content URI.
            registry.registerObserver(TrackpointsColumns.contentUri, sampledPointsObserver);
            break;
        case PREFERENCE:
            // Preferences are watched through a shared-preferences listener instead of a
            // ContentObserver, so this case goes through the registry's preference methods.
            registry.registerPreferenceListener(preferenceObserver);
            break;
        default:
            break;
        }
    }

    private void unregisterTable(ContentTable contentTable) {
        switch(contentTable) {
        case TRACKS_TABLE:
            registry.unregisterObserver(tracksObserver);
            break;
        case MEDIA_TABLE:
            registry.unregisterObserver(mediaObserver);
            break;
        case PLACE_TABLE:
            registry.unregisterObserver(placeObserver);
            break;
        case SIMPLE_GEOFENCE_TABLE:
            registry.unregisterObserver(geofenceObserver);
            break;
        case SAMPLED_IN_TRACK_POINTS_TABLE:
            registry.unregisterObserver(sampledPointsObserver);
            break;
        case PREFERENCE:
            registry.unregisterPreferenceListener(preferenceObserver);
            break;
        default:
            break;
        }
    }

    private class TracksObserver extends ContentObserver {
        public TracksObserver() { super(handler); }
        @Override
        public void onChange(boolean selfChange) { listener.onTracksChanged(); }
    }

    private class SampledPointsObserver extends ContentObserver {
        public SampledPointsObserver() { super(handler); }
        @Override
        public void onChange(boolean selfChange) { listener.onSampledPointsChanged(); }
    }

    private class MediaObserver extends ContentObserver {
        public MediaObserver() { super(handler); }
        @Override
        public void onChange(boolean selfChange) { listener.onMediaChanged(); }
    }

    private class PlaceObserver extends ContentObserver {
        public PlaceObserver() { super(handler); }
        @Override
        public void onChange(boolean selfChange) { listener.onPlaceChanged(); }
    }

    private class GeofenceObserver extends ContentObserver {
        public GeofenceObserver() { super(handler); }
        @Override
        public void onChange(boolean selfChange) { listener.onGeofenceChanged(); }
    }

    /**
     * Forwards only the changed key; the preferences object is dropped, so the listener must read
     * the new value itself.
     */
    private class PreferenceObserver implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            listener.onPreferenceChanged(key);
        }
    }

}
