/*
 * Runs a recurring background job that pushes the user's recorded tracks into Google Fit as
 * sessions and pulls estimated step counts back into the local track store. onStartJob decides
 * whether a run is due and opens a GoogleApiClient for the Recording and Sessions APIs. Once
 * connected it subscribes to activity samples and, on success, starts SyncTask on a worker thread.
 * SyncTask reads step data, inserts sessions, reads again, then clears the sync flags. Every path
 * ends by disconnecting, calling jobFinished, and rescheduling or stopping, with progress and the
 * last successful run kept in shared preferences.
 */
package edu.evralix.android.apps.traveler.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.FitnessStatusCodes;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResult;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackActivity;
import edu.evralix.android.apps.traveler.ui.ResolverActivity;
import edu.evralix.android.apps.traveler.ui.TripListActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.LoginProvider;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.NotificationHelper;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Service that uses the Google Recording API to save and update steps taken during tracking
 */
public class FitSyncService extends JobService {

    private static final String TAG = "FitSyncService";



    /**
     * Holds the sync task from the last run; onStartJob starts a new run only while this is null
     * or its task has reached FINISHED, so two tasks never overlap within one service instance.
     */
    private FitSyncService.SyncTask syncTask = null;

    /**
     * Set to this service in onStartJob and then used by every listener and by SyncTask, so
     * onStartJob must run before any of them.
     */
    private Context context;
    /**
     * Assigned inside SyncTask.doInBackground, so readSessions, insertSessions and
     * updateStepCounts only work after that assignment.
     */
    private ContentQueries trackStore;
    /**
     * Built in onStartJob for the configured Google account, shared by the connection listeners,
     * the blocking Fit calls and the cleanup that disconnects it.
     */
    private GoogleApiClient googleClient = null;
    /** The job this run belongs to, finished once its connection or sync has ended. */
    private com.firebase.jobdispatcher.JobParameters jobParameters;

    /**
     * Current login, loaded in doInBackground and used for its user GUID when listing tracks and
     * activities.
     */
    private Login login;
    /**
     * Track GUIDs for which the latest readSessions call found at least one Fit session; each call
     * replaces the array, so after a full sync it reflects the second read.
     */
    private String[] syncedTrackGuids;

