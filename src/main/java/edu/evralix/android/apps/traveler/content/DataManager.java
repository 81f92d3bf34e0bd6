package edu.evralix.android.apps.traveler.content;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Place;
import edu.evralix.android.apps.traveler.objects.SimpleGeofence;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The data of one followed track for a screen's listeners: the track, its points, its media, the
 * stored places and the geofences of the current trip. It watches the tables its listeners asked for
 * (through {@link ContentObserverManager}) and, on a change, loads what changed again through
 * {@link ContentQueries} on its own thread and hands it on to those listeners on the main thread,
 * in the order {@link TravelerDataListener} describes.
 * <p>
 * One manager per screen: open()/start() watch, close()/stop() stop watching; listeners stay
 * registered across a close. Build it, and open it, on the main thread.
 */
public class DataManager implements ContentChangeListener {

    /** Longer paths are thinned to about this many drawn points; the others are handed on as left out. */
    private static final int MAX_DRAWN_POINTS = 2000;

    private static final EnumSet<ContentTable> POINTS = EnumSet.of(
            ContentTable.SAMPLED_IN_TRACK_POINTS_TABLE, ContentTable.SAMPLED_OUT_TRACK_POINTS_TABLE);
    /** What a SAMPLED_IN listener loses when its points are cleared, so it is handed on again with them. */
    private static final EnumSet<ContentTable> MARKERS = EnumSet.of(
            ContentTable.MEDIA_TABLE, ContentTable.PLACE_TABLE, ContentTable.SIMPLE_GEOFENCE_TABLE);

    private final Context context;
    private final ContentQueries queries;
    private final ContentObserverManager observers;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<TravelerDataListener, EnumSet<ContentTable>> listeners = new LinkedHashMap<>();

    /** Loads asked for and not yet started: per listener, the parts to hand on. */
    private final Map<TravelerDataListener, EnumSet<ContentTable>> pending = new LinkedHashMap<>();
    /** Listeners that get onPathReloaded after their pending load. */
    private final List<TravelerDataListener> pendingReloaded = new ArrayList<>();

    private ExecutorService loader;
    private volatile boolean open;
    private volatile long trackId = -1;

    /** A new manager for the activity's screen (each screen opens and closes its own). */
    public static DataManager getInstance(Activity activity) {
        return new DataManager(activity);
    }

    private DataManager(Context context) {
        this.context = context.getApplicationContext();
        queries = ContentQueries.ContentStoreProvider.get(this.context);
        observers = new ContentObserverManager(new ObserverRegistry(this.context), this);
    }

    public boolean isOpen() {
        return open;
    }

    /** Starts watching and loads everything for the registered listeners. */
    public synchronized void open() {
        if (open) return;
        open = true;
        loader = Executors.newSingleThreadExecutor();
        updateObservers();
        loadAll(false);
    }

    /** Stops watching; loads not yet handed on are dropped. */
    public synchronized void close() {
        if (!open) return;
        open = false;
        observers.unregisterAll();
        loader.shutdownNow();
        loader = null;
        pending.clear();
        pendingReloaded.clear();
    }

    public void start() {
        open();
    }

    public void stop() {
        close();
    }

    /** True while the followed track is the one being recorded. */
    public boolean isReady() {
        long id = trackId;
        return id > 0 && id == SettingsPrefs.getLongSetting(context, R.string.recording_path_id_key);
    }

    /** Follows the track (-1: none); a new id loads everything again. */
    public void setTrackId(long id) {
        if (id != trackId) {
            loadPath(id);
        }
    }

    /** Follows the track (-1: none) and loads everything again, ending with onPathReloaded. */
    public void loadPath(long id) {
        trackId = id;
        loadAll(true);
    }

    /** Loads the track and its points again. */
    public void refreshTracks() {
        schedule(EnumSet.of(ContentTable.SELECTED_TRACK, ContentTable.TRACKS_TABLE,
                ContentTable.SAMPLED_IN_TRACK_POINTS_TABLE, ContentTable.SAMPLED_OUT_TRACK_POINTS_TABLE), false);
    }

