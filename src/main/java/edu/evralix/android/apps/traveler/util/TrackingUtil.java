package edu.evralix.android.apps.traveler.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.RemoteException;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.services.ControlRecordingJobIntentService;
import edu.evralix.android.apps.traveler.services.ITrackRecordingService;
import edu.evralix.android.apps.traveler.services.TrackingService;

/**
 * The screens' recording controls, sent to the recording service through their TrackingService
 * connection; while it is not connected, through ControlRecordingJobIntentService as the
 * notification's buttons do.
 */
public class TrackingUtil {

    private static final String TAG = Logger.makeLogTag(TrackingUtil.class);

    private interface Control {
        void run(ITrackRecordingService service) throws RemoteException;
    }

    /** Connects to the recording service while a path is recording. */
    public static void bindService(Context context, TrackingService service) {
        if (SettingsPrefs.getLongSetting(context, R.string.recording_path_id_key) != -1L) {
            service.connect();
        }
    }

    /** Resumes the paused path, or starts a new one when none is recording. */
    public static void startOrResume(Context context, TrackingService service) {
        boolean recording = SettingsPrefs.getLongSetting(context, R.string.recording_path_id_key) != -1L;
        control(context, service, recording ? "RESUME_CURRENT_TRACK" : "START_NEW_TRACK", new Control() {
            @Override
            public void run(ITrackRecordingService s) throws RemoteException {
                s.startRecording();
            }
        });
    }

    public static void pauseRecording(Context context, TrackingService service) {
        control(context, service, "PAUSE_CURRENT_TRACK", new Control() {
            @Override
            public void run(ITrackRecordingService s) throws RemoteException {
                s.pauseRecording();
            }
        });
    }

    /**
     * Ends the recording path. finish: as the notification's stop button does (geo file, upload,
     * camera import, activity distances); otherwise (the path is being deleted) the recording is
     * only cleared.
     */
    public static void stopRecording(Context context, TrackingService service, final boolean finish) {
        long trackId = SettingsPrefs.getLongSetting(context, R.string.recording_path_id_key);
        control(context, service, finish ? "END_CURRENT_TRACK" : null, new Control() {
            @Override
            public void run(ITrackRecordingService s) throws RemoteException {
                if (finish) {
                    s.stopRecording();
                } else {
                    s.clearRecording();
                }
            }
        });
        if (finish && trackId != -1L && service.getRecordingService() != null) {
            TravelerIntents.scheduleImportCamera(context, AppConstants.Action.SYNC_NOW, true, true, trackId);
            new PathUtils.DistanceTask(context.getApplicationContext(), trackId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static void control(Context context, TrackingService service, String action, Control control) {
        ITrackRecordingService recordingService = service == null ? null : service.getRecordingService();
        if (recordingService != null) {
            try {
                control.run(recordingService);
                return;
            } catch (RemoteException e) {
                Logger.warn(TAG, "Recording service: " + e.getMessage());
            }
        }
        if (action != null) {
            ControlRecordingJobIntentService.enqueueControlRecording(context,
                    new Intent("edu.evralix.android.apps.traveler." + action));
        }
    }
}
