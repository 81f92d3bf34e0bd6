/*
 * Confirms and deletes a saved track, clears the track from linked media and waypoints and, when
 * fitness sync is enabled, deletes the track's session data through the Fitness History API. On
 * confirmation it shows a progress dialog. If sync is on, the device is online and an account name
 * is stored, it connects a GoogleApiClient whose success or failure callback calls deleteTrack;
 * otherwise deleteTrack runs directly. deleteTrack stops recording if this track is the one being
 * recorded, then does the repository and Fitness work on a worker thread. It then posts
 * deleteFinished, which closes the progress dialog, calls back the Activity and disconnects the
 * client.
 */
package edu.evralix.android.apps.traveler.ui.dialog;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackActivity;
import edu.evralix.android.apps.traveler.objects.Waypoint;
import edu.evralix.android.apps.traveler.services.TrackingService;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TrackingUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Class that manages the task of deleting a track
 */
public class TrackDeleter {

    /**
     * The Activity passed to show must implement this; show casts it, so any other Activity throws
     * ClassCastException.
     */
    public interface DeleteCallbacks {
        public void onTrackDeleted();

        /**
         * Supplies the tracking service, so that a track still being recorded can be stopped
         * before it is deleted.
         */
        public TrackingService getTripService();
    }

    private long trackId;
    private Activity activity;
    private MaterialDialog progressDialog;
    /**
     * The hosting Activity as DeleteCallbacks; it is notified once the deletion finishes.
     */
    private DeleteCallbacks audioNoteDialog;
    private GoogleApiClient googleClient;
    /**
     * Set by the connection paths before deleteTrack runs; while it is true the worker skips the
     * Fitness deletion. It is written on the UI thread and read by the worker started afterwards.
     */
    private boolean fitConnectionFailed = false;

    public void show(Activity activity, long trackId) {
        this.activity = activity;
        this.trackId = trackId;
        audioNoteDialog = (DeleteCallbacks) activity;

        Typeface regularFont = ResourcesCompat.getFont(this.activity, R.font.local_source_sans_pro);

        MaterialDialog.SingleButtonCallback deleteClickListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {

                progressDialog = DialogHelper.showConfirmDialog(activity, -1, R.string.dialog_deleting, false);
                progressDialog.show();

                // The fitness client is built only when the setting is on and the network is up;
                // the worker checks both again before the Fitness step.
                if (SettingsPrefs.getBooleanSetting(activity, R.string.settings_fit_enabled_key, false) &&
                        SystemUtils.isNetworkConnected(activity)) {

                    String accountName = SettingsPrefs.getStringSetting(activity, R.string.google_account_key, "");
                    if (!TextUtils.isEmpty(accountName)) {
                        googleClient = new GoogleApiClient.Builder(TrackDeleter.this.activity)
                                .setAccountName(accountName)
                                .addConnectionCallbacks(connectionCallbacks)
                                .addOnConnectionFailedListener(connectionFailedListener)
                                .addApi(Fitness.HISTORY_API)
                                .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
                                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                                .build();

                        // Connecting is asynchronous; deleteTrack then runs from onConnected or
                        // from onConnectionFailed.
                        googleClient.connect();
                    } else {
                        // No Google account for Fit: the path is deleted here only.
                        fitConnectionFailed = true;
                        deleteTrack();
                    }
                } else {
                    deleteTrack();
                }
            }
        };

        MaterialDialog dialog = new MaterialDialog.Builder(this.activity)
                .content(R.string.dialog_delete_path_confirm_message)
                .positiveText(R.string.dialog_ok)
                .negativeText(R.string.dialog_cancel)
                .typeface(regularFont, regularFont)
                .onPositive(deleteClickListener)
                .build();

        // Only the OK button starts the deletion; cancelling just closes the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Runs on the UI thread after the worker, even if the worker threw, so the progress dialog
     * always closes and the Activity is always told.
     */
    private final Runnable deleteFinished = new Runnable() {
        public void run() {
            progressDialog.dismiss();
            audioNoteDialog.onTrackDeleted();

            if(googleClient != null) {
                googleClient.disconnect();
            }
        }
    };

