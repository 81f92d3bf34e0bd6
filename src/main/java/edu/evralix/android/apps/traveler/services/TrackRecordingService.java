package edu.evralix.android.apps.traveler.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationListener;

import java.util.UUID;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.WaypointCreationRequest;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackPoint;
import edu.evralix.android.apps.traveler.objects.TripStatistics;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.objects.Waypoint;
import edu.evralix.android.apps.traveler.receivers.ActivityRecognitionBroadcastReceiver;
import edu.evralix.android.apps.traveler.tracking.TripRecorder;
import edu.evralix.android.apps.traveler.util.AppConstants.JobType;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.LoginProvider;
import edu.evralix.android.apps.traveler.util.NotificationHelper;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.TripNotifications;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;

/**
 * Records the GPS fixes into the current path (track) of the current trip: its points, and its
 * statistics through TripRecorder. The recording path's id and its pause state are kept in the
 * settings recording_path_id_key (-1: none) and recording_path_paused_key, so a restarted service
 * goes on with the same path. A pause stores a gap point (latitude 100). When a path ends it is
 * flagged for upload and its geo file is written by GeoJsonCreationJobIntentService.
 */
public class TrackRecordingService extends Service implements LocationListener {

    private static final String TAG = Logger.makeLogTag(TrackRecordingService.class);
    private static final int PAUSE_LATITUDE = 100;
    private static final int RESUME_LATITUDE = 200;

    private ContentQueries store;
    private LocationProvider locationProvider;
    /** The recording path, null when none. */
    private Track track;
    private boolean paused;
    private TripRecorder recorder;
    /** Statistics recorded before this service restarted, else null. */
    private TripStatistics earlierStatistics;
    /** The last stored fix of the current segment. */
    private Location lastLocation;

