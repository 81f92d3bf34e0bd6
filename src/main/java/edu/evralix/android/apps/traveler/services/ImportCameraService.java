package edu.evralix.android.apps.traveler.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.TravelerLocation;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.LoginProvider;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.NotificationHelper;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Runs the camera-roll import from a dispatcher job. It reschedules itself only through
 * importListener once an ImportTask finishes.
 */
public class ImportCameraService extends JobService {

    // context
    private Context context;

    // import task
    private ImportTask importTask = null;

    /** {@inheritDoc} */
    @Override
    public boolean onStartJob(JobParameters params) {
        // Import stays on unless the chosen mode turns it off. In trip mode with no stored trip it
        // stays on.
        boolean importEnabled = true;

        // store context
        context = this;

        // get database
        ContentQueries database = ContentQueries.ContentStoreProvider.get(context);

        // use current date/time by default
        long lastDateTaken = PreferenceUtils.getLongPreference(context, "pref_import_camera_last_date_taken", DateTimeUtils.currentUtcMillis());

        // get extras
        Bundle extras = params.getExtras();
        // -1 means no track was passed. ImportTask then resolves one from settings per row.
        long trackId = -1;
        String action = "";

        // extras will have track id and action
        if (extras != null) {
            // get track id, if present
            if (extras.containsKey("edu.evralix.android.apps.traveler.extra.TRACK_ID")) {
                trackId = extras.getLong("edu.evralix.android.apps.traveler.extra.TRACK_ID");
            }

            // get action, if present
            if (extras.containsKey("edu.evralix.android.apps.traveler.extra.ACTION")) {
                action = extras.getString("edu.evralix.android.apps.traveler.extra.ACTION");
            }
        }

        // Time of the last finished or failed import run, in UTC ms. Zero means no run has been
        // recorded, so the five-minute gate passes at once.
        long lastCheck = PreferenceUtils.getLongPreference(context, "pref_import_camera_check", 0);

        // getString can return null when the key holds null, so action is null-checked first.
        // SYNC_NOW clears lastCheck to bypass the five-minute gate.
        if (action != null && action.equals(AppConstants.Action.SYNC_NOW.getValue())) {
            lastCheck = 0;
        }

        // get camera import setting
        String setting = SettingsPrefs.getStringSetting(context, R.string.settings_camera_import_key, "0");

        // default to none
        int importType = 0;

        // Numeric settings are used as-is. Any value other than 0 or 1 falls to the trip branch
        // below, unknown numbers included.
        if (TextUtils.isDigitsOnly(setting)) {
            // convert setting to int
            importType = Integer.valueOf(setting);
        } else {
            // smart options are stored as strings
            switch (setting) {
                case "PATH":
                    importType = 1;
                    break;
                case "TRIP":
                    importType = 2;
                    break;
                default:
                    importType = 0;
                    break;
            }
        }

        // determine if import is enabled and set last date taken
        switch (importType) {
            // none
            case 0:
                importEnabled = false;
                break;
            // path
            case 1:
                // get id of recording path
                long recordingTrackId = SettingsPrefs.getLongSetting(context, R.string.recording_path_id_key);

                // The paused flag defaults to true, so a missing setting disables import. No track
                // id (-1) also disables it.
                if (recordingTrackId == -1 || SettingsPrefs.getBooleanSetting(context, R.string.recording_path_paused_key, true)) {
                    importEnabled = false;
                } else {
                    Track track = database.findTrackById(SettingsPrefs.getLongSetting(context, R.string.recording_path_id_key));
                    // Photos are searched only after the later of the stored date and the track
                    // start. With a stored date of 10:00 and a track start of 11:00, the query
                    // starts at 11:00.
                    if (track != null && track.getTripStatistics().getStartTime() > lastDateTaken) {
                        lastDateTaken = track.getTripStatistics().getStartTime();
                    }
                }
                break;
            // trip
            default:
                // Any mode other than 0 and 1 lands here.
                String tripGuid = PreferenceUtils.getStringPreference(context, "pref_trip_guid", "");

                Logger.debug("***> camera import", "tripGuid=" + tripGuid);

                // use only trip details
                Trip trip = database.getTripByGuid(tripGuid, false);
                // if a selected trip was found
                if (trip != null) {
                    // Moves the search start to the trip start when that is later, as in path
                    // mode.
                    if (trip.getStartDate() > lastDateTaken) {
                        lastDateTaken = trip.getStartDate();
                    }

                    // with import enabled and trip found, check date
                    if (DateTimeUtils.currentUtcMillis() < trip.getStartDate() || DateTimeUtils.currentUtcMillis() > trip.getEndDate()) {
                        // Import runs only while now is within the trip's start and end dates,
                        // both inclusive.
                        importEnabled = false;
                    }
                }
                break;
        }

        Logger.debug("***> camera import", "importEnabled=" + importEnabled);
        Logger.debug("***> camera import", "importStatus=" + importType);
        Logger.debug("***> camera import", "lastCheck=" + lastCheck);
        Logger.debug("***> camera import", "startDate=" + lastDateTaken);


        // if it has been at least five minutes since the last check and smart import is enabled
        if (lastCheck + 300000 < DateTimeUtils.currentUtcMillis() && importEnabled) {
            // Reached once lastCheck plus 300000 ms (five minutes) is in the past. A check at
            // 12:00:00 opens the gate after 12:05:00. A pending or running task is left alone, so
            // one service instance runs one import at a time.
            if (importTask == null || importTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                Login login = LoginProvider.getLogin(context);
                // Without a signed-in user no task starts, so no owner guid is stored on media.
                if (login != null) {
                    importTask = new ImportTask(importListener, context, login.getUserGuid(), lastDateTaken, trackId, database);
                    importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                }
            }
        }

        // Returning false tells the dispatcher no work is pending, while the AsyncTask keeps
        // running. The listener schedules the next job itself.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onStopJob(JobParameters params) {
        // Nothing to stop: the job has already reported itself finished.
        return false;
    }