    /**
     * Starts the Fit sync when it is due and all requirements are met
     */
    @Override
    public boolean onStartJob(com.firebase.jobdispatcher.JobParameters job) {
        // All checks read preferences fresh on each start; a recording path id other than -1 means
        // a track is being recorded, and that blocks the sync.
        context = this;
        jobParameters = job;

        // don't perform sync when track currently recording
        long recordingPathId = SettingsPrefs.getLongSetting(context, R.string.recording_path_id_key);
        boolean hasRecordingPath = recordingPathId != -1;
        // Time of the last successful sync, written by SyncTask only when synced is true; 0 when
        // never set, which makes the first regular run due at once.
        long lastFitSyncCheck = PreferenceUtils.getLongPreference(context, "pref_fit_sync_check", 0L);

        long syncInterval = 0L;
        boolean syncNow = false;
        // An ACTION extra of SYNC_NOW forces a run by zeroing the last check time and leaving the
        // interval at 0, so the due test reduces to 0 < now.
        if (job.getExtras() != null) {
            Bundle bundle = job.getExtras();
            if (bundle.containsKey("edu.evralix.android.apps.traveler.extra.ACTION")) {
                String action = bundle.getString("edu.evralix.android.apps.traveler.extra.ACTION");
                if (action != null && action.equals("SYNC_NOW")) {
                    syncNow = true;
                }
            }
        }
        if (syncNow) {
            lastFitSyncCheck = 0L;
        } else {
            // wait one day between regular syncs
            syncInterval = 86400000L;
        }
        // Fit sync counts as enabled only when the setting is on and the Google Fit app package is
        // installed.
        boolean fitEnabled = SettingsPrefs.getBooleanSetting(context, R.string.settings_fit_enabled_key, false);
        boolean googleFitAppInstalled = SystemUtils.isPackageInstalled(context, "com.google.android.apps.fitness");
        if (!googleFitAppInstalled) {
            fitEnabled = false;
        }
        // Example: a last check at time T with the regular 86400000 ms interval lets the next run
        // pass only after T plus 24 hours, and then only with a network, Fit enabled, no track
        // recording and no unfinished task.
        if ((lastFitSyncCheck + syncInterval) < DateTimeUtils.currentUtcMillis()
                && SystemUtils.isNetworkConnected(context) && fitEnabled && !hasRecordingPath
                && (syncTask == null || syncTask.getStatus().equals(AsyncTask.Status.FINISHED))) {

            String googleUserName = SettingsPrefs.getStringSetting(context, R.string.google_account_key, "");
            if (!TextUtils.isEmpty(googleUserName)) {
                // The account name pins the client to the Google account chosen in settings; the
                // write scopes cover the location and activity data the sessions insert.
                googleClient = new GoogleApiClient.Builder(context)
                        .addApi(Fitness.RECORDING_API)
                        .addApi(Fitness.SESSIONS_API)
                        .addScope(new Scope(Scopes.FITNESS_LOCATION_WRITE))
                        .addScope(new Scope(Scopes.FITNESS_ACTIVITY_WRITE))
                        .setAccountName(googleUserName)
                        .addConnectionCallbacks(connectionCallbacks)
                        .addOnConnectionFailedListener(connectionFailedListener)
                        .build();

                // Connecting is asynchronous, so returning true tells the dispatcher the job is
                // still running; the callbacks must later call jobFinished.
                googleClient.connect();
                return true;
            }
        }

        // Returning false ends the job at once when it is not due, conditions fail or no Google
        // account is set.
        return false;
    }

    /**
     * Returning false tells the dispatcher not to retry if the job is stopped early; a running
     * SyncTask is not cancelled here.
     */
    @Override
    public boolean onStopJob(com.firebase.jobdispatcher.JobParameters params) {
        return false;
    }