    /** Loads everything again. */
    public void refreshAll() {
        loadAll(false);
    }

    /** Registers the listener for the tables and hands it everything it asked for. */
    public synchronized void registerListener(TravelerDataListener listener, EnumSet<ContentTable> tables) {
        listeners.put(listener, EnumSet.copyOf(tables));
        if (open) {
            updateObservers();
            request(listener, EnumSet.allOf(ContentTable.class), true);
        }
    }

    public synchronized void unregisterListener(TravelerDataListener listener) {
        if (listeners.remove(listener) != null && open) {
            updateObservers();
        }
        pending.remove(listener);
        pendingReloaded.remove(listener);
    }

    // ------------------------------------------------------------------ ContentChangeListener

    @Override
    public void onTracksChanged() {
        schedule(EnumSet.of(ContentTable.SELECTED_TRACK, ContentTable.TRACKS_TABLE), false);
    }

    @Override
    public void onSampledPointsChanged() {
        schedule(POINTS, false);
    }

    @Override
    public void onMediaChanged() {
        schedule(EnumSet.of(ContentTable.MEDIA_TABLE), false);
    }

    @Override
    public void onPlaceChanged() {
        schedule(EnumSet.of(ContentTable.PLACE_TABLE), false);
    }

    @Override
    public void onGeofenceChanged() {
        schedule(EnumSet.of(ContentTable.SIMPLE_GEOFENCE_TABLE), false);
    }

    @Override
    public void onPreferenceChanged(String key) {
        schedule(EnumSet.of(ContentTable.PREFERENCE), false);
    }

    // ------------------------------------------------------------------ loading

    /** Watches what the listeners asked for; the selected track is watched through the tracks table. */
    private synchronized void updateObservers() {
        EnumSet<ContentTable> tables = EnumSet.noneOf(ContentTable.class);
        for (EnumSet<ContentTable> wanted : listeners.values()) {
            tables.addAll(wanted);
        }
        if (tables.contains(ContentTable.SELECTED_TRACK)) {
            tables.add(ContentTable.TRACKS_TABLE);
        }
        observers.updateListeners(tables);
    }

    private synchronized void loadAll(boolean reloaded) {
        schedule(EnumSet.allOf(ContentTable.class), reloaded);
    }

    /** Asks every listener that registered one of the parts for a load of them. */
    private synchronized void schedule(EnumSet<ContentTable> parts, boolean reloaded) {
        for (TravelerDataListener listener : listeners.keySet()) {
            request(listener, parts, reloaded);
        }
    }

    private synchronized void request(TravelerDataListener listener, EnumSet<ContentTable> parts, boolean reloaded) {
        EnumSet<ContentTable> registered = listeners.get(listener);
        if (!open || registered == null) return;
        EnumSet<ContentTable> wanted = EnumSet.copyOf(parts);
        wanted.retainAll(withTracks(registered));
        if (wanted.contains(ContentTable.MEDIA_TABLE) && registered.contains(ContentTable.SAMPLED_IN_TRACK_POINTS_TABLE)) {
            // Drawn media are taken off only by clearing the drawn path.
            wanted.add(ContentTable.SAMPLED_IN_TRACK_POINTS_TABLE);
        }
        if (wanted.contains(ContentTable.SAMPLED_IN_TRACK_POINTS_TABLE)) {
            // Clearing the drawn path drops the markers too.
            for (ContentTable table : MARKERS) {
                if (registered.contains(table)) wanted.add(table);
            }
        }
        if (wanted.isEmpty() && !reloaded) return;

        boolean idle = pending.isEmpty();
        EnumSet<ContentTable> queued = pending.get(listener);
        if (queued == null) {
            pending.put(listener, wanted);
        } else {
            queued.addAll(wanted);
        }
        if (reloaded && !pendingReloaded.contains(listener)) {
            pendingReloaded.add(listener);
        }
        if (idle) {
            loader.execute(new Runnable() {
                @Override
                public void run() {
                    load();
                }
            });
        }
    }