    /**
     * Display a notification for the progress of the camera photo import
     *
     * @param message text of the notification
     * @param max Maximum value for the progress bar
     * @param progress Current value for the progress bar
     * @param intentData Optional intent data, such as photo path. Specify empty string for no data.
     * @param notificationId Notification Id
     */
    private void showImportNotification(String message, int max, int progress, final String intentData, final int notificationId) {
        // notification under construction
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppConstants.JobType.IMPORT_CAMERA.getString()).setDefaults(4);

        Resources res = getResources();

        // On SDK 21 and later the message text is left to the expanded style below. Older versions
        // set it on the collapsed notification.
        if (SystemUtils.isSdkAtLeast21()) {
            builder.setContentTitle((CharSequence) res.getString(R.string.notification_import_camera_title))
                    .setTicker(res.getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_notification_camera_import)
                    .setAutoCancel(true)
                    .setWhen(DateTimeUtils.currentUtcMillis())
                    .setProgress(max, progress, false)
                    .setNumber(notificationId)
                    .setColor(ContextCompat.getColor(context, R.color.theme_accent_3));
        }else {
            builder.setContentTitle((CharSequence) res.getString(R.string.notification_import_camera_title))
                    .setTicker(res.getString(R.string.app_name))
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_notification_camera_import))
                    .setAutoCancel(true)
                    .setWhen(DateTimeUtils.currentUtcMillis())
                    .setContentText((CharSequence) message)
                    .setProgress(max, progress, false)
                    .setNumber(notificationId)
                    .setSmallIcon(R.drawable.ic_traveler_notification);
        }

        // attach intent data to show the photo import
        if (!TextUtils.isEmpty(intentData) && max == 0 && progress == 0) {
            // Only the completion call passes max 0 and progress 0. Progress updates pass the row
            // count as max, so only the final notification opens the trip and shows the photo.
            Intent intent;

            if (ViewUtils.getDevice(context).getIs10InchTablet()) {
                intent = TravelerIntents.createActivityIntent(context, TripMultiPaneActivity.class);
            } else {
                // On phones, tab 1 is preselected before TripActivity opens.
                SettingsPrefs.setIntSetting(context, R.string.trip_selected_tab_key, 1);
                intent = TravelerIntents.createActivityIntent(context, TripActivity.class);
            }

            // wrap in a pending intent that opens the trip
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(intent);

            // load latest bitmap for large icon
            Bitmap bitmap = MediaUtils.loadBitmap(context, Uri.fromFile(new File(intentData)));

            // FLAG_UPDATE_CURRENT makes a reused PendingIntent carry this intent's extras.
            builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

            if (SystemUtils.isSdkAtLeast21()) {
                // apply bitmap to style
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .setSummaryText(message)
                        .setBigContentTitle(res.getString(R.string.notification_import_camera_title));

                // set style for expanded notification
                builder.setStyle(style);
            }else {
                // apply bitmap to style
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .setSummaryText(message)
                        .setBigContentTitle(res.getString(R.string.notification_import_camera_title))
                        .bigLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_notification_camera_import));

                // set style for expanded notification
                builder.setStyle(style);
            }
        }

        // get notification manager (Android OS provided class)
        if (SystemUtils.isSdkAtLeast26()) {
            NotificationHelper notificationHelper = new NotificationHelper(context);
            // SDK 26 and later post through NotificationHelper. Older versions post directly
            // below.
            notificationHelper.showNotification(AppConstants.JobType.IMPORT_CAMERA.getValue(), builder);
        }else {
            Notification notification = builder.build();

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // display notification
            if (notificationManager != null) {
                // Progress and completion post under the same job-type id, so each update replaces
                // the previous one.
                notificationManager.notify(AppConstants.JobType.IMPORT_CAMERA.getValue(), notification);
            }
        }
    }

    /**
     * Schedule the camera import job
     */
    private void scheduleImportJob() {
        // create a new job dispatcher
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        // build and schedule the job
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(ImportCameraService.class)
                // uniquely identifies the job
                .setTag("edu.evralix.android.apps.traveler.job.IMPORT_CAMERA_SERVICE")
                // execution window between five and 60 minutes
                .setTrigger(Trigger.executionWindow(300, 3600))
                .setRecurring(true)
                .setLifetime(2)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .addConstraint(2)
                .build());
    }

    // listener for import progress
    private ImportTask.ImportListener importListener = new ImportTask.ImportListener() {
        // Completion and skip both release the lock and stamp the check time. Only completion moves
        // the search date.
        @Override
        public void onImportDone() {
            PreferenceUtils.setLongPreference(context, "pref_import_camera_status", AppConstants.TaskStatus.DONE.getValue());
            PreferenceUtils.setLongPreference(context, "pref_import_camera_check", DateTimeUtils.currentUtcMillis());
            // The next query finds only photos taken after this moment, not after the newest
            // imported photo.
            PreferenceUtils.setLongPreference(context, "pref_import_camera_last_date_taken", DateTimeUtils.currentUtcMillis());

            // The next run is scheduled before the service stops, keeping the job chain alive.
            scheduleImportJob();
            ImportCameraService.this.stopSelf();
        }

        @Override
        public void onImportSkipped() {
            PreferenceUtils.setLongPreference(context, "pref_import_camera_status", AppConstants.TaskStatus.DONE.getValue());
            PreferenceUtils.setLongPreference(context, "pref_import_camera_check", DateTimeUtils.currentUtcMillis());
            PreferenceUtils.setLongPreference(context, "pref_import_camera_last_date_taken", PreferenceUtils.getLongPreference(context, "pref_import_camera_last_date_taken", DateTimeUtils.currentUtcMillis()));

            scheduleImportJob();
            ImportCameraService.this.stopSelf();
        }

        @Override
        public void onImportProgress(String message, int max, int progress, final String intentData, final int notificationId) {
            showImportNotification(message, max, progress, intentData, notificationId);
        }
    };

    /**
     * A background task to import photos taken with directly with the camera
     *
     */
    private static class ImportTask extends AsyncTask<Void, Void, Void> {
        // interface to notify of task progress
        public interface ImportListener {
            /**
             * Notifies the listener the import is done
             */
            void onImportDone();

            /**
             * Notifies the listener the import is skipped
             */
            void onImportSkipped();

            /**
             * Notifies the listener of progress
             *
             * @param message Progress message
             * @param max Maximum value for the progress bar
             * @param progress Current value for the progress bar
             * @param intentData Optional intent data, such as photo path
             * @param notificationId Notification Id
             */
            void onImportProgress(String message, int max, int progress, final String intentData, final int notificationId);
        }

        // listener for import task events
        ImportListener listener;

        // context reference
        private WeakReference<Context> contextRef;

        private ContentQueries database;

        private long startDate;
        private long trackId;
        private String ownerUserGuid;

        // set once importCameraPhotos returns normally
        private boolean completed = false;

        /**
         * Create a camera import task with a listener to receive task completion notifications
         *
         * @param listener a listener to receive task completion notifications
         * @param context Calling context
         * @param ownerUserGuid Guid of the current user
         * @param startDate Date to start the search from
         * @param trackId Optional Id of the track if provided
         * @param database Database instance
         */

        ImportTask(ImportListener listener, Context context, String ownerUserGuid, long startDate, long trackId, ContentQueries database) {
            // The listener is a strong reference to the service's anonymous listener.
            this.listener = listener;

            this.contextRef = new WeakReference<>(context);

            this.ownerUserGuid = ownerUserGuid;
            this.trackId = trackId;
            // Search starts strictly after this UTC ms value.
            this.startDate = startDate;
            this.database = database;
        }

        /** {@inheritDoc} */
        @Override
        protected Void doInBackground(Void... params) {

            if (contextRef == null) {
                return null;
            }

            // Copies go to external storage, so without a mounted volume the run ends at once.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return null;
            }

            // The status preference acts as a lock across runs. While it reads IN_PROGRESS a new
            // run does nothing, and it is released by the listener or the catch below.
            if (PreferenceUtils.getLongPreference(contextRef.get(), "pref_import_camera_status", 0) != AppConstants.TaskStatus.IN_PROGRESS.getValue()) {
                try {
                    // skip if there is no network connection
                    if (!SystemUtils.isNetworkConnected(contextRef.get())) {
                        return null;
                    }

                    //break immediately if the task is canceled
                    if (isCancelled()) {
                        return null;
                    }

                    FileUtils.createDefaultDirectories();

                    if (!isCancelled()) {
                        // Set before the copy starts, so a run started meanwhile sees the lock.
                        PreferenceUtils.setLongPreference(contextRef.get(), "pref_import_camera_status",
                                AppConstants.TaskStatus.IN_PROGRESS.getValue());

                        importCameraPhotos();
                        completed = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // After a failure the lock is released and the check time stamped, so the
                    // five-minute gate applies before the next try.
                    PreferenceUtils.setLongPreference(contextRef.get(), "pref_import_camera_status", AppConstants.TaskStatus.DONE.getValue());
                    PreferenceUtils.setLongPreference(contextRef.get(), "pref_import_camera_check", DateTimeUtils.currentUtcMillis());
                }
            }

            return null;
        }

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs for every finish that was not cancelled, early returns included.
            // Every such run stamps the check date through the listener; only a completed import
            // moves the search date.
            notifyFinished(result);
        }

        /** {@inheritDoc} */
        @Override
        protected void onCancelled(Void result) {
            notifyCancelled(result);
        }

        /**
         * Notifies the listener of task completion
         *
         * @param result Result passed from the task
         */
        protected void notifyFinished(Void result) {
            if (completed) {
                listener.onImportDone();
            } else {
                listener.onImportSkipped();
            }
        }

        /**
         * Notifies the listener of task cancellation
         *
         * @param result Result passed from the task
         */
        protected void notifyCancelled(Void result) {
            listener.onImportDone();
        }

        /**
         * Copies each Camera-bucket photo taken after startDate into the app's photo folder and
         * records it as media linked to the current trip person. Progress is reported per photo,
         * and once more at the end if anything was copied.
         */
        private void importCameraPhotos() {
            Logger.debug("***> pre-check", "lastDateTaken=" + PreferenceUtils.getLongPreference(contextRef.get(), "pref_import_camera_last_date_taken", startDate));

            // show any photos after LastImportDate
            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE, MediaStore.Images.Media._ID};
            // Strictly after startDate. With startDate 1000, a photo taken at exactly 1000 ms is
            // not imported again.
            String select = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? " + " AND " + MediaStore.Images.Media.DATE_TAKEN + " > ?";
            String[] selectArgs = {"Camera", Long.toString(startDate)};

            // Oldest first, so a run that fails partway resumes after the last photo it stored.
            Cursor cursor = contextRef.get().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, select, selectArgs, MediaStore.Images.Media.DATE_TAKEN + " ASC");

            String path = null;
            int total = 0;
            // Set only after a photo is copied and stored. It gates the final completion
            // notification.
            boolean importing = false;

            if (cursor != null) {
                try {
                int columnData = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int columnLat = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
                int columnLng = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
                int columnDateTaken = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                int columnId = cursor.getColumnIndex(MediaStore.Images.Media._ID);

                // Path and id are required. Date and location columns are optional and fall back
                // below.
                if (cursor.getCount() > 0 && columnData > -1 && columnId > -1) {
                    String guid = "";
                    total = 0;
                    // looping through all rows
                    cursor.moveToFirst();
                    do {
                        Logger.debug("***> import", "id=" + cursor.getLong(columnId));
                        Logger.debug("***> import", "path=" + cursor.getString(columnData));

                        // Counts every row visited, failed copies included, so progress ends at
                        // the row count. With 3 rows, progress goes 1, 2, 3 against a max of 3.
                        ++total;

                        double latitude;
                        double longitude;

                        // Each photo gets a fresh guid, used for both the file name and the media
                        // record.
                        guid = UUID.randomUUID().toString();

                        // create unique photo path
                        path = FileUtils.getNormalizedPath(AppConstants.ResourceType.PHOTO,
                                guid,
                                AppConstants.FileExtension.JPG);

                        // Read per row, so every photo links to the trip person stored at that
                        // moment.
                        String tripToPersonGuid = PreferenceUtils.getStringPreference(contextRef.get(), "pref_trip_to_person_guid", "");

                        // A row whose copy fails is skipped with no record, but still counts
                        // toward total.
                        if (MediaUtils.copyFileFromUri(path, Uri.parse(cursor.getString(columnData)))) {
                            // get id of recording path
                            trackId = trackId > 0 ? trackId : SettingsPrefs.getLongSetting(contextRef.get(), R.string.recording_path_id_key);

                            // try one last time
                            trackId = trackId > 0 ? trackId : PreferenceUtils.getLongPreference(contextRef.get(), "pref_track_id", -1);

                            // trackId above resolves in order: job extra, recording path setting,
                            // then pref_track_id. It is a field, so the first positive value holds
                            // for all later rows. The date taken falls back to now when the column
                            // is absent.
                            long dateTaken = DateTimeUtils.currentUtcMillis();
                            Logger.debug("***> trackId", "" + trackId);

                            String trackName = "";
                            String trackGuid = "";

                            // With no positive id or no stored track, the media keeps an empty
                            // track guid and name.
                            if (trackId > 0) {
                                Track track = database.findTrackById(trackId);
                                if (track != null) {
                                    trackGuid = track.getTrackGuid();
                                    trackName = track.getTrackName();
                                }
                            }

                            if (columnDateTaken > -1) {
                                dateTaken = cursor.getLong(columnDateTaken);
                            }

                            Location location = new TravelerLocation("");

                            if (columnLat > -1 && columnLng > -1) {
                                latitude = cursor.getDouble(columnLat);
                                longitude = cursor.getDouble(columnLng);

                                location.setLatitude(latitude);
                                location.setLongitude(longitude);
                            } else {
                                // Without location columns the photo is stored at 0,0.
                                location.setLatitude(0);
                                location.setLongitude(0);
                            }

                            // initialize file database object
                            Media media = new Media();
                            media.setDeleted(false);
                            media.setEnteredDate(DateTimeUtils.currentUtcMillis());
                            media.setDateTaken(dateTaken);
                            media.setMediaTitle(contextRef.get().getString(R.string.content_untitled_hint));
                            media.setMediaGuid(guid);
                            media.setMediaTypeId(AppConstants.ResourceType.PHOTO.getValue());
                            media.setOwnerUserGuid(ownerUserGuid);
                            media.setPath(path);
                            media.setUploadToSQL(true);
                            media.setTrackGuid(trackGuid);
                            media.setTrackName(trackName);
                            media.setLatitude(location.getLatitude());
                            media.setLongitude(location.getLongitude());

                            // Otherwise the title stays the untitled hint.
                            if (LocationUtils.isValidLocation(location)) {
                                media.setMediaTitle(LocationUtils.getAddressText(contextRef.get(), location));
                            }

                            // get file
                            File file = new File(path);
                            // File size stays unset if the copy left no file at the new path.
                            if (file.exists()) {
                                media.setFileSize(file.length());
                            }

                            // load bitmap from file
                            Bitmap bitmap = MediaUtils.loadBitmap(contextRef.get(), Uri.fromFile(file));

                            // if bitmap is ready for use
                            if (bitmap != null) {
                                // load palette of primary swatches
                                Palette palette = Palette.from(bitmap).generate();

                                // get any palette swatch
                                Palette.Swatch swatch = palette.getVibrantSwatch();

                                // swatch is available
                                if (swatch != null) {
                                    // set image background color
                                    media.setPaletteBackground(swatch.getRgb());

                                    // set image text color
                                    media.setPaletteText(swatch.getTitleTextColor());
                                    // no swatch available
                                } else {
                                    // get any palette swatch
                                    Palette.Swatch swatch2 = palette.getMutedSwatch();

                                    // swatch is available
                                    if (swatch2 != null) {
                                        // set image background color
                                        media.setPaletteBackground(swatch2.getRgb());

                                        // set image text color
                                        media.setPaletteText(swatch2.getTitleTextColor());
                                    }
                                }
                            }

                            // Palette colours stay unset when the bitmap fails to load or neither
                            // swatch exists. The new row id is parsed from the returned URI's last
                            // segment. A null or non-numeric URI throws, and the catch in
                            // doInBackground ends the whole import.
                            Uri uri = database.insertMedia(media);

                            // store current id
                            media.setId(Long.parseLong(uri.getLastPathSegment()));

                            MediaToTripPerson mediaToTripPerson = new MediaToTripPerson();
                            mediaToTripPerson.setDeleted(false);
                            mediaToTripPerson.setEnteredDate(DateTimeUtils.currentUtcMillis());
                            mediaToTripPerson.setMediaGuid(guid);
                            mediaToTripPerson.setMediaToTripPersonGuid(UUID.randomUUID().toString());
                            mediaToTripPerson.setTripToPersonGuid(tripToPersonGuid);
                            // The link marks the importing user as owner of the media.
                            mediaToTripPerson.setTypeId(AppConstants.ResourceType.OWNER.getValue());
                            mediaToTripPerson.setUploadToSQL(true);

                            uri = database.insertMediaToTripPerson(mediaToTripPerson);

                            // set resource id on resource object
                            mediaToTripPerson.setId(Long.parseLong(uri.getLastPathSegment()));

                            mediaToTripPerson.media = media;

                            TravelerIntents.scanMediaFile(contextRef.get(), path);

                            importing = true;

                            String message = contextRef.get().getString(R.string.notification_import_camera, total, cursor.getCount());

                            // Passing the row count as max keeps this from matching the completion
                            // case in showImportNotification.
                            listener.onImportProgress(message, cursor.getCount(), total, path, 0);
                            PreferenceUtils.setLongPreference(contextRef.get(), "pref_import_camera_last_date_taken", dateTaken);
                        }
                    } while (cursor.moveToNext());
                }
                } finally {
                    cursor.close();
                }
            }

            // path holds the path built for the last row visited. It is used for the completion
            // notification's picture.
            if (importing) {
                String message = contextRef.get().getString(R.string.notification_import_camera_completed, total);
                // max and progress of 0 make showImportNotification attach the trip intent and the
                // picture.
                listener.onImportProgress(message, 0, 0, path, 1);
            }
        }
    }
}