    /**
     * Initialize the connection listener
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

        // Runs once the client connects; subscribing to activity samples starts Fit recording
        // them, and the sync waits for that result.
        @Override
        public void onConnected(Bundle bundle) {
            Fitness.RecordingApi.subscribe(googleClient, DataType.TYPE_ACTIVITY_SAMPLES)
                    .setResultCallback(new ResultCallback() {
                        @Override
                        public void onResult(Result result) {
                            handleStatus((Status) result);
                        }

                        // Either outcome ends the job: success hands control to SyncTask, whose
                        // completion calls jobFinished, while failure finishes the job here.
                        public void handleStatus(Status status) {
                            // SUCCESS_ALREADY_SUBSCRIBED also counts as success, so a repeat run
                            // still syncs.
                            if (status.isSuccess()) {
                                syncTask = new FitSyncService.SyncTask();
                                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                                if (status.getStatusCode() == FitnessStatusCodes.SUCCESS_ALREADY_SUBSCRIBED) {
                                    Logger.info(TAG, "Existing subscription for activity detected.");
                                } else {
                                    Logger.info(TAG, "Successfully subscribed!");
                                }
                            } else {
                                // Marks the status DONE so a later SyncTask is not blocked by the
                                // in-progress check; the last check time stays unchanged, so the
                                // next regular run still counts as due.
                                PreferenceUtils.setLongPreference(context,
                                        "pref_fit_sync_status",
                                        AppConstants.TaskStatus.DONE.getValue());
                                stopSelf();
                                jobFinished(jobParameters, false);
                                Logger.info(TAG, "There was a problem subscribing.");
                            }
                        }
                    });


        }

        // Suspension is ignored; the job stays open until a callback or SyncTask finishes it.
        @Override
        public void onConnectionSuspended(int i) { }
    };

    /**
     * Initialize the connection failed listener
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        // Called when the client cannot connect; when Google Play services offers a resolution,
        // such as granting the Fit scopes, the user is told through a notification rather than an
        // activity started from the background.
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Logger.debug("***> GoogleApiClient", connectionResult.getErrorCode()
                    + "|" + connectionResult.toString());
            if (connectionResult.hasResolution()) {

                // The ConnectionResult goes along as the connectResult extra so ResolverActivity
                // can start its resolution in the foreground.
                Intent resolutionIntent = new Intent(context, ResolverActivity.class);
                resolutionIntent.putExtra("connectResult", connectionResult);

                resolutionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The task stack puts TripListActivity under the resolver, so pressing back after
                // resolving lands in the app; FLAG_UPDATE_CURRENT refreshes the extras of an
                // existing pending intent.
                PendingIntent pendingIntent = TaskStackBuilder.create(context)
                        .addParentStack(TripListActivity.class)
                        .addNextIntent(resolutionIntent).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder notificationBuilder;
                // The channel id comes from the SYNC_DATA job type, and is only used by Android
                // 8.0 and later.
                notificationBuilder= new NotificationCompat.Builder(context, AppConstants.JobType.SYNC_DATA.getString());
                notificationBuilder.setDefaults(4);

                notificationBuilder.setContentTitle(context.getString(R.string.content_google_fit))
                        .setContentText(context.getString(R.string.content_google_fit_permissions))
                        .setTicker(context.getString(R.string.content_google_fit_permissions))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_notification_permissions)
                        .setWhen(DateTimeUtils.currentUtcMillis());

                // The accent colour is set only from API 22 upward.
                if (SystemUtils.isSdkAtLeast22()) {
                    notificationBuilder.setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.theme_accent_3));
                }

                // create / update notification
                if (SystemUtils.isSdkAtLeast26()) {
                    // From API 26 the helper posts the notification; both branches use the
                    // FIT_SYNC job type value as the notification id, so a new failure replaces
                    // the previous notice.
                    NotificationHelper notificationHelper = new NotificationHelper(context);
                    notificationHelper.showNotification(AppConstants.JobType.FIT_SYNC.getValue(), notificationBuilder);
                } else {
                    // Before API 26 the notification goes straight to the system
                    // NotificationManager, skipped if that service is unavailable.
                    Notification notification = notificationBuilder.build();
                    NotificationManager notificationManager = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.notify(AppConstants.JobType.FIT_SYNC.getValue(), notification);
                    }
                }
            }
            // Ends the job on every failed connection, with or without a resolution; nothing is
            // rescheduled on this path.
            jobFinished(jobParameters, false);
        }
    };

    /**
     * Reads the current activity sessions
     */
    private void readSessions() {

        // Describes Google's derived estimated step stream, so session reads return step deltas as
        // Fit computes them for the stored activities.
        DataSource ESTIMATED_STEP_DELTAS = new DataSource.Builder()
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_DERIVED)
                .setStreamName("estimated_steps")
                .setAppPackageName("com.google.android.gms")
                .build();

        // Each activity summary stands for one track, and its track GUID doubles as the Fit
        // session identifier set when the session was inserted.
        List<TrackActivity> activities = trackStore.listTrackActivitySummaries(login.getUserGuid());