    private final ITrackRecordingService.Stub binder = new ITrackRecordingService.Stub() {
        @Override public void startRecording() { TrackRecordingService.this.startRecording(); }
        @Override public void stopRecording() { endRecording(true); }
        @Override public long getTrackId() { return TrackRecordingService.this.getTrackId(); }
        @Override public void pauseRecording() { TrackRecordingService.this.pauseRecording(); }
        @Override public void resumeRecording() { TrackRecordingService.this.resumeRecording(); }
        @Override public void clearRecording() { endRecording(false); }
        @Override public boolean isRecording() { return getTrackId() != -1L; }
        @Override public boolean isPaused() { return paused; }
        @Override public long getElapsedTime() { return TrackRecordingService.this.getElapsedTime(); }
        @Override public long getDuration() { return TrackRecordingService.this.getDuration(); }
        @Override public long addWaypoint(WaypointCreationRequest request) { return TrackRecordingService.this.addWaypoint(request); }
        @Override public void recordLocation(Location location) { onLocationChanged(location); }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        store = ContentQueries.ContentStoreProvider.get(this);
        locationProvider = new LocationProvider(this, Looper.getMainLooper(), false);

        // Go on with the path that was recording when the service last stopped.
        long trackId = SettingsPrefs.getLongSetting(this, R.string.recording_path_id_key);
        if (trackId != -1L) {
            track = store.findTrackById(trackId);
            if (track == null) {
                saveState();
                return;
            }
            paused = SettingsPrefs.getBooleanSetting(this, R.string.recording_path_paused_key, false);
            earlierStatistics = track.getTripStatistics();
            recorder = new TripRecorder(now(), zone());
            showForeground();
            if (!paused) {
                locationProvider.start(this);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return track != null ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        locationProvider.stop();
        super.onDestroy();
    }

    /** Starts a new path in the current trip; with a path recording, resumes it instead. */
    synchronized void startRecording() {
        if (track != null) {
            resumeRecording();
            return;
        }
        long now = now();
        Track newTrack = new Track();
        newTrack.setTrackGuid(UUID.randomUUID().toString());
        // The name the new-path dialog stored is used once.
        String name = SettingsPrefs.getStringSetting(this, R.string.recording_path_name_key, "");
        newTrack.setTrackName(TextUtils.isEmpty(name) ? DateTimeUtils.formatDateAndTime(this, now) : name);
        SettingsPrefs.setStringSetting(this, R.string.recording_path_name_key, "");
        newTrack.setTripGuid(PreferenceUtils.getStringPreference(this, "pref_trip_guid", ""));
        newTrack.setTripToPersonGuid(getTripToPersonGuid(newTrack.getTripGuid()));
        newTrack.setEnteredDate(now);
        newTrack.setUpdatedDate(now);
        newTrack.setUploadToSQL(true);
        // Flagged for Google Fit as its activities are (ActivityRecognitionJobIntentService).
        newTrack.setSyncToFit(SettingsPrefs.getBooleanSetting(this, R.string.settings_fit_enabled_key, true));
        recorder = new TripRecorder(now, zone());
        earlierStatistics = null;
        newTrack.setTripStatistics(recorder.getStatistics());
        Uri uri = store.insertTrack(newTrack);
        if (uri == null) {
            Logger.error(TAG, "The new path was not stored");
            return;
        }
        newTrack.setId(ContentUris.parseId(uri));
        track = newTrack;
        paused = false;
        lastLocation = null;
        saveState();
        showForeground();
        locationProvider.start(this);
        if (SettingsPrefs.getBooleanSetting(this, R.string.settings_activity_recognition_enabled_key, true)) {
            // Detections go to ActivityRecognitionBroadcastReceiver; the path's first one opens its first activity.
            SettingsPrefs.setIntSetting(this, R.string.activity_recognition_type_key, DetectedActivity.UNKNOWN);
            ActivityRecognition.getClient(this).requestActivityUpdates(Long.parseLong(SettingsPrefs.getStringSetting(this,
                    R.string.settings_activity_recognition_interval_key, "60000")), PendingIntent.getBroadcast(this, 0,
                    new Intent(this, ActivityRecognitionBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        updateNotification();
    }

    synchronized void pauseRecording() {
        if (track == null || paused) {
            return;
        }
        locationProvider.stop();
        // The gap point closes the segment in the statistics and in the stored points.
        Location gap = marker(PAUSE_LATITUDE);
        recorder.addLocation(gap, 0);
        storePoint(gap);
        paused = true;
        lastLocation = null;
        saveState();
        updateNotification();
    }

    synchronized void resumeRecording() {
        if (track == null || !paused) {
            return;
        }
        // Starts the next segment now, so the pause is not counted as recording time.
        recorder.addLocation(marker(RESUME_LATITUDE), 0);
        paused = false;
        saveState();
        locationProvider.start(this);
        updateNotification();
    }

    /**
     * Ends the recording path. finish: the path is flagged for upload and its geo file is written;
     * otherwise (the path is being deleted) it is only left.
     */
    synchronized void endRecording(boolean finish) {
        if (track == null) {
            return;
        }
        locationProvider.stop();
        ActivityRecognition.getClient(this).removeActivityUpdates(PendingIntent.getBroadcast(this, 0,
                new Intent(this, ActivityRecognitionBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        if (finish) {
            track.setUploadToSQL(true);
            saveTrack();
            Intent work = new Intent();
            work.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", track.getId());
            GeoJsonCreationJobIntentService.enqueue(this, work);
        }
        track = null;
        recorder = null;
        earlierStatistics = null;
        lastLocation = null;
        paused = false;
        saveState();
        stopForeground(true);
        stopSelf();
        updateNotification();
    }

    synchronized long getTrackId() {
        return track == null ? -1L : track.getId();
    }

    /** Time since the path started. */
    synchronized long getElapsedTime() {
        return track == null ? 0L : now() - statistics().getStartTime();
    }

    /** Recorded time of the path, pauses left out. */
    synchronized long getDuration() {
        return track == null ? 0L : statistics().getTotalTime();
    }

    /** Marks the current position of the recording path; its row id, or -1. */
    synchronized long addWaypoint(WaypointCreationRequest request) {
        if (track == null) {
            return -1L;
        }
        Waypoint waypoint = new Waypoint();
        if (request != null) {
            waypoint.setName(request.getName());
            waypoint.setDescription(request.getDescription());
        }
        waypoint.setWaypointGuid(UUID.randomUUID().toString());
        waypoint.setTrackGuid(track.getTrackGuid());
        waypoint.setLocation(lastLocation != null ? lastLocation : store.getLastTrackLocation(track.getId()));
        waypoint.setTripStatistics(statistics());
        waypoint.setStartId(track.getStartId());
        waypoint.setStopId(track.getStopId());
        waypoint.setUpdatedDate(now());
        waypoint.setUploadToSQL(true);
        Uri uri = store.insertWaypoint(waypoint);
        return uri == null ? -1L : ContentUris.parseId(uri);
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        if (track == null || paused || !LocationUtils.isValidLocation(location)) {
            return;
        }
        if (location.hasAccuracy() && location.getAccuracy() > intSetting(R.string.settings_recording_gps_accuracy_key, 200)) {
            return;
        }
        int minDistance = intSetting(R.string.settings_recording_distance_interval_key, 5);
        recorder.addLocation(location, minDistance);
        if (lastLocation == null || location.distanceTo(lastLocation) >= minDistance) {
            storePoint(location);
            lastLocation = location;
        }
    }

    private void storePoint(Location location) {
        long now = now();
        TrackPoint point = new TrackPoint();
        point.setTrackPointGuid(UUID.randomUUID().toString());
        point.setTrackGuid(track.getTrackGuid());
        point.setTrackId(track.getId());
        point.setLatitude(Math.round(location.getLatitude() * 1E6));
        point.setLongitude(Math.round(location.getLongitude() * 1E6));
        point.setTime(location.getTime());
        point.setTimeZone(zone());
        point.setElevation(location.getAltitude());
        point.setAccuracy(location.getAccuracy());
        point.setSpeed(location.getSpeed());
        point.setBearing(location.getBearing());
        point.setEnteredDate(now);
        point.setUpdatedDate(now);
        point.setUploadToSQL(true);
        Uri uri = store.insertTrackPoint(point);
        if (uri != null) {
            long id = ContentUris.parseId(uri);
            if (track.getStartId() < 0 && LocationUtils.isValidLocation(location)) {
                track.setStartId(id);
                // The weather where the path starts; the path screens ask for the end's.
                TravelerIntents.requestWeatherForTrackPoint(this, track.getId(), point, true);
            }
            track.setStopId(id);
        }
        track.setNumPoints(track.getNumPoints() + 1);
        saveTrack();
    }

    /** Stores the path with its statistics and bounds. */
    private void saveTrack() {
        TripStatistics statistics = statistics();
        track.setTripStatistics(statistics);
        if (statistics.getTop() != 0) {
            track.setMinLatitude(statistics.getBottom());
            track.setMaxLatitude(statistics.getTop());
            track.setMinLongitude(statistics.getLeft());
            track.setMaxLongitude(statistics.getRight());
        }
        track.setUpdatedDate(now());
        store.updateTrack(track, true);
    }

    private TripStatistics statistics() {
        TripStatistics statistics = recorder.getStatistics();
        if (earlierStatistics == null) {
            return statistics;
        }
        TripStatistics all = new TripStatistics(earlierStatistics);
        all.merge(statistics);
        return all;
    }

    private void saveState() {
        SettingsPrefs.setLongSetting(this, R.string.recording_path_id_key, getTrackId());
        SettingsPrefs.setBooleanSetting(this, R.string.recording_path_paused_key, paused);
    }

    /** The trip's link to the signed-in person: the stored one, else looked up for the trip. */
    private String getTripToPersonGuid(String tripGuid) {
        String guid = PreferenceUtils.getStringPreference(this, "pref_trip_to_person_guid", "");
        Login login = LoginProvider.getLogin(this);
        if (TextUtils.isEmpty(guid) && !TextUtils.isEmpty(tripGuid) && login != null) {
            TripToPerson link = store.getTripToPersonByUserAndTrip(login.getUserGuid(), tripGuid, false);
            guid = link == null ? "" : link.getTripToPersonGuid();
        }
        return guid;
    }

    /** Runs in the foreground while recording; the trip notification then takes the same id. */
    private void showForeground() {
        new NotificationHelper(this);
        startForeground(JobType.PATH_RECORDING.getValue(),
                new NotificationCompat.Builder(this, JobType.PATH_RECORDING.getString())
                        .setSmallIcon(R.drawable.ic_traveler_notification)
                        .setContentTitle(getString(R.string.app_name))
                        .build());
    }

    /** Shows the trip notification with the recording actions that now apply. */
    private void updateNotification() {
        try {
            TripNotifications.showTripStartedNotification(PreferenceUtils.getStringPreference(this, "pref_trip_guid", ""), this);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "No trip notification: " + e.getMessage());
        }
    }

    private int intSetting(int keyId, int defaultValue) {
        try {
            return Integer.parseInt(SettingsPrefs.getStringSetting(this, keyId, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** An invalid location that TripRecorder takes as a pause (latitude 100) or a new start (200). */
    private static Location marker(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setTime(now());
        return location;
    }

    private static long now() {
        return DateTimeUtils.currentUtcMillis();
    }

    private static String zone() {
        return DateTimeUtils.getDefaultZone().getID();
    }
}