    /** A track change reaches the followed track's listeners as well. */
    private static EnumSet<ContentTable> withTracks(EnumSet<ContentTable> registered) {
        EnumSet<ContentTable> tables = EnumSet.copyOf(registered);
        if (tables.contains(ContentTable.SELECTED_TRACK)) tables.add(ContentTable.TRACKS_TABLE);
        return tables;
    }

    /** On the loader thread: reads what the pending loads need once, then hands it on. */
    private void load() {
        final Map<TravelerDataListener, EnumSet<ContentTable>> loads;
        final List<TravelerDataListener> reloaded;
        synchronized (this) {
            loads = new LinkedHashMap<>(pending);
            reloaded = new ArrayList<>(pendingReloaded);
            pending.clear();
            pendingReloaded.clear();
        }
        EnumSet<ContentTable> parts = EnumSet.noneOf(ContentTable.class);
        for (EnumSet<ContentTable> wanted : loads.values()) {
            parts.addAll(wanted);
        }
        final Snapshot data = read(parts);
        final long loadedTrackId = data.trackId;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<TravelerDataListener, EnumSet<ContentTable>> load : loads.entrySet()) {
                    TravelerDataListener listener = load.getKey();
                    if (isCurrent(listener, loadedTrackId)) {
                        deliver(listener, load.getValue(), data, reloaded.contains(listener));
                    }
                }
            }
        });
    }

    /** Data of another track is not handed on: the load of the new one follows. */
    private synchronized boolean isCurrent(TravelerDataListener listener, long loadedTrackId) {
        return open && listeners.containsKey(listener) && loadedTrackId == trackId;
    }

    /** What one load hands on. */
    private static final class Snapshot {
        long trackId;
        Track track;
        final List<Location> points = new ArrayList<>();
        final BitSet drawn = new BitSet();
        List<MediaToTripPerson> media = Collections.emptyList();
        final List<Place> places = new ArrayList<>();
        List<SimpleGeofence> geofences = Collections.emptyList();
        boolean metricUnits;
        Integer distanceInterval;
        Integer accuracy;
    }

    private Snapshot read(EnumSet<ContentTable> parts) {
        Snapshot data = new Snapshot();
        data.trackId = trackId;
        try {
            if (data.trackId > 0) {
                data.track = queries.findTrackById(data.trackId);
            }
            if (data.track != null && (parts.contains(ContentTable.SAMPLED_IN_TRACK_POINTS_TABLE)
                    || parts.contains(ContentTable.SAMPLED_OUT_TRACK_POINTS_TABLE))) {
                readPoints(data);
            }
            if (data.track != null && parts.contains(ContentTable.MEDIA_TABLE)) {
                Login login = queries.getLastLogin();
                if (login != null) {
                    data.media = queries.getMediaForTrack(login.getUserGuid(), data.track.getTrackGuid());
                }
            }
            if (parts.contains(ContentTable.PLACE_TABLE) || parts.contains(ContentTable.SIMPLE_GEOFENCE_TABLE)) {
                // Geofences are set on the current trip membership (see MapPathFragment).
                String tripToPersonGuid = PreferenceUtils.getStringPreference(context, "pref_trip_to_person_guid", "");
                if (!TextUtils.isEmpty(tripToPersonGuid)) {
                    data.geofences = queries.listGeofences(tripToPersonGuid);
                }
                data.places.addAll(queries.listPlaces());
            }
            if (parts.contains(ContentTable.PREFERENCE)) {
                data.metricUnits = SettingsPrefs.getBooleanSetting(context, R.string.settings_preferred_units_key, false);
                data.distanceInterval = intSetting(R.string.settings_recording_distance_interval_key);
                data.accuracy = intSetting(R.string.settings_recording_gps_accuracy_key);
            }
        } catch (RuntimeException e) {
            // A failed read hands on what was read so far.
            e.printStackTrace();
        }
        return data;
    }

    /**
     * The stored points, else those of the track's geo file. Past MAX_DRAWN_POINTS only every
     * n-th valid point is drawn; the last valid one always is.
     */
    private void readPoints(Snapshot data) {
        ContentQueries.LocationIterator points = queries.iterateTrackPoints(data.trackId, -1, false,
                ContentQueries.locationFactory);
        try {
            if (!points.hasNext()) {
                points.close();
                File file = PathUtils.getGeoFile(data.track.getTrackGuid());
                points = (file != null && file.exists()) ? queries.openLocationIterator(file) : null;
            }
            if (points == null) return;
            int stride = Math.max(1, (data.track.getNumPoints() + MAX_DRAWN_POINTS - 1) / MAX_DRAWN_POINTS);
            int valid = 0, lastValid = -1;
            while (points.hasNext()) {
                Location location = points.next();
                if (LocationUtils.isValidLocation(location)) {
                    if (valid++ % stride == 0) data.drawn.set(data.points.size());
                    lastValid = data.points.size();
                }
                data.points.add(location);
            }
            if (lastValid >= 0) data.drawn.set(lastValid);
        } finally {
            if (points != null) points.close();
        }
    }

    private Integer intSetting(int key) {
        try {
            String value = SettingsPrefs.getStringSetting(context, key, null);
            return TextUtils.isEmpty(value) ? null : Integer.valueOf(value.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** On the main thread: hands the parts on to the listener, in the interface's order. */
    private void deliver(TravelerDataListener listener, EnumSet<ContentTable> parts, Snapshot data, boolean reloaded) {
        if (parts.contains(ContentTable.SELECTED_TRACK)) {
            listener.setCurrentTrack(data.track);
        }
        if (parts.contains(ContentTable.TRACKS_TABLE)) {
            listener.onTracksChanged();
        }
        boolean in = parts.contains(ContentTable.SAMPLED_IN_TRACK_POINTS_TABLE);
        boolean out = parts.contains(ContentTable.SAMPLED_OUT_TRACK_POINTS_TABLE);
        if (in || out) {
            if (in) listener.checkServerPurchase();
            for (int i = 0; i < data.points.size(); i++) {
                Location location = data.points.get(i);
                if (!LocationUtils.isValidLocation(location)) {
                    if (in) listener.onLocationLost(location);
                } else if (data.drawn.get(i)) {
                    if (in) listener.onLocationUpdated(location);
                } else if (out) {
                    listener.onLastLocationSet(location);
                }
            }
            if (in) listener.onIntentTrackChanged();
        }
        if (parts.contains(ContentTable.MEDIA_TABLE)) {
            for (MediaToTripPerson media : data.media) {
                listener.onMediaAdded(media);
            }
            listener.onMarkersChanged();
        }
        if (parts.contains(ContentTable.PLACE_TABLE)) {
            listener.onPlacesCleared();
            for (Place place : data.places) {
                listener.onPlaceAdded(place);
            }
        }
        if (parts.contains(ContentTable.SIMPLE_GEOFENCE_TABLE)) {
            listener.onGeofencesCleared();
            for (SimpleGeofence geofence : data.geofences) {
                listener.onGeofenceAdded(geofence);
            }
            listener.onGeofencesChanged();
        }
        if (parts.contains(ContentTable.PREFERENCE)) {
            boolean reload = listener.onBooleanChanged(data.metricUnits);
            if (data.distanceInterval != null) reload |= listener.onIntChanged(data.distanceInterval);
            if (data.accuracy != null) reload |= listener.onAccuracyChanged(data.accuracy);
            if (reload) {
                request(listener, EnumSet.complementOf(EnumSet.of(ContentTable.PREFERENCE)), false);
            }
        }
        if (reloaded) {
            listener.onPathReloaded();
        }
    }
}