    /**
     * A successful connection clears the failure flag, so the worker may use googleClient for the
     * Fitness deletion.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            fitConnectionFailed = false;
            deleteTrack();
        }

        @Override
        public void onConnectionSuspended(int i) {
        }
    };

    /**
     * On failure the local deletion still runs; only the Fitness step is skipped.
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            fitConnectionFailed = true;
            deleteTrack();
        }
    };

    /**
     * Called from the confirmation path or from a connection callback. It first stops recording if
     * this is the active track, then does all storage and network work on a worker thread.
     */
    private void deleteTrack() {

        // Check if the track being deleted is the track currently being recorded
        if (trackId == SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key)) {
            TrackingUtil.stopRecording(activity, audioNoteDialog.getTripService(), false);
        }

        Runnable deleteTask = new Runnable() {
            public void run() {
                try {

                    ContentQueries repository = ContentQueries.ContentStoreProvider.get(activity);
                    // If no track has this id, any later use of track throws; the exception is
                    // printed and deleteFinished still runs.
                    Track track = repository.findTrackById(trackId);

                    //  Remove the track record
                    repository.markTrackDeleted(trackId);

                    //  Get the last logged in user in order to get user records
                    Login login = repository.getLastLogin();

                    // Without a stored login, the media and waypoint links are left unchanged.
                    if (login != null) {

                        // Remove association for any media elements related to the track
                        List<MediaToTripPerson> linkList = repository.getMediaForTrack(login.getUserGuid(), track.getTrackGuid());
                        if (linkList != null) {
                            // Each linked media record loses its track guid and name and is
                            // flagged for upload.
                            for (MediaToTripPerson child : linkList) {
                                Media media = child.media;
                                media.setTrackGuid("");
                                media.setTrackName(null);
                                media.setUploadToSQL(true);
                                repository.updateMedia(media, true);
                            }
                        }

                        // Remove association for any waypoint elements related to the track
                        List<Waypoint> waypointList = repository.getWaypointsForTrack(track.getTrackGuid());
                        if(waypointList != null) {
                            // Each waypoint on the track loses its track guid and is flagged for
                            // upload.
                            for(Waypoint child : waypointList) {
                                child.setTrackGuid("");
                                child.setUploadToSQL(true);
                                repository.updateWaypoint(child, true);
                            }
                        }
                    }

                    // Determine if the track needs to be deleted from Google Fit
                    if(SettingsPrefs.getBooleanSetting(activity, R.string.settings_fit_enabled_key, false)
                            && !fitConnectionFailed
                            && SystemUtils.isNetworkConnected(activity)) {

                        // Get the track activities
                        List<TrackActivity> activityList =
                                repository.listSyncableTrackActivities(track.getTrackGuid(), false);

                        // Start and end come from the first and last activity in list order; an
                        // end time of -1 is replaced by the trip statistics' stop time.
                        if(activityList != null && !activityList.isEmpty()) {

                            // Get the start of the first activity and the end of the last activity
                            long start = activityList.get(0).getStartTime();
                            long end = activityList.get(activityList.size()-1).getEndTime();
                            if(end == -1) {
                                end = track.getTripStatistics().getStopTime();
                            }

                            // Delete all data of the track's session
                            Session session = new Session.Builder()
                                    .setName(track.getTrackName())
                                    .setIdentifier(track.getTrackGuid())
                                    .setStartTime(start, TimeUnit.MILLISECONDS)
                                    .setEndTime(end, TimeUnit.MILLISECONDS)
                                    .build();

                            DataDeleteRequest deleteRequest = new DataDeleteRequest.Builder()
                                    .setTimeInterval(start, end, TimeUnit.MILLISECONDS)
                                    .addSession(session)
                                    .deleteAllData()
                                    .build();

                            // await blocks this worker for up to 30 seconds. A failed or timed-out
                            // status is only logged, and the local deletion has already happened
                            // by then.
                            Status deleteStatus = Fitness.HistoryApi.deleteData(googleClient, deleteRequest)
                                    .await(30L, TimeUnit.SECONDS);
                            if(!deleteStatus.isSuccess()) {
                                Logger.log("***> Delete path", "there was a problem deleting the path from Fit");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Posted in every case so that the UI is released.
                    activity.runOnUiThread(deleteFinished);
                }
            }
        };

        Thread deleteThread = new Thread(null, deleteTask, "deleteTrack");
        deleteThread.start();
    }
}
