/*
 * Applies recording control actions (start, end, pause, resume) to TrackRecordingService through
 * its ITrackRecordingService binder. Binding completes in onServiceConnected on the main thread,
 * while work items run on JobIntentService's background thread, so each item waits in awaitBound
 * until markBound signals the connection. After acting, an item shows the trip notification,
 * unbinds, and broadcasts the action and track id, which means the next item has to bind again.
 */
package edu.evralix.android.apps.traveler.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.TripNotifications;

/**
 * Binds to TrackRecordingService in onCreate, starts and rebinds it for a work item when not bound,
 * and each work item blocks until that connection exists.
 */
public class ControlRecordingJobIntentService extends JobIntentService implements ServiceConnection {

    private final static String TAG = Logger.makeLogTag(ControlRecordingJobIntentService.class);

    /**
     * True only between onServiceConnected and the next unbind or disconnect; it decides whether a
     * work item must bind and whether onDestroy unbinds.
     */
    private boolean serviceBound = false;

    /**
     * Binder proxy from the latest connection; it is read only after awaitBound has returned.
     */
    private ITrackRecordingService recordingService;

    public static void enqueueControlRecording(Context context, Intent intent) {
        // Job id 3 must stay fixed for this class across every enqueue.
        ControlRecordingJobIntentService.enqueueWork(context, ControlRecordingJobIntentService.class, 3, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (!serviceBound) {
            // Started again as in onCreate: an earlier item's stop may have ended the service.
            Intent service = new Intent(this, TrackRecordingService.class);
            startService(service);
            bindService(service, this, 0);
        }
        // Blocks the worker thread; without this wait recordingService could still be null or left
        // over from an earlier, unbound connection.
        awaitBound();
        handleControlAction(intent, recordingService);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(this, TrackRecordingService.class);
        startService(intent);
        bindService(intent, this, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag check avoids a second unbind, since each handled item already unbinds and
        // clears the flag.
        if (serviceBound) {
            unbindService(this);
            serviceBound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Runs on the main thread; markBound then wakes the worker blocked in awaitBound.
        recordingService = ITrackRecordingService.Stub.asInterface(service);
        markBound();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The binder field stays assigned; only the flag is cleared, so the next item binds again.
        serviceBound = false;
    }

    private synchronized void markBound() {
        serviceBound = true;
        notifyAll();
    }

    /**
     * Waits on this service's monitor, the same one markBound notifies; an interrupt is ignored
     * and the loop keeps waiting until the flag is set.
     */
    private synchronized void awaitBound() {
        while (!serviceBound) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
    }

    void handleControlAction(Intent intent, ITrackRecordingService service) {
        // Trip ids from the intent are saved first, so the notification below reads the latest
        // trip guid.
        if (intent.hasExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID")) {
            String value = intent.getStringExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID");
            PreferenceUtils.setStringPreference(this, "pref_trip_guid", value);
        }

        if (intent.hasExtra("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID")) {
            String value = intent.getStringExtra("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID");
            PreferenceUtils.setStringPreference(this, "pref_trip_to_person_guid", value);
        }
        // Read before the action, so END_CURRENT_TRACK still knows the id of the track it closes;
        // -1 means none is stored.
        long trackId = SettingsPrefs.getLongSetting(this, R.string.recording_path_id_key);

        String action = intent.getAction();
        if (action != null) {
            try {
                // Any other action calls nothing on the service, but the notification, unbind and
                // broadcast below still happen.
                switch (action) {
                    case "edu.evralix.android.apps.traveler.START_NEW_TRACK":
                        service.startRecording();
                        // The id of the newly started track replaces the stored one for the
                        // broadcast.
                        trackId = service.getTrackId();
                        break;
                    case "edu.evralix.android.apps.traveler.END_CURRENT_TRACK":
                        // Camera import and distance work are scheduled before stopRecording and
                        // only when a track id exists; the distance task runs on the shared thread
                        // pool, so this worker does not wait for it.
                        if (trackId != -1L) {
                            TravelerIntents.scheduleImportCamera(this, AppConstants.Action.SYNC_NOW, true, true, trackId);

                            PathUtils.DistanceTask task = new PathUtils.DistanceTask(this, trackId);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        // Stop is requested even when no track id is stored.
                        service.stopRecording();
                        break;
                    case "edu.evralix.android.apps.traveler.PAUSE_CURRENT_TRACK":
                        service.pauseRecording();
                        break;
                    case "edu.evralix.android.apps.traveler.RESUME_CURRENT_TRACK":
                        service.resumeRecording();
                        break;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.d(TAG, "ControlRecordingJobIntentService onHandleIntent RemoteException", e);
            }
        }

        // The notification is shown after every action, with an empty trip guid when none was ever
        // stored.
        String tripGuid = PreferenceUtils.getStringPreference(this, "pref_trip_guid", "");
        TripNotifications.showTripStartedNotification(tripGuid, this);

        // Each item releases its binding, so the next item takes the rebind path in onHandleWork.
        unbindService(this);
        serviceBound = false;

        // The broadcast uses the RECORD_PATH_STARTED action for every control, so receivers tell
        // the controls apart by the ACTION extra, which is null when the intent had no action.
        Intent bCastIntent = new Intent();
        bCastIntent.setAction("edu.evralix.android.apps.traveler.RECORD_PATH_STARTED");
        bCastIntent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", action);
        // For a new track, the id of the path the action started.
        bCastIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", trackId);
        sendBroadcast(bCastIntent);
    }

}