        if (activities != null && !activities.isEmpty()) {
            int sessionCount = 0;
            // The array is sized for every activity, but only the first sessionCount slots are
            // filled, so trailing entries remain null.
            syncedTrackGuids = new String[activities.size()];
            for (TrackActivity activity : activities) {
                long startTime = activity.getStartTime();
                long endTime = activity.getEndTime();

                // skip recording or empty activities
                if (startTime > -1 && endTime > -1 && endTime > startTime) {
                    // The read window extends one hour on each side of the activity; for example,
                    // an activity from 10:00 to 10:30 reads 09:00 to 11:30, limited to the session
                    // with the track's GUID.
                    SessionReadRequest readRequest = new SessionReadRequest.Builder()
                            .read(ESTIMATED_STEP_DELTAS)
                            .setTimeInterval(startTime - (60 * 60 * 1000L), endTime + (60 * 60 * 1000L), TimeUnit.MILLISECONDS)
                            .setSessionId(activity.getTrackGuid())
                            .build();

                    // The call blocks for up to one minute, so readSessions must run on a worker
                    // thread, as it does inside SyncTask.
                    PendingResult<SessionReadResult> pendingResult =
                            Fitness.SessionsApi.readSession(googleClient, readRequest);

                    SessionReadResult sessionReadResult =
                            pendingResult.await(1, TimeUnit.MINUTES);

                    Logger.debug(TAG, "Session read was successful. Number of returned sessions is: "
                            + sessionReadResult.getSessions().size());

                    // Each returned session is logged, and every step data set in it updates the
                    // local activity and track counts.
                    for (Session session : sessionReadResult.getSessions()) {
                        logSession(session);

                        for (DataSet dataSet : sessionReadResult.getDataSet(session)) {
                            updateStepCounts(dataSet, session.getIdentifier());
                        }
                    }

                    // A track counts as synced only when Fit returned a session for it, which
                    // means its session was inserted earlier.
                    if (sessionReadResult.getSessions().size() > 0) {
                        syncedTrackGuids[sessionCount] = activity.getTrackGuid();
                        sessionCount++;
                    }
                }
            }
        }
    }

    /**
     * Logs a session read from the Google Recording API
     * @param session the session to log
     */
    private void logSession(Session session) {
        // Process the session
        DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", AppConstants.defaultLocale);

        // Builds a multi-line description of name, identifier, description and start and end dates
        // for the debug log; nothing is stored.
        StringBuilder sessionStringBuilder = new StringBuilder();
        sessionStringBuilder.append("\n\t")
                .append("\n\t")
                .append("Data returned for Session: ")
                .append(session.getName())
                .append("\n\t")
                .append("Identifier: ")
                .append(session.getIdentifier())
                .append("\n\t")
                .append("Description: ")
                .append(session.getDescription())
                .append("\n\t")
                .append("Start: ")
                .append(dateFormat.format(session.getStartTime(TimeUnit.MILLISECONDS)))
                .append("\n\t")
                .append("End: ")
                .append(dateFormat.format(session.getEndTime(TimeUnit.MILLISECONDS)));
        Logger.debug(TAG, sessionStringBuilder.toString());

    }

    /**
     * Updates step count graphs based on dataset returned from Google Recording API
     * @param dataSet dataset from the Recording API
     * @param trackGuid GUID of the track
     */
    private void updateStepCounts(DataSet dataSet, String trackGuid) {
        Logger.debug(TAG, "Data returned for Data type: " + dataSet.getDataType().getName());
        // Sums the steps of every data point in this set; each call starts the total from zero, so
        // the track gets the count of the set being processed.
        long totalSteps = 0;
        boolean hasSteps = false;
        for (DataPoint dp : dataSet.getDataPoints()) {

            // Each point is matched to the stored activity that starts at the same millisecond in
            // this track; a point with no match still adds to the track total.
            TrackActivity activity = trackStore
                    .findTrackActivityByStartTime(dp.getStartTime(TimeUnit.MILLISECONDS),
                            trackGuid);

            for (Field field : dp.getDataType().getFields()) {

                // Only the field named steps is used. Example: points of 120 and 300 steps set
                // their two activities to 120 and 300 and the track to 420.
                if (field.getName().equals("steps")) {
                    totalSteps = totalSteps
                            + dp.getValue(field).asInt();

                    // The activity is stamped with the current time and flagged for SQL upload so
                    // the new count is sent on the next upload.
                    if (activity != null) {
                        activity.setStepCount(dp.getValue(field).asInt());
                        activity.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                        activity.setUploadToSQL(true);
                        trackStore.updateTrackActivity(activity, true);
                    }

                    hasSteps = true;
                }
            }
        }

        // The track is updated only when at least one steps field was found, so an empty data set
        // never resets a stored count to zero.
        Track track = trackStore.findTrackByGuid(trackGuid, false);
        if (track != null && hasSteps) {
            track.setStepCount(totalSteps);
            track.setUpdatedDate(DateTimeUtils.currentUtcMillis());
            track.setUploadToSQL(true);
            trackStore.updateTrack(track, false);

        }

    }

    /**
     * Create a new session request based on the track and activities
     * @param activities list of activities recorded during the track
     * @param track track to sync to Google Recording API
     * @return session request
     */
    private SessionInsertRequest buildSessionRequest(List<TrackActivity> activities, Track track) {
        Logger.debug(TAG, "Creating a Fit session");

        // A stop time of -1 marks a track still recording; returning null tells insertSessions to
        // skip it.
        if (track.getTripStatistics().getStopTime() == -1) {
            // track is still recording, skip
            return null;
        }

        boolean hasActivities = false;

        int totalBikes = 0;
        int totalWalks = 0;

        // Session bounds come from the first and last activity, so the list must be non-empty and
        // in time order; insertSessions checks it is non-empty.
        long sessionStartTtime = activities.get(0).getStartTime();
        long sessionEndTime = activities.get(activities.size() - 1).getEndTime();

        // When the last activity has no end yet, the track's stop time closes the session.
        if (sessionEndTime == -1) {
            // track is still recording use track stop time
            sessionEndTime = track.getTripStatistics().getStopTime();
        }

        // Both data sources are raw sources owned by this app's package and named after the track,
        // one for activity segments and one for distance.
        DataSource ACTIVITY_SEGMENT = new DataSource.Builder()
                .setAppPackageName("edu.evralix.android.apps.traveler")
                .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                .setName(track.getTrackName() + " activity segments")
                .setType(DataSource.TYPE_RAW)
                .build();

        DataSource DISTANCE_DELTAS = new DataSource.Builder()
                .setAppPackageName("edu.evralix.android.apps.traveler")
                .setDataType(DataType.TYPE_DISTANCE_DELTA)
                .setName(track.getTrackName() + " distance")
                .setType(DataSource.TYPE_RAW)
                .build();

        // Then, create a DataSet and insert the DataPoints
        DataSet activityDataSet = DataSet.create(ACTIVITY_SEGMENT);
        DataSet distanceDataSet = DataSet.create(DISTANCE_DELTAS);

        // Activity id 1 is counted in totalBikes and ids 7 and 8 in totalWalks; other ids count in
        // neither but still add data points.
        for (TrackActivity activity : activities) {
            switch (activity.getActivityId()) {
                case 1:
                    totalBikes++;
                    break;
                case 7:
                case 8:
                    totalWalks++;
                    break;
            }

            long startTime = activity.getStartTime();
            long endTime = activity.getEndTime();

            // still recording, use track stop time
            if (endTime == -1) {
                // An open activity is closed at the track's stop time, which the earlier check
                // proved is set.
                endTime = track.getTripStatistics().getStopTime();
            }

            // A failure for one activity is logged and skipped, so the remaining activities still
            // make it into the session.
            try {
                DataPoint segmentDataPoint = activityDataSet.createDataPoint()
                        .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
                segmentDataPoint.getValue(Field.FIELD_ACTIVITY).setActivity(
                        TrackActivity.getFitActivityType(activity.getActivityId()));
                activityDataSet.add(segmentDataPoint);

                DataPoint distanceDataPoint = distanceDataSet.createDataPoint()
                        .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
                distanceDataPoint.getValue(Field.FIELD_DISTANCE).setFloat((float) activity.getDistance());
                distanceDataSet.add(distanceDataPoint);
            } catch (Exception e) {
                Logger.debug("***> fit", "track: " + track.getTrackName());
                e.printStackTrace();
            }

            // Set after every iteration, even one whose data points failed, so any non-empty list
            // produces a request.
            hasActivities = true;

        }

        // The session takes the track GUID as its identifier, which readSessions later uses to
        // find it; biking wins only with strictly more bike than walk activities, so a 2 to 2 tie
        // gives ON_FOOT.
        if (hasActivities) {
            com.google.android.gms.fitness.data.Session session = new Session.Builder()
                    .setName(track.getTrackName())
                    .setDescription(track.getTrackDesc())
                    .setIdentifier(track.getTrackGuid())
                    .setActivity(totalBikes > totalWalks ? FitnessActivities.BIKING : FitnessActivities.ON_FOOT)
                    .setStartTime(sessionStartTtime, TimeUnit.MILLISECONDS)
                    .setEndTime(sessionEndTime, TimeUnit.MILLISECONDS)
                    .build();

            return new SessionInsertRequest.Builder()
                    .setSession(session)
                    .addDataSet(activityDataSet)
                    .addDataSet(distanceDataSet)
                    .build();
        } else {
            return null;
        }
    }

    /**
     * Schedules the next Fit sync job
     */
    private void scheduleJob() {
        // Dispatches through Google Play services, so the recurring job depends on it being
        // available.
        com.firebase.jobdispatcher.FirebaseJobDispatcher jobDispatcher = new com.firebase.jobdispatcher.FirebaseJobDispatcher(new GooglePlayDriver(context));

        // The fixed tag plus replace-current means each reschedule replaces the previous job
        // instead of adding a second one.
        jobDispatcher.mustSchedule(jobDispatcher.newJobBuilder()

                .setService(FitSyncService.class) // The JobService that will be called
                .setTag("edu.evralix.android.apps.traveler.job.FIT_SYNC_SERVICE") // uniquely identifies the job

                // run roughly once a day
                .setTrigger(Trigger.executionWindow(86400, 90000))

                .setRecurring(true)

                .setLifetime(2)

                .setReplaceCurrent(true)

                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .addConstraint(2)

                .build());
    }

    /**
     * Inserts the user's tracks flagged for Fit sync as sessions in the History API
     */
    private void insertSessions() {
        // add user tracks to fit history
        List<Track> recordedTracks = trackStore.getTracksForUser(login.getUserGuid(), false);

        // Goes through every track of the user, including ones not marked for Fit; the flag checks
        // below filter them.
        for (Track track : recordedTracks) {

            // Tracks with no syncable activities are skipped before any session is built.
            List<TrackActivity> activities = trackStore.listSyncableTrackActivities(track.getTrackGuid(), true);
            if (activities.size() > 0) {

                // Only tracks that are not deleted and still flagged for Fit are inserted; a
                // successful insert clears the flag, so each track is sent once.
                if (!track.getDeleted() && track.getSyncToFit()) {

                    SessionInsertRequest request = buildSessionRequest(activities, track);

                    // Create the request
                    if (request != null) {
                        // null means we should skip this one
                        Logger.debug(TAG, "Inserting the session in the History API");
                        // Blocks for up to one minute per track, on SyncTask's worker thread.
                        PendingResult<Status> pendingResult =
                                Fitness.SessionsApi.insertSession(googleClient, request);

                        // Wait for the request to complete.
                        Status insertStatus =
                                pendingResult.await(1, TimeUnit.MINUTES);

                        // Process the result
                        if (!insertStatus.isSuccess()) {
                            // On failure the flag stays set, so the track is tried again on the
                            // next run.
                            Logger.debug(TAG, "There was a problem inserting the session: " +
                                    insertStatus.getStatusMessage());
                        } else {
                            Logger.debug(TAG, "Session insert was successful!");
                            // Clears the Fit flag and marks the track for SQL upload so the change
                            // reaches the server.
                            track.setSyncToFit(false);
                            track.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                            track.setUploadToSQL(true);
                            trackStore.updateTrack(track, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sync task processed in background
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * True only when the whole read, insert and flag-clearing sequence completed without
         * throwing; it decides whether the last check time advances.
         */
        private boolean synced = false;

        @Override
        protected Void doInBackground(Void... args) {
            // The status preference guards across service instances: IN_PROGRESS means another run
            // is active, so this one returns without work.
            long status = PreferenceUtils.getLongPreference(context,
                    "pref_fit_sync_status",
                    0L);
            if (status == AppConstants.TaskStatus.IN_PROGRESS.getValue()) {
                // task already in progress
                return null;
            } else {
                // Claims the sync before any Fit call; onPostExecute or onCancelled sets it back
                // to DONE.
                PreferenceUtils.setLongPreference(context,
                        "pref_fit_sync_status",
                        AppConstants.TaskStatus.IN_PROGRESS.getValue());
            }
            // Store and login are loaded here, on the worker thread, before readSessions and
            // insertSessions use them.
            trackStore = ContentQueries.ContentStoreProvider.get(context);
            login = LoginProvider.getLogin(context);

            try {
                // The first read picks up step counts for sessions already in Fit before new
                // tracks are inserted.
                readSessions();
                insertSessions();
                // The second read runs after insertion, so tracks just sent to Fit also get their
                // steps, and syncedTrackGuids is rebuilt from its results.
                readSessions(); // call this again in case other activities were retrieved
                // Activities of each track with a Fit session get their Fit flag cleared, so later
                // runs stop offering them as syncable.
                if (syncedTrackGuids != null) {
                    for (String trackGuid : syncedTrackGuids) {
                        List<TrackActivity> activities = trackStore.
                                listSyncableTrackActivities(trackGuid, true);

                        if (activities != null && !activities.isEmpty()) {
                            for (TrackActivity activity : activities) {
                                activity.setSyncToFit(false);
                                activity.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                                activity.setUploadToSQL(true);
                                trackStore.updateTrackActivity(activity, false);
                            }
                        }
                    }
                }
                synced = true;
            } catch (Exception e) {
                e.printStackTrace();
                // An exception marks the status ERROR and leaves synced false, so the last check
                // time is not advanced and the next regular run is due straight away.
                PreferenceUtils.setLongPreference(context,
                        "pref_fit_sync_status",
                        AppConstants.TaskStatus.ERROR.getValue());
            }

            return null;
        }

        /**
         * Runs instead of onPostExecute when the task is cancelled, repeating the same cleanup so
         * the job still ends and is rescheduled.
         */
        @Override
        protected void onCancelled(Void aVoid) {

            // Clean up
            PreferenceUtils.setLongPreference(context, "pref_fit_sync_status",
                    AppConstants.TaskStatus.DONE.getValue());

            // set last check time for error handling
            if (synced) {
                // The last check time advances only after a completed sync, which is what spaces
                // regular runs a day apart.
                PreferenceUtils.setLongPreference(context, "pref_fit_sync_check",
                        DateTimeUtils.currentUtcMillis());
            }

            // Disconnect from the Recording API
            if (googleClient != null && googleClient.isConnected()) {
                // Disconnects only a client that is still connected, ending the Recording and
                // Sessions API connection for this run.
                googleClient.disconnect();
            }

            // schedule a new job
            scheduleJob();

            // Stops the service and reports the job finished without asking for a retry, since
            // scheduleJob has just set up the next run.
            stopSelf();
            jobFinished(jobParameters, false);

        }

        /**
         * Runs on the main thread after doInBackground, including after an early return or a
         * caught error; it resets the status to DONE in every case.
         */
        @Override
        protected void onPostExecute(Void v) {

            // clean up
            PreferenceUtils.setLongPreference(context, "pref_fit_sync_status",
                    AppConstants.TaskStatus.DONE.getValue());

            // set last check time for error handling
            if (synced) {
                // Saves the current time as the last successful sync check only when synced is
                // true.
                PreferenceUtils.setLongPreference(context, "pref_fit_sync_check",
                        DateTimeUtils.currentUtcMillis());
            }

            // Disconnect from the Recording API
            if (googleClient != null && googleClient.isConnected()) {
                googleClient.disconnect();
            }

            // schedule a new job
            scheduleJob();

            stopSelf();
            // Ends this job without a retry; the next run comes from the job rescheduled above.
            jobFinished(jobParameters, false);

        }
    }

}
