/*
 * Runs a scheduled two-way sync between the local content store and the server as a dispatcher
 * job. onStartJob reads the login, the device and the user settings into fields, and
 * startSyncIfNeeded launches one SyncTask when a sync is due. The static currentTask keeps a
 * second job from starting another task while one runs. The task uploads locally flagged records
 * and files, then downloads server changes made since each record type's last Sync row, while
 * updating one shared progress notification and syncedCount. When the task ends it marks the run
 * done, schedules the next job and finishes the current one.
 */
package edu.evralix.android.apps.traveler.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.ExifService;
import edu.evralix.android.apps.traveler.api.LocalSyncService;
import edu.evralix.android.apps.traveler.api.MediaService;
import edu.evralix.android.apps.traveler.api.MediaTripPersonService;
import edu.evralix.android.apps.traveler.api.NotificationApi;
import edu.evralix.android.apps.traveler.api.PreviewMediaService;
import edu.evralix.android.apps.traveler.api.PreviewTrackPointService;
import edu.evralix.android.apps.traveler.api.PreviewTrackService;
import edu.evralix.android.apps.traveler.api.PreviewTripService;
import edu.evralix.android.apps.traveler.api.PurchaseService;
import edu.evralix.android.apps.traveler.api.SharedTrackService;
import edu.evralix.android.apps.traveler.api.TrackActivityApi;
import edu.evralix.android.apps.traveler.api.TrackService;
import edu.evralix.android.apps.traveler.api.TrackUploader;
import edu.evralix.android.apps.traveler.api.TrackWeatherService;
import edu.evralix.android.apps.traveler.api.TripPersonUploader;
import edu.evralix.android.apps.traveler.api.TripUploader;
import edu.evralix.android.apps.traveler.api.WaypointService;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.TravelerContentProvider;
import edu.evralix.android.apps.traveler.objects.Exif;
import edu.evralix.android.apps.traveler.objects.LocalSync;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Person;
import edu.evralix.android.apps.traveler.objects.PersonDevice;
import edu.evralix.android.apps.traveler.objects.PersonToPurchase;
import edu.evralix.android.apps.traveler.objects.SharedTrack;
import edu.evralix.android.apps.traveler.objects.Sync;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackActivity;
import edu.evralix.android.apps.traveler.objects.TrackPoint;
import edu.evralix.android.apps.traveler.objects.TrackWeather;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripStatistics;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.objects.Waypoint;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.LoginProvider;
import edu.evralix.android.apps.traveler.util.NotificationHelper;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Every step method assumes that onStartJob has filled the context, login and database fields. It
 * also assumes that SyncTask.sync has built httpClient, because the steps dereference that client
 * and only sync() creates it.
 */
public class SyncDataService extends JobService {
    private static final String logTag = Logger.makeLogTag(SyncDataService.class);
    /**
     * Static, so every service instance sees the same task. startSyncIfNeeded starts a new task
     * only when this is null or FINISHED, and getSyncStatus reports its state.
     */
    private static SyncTask currentTask;
    private ContentQueries database;
    private OkHttpClient httpClient;
    private Login login;
    private Context context;
    /**
     * Read from preferences with an empty default. Most fetch calls pass it along, and
     * uploadLocalSyncs clears a local sync's upload flag only when it is non-empty.
     */
    private String syncUserGuid = null;
    /**
     * Passed to several download calls; downloadLocalSyncs reads the same setting again itself
     * rather than using this field.
     */
    private String deviceGuid = null;
    /**
     * Counts the steps of this run that handled at least one item. showProgress shows it as the
     * notification number, and the final completion message appears only when it is above zero.
     */
    private int syncedCount = 0;
    /**
     * Set only by downloadLocalSyncs and downloadNotifications. Each of them resets it to 0 when
     * its own list is non-empty, so it holds the tally of the later step that got data.
     * finishWithBroadcast sends its broadcast only when it is above zero.
     */
    private int newItemCount = 0;
    /**
     * Created by showStartNotification only when sync notifications are enabled; while it is null,
     * showProgress and showStatus do nothing.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Last notification built on API levels below 26, or by showStartNotification.
     */
    private Notification notification;
    /**
     * Read once per job and passed unchanged to most server calls.
     */
    private boolean isBsuUser = false;
    /** The job that started this instance's task, finished when the task ends. */
    private JobParameters syncJob;
    /**
     * Optional action extra from the job. It selects which steps sync() runs, can force a sync in
     * startSyncIfNeeded, and is copied into the next job's extras.
     */
    private String action;

    /**
     * The settings this run needs are read into fields before the task starts, because every sync
     * step reads them from the fields. Returning true tells the dispatcher that this job's task is
     * running; the task finishes the job when it ends, and the next run comes from
     * scheduleNextJob then.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Logger.log("***> SyncDataService", "onStartJob called");
        context = this;
        login = LoginProvider.getLogin(context);
        database = ContentQueries.ContentStoreProvider.get(context);
        syncUserGuid = PreferenceUtils.getStringPreference(context, "pref_sync_user_guid", "");
        deviceGuid = SettingsPrefs.getStringSetting(context, R.string.person_device_guid_key, "");

        // A job without extras, or without the action key, leaves action as it already was on this
        // instance.
        if (jobParameters.getExtras() != null) {
            Bundle extras = jobParameters.getExtras();
            if (extras.containsKey("edu.evralix.android.apps.traveler.extra.ACTION")) {
                action = extras.getString("edu.evralix.android.apps.traveler.extra.ACTION");
            }
        }

        isBsuUser = PreferenceUtils.getBooleanPreference(context, "pref_is_bsu_user", false);
        // The task seen before the call is kept so the comparison below can tell whether
        // startSyncIfNeeded started a new one.
        SyncTask running = currentTask;
        startSyncIfNeeded();
        if (currentTask == running) {
            // No new task was started (not due, offline, disabled, recording, or one already
            // running), so the job is reported finished at once and syncJob is left unset.
            return false;
        }
        // Assigned after the task is started. The task's completion callbacks run on the main
        // thread after this method returns, so they find it set.
        syncJob = jobParameters;
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the dispatcher not to retry this job. The running SyncTask is not
        // cancelled here and goes on to its own completion callbacks.
        return false;
    }

    /**
     * Reports FINISHED when no task has ever started on any instance; otherwise it returns the
     * shared task's AsyncTask status.
     */
    public static AsyncTask.Status getSyncStatus() {
        if (currentTask == null) {
            return AsyncTask.Status.FINISHED;
        } else {
            return currentTask.getStatus();
        }
    }

    /**
     * Updates the single sync notification with a message. When total is above zero it also sets a
     * determinate bar at current of total, for example 3 of 12. Completion messages pass 0 for
     * both values, which leaves whatever bar the builder already holds. Both branches post under
     * the SYNC_DATA job id, so each call replaces the previous notification rather than adding
     * one.
     */
    private void showProgress(String message, int total, int current) {
        if (SettingsPrefs.getBooleanSetting(context, R.string.settings_sync_notifications_enabled_key, false) && notificationBuilder != null) {
            notificationBuilder.setContentText(message);

            if (total > 0) {
                notificationBuilder.setProgress(total, current, false);
                notificationBuilder.setNumber(syncedCount);
            }

            // From API 26 posting goes through NotificationHelper. Below that level the builder is
            // built here and posted with the system NotificationManager, when that service is
            // available.
            if (SystemUtils.isSdkAtLeast26()) {
                NotificationHelper notificationHelper = new NotificationHelper(context);
                notificationHelper.showNotification(AppConstants.JobType.SYNC_DATA.getValue(), notificationBuilder);
            } else {
                notification = notificationBuilder.build();

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.notify(AppConstants.JobType.SYNC_DATA.getValue(), notification);
                }
            }
        }
    }

    /**
     * Works like showProgress without a bar, but posts under the caller's requestCode.
     * removeDisabledLocalSyncs passes a running per-entry number, so each trip message stays as
     * its own notification.
     */
    private void showStatus(String message, int requestCode) {
        if (SettingsPrefs.getBooleanSetting(context, R.string.settings_sync_notifications_enabled_key, false) && notificationBuilder != null) {
            notificationBuilder.setContentText(message);

            if (SystemUtils.isSdkAtLeast26()) {
                NotificationHelper notificationHelper = new NotificationHelper(context);
                notificationHelper.showNotification(requestCode, notificationBuilder);
            } else {
                notification = notificationBuilder.build();

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.notify(requestCode, notification);
                }
            }
        }
    }

    /**
     * Fetches exif records changed on the server since the last EXIF Sync row, or the whole set
     * when no such row exists (date 0), and upserts them by guid. A new record is stored only with
     * a non-empty guid. An existing record is replaced only when the server's updated date is
     * strictly later, so equal dates keep the local copy. No progress is shown, and a failing item
     * is only printed before the loop goes on.
     */
    private void downloadExif() {
        // set starting point
        Sync sync = database.getSync(login.getUserGuid(), AppConstants.RecordType.EXIF.getValue());
        long lastSyncDate = sync == null ? 0L : sync.getSyncDate();

        List<Exif> exifList = ExifService.getExifs(httpClient, login.getLoginGuid(), lastSyncDate, isBsuUser, deviceGuid, syncUserGuid);

        if (exifList != null && !exifList.isEmpty()) {
            int newCount = 0;

            for (Exif item : exifList) {
                try {
                    Exif mExif = database.getExif(item.getExifGuid());
                    // The upload flag is cleared on every incoming record before it is stored,
                    // whether it is inserted or updated.
                    item.setUploadToSQL(false);

                    if (mExif == null) {
                        if (!TextUtils.isEmpty(item.getExifGuid())) {
                            newCount++;
                            database.insertExif(item);
                        }
                    } else {
                        if (item.getUpdatedDate() > mExif.getUpdatedDate()) {
                            newCount++;
                            database.updateExif(item);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Saving a Sync row moves the next starting point to now. When nothing changed, the
            // old starting point stays and the same window is fetched on the next run.
            if (newCount > 0) {
                saveSyncRecord(AppConstants.RecordType.EXIF.getValue(), newCount);
            }
        }
    }

    /**
     * Downloads local sync entries for this user's registered device. Without a PersonDevice row
     * for the user and the device guid setting, the step returns before any server call. Entries
     * are inserted or updated by the same guid and updated-date rules as downloadExif, and every
     * insert or update also sets newItemCount.
     */
    private void downloadLocalSyncs() {
        // set starting point
        Sync sync = database.getSync(login.getUserGuid(), AppConstants.RecordType.LOCAL_SYNC.getValue());
        long lastSyncDate = sync == null ? 0L : sync.getSyncDate();

        PersonDevice personDevice = database.getPersonDevice(login.getUserGuid(), SettingsPrefs.getStringSetting(context, R.string.person_device_guid_key, ""));
        if (personDevice == null) {
            return;
        }

        List<LocalSync> localSyncList = LocalSyncService.getLocalSyncs(httpClient, login.getLoginGuid(), personDevice.getGuid(), lastSyncDate, isBsuUser);
        boolean status = false;
        Logger.log("***> login", login.getLoginGuid() + "|" + personDevice.getGuid());

        if (localSyncList != null && !localSyncList.isEmpty()) {
            // Reset here, so a run whose server list is non-empty starts the broadcast tally from
            // zero.
            newItemCount = 0;
            int newCount = 0;
            int count = 1;
            int errorCount = 0;

            for (LocalSync item : localSyncList) {
                try {
                    LocalSync mLocalSync = database.getLocalSyncByGuid(item.getLocalSyncGuid());
                    item.setUploadToSQL(false);

                    if (mLocalSync == null) {
                        if (!TextUtils.isEmpty(item.getLocalSyncGuid())) {
                            newCount++;
                            newItemCount = newCount;

                            database.insertLocalSync(item);
                        }
                    } else {
                        if (item.getUpdatedDate() > mLocalSync.getUpdatedDate()) {
                            newCount++;
                            newItemCount = newCount;

                            database.updateLocalSync(item);
                        }
                    }
                } catch (Exception e) {
                    errorCount++;
                }

                if (newCount > 0) {
                    // Progress appears for every item from the first change on, and count is the
                    // 1-based position in the list. With 10 items and the first change at item 4,
                    // the bar shows 4 of 10, then 5 of 10, and so on.
                    showProgress(getString(R.string.notification_sync_download, count, localSyncList.size(), getString(R.string.notification_item_local_sync)), localSyncList.size(), count);
                    status = true;
                }
                count++;
            }

            if (newCount > 0) {
                saveSyncRecord(AppConstants.RecordType.LOCAL_SYNC.getValue(), newCount);
                // count has run one past the list size, so count - 1 - errorCount is the number of
                // items that raised no exception, including unchanged ones. For example, 10 items
                // with 2 failures reports 8.
                showProgress(getString(R.string.notification_sync_download_completed, count - 1 - errorCount, getString(R.string.notification_item_local_sync)), 0, 0);
            }
        }

        // status makes the step add one to syncedCount only when some item changed, once per step
        // however many items changed.
        if (status) {
            syncedCount++;
        }
    }

    /**
     * Downloads media-to-trip-person links and, for each one, the media record it carries, along
     * with the media file and thumbnail. The link is upserted first. The media path is then
     * rebased into the local directory for its type before the media row is compared by guid.
     * newCount counts media rows written, not links, so a run that only changes links saves no
     * MEDIA Sync row. An item with no media object raises an exception and is counted in
     * errorCount.
     */
    private void downloadMedia() {
        // set starting point
        Sync sync = database.getSync(login.getUserGuid(), AppConstants.RecordType.MEDIA.getValue());
        long lastSyncDate = sync == null ? 0L : sync.getSyncDate();

        List<MediaToTripPerson> mediaToTripPersonList = MediaTripPersonService.listMediaTripPersons(httpClient, login.getLoginGuid(), lastSyncDate, isBsuUser, deviceGuid, syncUserGuid);
        boolean status = false;

        if (mediaToTripPersonList != null && !mediaToTripPersonList.isEmpty()) {
            int newCount = 0;
            int count = 1;
            int errorCount = 0;

            for (MediaToTripPerson item : mediaToTripPersonList) {
                try {
                    MediaToTripPerson mMediaToTripPerson = database.getMediaToTripPerson(item.getMediaToTripPersonGuid(), true);
                    item.setUploadToSQL(false);

                    if (mMediaToTripPerson == null) {
                        if (!TextUtils.isEmpty(item.getMediaToTripPersonGuid())) {
                            database.insertMediaToTripPerson(item);
                        }
                    } else {
                        if (item.getUpdatedDate() > mMediaToTripPerson.getUpdatedDate()) {
                            database.updateMediaToTripPerson(item, false);
                        }
                    }

                    // The directory is chosen by media type. Trip photos and path photos share the
                    // RESOURCE directory, and a type not listed leaves directory null, so the path
                    // is kept as sent.
                    File directory = null;
                    Media mediaItem = item.media;

                    if (mediaItem.getMediaTypeId() == AppConstants.ResourceType.AUDIO.getValue()) {
                        directory = FileUtils.getDirectory(AppConstants.ResourceType.AUDIO);
                    } else if (mediaItem.getMediaTypeId() == AppConstants.ResourceType.TRIP_PHOTO.getValue() || mediaItem.getMediaTypeId() == AppConstants.ResourceType.PATH_PHOTO.getValue()) {
                        directory = FileUtils.getDirectory(AppConstants.ResourceType.RESOURCE);
                    } else if (mediaItem.getMediaTypeId() == AppConstants.ResourceType.PHOTO.getValue()) {
                        directory = FileUtils.getDirectory(AppConstants.ResourceType.PHOTO);
                    } else if (mediaItem.getMediaTypeId() == AppConstants.ResourceType.SKETCH.getValue()) {
                        directory = FileUtils.getDirectory(AppConstants.ResourceType.SKETCH);
                    } else if (mediaItem.getMediaTypeId() == AppConstants.ResourceType.TEXT_NOTE.getValue()) {
                        directory = FileUtils.getDirectory(AppConstants.ResourceType.TEXT_NOTE);
                    } else if (mediaItem.getMediaTypeId() == AppConstants.ResourceType.VIDEO.getValue()) {
                        directory = FileUtils.getDirectory(AppConstants.ResourceType.VIDEO);
                    }

                    // Only the last path segment is kept. For example, a server path a/b/c.jpg on
                    // a photo becomes the photo directory path plus /c.jpg. Temp tour marker paths
                    // are never rewritten.
                    if (!TextUtils.isEmpty(mediaItem.getPath()) && mediaItem.getMediaTypeId() != AppConstants.ResourceType.TEMP_TOUR_MARKER.getValue()) {
                        String[] mPathSegments = mediaItem.getPath().split("/");
                        String filename = mPathSegments[mPathSegments.length - 1];

                        if (directory != null) {
                            mediaItem.setPath(directory.getPath() + "/" + filename);
                        }
                    }
                    Media mMedia = database.getMedia(mediaItem.getMediaGuid(), true);
                    mediaItem.setUploadToSQL(false);

                    if (mMedia == null) {
                        if (!TextUtils.isEmpty(mediaItem.getMediaGuid())) {
                            boolean hasUploadedFile = false;
                            // The file is fetched only for a non-empty path on a media item that
                            // is neither deleted nor a temp tour marker.
                            if (!TextUtils.isEmpty(mediaItem.getPath()) && !mediaItem.getDeleted() && mediaItem.getMediaTypeId() != AppConstants.ResourceType.TEMP_TOUR_MARKER.getValue()) {
                                hasUploadedFile = MediaService.downloadMedia(httpClient, login.getLoginGuid(), syncUserGuid, mediaItem, false, isBsuUser);

                                // For photos and sketches, the file at the rebased path is
                                // decoded, and the vibrant swatch's background and title-text
                                // colours are stored on the media. When no bitmap loads or no
                                // vibrant swatch exists, the palette fields are left as sent.
                                if (mediaItem.getMediaTypeId() == AppConstants.ResourceType.PHOTO.getValue() || mediaItem.getMediaTypeId() == AppConstants.ResourceType.SKETCH.getValue()) {
                                    Uri mUri = Uri.fromFile(new File(mediaItem.getPath()));
                                    Bitmap bitmap = MediaUtils.loadBitmap(context, mUri);

                                    if (bitmap != null) {
                                        Palette.Swatch darkSwatch = Palette.from(bitmap).generate().getVibrantSwatch();

                                        Logger.log("***> darkSwatch", (darkSwatch == null) + "|" + mediaItem.getMediaTitle());
                                        if (darkSwatch != null) {
                                            mediaItem.setPaletteBackground(darkSwatch.getRgb());
                                            mediaItem.setPaletteText(darkSwatch.getTitleTextColor());
                                        }
                                    }
                                }
                            }

                            // A separate thumbnail fetch runs for video and sketch items that
                            // carry a thumbnail path; its result is not checked.
                            if (!TextUtils.isEmpty(mediaItem.getThumbnailPath()) && !mediaItem.getDeleted() && (mediaItem.getMediaTypeId() == AppConstants.ResourceType.VIDEO.getValue() || mediaItem.getMediaTypeId() == AppConstants.ResourceType.SKETCH.getValue())) {
                                MediaService.downloadMedia(httpClient, login.getLoginGuid(), syncUserGuid, mediaItem, true, isBsuUser);
                            }

                            // scan file
                            if (!hasUploadedFile) {
                                if (!TextUtils.isEmpty(mediaItem.getPath())) {
                                    TravelerIntents.scanMediaFile(context, mediaItem.getPath());
                                }

                                if (!TextUtils.isEmpty(mediaItem.getThumbnailPath())) {
                                    TravelerIntents.scanMediaFile(context, mediaItem.getThumbnailPath());
                                }

                                // The row is written only when downloadMedia returned false, and
                                // hasUploadedFile also stays false when no fetch ran at all. A
                                // true result keeps the media row out of the database and out of
                                // newCount. Both paths are handed to the media scanner before the
                                // insert.
                                newCount++;
                                database.insertMedia(mediaItem);
                            }
                        }
                    } else {
                        // The update branch repeats the insert branch step for step, applied only
                        // when the server's updated date is strictly later than the stored one.
                        if (mediaItem.getUpdatedDate() > mMedia.getUpdatedDate()) {
                            boolean hasUploadedFile = false;
                            if (!TextUtils.isEmpty(mediaItem.getPath()) && !mediaItem.getDeleted() && mediaItem.getMediaTypeId() != AppConstants.ResourceType.TEMP_TOUR_MARKER.getValue()) {
                                hasUploadedFile = MediaService.downloadMedia(httpClient, login.getLoginGuid(), syncUserGuid, mediaItem, false, isBsuUser);

                                if (mediaItem.getMediaTypeId() == AppConstants.ResourceType.PHOTO.getValue() || mediaItem.getMediaTypeId() == AppConstants.ResourceType.SKETCH.getValue()) {
                                    Uri mUri = Uri.fromFile(new File(mediaItem.getPath()));
                                    Bitmap bitmap = MediaUtils.loadBitmap(context, mUri);

                                    if (bitmap != null) {
                                        Palette.Swatch darkSwatch = Palette.from(bitmap).generate().getVibrantSwatch();

                                        if (darkSwatch != null) {
                                            mediaItem.setPaletteBackground(darkSwatch.getRgb());
                                            mediaItem.setPaletteText(darkSwatch.getTitleTextColor());
                                        }
                                    }
                                }
                            }

                            if (!TextUtils.isEmpty(mediaItem.getThumbnailPath()) && !mediaItem.getDeleted() && (mediaItem.getMediaTypeId() == AppConstants.ResourceType.VIDEO.getValue() || mediaItem.getMediaTypeId() == AppConstants.ResourceType.SKETCH.getValue())) {
                                MediaService.downloadMedia(httpClient, login.getLoginGuid(), syncUserGuid, mediaItem, true, isBsuUser);
                            }

                            // scan file
                            if (!hasUploadedFile) {
                                if (!TextUtils.isEmpty(mediaItem.getPath())) {
                                    TravelerIntents.scanMediaFile(context, mediaItem.getPath());
                                }

                                if (!TextUtils.isEmpty(mediaItem.getThumbnailPath())) {
                                    TravelerIntents.scanMediaFile(context, mediaItem.getThumbnailPath());
                                }

                                newCount++;
                                database.updateMedia(mediaItem, false);
                            }
                        }
                    }
                } catch (Exception e) {
                    errorCount++;
                }

                if (newCount > 0) {
                    showProgress(getString(R.string.notification_sync_download, count, mediaToTripPersonList.size(), getString(R.string.notification_item_media_items)), mediaToTripPersonList.size(), count);
                    status = true;
                }
                count++;
            }

            if (newCount > 0) {
                saveSyncRecord(AppConstants.RecordType.MEDIA.getValue(), newCount);
                showProgress(getString(R.string.notification_sync_download_completed, count - 1 - errorCount, getString(R.string.notification_item_media_items)), 0, 0);
            }
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Follows the same upsert and progress flow as downloadLocalSyncs for notification records,
     * with no device lookup. Because it resets newItemCount whenever the server returns any
     * notifications, the broadcast in finishWithBroadcast then depends only on this step's
     * changes.
     */
    private void downloadNotifications() {
        // set starting point
        Sync sync = database.getSync(login.getUserGuid(), AppConstants.RecordType.NOTIFICATION.getValue());
        long lastSyncDate = sync == null ? 0L : sync.getSyncDate();

        // Fully qualified because android.app.Notification is imported under the same simple name.
        List<edu.evralix.android.apps.traveler.objects.Notification> notificationList = NotificationApi.listNotifications(httpClient, login.getLoginGuid(), lastSyncDate, isBsuUser);
        boolean status = false;

        if (notificationList != null && !notificationList.isEmpty()) {
            newItemCount = 0;
            int newCount = 0;
            int count = 1;
            int errorCount = 0;

            for (edu.evralix.android.apps.traveler.objects.Notification item : notificationList) {
                try {
                    edu.evralix.android.apps.traveler.objects.Notification mNotification = database.getNotification(item.getNotificationGuid());
                    item.setUploadToSQL(false);

                    if (mNotification == null) {
                        if (!TextUtils.isEmpty(item.getNotificationGuid())) {
                            newCount++;
                            newItemCount = newCount;

                            database.insertNotification(item);
                        }
                    } else {
                        if (item.getUpdatedDate() > mNotification.getUpdatedDate()) {
                            newCount++;
                            newItemCount = newCount;

                            database.updateNotification(item, false);
                        }
                    }
                } catch (Exception e) {
                    errorCount++;
                }

                if (newCount > 0) {
                    showProgress(getString(R.string.notification_sync_download, count, notificationList.size(), getString(R.string.notification_item_notifications)), notificationList.size(), count);
                    status = true;
                }
                count++;
            }

            if (newCount > 0) {
                saveSyncRecord(AppConstants.RecordType.NOTIFICATION.getValue(), newCount);
                showProgress(getString(R.string.notification_sync_download_completed, count - 1 - errorCount, getString(R.string.notification_item_notifications)), 0, 0);
            }
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Upserts purchase links fetched since the last PERSON_TO_PURCHASE Sync row; unlike most
     * fetches it passes neither the user flag nor the device or sync user guid. The full sync
     * calls it at the start and again near the end. If the first call changed anything, the second
     * call starts from the Sync row the first one saved.
     */
    private void downloadPersonsToPurchase() {
        // set starting point
        Sync sync = database.getSync(login.getUserGuid(), AppConstants.RecordType.PERSON_TO_PURCHASE.getValue());
        long lastSyncDate = sync == null ? 0L : sync.getSyncDate();

        List<PersonToPurchase> personToPurchaseList = PurchaseService.listPurchases(httpClient, login.getLoginGuid(), lastSyncDate);
        boolean status = false;

        if (personToPurchaseList != null && !personToPurchaseList.isEmpty()) {
            int newCount = 0;
            int count = 1;
            int errorCount = 0;

            for (PersonToPurchase item : personToPurchaseList) {
                try {
                    PersonToPurchase mPersonToPurchase = database.getPersonToPurchase(item.getPersonToPurchaseGuid());
                    item.setUploadToSQL(false);

                    if (mPersonToPurchase == null) {
                        if (!TextUtils.isEmpty(item.getPersonToPurchaseGuid())) {
                            newCount++;
                            database.insertPersonToPurchase(item);
                        }
                    } else {
                        if (item.getUpdatedDate() > mPersonToPurchase.getUpdatedDate()) {
                            newCount++;
                            database.updatePersonToPurchase(item);
                        }
                    }
                } catch (Exception e) {
                    errorCount++;
                }

                if (newCount > 0) {
                    showProgress(getString(R.string.notification_sync_download, count, personToPurchaseList.size(), getString(R.string.notification_item_purchases)), personToPurchaseList.size(), count);
                    status = true;
                }
                count++;
            }

            if (newCount > 0) {
                saveSyncRecord(AppConstants.RecordType.PERSON_TO_PURCHASE.getValue(), newCount);
                showProgress(getString(R.string.notification_sync_download_completed, count - 1 - errorCount, getString(R.string.notification_item_purchases)), 0, 0);
            }
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Preview records are stored with no guid check and no change to the upload flag. They show no
     * progress and add nothing to syncedCount, and a failure on one item is printed while the loop
     * goes on. The three preview steps below follow the same pattern.
     */
    private void downloadPreviewMedia() {
        // set starting point
        Sync sync = database.getSync(login.getUserGuid(), AppConstants.RecordType.PREVIEW_MEDIA.getValue());
        long lastSyncDate = sync == null ? 0L : sync.getSyncDate();

        List<Media> mediaList = PreviewMediaService.listPreviewMedia(httpClient, login.getLoginGuid(), lastSyncDate);

        if (mediaList != null && !mediaList.isEmpty()) {
            int newCount = 0;

            for (Media item : mediaList) {
                try {
                    Media mMedia = database.getPreviewMedia(item.getMediaGuid());

                    if (mMedia == null) {
                        newCount++;
                        database.insertPreviewMedia(item);
                    } else {
                        if (item.getUpdatedDate() > mMedia.getUpdatedDate()) {
                            newCount++;
                            database.updatePreviewMedia(item);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (newCount > 0) {
                saveSyncRecord(AppConstants.RecordType.PREVIEW_MEDIA.getValue(), newCount);
            }
        }
    }

    /**
     * Preview track counterpart of downloadPreviewMedia, keyed by track guid under the
     * PREVIEW_TRACK record type.
     */
    private void downloadPreviewTracks() {
        // set starting point
        Sync sync = database.getSync(login.getUserGuid(), AppConstants.RecordType.PREVIEW_TRACK.getValue());
        long lastSyncDate = sync == null ? 0L : sync.getSyncDate();

        List<Track> tracks = PreviewTrackService.listPreviewTracks(httpClient, login.getLoginGuid(), lastSyncDate);

        if (tracks != null && !tracks.isEmpty()) {
            int newCount = 0;

            for (Track item : tracks) {
                try {
                    Track mTrack = database.getPreviewTrack(item.getTrackGuid());

                    if (mTrack == null) {
                        newCount++;
                        database.insertPreviewTrack(item);
                    } else {
                        if (item.getUpdatedDate() > mTrack.getUpdatedDate()) {
                            newCount++;
                            database.updatePreviewTrack(item);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (newCount > 0) {
                saveSyncRecord(AppConstants.RecordType.PREVIEW_TRACK.getValue(), newCount);
            }
        }
    }

    /**
     * Preview track point counterpart, keyed by track point guid under PREVIEW_TRACK_POINT.
     */
    private void downloadPreviewTrackPoints() {
        // set starting point
        Sync sync = database.getSync(login.getUserGuid(), AppConstants.RecordType.PREVIEW_TRACK_POINT.getValue());
        long lastSyncDate = sync == null ? 0L : sync.getSyncDate();

        List<TrackPoint> trackPoints = PreviewTrackPointService.listPreviewTrackPoints(httpClient, login.getLoginGuid(), lastSyncDate);

        if (trackPoints != null && !trackPoints.isEmpty()) {
            int newCount = 0;

            for (TrackPoint item : trackPoints) {
                try {
                    TrackPoint mTrackPoint = database.getPreviewTrackPoint(item.getTrackPointGuid());

                    if (mTrackPoint == null) {
                        newCount++;
                        database.insertPreviewTrackPoint(item);
                    } else {
                        if (item.getUpdatedDate() > mTrackPoint.getUpdatedDate()) {
                            newCount++;
                            database.updatePreviewTrackPoint(item);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (newCount > 0) {
                saveSyncRecord(AppConstants.RecordType.PREVIEW_TRACK_POINT.getValue(), newCount);
            }
        }
    }

    /**
     * Preview trip counterpart, keyed by trip guid under PREVIEW_TRIP.
     */
    private void downloadPreviewTrips() {
        // set starting point
        Sync sync = database.getSync(login.getUserGuid(), AppConstants.RecordType.PREVIEW_TRIP.getValue());
        long lastSyncDate = sync == null ? 0L : sync.getSyncDate();

        List<Trip> tripList = PreviewTripService.listPreviewTrips(httpClient, login.getLoginGuid(), lastSyncDate);

        if (tripList != null && !tripList.isEmpty()) {
            int newCount = 0;

            for (Trip item : tripList) {
                try {
                    Trip mTrip = database.getPreviewTrip(item.getTripGuid());

                    if (mTrip == null) {
                        newCount++;
                        database.insertPreviewTrip(item);
                    } else {
                        if (item.getUpdatedDate() > mTrip.getUpdatedDate()) {
                            newCount++;
                            database.updatePreviewTrip(item);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (newCount > 0) {
                saveSyncRecord(AppConstants.RecordType.PREVIEW_TRIP.getValue(), newCount);
            }
        }
    }

    /**
     * Upserts track records, then fetches each changed track's file from the server. A new track
     * gets its trip statistics bounds from the record's minimum and maximum coordinates before it
     * is inserted. When the file download returns false, the track's local points are deleted
     * after the row is written, on insert and update alike. A new track with an empty guid is
     * skipped.
     */
    private void downloadTracks() {
        // set starting point
        Sync sync = database.getSync(login.getUserGuid(), AppConstants.RecordType.TRACKS.getValue());
        long lastSyncDate = sync == null ? 0L : sync.getSyncDate();

        List<Track> trackList = TrackService.getTracks(httpClient, login.getLoginGuid(), lastSyncDate, isBsuUser, deviceGuid, syncUserGuid);
        boolean status = false;

        if (trackList != null && !trackList.isEmpty()) {
            int newCount = 0;
            int count = 1;
            int errorCount = 0;
            boolean mTrackUploaded = false;

            for (Track item : trackList) {
                // Reset per item, so a value from the previous track cannot carry over to this
                // one.
                mTrackUploaded = false;
                try {
                    Track mTrack = database.findTrackByGuid(item.getTrackGuid(), true);
                    item.setUploadToSQL(false);

                    if (mTrack == null) {
                        if (!TextUtils.isEmpty(item.getTrackGuid())) {
                            TripStatistics tripStatistics = item.getTripStatistics();
                            // Bounds are passed as min longitude, max latitude, max longitude, min
                            // latitude. A null statistics object raises an exception here, which
                            // is counted as an error before anything is stored.
                            tripStatistics.setBounds(item.getMinLongitude(), item.getMaxLatitude(), item.getMaxLongitude(), item.getMinLatitude());

                            item.setTripStatistics(tripStatistics);
                            newCount++;

                            database.insertTrack(item);
                            mTrackUploaded = TrackUploader.downloadTrackFile(httpClient, login.getLoginGuid(), item.getTrackGuid(), isBsuUser, false);

                            if (!mTrackUploaded) {
                                database.deleteTrackPoints(item.getTrackGuid());
                            }
                        }
                    } else {
                        if (item.getUpdatedDate() > mTrack.getUpdatedDate()) {
                            newCount++;
                            database.updateTrack(item, false);
                            mTrackUploaded = TrackUploader.downloadTrackFile(httpClient, login.getLoginGuid(), item.getTrackGuid(), isBsuUser, false);

                            if (!mTrackUploaded) {
                                database.deleteTrackPoints(item.getTrackGuid());
                            }
                        }
                    }

                    if (mTrackUploaded) {
                        errorCount++;
                    }
                } catch (Exception e) {
                    errorCount++;
                }

                if (newCount > 0) {
                    showProgress(getString(R.string.notification_sync_download, count, trackList.size(), getString(R.string.notification_item_paths)), trackList.size(), count);
                    status = true;
                }
                count++;
            }

            if (newCount > 0) {
                saveSyncRecord(AppConstants.RecordType.TRACKS.getValue(), newCount);
                showProgress(getString(R.string.notification_sync_download_completed, count - 1 - errorCount, getString(R.string.notification_item_paths)), 0, 0);
            }
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Same upsert and progress flow as downloadLocalSyncs for track activities, fetched with the
     * sync user guid but no device guid.
     */
    private void downloadTrackActivities() {
        // set starting point
        Sync sync = database.getSync(login.getUserGuid(), AppConstants.RecordType.TRACK_ACTIVITY.getValue());
        long lastSyncDate = sync == null ? 0L : sync.getSyncDate();

        List<TrackActivity> trackActivityList = TrackActivityApi.getTrackActivities(httpClient, login.getLoginGuid(), lastSyncDate, isBsuUser, syncUserGuid);
        boolean status = false;

        if (trackActivityList != null && !trackActivityList.isEmpty()) {
            int newCount = 0;
            int count = 1;
            int errorCount = 0;

            for (TrackActivity item : trackActivityList) {
                try {
                    TrackActivity mTrackActivity = database.getTrackActivity(item.getTrackActivityGuid());
                    item.setUploadToSQL(false);

                    if (mTrackActivity == null) {
                        if (!TextUtils.isEmpty(item.getTrackActivityGuid())) {
                            newCount++;
                            database.insertTrackActivity(item);
                        }
                    } else {
                        if (item.getUpdatedDate() > mTrackActivity.getUpdatedDate()) {
                            newCount++;
                            database.updateTrackActivity(item, false);
                        }
                    }
                } catch (Exception e) {
                    errorCount++;
                }

                if (newCount > 0) {
                    showProgress(getString(R.string.notification_sync_download, count, trackActivityList.size(), getString(R.string.notification_item_path_activities)), trackActivityList.size(), count);
                    status = true;
                }
                count++;
            }

            if (newCount > 0) {
                saveSyncRecord(AppConstants.RecordType.TRACK_ACTIVITY.getValue(), newCount);
                showProgress(getString(R.string.notification_sync_download_completed, count - 1 - errorCount, getString(R.string.notification_item_path_activities)), 0, 0);
            }
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Same flow for track weather records, fetched with both the device guid and the sync user
     * guid.
     */
    private void downloadTrackWeather() {
        // set starting point
        Sync sync = database.getSync(login.getUserGuid(), AppConstants.RecordType.TRACK_WEATHER.getValue());
        long lastSyncDate = sync == null ? 0L : sync.getSyncDate();

        List<TrackWeather> trackWeatherList = TrackWeatherService.getTrackWeather(httpClient, login.getLoginGuid(), lastSyncDate, isBsuUser, deviceGuid, syncUserGuid);
        boolean status = false;

        if (trackWeatherList != null && !trackWeatherList.isEmpty()) {
            int newCount = 0;
            int count = 1;
            int errorCount = 0;

            for (TrackWeather item : trackWeatherList) {
                try {
                    TrackWeather mTrackWeather = database.getTrackWeather(item.getTrackWeatherGuid());
                    item.setUploadToSQL(false);

                    if (mTrackWeather == null) {
                        if (!TextUtils.isEmpty(item.getTrackWeatherGuid())) {
                            newCount++;
                            database.insertTrackWeather(item);
                        }
                    } else {
                        if (item.getUpdatedDate() > mTrackWeather.getUpdatedDate()) {
                            newCount++;
                            database.updateTrackWeather(item);
                        }
                    }
                } catch (Exception e) {
                    errorCount++;
                }

                if (newCount > 0) {
                    showProgress(getString(R.string.notification_sync_download, count, trackWeatherList.size(), getString(R.string.notification_item_path_weather)), trackWeatherList.size(), count);
                    status = true;
                }
                count++;
            }

            if (newCount > 0) {
                saveSyncRecord(AppConstants.RecordType.TRACK_WEATHER.getValue(), newCount);
                showProgress(getString(R.string.notification_sync_download_completed, count - 1 - errorCount, getString(R.string.notification_item_path_weather)), 0, 0);
            }
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Trips arrive wrapped in trip-to-person records. The lookup uses the wrapper's trip guid,
     * while the guid check, the date comparison and the stored row all come from the nested trip.
     * Only trip rows are written here; the links are handled by downloadTripToPersons, which
     * sync() runs right after this step.
     */
    private void downloadTrips() {
        // set starting point
        Sync sync = database.getSync(login.getUserGuid(), AppConstants.RecordType.TRIP.getValue());
        long lastSyncDate = sync == null ? 0L : sync.getSyncDate();

        List<TripToPerson> tripToPersons = TripPersonUploader.getTrips(httpClient, login.getLoginGuid(), lastSyncDate, isBsuUser);
        boolean status = false;

        if (tripToPersons != null && !tripToPersons.isEmpty()) {
            int newCount = 0;
            int count = 1;
            int errorCount = 0;

            for (TripToPerson item : tripToPersons) {
                try {
                    Trip mTrip = database.getTripByGuid(item.getTripGuid(), true);
                    // An item without a nested trip raises an exception here and is counted in
                    // errorCount.
                    item.trip.setUploadToSQL(false);

                    if (mTrip == null) {
                        if (!TextUtils.isEmpty(item.trip.getTripGuid())) {
                            newCount++;
                            database.insertTrip(item.trip);
                        }
                    } else {
                        if (item.trip.getUpdatedDate() > mTrip.getUpdatedDate()) {
                            newCount++;
                            database.updateTrip(item.trip, false);
                        }
                    }
                } catch (Exception e) {
                    errorCount++;
                }

                if (newCount > 0) {
                    showProgress(getString(R.string.notification_sync_download, count, tripToPersons.size(), getString(R.string.notification_item_trips)), tripToPersons.size(), count);
                    status = true;
                }
                count++;
            }

            if (newCount > 0) {
                saveSyncRecord(AppConstants.RecordType.TRIP.getValue(), newCount);
                showProgress(getString(R.string.notification_sync_download_completed, count - 1 - errorCount, getString(R.string.notification_item_trips)), 0, 0);
            }
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Stores trip-person links only for trips already in the local database. A link for an unknown
     * trip is skipped without counting as an error. For a known trip, the person is upserted
     * first, with the link's user guid copied onto it, and then the link itself is upserted by its
     * own guid and date.
     */
    private void downloadTripToPersons() {
        // set starting point
        Sync sync = database.getSync(login.getUserGuid(), AppConstants.RecordType.TRIP_TO_PERSON.getValue());
        long lastSyncDate = sync == null ? 0L : sync.getSyncDate();

        List<TripToPerson> tripToPersons = TripPersonUploader.getTripToPersons(httpClient, login.getLoginGuid(), lastSyncDate, isBsuUser);
        boolean status = false;

        if (tripToPersons != null && !tripToPersons.isEmpty()) {
            int newCount = 0;
            int count = 1;
            int errorCount = 0;

            for (TripToPerson item : tripToPersons) {
                try {
                    Trip mTrip = database.getTripByGuid(item.getTripGuid(), true);
                    item.setUploadToSQL(false);

                    if (mTrip != null) {

                        Person mPerson = database.getPerson(item.getUserGuid(), true);
                        if (mPerson == null) {
                            if (!TextUtils.isEmpty(item.getUserGuid())) {
                                item.person.setUserGuid(item.getUserGuid());
                                database.insertPerson(item.person);
                            }
                        } else {
                            // The person is replaced only when its own updated date is later,
                            // whether or not the link changes.
                            if (item.person.getUpdatedDate() > mPerson.getUpdatedDate()) {
                                item.person.setUserGuid(item.getUserGuid());
                                database.updatePerson(item.person);
                            }
                        }

                        TripToPerson mTripToPerson = database.getTripToPersonByGuid(item.getTripToPersonGuid(), true);

                        if (mTripToPerson == null) {
                            if (!TextUtils.isEmpty(item.getTripToPersonGuid())) {
                                newCount++;
                                database.insertTripToPerson(item);
                            }
                        } else {
                            if (item.getUpdatedDate() > mTripToPerson.getUpdatedDate()) {
                                newCount++;
                                database.updateTripToPerson(item);
                            }
                        }
                    }
                } catch (Exception e) {
                    errorCount++;
                }

                if (newCount > 0) {
                    showProgress(getString(R.string.notification_sync_download, count, tripToPersons.size(), getString(R.string.notification_item_travelers)), tripToPersons.size(), count);
                    status = true;
                }
                count++;
            }

            if (newCount > 0) {
                saveSyncRecord(AppConstants.RecordType.TRIP_TO_PERSON.getValue(), newCount);
                showProgress(getString(R.string.notification_sync_download_completed, count - 1 - errorCount, getString(R.string.notification_item_travelers)), 0, 0);
            }
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Same upsert flow for waypoints, except that progress is posted only on some items, which
     * suits large lists.
     */
    private void downloadWaypoints() {
        // set starting point
        Sync sync = database.getSync(login.getUserGuid(), AppConstants.RecordType.WAYPOINTS.getValue());
        long lastSyncDate = sync == null ? 0L : sync.getSyncDate();

        List<Waypoint> waypointList = WaypointService.getWaypoints(httpClient, login.getLoginGuid(), lastSyncDate, isBsuUser, deviceGuid, syncUserGuid);
        boolean status = false;

        if (waypointList != null && !waypointList.isEmpty()) {
            int newCount = 0;
            int count = 1;
            int errorCount = 0;

            for (Waypoint item : waypointList) {
                try {
                    Waypoint mWaypoint = database.getWaypoint(item.getWaypointGuid());
                    item.setUploadToSQL(false);

                    if (mWaypoint == null) {
                        if (!TextUtils.isEmpty(item.getWaypointGuid())) {
                            newCount++;

                            database.insertWaypoint(item);
                        }
                    } else {
                        if (item.getUpdatedDate() > mWaypoint.getUpdatedDate()) {
                            newCount++;

                            database.updateWaypoint(item, false);
                        }
                    }
                } catch (Exception e) {
                    errorCount++;
                }

                if (newCount > 0) {
                    // Progress is posted only on every 50th position. With 120 waypoints the bar
                    // updates at 50 and 100, and the completion message follows after the loop.
                    if (count % 50 == 0) {
                        showProgress(getString(R.string.notification_sync_download, count, waypointList.size(), getString(R.string.notification_item_map_markers)), waypointList.size(), count);
                    }
                    status = true;
                }
                count++;
            }

            if (newCount > 0) {
                saveSyncRecord(AppConstants.RecordType.WAYPOINTS.getValue(), newCount);
                showProgress(getString(R.string.notification_sync_download_completed, count - 1 - errorCount, getString(R.string.notification_item_map_markers)), 0, 0);
            }
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Recreates the notification builder when sync notifications are enabled. A value of 10
     * selects the download icon and any other value the upload icon, so sync() passes 10 before
     * download phases and 20 before upload phases. From API 21 the icon is the small icon tinted
     * with the accent colour; below that it is a decoded large bitmap beside the app's small icon.
     * When notifications are disabled, the existing builder is left as it was.
     */
    private void showStartNotification(int sync) {
        if (SettingsPrefs.getBooleanSetting(context, R.string.settings_sync_notifications_enabled_key, false)) {
            Resources resources = getResources();
            notificationBuilder = new NotificationCompat.Builder(this, AppConstants.JobType.SYNC_DATA.getString());

            if (SystemUtils.isSdkAtLeast21()) {
                notificationBuilder.setContentTitle(resources.getString(R.string.notification_sync_title))
                        .setTicker(resources.getString(R.string.app_name))
                        .setSmallIcon(sync == 10 ? R.drawable.ic_notification_download : R.drawable.ic_notification_upload)
                        .setAutoCancel(true)
                        .setWhen(DateTimeUtils.currentUtcMillis())
                        .setColor(ContextCompat.getColor(context, R.color.theme_accent_3));
            } else {
                notificationBuilder.setContentTitle(resources.getString(R.string.notification_sync_title))
                        .setTicker(resources.getString(R.string.app_name))
                        .setLargeIcon(sync == 10 ? BitmapFactory.decodeResource(resources, R.drawable.ic_notification_download) : BitmapFactory.decodeResource(resources, R.drawable.ic_notification_upload))
                        .setAutoCancel(true)
                        .setWhen(DateTimeUtils.currentUtcMillis())
                        .setSmallIcon(R.drawable.ic_traveler_notification);
            }

            // Building here only fills the notification field; nothing is posted until
            // showProgress or showStatus runs.
            notification = notificationBuilder.build();
        }
    }

    /**
     * Inserts a new Sync row holding the current UTC time, the record type id and the number of
     * changed items. The download steps read the user's Sync row for the same type to get their
     * next starting date.
     */
    private void saveSyncRecord(long recordId, long records) {
        Sync mSync = new Sync();

        mSync.setCount(records);
        mSync.setSyncDate(DateTimeUtils.currentUtcMillis());
        mSync.setSyncTableId(recordId);
        mSync.setUserGuid(login.getUserGuid());

        database.insertSync(mSync);
    }

    /**
     * Handles each trip's local sync entries that are disabled and still flagged for upload. For
     * such an entry it deletes the trip's local tracks and media that can be dropped. If
     * everything could be dropped, it re-flags the entry for upload with a new date. Any item that
     * must stay blocks the re-flag and sets a problem message naming the trip.
     */
    private void removeDisabledLocalSyncs() {
        List<Trip> tripList = database.getTrips(login.getUserGuid(), false);
        String message = "";

        if (tripList != null && !tripList.isEmpty()) {
            int tripNumber = 0;
            boolean status = false;

            for (Trip mTrip : tripList) {
                List<LocalSync> localSyncList = database.getLocalSyncs(login.getUserGuid(), mTrip.getTripGuid());

                if (localSyncList != null && !localSyncList.isEmpty()) {
                    for (LocalSync mLocalSync : localSyncList) {
                        if (!mLocalSync.getLocalSyncEnabled() && mLocalSync.getUploadToSQL()) {
                            boolean deleteRoot = true;
                            String mediaGuid = null;
                            // The trip's media guid is read from the user's own trip-person link,
                            // when there is one, so that media item can be spared below.
                            TripToPerson person = database.getTripToPersonByUserAndTrip(login.getUserGuid(), mTrip.getTripGuid(), true);

                            if (person != null) {
                                mediaGuid = person.trip.getMediaGuid();
                            }
                            List<Track> tracks = database.listTracksForTrip(mTrip.getTripGuid(), login.getUserGuid());

                            if (tracks != null && !tracks.isEmpty()) {
                                for (Track mTrack : tracks) {
                                    List<TrackPoint> trackPoints = database.getTrackPoints(mTrack.getTrackGuid());
                                    // Activities are looked up for the whole trip, so any activity
                                    // on the trip keeps every one of its tracks. A track is
                                    // dropped only when it has no points, the trip has no
                                    // activities, the track has no waypoints, and the track is not
                                    // flagged for upload.
                                    List<TrackActivity> trackActivities = database.getTrackActivitiesForTrip(login.getUserGuid(), mTrip.getTripGuid());
                                    List<Waypoint> waypointList = database.getWaypointsForTrack(mTrack.getTrackGuid());

                                    if (trackPoints.isEmpty() && trackActivities.isEmpty() && waypointList.isEmpty()) {
                                        if (!mTrack.getUploadToSQL()) {
                                            database.deleteTrackActivities(mTrack.getTrackGuid());
                                            database.deleteTrackPoints(mTrack.getTrackGuid());
                                            database.deleteTrackWeather(mTrack.getTrackGuid());
                                            database.deleteTrack(mTrack.getTrackGuid());
                                        } else {
                                            deleteRoot = false;
                                            message = getString(R.string.notification_sync_remove_problem_upload, mTrip.getTripName());
                                        }
                                    } else {
                                        deleteRoot = false;
                                        message = getString(R.string.notification_sync_remove_problem_upload, mTrip.getTripName());
                                    }
                                }
                            }

                            List<Media> mediaList = database.getMediaForTrip(login.getUserGuid(), mTrip.getTripGuid(), false);
                            if (mediaList != null && !mediaList.isEmpty()) {
                                // ignore is true only for the first media item in the list. That
                                // item is kept if its guid equals the trip's media guid, while a
                                // later match is deleted like any other.
                                boolean ignore = true;

                                for (Media mMedia : mediaList) {
                                    List<MediaToTripPerson> mediaToTripPersonList = database.getMediaToTripPersonsForMedia(mMedia.getMediaGuid());
                                    List<Waypoint> waypointList = database.getWaypointsForMedia(mMedia.getMediaGuid());

                                    if (mediaToTripPersonList.isEmpty() && waypointList.isEmpty()) {
                                        // Media is dropped only with no links, no waypoints and no
                                        // upload flag. A null trip media guid never matches, so
                                        // the first item is deletable too in that case.
                                        if (!mMedia.getUploadToSQL() && (!mMedia.getMediaGuid().equals(mediaGuid) || !ignore)) {
                                            // Database rows go first, then the file and thumbnail.
                                            // A missing or zero-length file is left alone, and a
                                            // failed delete is only logged.
                                            database.deleteMediaExif(mMedia.getMediaGuid());
                                            database.deleteMediaToTripPersons(mMedia.getMediaGuid());

                                            database.deleteMediaData(mMedia.getMediaGuid());

                                            if (!TextUtils.isEmpty(mMedia.getPath())) {
                                                File mMediaFile = new File(mMedia.getPath());

                                                if (mMediaFile.exists() && mMediaFile.length() > 0) {
                                                    if (!mMediaFile.delete()) {
                                                        Logger.log(logTag, "Unable to delete local media file");
                                                    }
                                                }
                                            }

                                            if (!TextUtils.isEmpty(mMedia.getThumbnailPath())) {
                                                File mMediaFile = new File(mMedia.getThumbnailPath());

                                                if (mMediaFile.exists() && mMediaFile.length() > 0) {
                                                    if (!mMediaFile.delete()) {
                                                        Logger.log(logTag, "Unable to delete local media thumbnail");
                                                    }
                                                }
                                            }
                                        } else {
                                            deleteRoot = false;
                                            message = getString(R.string.notification_sync_remove_problem_upload, mTrip.getTripName());
                                        }
                                    } else {
                                        deleteRoot = false;
                                        message = getString(R.string.notification_sync_remove_problem_upload, mTrip.getTripName());
                                    }

                                    ignore = false;
                                }
                            }

                            // deleteRoot stays true only when nothing above had to be kept; the
                            // entry is then flagged for upload with a fresh date, and a removal
                            // notice is shown.
                            if (deleteRoot) {
                                mLocalSync.setLocalSyncEnabled(false);
                                mLocalSync.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                                mLocalSync.setUploadToSQL(true);

                                database.updateLocalSync(mLocalSync);
                                message = getString(R.string.notification_sync_remove, mTrip.getTripName());
                                showStatus(message, tripNumber);

                                status = true;
                            } else if (!TextUtils.isEmpty(message)) {
                                // When deleteRoot is false, message holds the problem text set for
                                // this entry.
                                showStatus(message, tripNumber);
                                status = true;
                            }
                            // tripNumber counts processed entries and serves as the id of each
                            // status notification.
                            tripNumber++;
                        } else {
                            // Scanning a trip's entries stops at the first one that is enabled or
                            // not flagged; entries after it are not examined.
                            break;
                        }
                    }
                }
            }

            if (status) {
                syncedCount++;
            }
        }
    }

    /**
     * Schedules the next run with an execution window of 1200 to 3600 seconds, that is 20 to 60
     * minutes out, under a fixed tag. The network constraint follows the wifi-only setting. The
     * power constraint is added only when the power setting is on.
     */
    private void scheduleNextJob() {
        boolean useUnmeteredNetwork = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, useUnmeteredNetwork stays false whatever the setting says.
        if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
            // The setting defaults to the wifi value, so an unset preference counts as wifi-only.
            boolean wifiSetting = context.getString(R.string.settings_value_sync_data_wifi).equals(SettingsPrefs.getStringSetting(context, R.string.settings_sync_data_key, context.getString(R.string.settings_value_sync_data_wifi)));

            // constraint 1 when sync is limited to wifi, whatever network is active now, otherwise constraint 2
            useUnmeteredNetwork = wifiSetting;
        }

        boolean mPowerConnected = SettingsPrefs.getBooleanSetting(context, R.string.settings_sync_power_key, false);
        Bundle extras = new Bundle();

        // The action of this run is copied into the next job, so a recurring job started with an
        // action keeps running with it.
        if (action != null) {
            extras.putString("edu.evralix.android.apps.traveler.extra.ACTION", action);
        }

        // Because of the fixed tag and replace-current, each call replaces the pending job under
        // that tag rather than adding another. The job is recurring, and retries follow the
        // default exponential strategy.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job.Builder builder = dispatcher.newJobBuilder().setService(SyncDataService.class)
                .setTag("edu.evralix.android.apps.traveler.job.SYNC_DATA_SERVICE")
                .setTrigger(Trigger.executionWindow(1200, 3600))
                .setRecurring(true)
                .setLifetime(2)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .addConstraint(useUnmeteredNetwork ? 1 : 2)
                .setExtras(extras);

        if (mPowerConnected) {
            builder.addConstraint(4);
        }

        // Schedule the Job with the dispatcher
        Job myJob = builder.build();
        // mustSchedule throws when the dispatcher cannot schedule the job, and that exception is
        // not caught here.
        dispatcher.mustSchedule(myJob);
    }

    /**
     * Starts a new SyncTask only when a sync is due, the device is online, auto sync is allowed,
     * no track is being recorded, and no earlier task is unfinished.
     */
    private void startSyncIfNeeded() {
        long trackIdCheck = SettingsPrefs.getLongSetting(context, R.string.recording_path_id_key);
        // A recording path id other than -1 means a recording is in progress, which blocks the
        // sync.
        boolean hasTrackRecording = trackIdCheck != -1;

        long lastCheckTime = PreferenceUtils.getLongPreference(context, "pref_sync_check", 0L);
        // The frequency setting is parsed from a string and added to a millisecond time, so it is
        // read as milliseconds. A non-numeric value throws NumberFormatException out of
        // onStartJob.
        long mServerFreq = Long.parseLong(SettingsPrefs.getStringSetting(context, R.string.settings_sync_frequency_key, "0"));

        boolean autoSyncAllowed = SettingsPrefs.getBooleanSetting(context, R.string.settings_sync_enabled_key, true);

        if (action != null) {
            // SYNC_NOW and SYNC_PREVIEW make the sync due at once, and SYNC_MEDIA_NOW also
            // overrides a disabled auto-sync setting. None of them bypasses the network, recording
            // or running-task checks.
            if (action.equals(AppConstants.Action.SYNC_NOW.getValue()) || action.equals(AppConstants.Action.SYNC_PREVIEW.getValue())) {
                lastCheckTime = 0L;
                mServerFreq = 0L;
            } else if(action.equals(AppConstants.Action.SYNC_MEDIA_NOW.getValue())) {
                lastCheckTime = 0L;
                mServerFreq = 0L;
                autoSyncAllowed = true;
            }
        }
        // For example, with the last check at 1,000,000 and a frequency of 3,600,000, the sync is
        // due once the current time passes 4,600,000. With both values zero, any positive time is
        // due.
        boolean mNeedsSync = lastCheckTime + mServerFreq < DateTimeUtils.currentUtcMillis();

        if (mNeedsSync && SystemUtils.isNetworkConnected(context) && autoSyncAllowed && !hasTrackRecording && (currentTask == null || currentTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            currentTask = new SyncTask();
            // The thread pool executor lets this task run beside other AsyncTasks instead of
            // waiting behind them on the serial executor.
            currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * Uploads every exif record that getExifForTrip returns for each of the user's trips. On a
     * false result the record's upload flag is cleared and its updated date stamped. The step
     * shows no progress and does not add to syncedCount.
     */
    private void markInvalidExif() {
        List<Trip> tripList = database.getTrips(login.getUserGuid(), false);

        if (tripList != null && !tripList.isEmpty()) {
            for (Trip mTrip : tripList) {
                List<Exif> exifList = database.getExifForTrip(login.getUserGuid(), mTrip.getTripGuid());

                if (exifList != null && !exifList.isEmpty()) {
                    for (Exif exif : exifList) {
                        if (!ExifService.uploadExif(httpClient, login.getLoginGuid(), exif, isBsuUser)) {
                            exif.setUploadToSQL(false);
                            exif.setUpdatedDate(DateTimeUtils.currentUtcMillis());

                            database.updateExif(exif);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uploads each trip's local sync entries one by one, with progress. A false result stamps the
     * entry's updated date, and clears its upload flag only when syncUserGuid is non-empty. A true
     * result is counted in uploadedCount. status turns true for any item processed, so this step
     * counts in syncedCount whenever any entry exists.
     */
    private void uploadLocalSyncs() {
        List<Trip> tripList = database.getTrips(login.getUserGuid(), false);
        boolean status = false;

        if (tripList != null && !tripList.isEmpty()) {
            for (Trip mTrip : tripList) {
                List<LocalSync> localSyncList = database.getLocalSyncs(login.getUserGuid(), mTrip.getTripGuid());

                if (localSyncList != null && !localSyncList.isEmpty()) {
                    int count = 1;
                    int uploadedCount = 0;

                    for (LocalSync mLocalSync : localSyncList) {
                        showProgress(getString(R.string.notification_sync_upload, count, localSyncList.size(), getString(R.string.notification_item_local_sync)), localSyncList.size(), count);
                        boolean hasUploadedFile = LocalSyncService.uploadLocalSync(httpClient, login.getLoginGuid(), syncUserGuid, mLocalSync, isBsuUser);

                        if (!hasUploadedFile) {
                            if (!TextUtils.isEmpty(syncUserGuid)) {
                                mLocalSync.setUploadToSQL(false);
                            }
                            mLocalSync.setUpdatedDate(DateTimeUtils.currentUtcMillis());

                            database.updateLocalSync(mLocalSync);
                        } else {
                            uploadedCount++;
                        }

                        count++;
                        status = true;
                    }
                    // Undoes the final increment so count equals the list size. For example, 3
                    // entries with 1 true result give completion arguments 2 and 1.
                    count--;

                    showProgress(getString(R.string.notification_sync_upload_completed, count - uploadedCount, getString(R.string.notification_item_local_sync), uploadedCount), 0, 0);
                }
            }
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Uploads each trip's media in two passes: records through putMedia, then files through
     * uploadMedia for items that have a path. In the record pass, a false result clears the flag
     * only for media without a path, so media with files stay flagged until the file pass. In the
     * file pass, hasUploadedFile stays false for a deleted item or a missing or empty file, so
     * those items get their flag cleared without any file upload.
     */
    private void uploadMedia() {
        List<Trip> tripList = database.getTrips(login.getUserGuid(), false);
        boolean status = false;

        if (tripList != null && !tripList.isEmpty()) {
            for (Trip mTrip : tripList) {
                List<Media> mediaList = database.getMediaForTrip(login.getUserGuid(), mTrip.getTripGuid(), true);

                if (!mediaList.isEmpty()) {
                    int count = 1;
                    int uploadedCount = 0;

                    for (Media mMedia : mediaList) {
                        showProgress(getString(R.string.notification_sync_upload, count, mediaList.size(), getString(R.string.notification_item_media_items)), mediaList.size(), count);
                        boolean hasUploadedFile = MediaService.putMedia(httpClient, login.getLoginGuid(), mMedia, isBsuUser);

                        if (!hasUploadedFile) {
                            if (TextUtils.isEmpty(mMedia.getPath())) {
                                mMedia.setUploadToSQL(false);
                                mMedia.setUpdatedDate(DateTimeUtils.currentUtcMillis());

                                database.updateMedia(mMedia, true);
                            }
                        } else {
                            uploadedCount++;
                        }
                        count++;
                        status = true;
                    }
                    count--;

                    showProgress(getString(R.string.notification_sync_upload_completed, count - uploadedCount, getString(R.string.notification_item_media_items), uploadedCount), 0, 0);

                    // fileCount sizes the progress bar for the second pass; for example, 5 media
                    // with 3 paths show 1 of 3 through 3 of 3.
                    int fileCount = 0;
                    for (Media mMedia : mediaList) {
                        if (!TextUtils.isEmpty(mMedia.getPath())) {
                            fileCount++;
                        }
                    }

                    count = 1;
                    uploadedCount = 0;
                    for (Media mMedia : mediaList) {
                        if (!TextUtils.isEmpty(mMedia.getPath())) {
                            showProgress(getString(R.string.notification_sync_upload_media, mMedia.getMediaTitle(), count, fileCount), fileCount, count);
                            boolean hasUploadedFile = false;

                            if (!mMedia.getDeleted()) {
                                File mMediaFile = new File(mMedia.getPath());

                                if (mMediaFile.exists() && mMediaFile.length() > 0) {
                                    hasUploadedFile = MediaService.uploadMedia(httpClient, login.getLoginGuid(), mMedia, false, isBsuUser);
                                }
                                Logger.log("***> media upload", mMedia.getMediaGuid() + "|" + hasUploadedFile);

                                // SPD detection is a substring test on the path for the SPD
                                // extension value.
                                boolean isSpdSketchFile = mMedia.getMediaTypeId() == AppConstants.ResourceType.SKETCH.getValue() && mMedia.getPath().contains(AppConstants.FileExtension.SPD.getValue());

                                // Thumbnails are uploaded for video, and for sketches stored as
                                // SPD files, only when the thumbnail file exists and is non-empty;
                                // the result does not affect the flag.
                                if (!TextUtils.isEmpty(mMedia.getThumbnailPath()) && (mMedia.getMediaTypeId() == AppConstants.ResourceType.VIDEO.getValue() || isSpdSketchFile)) {
                                    File mThumbnailFile = new File(mMedia.getThumbnailPath());

                                    if (mThumbnailFile.exists() && mThumbnailFile.length() > 0) {
                                        MediaService.uploadMedia(httpClient, login.getLoginGuid(), mMedia, true, isBsuUser);
                                    }
                                }
                            }

                            if (!hasUploadedFile) {
                                mMedia.setUploadToSQL(false);
                                mMedia.setUpdatedDate(DateTimeUtils.currentUtcMillis());

                                database.updateMedia(mMedia, true);
                            } else {
                                uploadedCount++;
                            }
                            count++;
                            status = true;
                        }
                    }
                    count--;

                    showProgress(getString(R.string.notification_sync_upload_completed, count - uploadedCount, getString(R.string.notification_item_files), uploadedCount), 0, 0);
                }
            }
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Uploads each trip's media-to-trip-person links with the same counting as uploadLocalSyncs,
     * but clears the flag on every false result.
     */
    private void uploadSharedMediaItems() {
        List<Trip> tripList = database.getTrips(login.getUserGuid(), false);
        boolean status = false;

        if (tripList != null && !tripList.isEmpty()) {
            for (Trip mTrip : tripList) {
                List<MediaToTripPerson> mediaToTripPersonList = database.getMediaToTripPersonsForTrip(login.getUserGuid(), mTrip.getTripGuid(), true);

                if (mediaToTripPersonList != null && !mediaToTripPersonList.isEmpty()) {
                    int count = 1;
                    int uploadedCount = 0;

                    for (MediaToTripPerson personToTripPerson : mediaToTripPersonList) {
                        showProgress(getString(R.string.notification_sync_upload, count, mediaToTripPersonList.size(), getString(R.string.notification_item_shared_media_items)), mediaToTripPersonList.size(), count);
                        boolean hasUploadedFile = MediaTripPersonService.putMediaTripPerson(httpClient, login.getLoginGuid(), personToTripPerson, isBsuUser);

                        if (!hasUploadedFile) {
                            personToTripPerson.setUploadToSQL(false);
                            personToTripPerson.setUpdatedDate(DateTimeUtils.currentUtcMillis());

                            database.updateMediaToTripPerson(personToTripPerson, true);
                        } else {
                            uploadedCount++;
                        }
                        count++;
                        status = true;
                    }
                    count--;

                    showProgress(getString(R.string.notification_sync_upload_completed, count - uploadedCount, getString(R.string.notification_item_shared_media_items), uploadedCount), 0, 0);
                }
            }
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Uploads the user's pending notifications as one list rather than per trip, clearing the flag
     * and stamping the date on a false result.
     */
    private void uploadNotifications() {
        List<edu.evralix.android.apps.traveler.objects.Notification> notificationList = database.getNotificationsToUpload(login.getUserGuid());
        boolean status = false;

        if (notificationList != null && !notificationList.isEmpty()) {
            int count = 1;
            int uploadedCount = 0;

            for (edu.evralix.android.apps.traveler.objects.Notification mNotification : notificationList) {
                showProgress(getString(R.string.notification_sync_upload, count, notificationList.size(), getString(R.string.notification_item_notifications)), notificationList.size(), count);
                boolean hasUploadedFile = NotificationApi.putNotification(httpClient, login.getLoginGuid(), mNotification, isBsuUser);

                if (!hasUploadedFile) {
                    mNotification.setUploadToSQL(false);
                    mNotification.setUpdatedDate(DateTimeUtils.currentUtcMillis());

                    database.updateNotification(mNotification, true);
                } else {
                    uploadedCount++;
                }
                count++;
                status = true;
            }
            count--;

            showProgress(getString(R.string.notification_sync_upload_completed, count - uploadedCount, getString(R.string.notification_item_notifications), uploadedCount), 0, 0);
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Uploads pending shared tracks without the shared http client. On a false result the row is
     * updated through raw SQL on its _id instead of through the content store, clearing
     * st_upload_to_sql and setting st_updated_date to now.
     */
    private void uploadSharedTracks() {
        List<SharedTrack> sharedTrackList = database.getSharedTracksToUpload(login.getUserGuid());
        boolean status = false;

        if (sharedTrackList != null && !sharedTrackList.isEmpty()) {
            int count = 1;
            int uploadedCount = 0;

            for (SharedTrack sharedTrack : sharedTrackList) {
                showProgress(getString(R.string.notification_sync_upload, count, sharedTrackList.size(), getString(R.string.notification_item_imported_paths)), sharedTrackList.size(), count);
                boolean hasUploadedFile = SharedTrackService.putSharedTrack(login.getLoginGuid(), syncUserGuid, sharedTrack, isBsuUser);

                if (!hasUploadedFile) {
                    // Only numbers, the current time and the row id, are concatenated into the
                    // statement.
                    String updateStatement = "update sharedTrack set st_upload_to_sql = 0, st_updated_date = " + DateTimeUtils.currentUtcMillis() + " where _id=" + sharedTrack.getId();

                    TravelerContentProvider.tryExecSql(updateStatement);
                } else {
                    uploadedCount++;
                }
                count++;
                status = true;
            }
            count--;

            showProgress(getString(R.string.notification_sync_upload_completed, count - uploadedCount, getString(R.string.notification_item_imported_paths), uploadedCount), 0, 0);
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Uploads the trips returned with the true flag argument as a single list, not per trip. There
     * is no count-- step here; count - 1 gives the same list size in the completion message.
     */
    private void uploadTrips() {
        List<Trip> tripList = database.getTrips(login.getUserGuid(), true);
        boolean status = false;

        if (tripList != null && !tripList.isEmpty()) {
            int count = 1;
            int uploadedCount = 0;

            for (Trip mTrip : tripList) {
                showProgress(getString(R.string.notification_sync_upload, count, tripList.size(), getString(R.string.notification_item_trips)), tripList.size(), count);
                boolean hasUploadedFile = TripUploader.uploadTrip(httpClient, login.getLoginGuid(), mTrip, isBsuUser);

                if (!hasUploadedFile) {
                    mTrip.setUploadToSQL(false);
                    mTrip.setUpdatedDate(DateTimeUtils.currentUtcMillis());

                    database.updateTrip(mTrip, true);
                } else {
                    uploadedCount++;
                }
                count++;
                status = true;
            }

            showProgress(getString(R.string.notification_sync_upload_completed, count - 1 - uploadedCount, getString(R.string.notification_item_trips), uploadedCount), 0, 0);
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Uploads the trip-person links returned with the true flag argument, trip by trip, clearing
     * the flag and stamping the date on a false result.
     */
    private void uploadTripToPersons() {
        List<Trip> tripList = database.getTrips(login.getUserGuid(), false);
        boolean status = false;

        if (tripList != null && !tripList.isEmpty()) {
            for (Trip mTrip : tripList) {
                List<TripToPerson> tripToPersons = database.getTripToPersonsForTrip(login.getUserGuid(), mTrip.getTripGuid(), true);

                if (!tripToPersons.isEmpty()) {
                    int count = 1;
                    int uploadedCount = 0;

                    for (TripToPerson mTripToPerson : tripToPersons) {
                        showProgress(getString(R.string.notification_sync_upload, count, tripToPersons.size(), getString(R.string.notification_item_travelers)), tripToPersons.size(), count);
                        boolean hasUploadedFile = TripPersonUploader.uploadTripToPerson(httpClient, login.getLoginGuid(), mTripToPerson, isBsuUser);

                        if (!hasUploadedFile) {
                            mTripToPerson.setUploadToSQL(false);
                            mTripToPerson.setUpdatedDate(DateTimeUtils.currentUtcMillis());

                            database.updateTripToPerson(mTripToPerson);
                        } else {
                            uploadedCount++;
                        }
                        count++;
                        status = true;
                    }
                    count--;

                    showProgress(getString(R.string.notification_sync_upload_completed, count - uploadedCount, getString(R.string.notification_item_travelers), uploadedCount), 0, 0);
                }
            }
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Uploads each pending track record and, when that call returns false, its geo file through
     * ensureTrackFileUploaded. The flag is cleared only when both calls return false. A true
     * result from either call counts in uploadedCount and leaves the track flagged. sync() runs
     * this step only when no recording is active and the paused setting is true.
     */
    private void uploadTracks() {
        List<Track> trackList = database.getTracksForUser(login.getUserGuid(), true);
        boolean status = false;

        if (trackList != null && !trackList.isEmpty()) {
            int count = 1;
            int uploadedCount = 0;

            for (Track mTrack : trackList) {
                showProgress(getString(R.string.notification_sync_upload, count, trackList.size(), getString(R.string.notification_item_paths)), trackList.size(), count);
                boolean hasUploadedTrack = TrackService.uploadTrack(httpClient, login.getLoginGuid(), mTrack, isBsuUser);

                if (!hasUploadedTrack) {
                    boolean hasUploadedFile = ensureTrackFileUploaded(mTrack.getTrackGuid());

                    if (!hasUploadedFile) {
                        mTrack.setUploadToSQL(false);
                        mTrack.setUpdatedDate(DateTimeUtils.currentUtcMillis());

                        database.updateTrack(mTrack, true);
                    } else {
                        uploadedCount++;
                    }
                } else {
                    uploadedCount++;
                }
                count++;
                status = true;
            }
            count--;

            showProgress(getString(R.string.notification_sync_upload_completed, count - uploadedCount, getString(R.string.notification_item_paths), uploadedCount), 0, 0);
        }

        if (status) {
            syncedCount++;
        }
    }

    private void uploadTrackActivities() {
        List<TrackActivity> trackActivityList = database.getTrackActivitiesToUpload(login.getUserGuid());
        boolean status = false;

        if (trackActivityList != null && !trackActivityList.isEmpty()) {
            int count = 1;
            int uploadedCount = 0;

            for (TrackActivity mTrackActivity : trackActivityList) {
                showProgress(getString(R.string.notification_sync_upload, count, trackActivityList.size(), getString(R.string.notification_item_path_activities)), trackActivityList.size(), count);
                boolean hasUploadedFile = TrackActivityApi.uploadTrackActivity(httpClient, login.getLoginGuid(), mTrackActivity, isBsuUser);

                if (!hasUploadedFile) {
                    mTrackActivity.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                    mTrackActivity.setUploadToSQL(false);

                    database.updateTrackActivity(mTrackActivity, false);
                } else {
                    uploadedCount++;
                }
                count++;
                status = true;
            }
            count--;

            showProgress(getString(R.string.notification_sync_upload_completed, count - uploadedCount, getString(R.string.notification_item_path_activities), uploadedCount), 0, 0);
        }

        if (status) {
            syncedCount++;
        }
    }

    private void uploadTrackWeather() {
        List<TrackWeather> trackWeatherList = database.getTrackWeatherToUpload(login.getUserGuid());
        boolean status = false;

        if (trackWeatherList != null && !trackWeatherList.isEmpty()) {
            int count = 1;
            int uploadedCount = 0;

            for (TrackWeather weather : trackWeatherList) {
                showProgress(getString(R.string.notification_sync_upload, count, trackWeatherList.size(), getString(R.string.notification_item_path_weather)), trackWeatherList.size(), count);
                boolean hasUploadedFile = TrackWeatherService.uploadTrackWeather(httpClient, login.getLoginGuid(), weather, isBsuUser);

                if (!hasUploadedFile) {
                    weather.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                    weather.setUploadToSQL(false);

                    database.updateTrackWeather(weather);
                } else {
                    uploadedCount++;
                }
                count++;
                status = true;
            }
            count--;

            showProgress(getString(R.string.notification_sync_upload_completed, count - uploadedCount, getString(R.string.notification_item_path_weather), uploadedCount), 0, 0);
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Returns false once the track's geo file is uploaded, and true when the upload fails or there
     * is no local geo file yet (the track then stays flagged). After the upload the local points
     * are deleted, since the file holds them.
     */
    private boolean ensureTrackFileUploaded(String trackGuid) {
        File trackFile = PathUtils.getGeoFile(trackGuid);
        boolean isComplete = true;

        if (trackFile != null && trackFile.exists()) {
            isComplete = TrackUploader.uploadTrackFile(httpClient, login.getLoginGuid(), trackGuid, trackFile.getPath(), isBsuUser);

            // Local points are deleted only on a false result from the file upload, and a track
            // with no geo file on disk leaves its points alone.
            if (!isComplete) {
                database.deleteTrackPoints(trackGuid);
            }
        }

        return isComplete;
    }

    /**
     * For each flagged track, uploads every waypoint that getWaypointsForTrack returns; that query
     * takes no upload-flag argument. A false result clears the waypoint's flag and stamps its
     * date.
     */
    private void uploadWaypointsForTracks() {
        List<Track> tracks = database.getTracksForUser(login.getUserGuid(), true);
        boolean status = false;

        if (tracks != null && !tracks.isEmpty()) {

            for (Track mTrack : tracks) {
                List<Waypoint> waypointList = database.getWaypointsForTrack(mTrack.getTrackGuid());

                if (waypointList != null && !waypointList.isEmpty()) {
                    int count = 1;
                    int uploadedCount = 0;

                    for (Waypoint mWaypoint : waypointList) {
                        showProgress(getString(R.string.notification_sync_upload, count, waypointList.size(), getString(R.string.notification_item_map_markers)), waypointList.size(), count);
                        boolean hasUploadedFile = WaypointService.uploadWaypoint(httpClient, login.getLoginGuid(), mWaypoint, isBsuUser);

                        if (!hasUploadedFile) {
                            mWaypoint.setUploadToSQL(false);
                            mWaypoint.setUpdatedDate(DateTimeUtils.currentUtcMillis());

                            database.updateWaypoint(mWaypoint, true);
                        } else {
                            uploadedCount++;
                        }
                        count++;
                        status = true;
                    }
                    count--;

                    showProgress(getString(R.string.notification_sync_upload_completed, count - uploadedCount, getString(R.string.notification_item_map_markers), uploadedCount), 0, 0);
                }
            }
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Uploads the waypoints returned per trip with the true flag argument. It runs under the same
     * cancellation check as uploadWaypointsForTracks, so a cancel between the two does not stop
     * it.
     */
    private void uploadWaypointsForTrips() {
        List<Trip> tripList = database.getTrips(login.getUserGuid(), false);
        boolean status = false;

        if (tripList != null && !tripList.isEmpty()) {
            for (Trip mTrip : tripList) {
                List<Waypoint> waypointList = database.getWaypointsForTrip(login.getUserGuid(), mTrip.getTripGuid(), true);

                if (!waypointList.isEmpty()) {
                    int count = 1;
                    int uploadedCount = 0;

                    for (Waypoint mWaypoint : waypointList) {
                        showProgress(getString(R.string.notification_sync_upload, count, waypointList.size(), getString(R.string.notification_item_map_markers)), waypointList.size(), count);
                        boolean hasUploadedFile = WaypointService.uploadWaypoint(httpClient, login.getLoginGuid(), mWaypoint, isBsuUser);

                        if (!hasUploadedFile) {
                            mWaypoint.setUploadToSQL(false);
                            mWaypoint.setUpdatedDate(DateTimeUtils.currentUtcMillis());

                            database.updateWaypoint(mWaypoint, true);
                        } else {
                            uploadedCount++;
                        }
                        count++;
                        status = true;
                    }
                    count--;

                    showProgress(getString(R.string.notification_sync_upload_completed, count - uploadedCount, getString(R.string.notification_item_map_markers), uploadedCount), 0, 0);
                }
            }
        }

        if (status) {
            syncedCount++;
        }
    }

    /**
     * Background task that runs one whole sync. It holds no state of its own and works through the
     * outer service's fields. Normal completion goes through finishWithBroadcast and cancellation
     * through finishSync; both reschedule and finish the job.
     */
    private class SyncTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return sync(params);
        }

        @Override
        protected void onCancelled(Void aVoid) {
            // A cancelled task skips the new-items broadcast but still records the run and
            // schedules the next one.
            finishSync(aVoid);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishWithBroadcast(aVoid);
        }

        /**
         * Runs the steps for the current action, in order, on the background thread. Most steps
         * are checked against isCancelled() beforehand, so a cancel takes effect at the next step
         * boundary, not inside a step. An exception escaping a step ends the run and writes ERROR
         * to the sync status preference, which finishWithBroadcast then overwrites with DONE.
         */
        protected Void sync(Void... params) {
            // if no sd card, return
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // Returning early still reaches onPostExecute, so the status is set to DONE and
                // the next job is scheduled even when nothing ran.
                return null;
            }

            // The status preference guards against overlapping runs beyond the static currentTask
            // check. A run that finds IN_PROGRESS stops here, and its own completion callback then
            // writes DONE.
            long sync_status = PreferenceUtils.getLongPreference(context, "pref_sync_status", 0L);
            // skip if a sync is already in progress
            if (sync_status == AppConstants.TaskStatus.IN_PROGRESS.getValue()) {
                return null;
            }

            try {
                PreferenceUtils.setLongPreference(context, "pref_sync_status", AppConstants.TaskStatus.IN_PROGRESS.getValue());

                if (login != null && !isCancelled()) {
                    if (SystemUtils.isNetworkConnected(context) && !isCancelled()) {
                        // The default directories are created before any download writes files
                        // into them.
                        FileUtils.createDefaultDirectories();
                        // set http timeouts
                        OkHttpClient.Builder builder = new OkHttpClient.Builder();
                        // Each connect, write and read phase of a request may take up to three
                        // minutes. The client is stored in the field that every step reads.
                        builder.connectTimeout(3, TimeUnit.MINUTES).writeTimeout(3, TimeUnit.MINUTES).readTimeout(3, TimeUnit.MINUTES);

                        httpClient = builder.build();

                        // SYNC_MEDIA_NOW runs only the media download. No start notification is
                        // built in this branch, so progress shows only if a builder was left from
                        // an earlier run on this instance.
                        if (action != null && action.equals(AppConstants.Action.SYNC_MEDIA_NOW.getValue())) {
                            downloadMedia();
                        } else if (action != null && action.equals(AppConstants.Action.SYNC_PREVIEW.getValue())) {
                            // SYNC_PREVIEW runs only the four preview downloads, with no
                            // notification and no change to syncedCount.
                            if (!isCancelled()) {
                                downloadPreviewTrips();
                            }

                            if (!isCancelled()) {
                                downloadPreviewMedia();
                            }

                            if (!isCancelled()) {
                                downloadPreviewTracks();
                            }

                            if (!isCancelled()) {
                                downloadPreviewTrackPoints();
                            }
                        } else {
                            // In a full sync the builder is rebuilt before each phase so its icon
                            // matches: 10 before downloads and 20 before uploads.
                            showStartNotification(10);

                            // download purchases
                            if (!isCancelled()) {
                                downloadPersonsToPurchase();
                            }

                            showStartNotification(20);

                            if (!isCancelled()) {
                                // Local sync changes are uploaded before the server's local syncs
                                // are downloaded.
                                uploadLocalSyncs();
                            }

                            showStartNotification(10);

                            if (!isCancelled()) {
                                downloadLocalSyncs();
                            }

                            showStartNotification(20);

                            if (!isCancelled()) {
                                markInvalidExif();
                            }

                            if (!isCancelled()) {
                                uploadMedia();
                            }

                            if (!isCancelled()) {
                                uploadSharedMediaItems();
                            }

                            if (!isCancelled()) {
                                uploadWaypointsForTracks();
                                uploadWaypointsForTrips();
                            }

                            if (!isCancelled()) {
                                uploadTripToPersons();
                            }

                            if (!isCancelled()) {
                                uploadTrips();
                            }

                            if (!isCancelled()) {
                                uploadSharedTracks();
                            }

                            // Track uploads are skipped while a recording is active or when the
                            // paused setting is false; unlike its neighbours, this step has no
                            // cancellation check.
                            long trackIdCheck = SettingsPrefs.getLongSetting(context, R.string.recording_path_id_key);
                            boolean isPaused = SettingsPrefs.getBooleanSetting(context, R.string.recording_path_paused_key, true);

                            if (trackIdCheck == -1L && isPaused) {
                                uploadTracks();
                            }

                            if (!isCancelled()) {
                                uploadTrackActivities();
                            }

                            if (!isCancelled()) {
                                uploadTrackWeather();
                            }

                            if (!isCancelled()) {
                                uploadNotifications();
                            }

                            // Connectivity is checked again, so if the network dropped during the
                            // uploads, every download step and the cleanup are skipped.
                            boolean hasInternet = SystemUtils.isNetworkConnected(context);

                            if (hasInternet && !isCancelled()) {
                                showStartNotification(10);

                                if (!isCancelled()) {
                                    // Trips come before downloadTripToPersons because that step
                                    // only stores links for trips already present.
                                    downloadTrips();
                                }

                                if (!isCancelled()) {
                                    downloadTripToPersons();
                                }

                                if (!isCancelled()) {
                                    downloadTracks();
                                }

                                if (!isCancelled()) {
                                    downloadTrackActivities();
                                }

                                if (!isCancelled()) {
                                    downloadTrackWeather();
                                }

                                if (!isCancelled()) {
                                    downloadExif();
                                }

                                if (!isCancelled()) {
                                    downloadMedia();
                                }

                                if (!isCancelled()) {
                                    downloadNotifications();
                                }

                                if (!isCancelled()) {
                                    downloadWaypoints();
                                }

                                if (!isCancelled()) {
                                    downloadPersonsToPurchase();
                                }

                                if (!isCancelled()) {
                                    downloadPreviewTrips();
                                }

                                if (!isCancelled()) {
                                    downloadPreviewMedia();
                                }

                                if (!isCancelled()) {
                                    downloadPreviewTracks();
                                }

                                if (!isCancelled()) {
                                    downloadPreviewTrackPoints();
                                }

                                if (!isCancelled()) {
                                    // The cleanup of disabled local syncs runs last, after all
                                    // downloads.
                                    removeDisabledLocalSyncs();
                                }

                                // The completion message appears only if some step of this run
                                // processed an item.
                                if (syncedCount > 0) {
                                    showProgress(getString(R.string.notification_sync_completed), 0, 0);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                PreferenceUtils.setLongPreference(context, "pref_sync_status", AppConstants.TaskStatus.ERROR.getValue());
            }
            return null;
        }

        /**
         * Writes DONE and stamps pref_sync_check with now, which startSyncIfNeeded uses as the
         * start of the next due interval. It then schedules the next job and releases the service.
         */
        protected void finishSync(Void result) {
            PreferenceUtils.setLongPreference(context, "pref_sync_status", AppConstants.TaskStatus.DONE.getValue());
            PreferenceUtils.setLongPreference(context, "pref_sync_check", DateTimeUtils.currentUtcMillis());

            // setup next job
            scheduleNextJob();

            // Tells the system it is OK to destroy the service
            stopSelf();
            // false tells the dispatcher that this job needs no reschedule; the next run comes
            // from the job just scheduled.
            jobFinished(syncJob, false);
        }

        /**
         * On normal completion, sends the app's notification broadcast only when a local sync or
         * notification download changed something, then does the same bookkeeping as finishSync.
         */
        protected void finishWithBroadcast(Void result) {
            if (newItemCount > 0) {
                Intent intent = new Intent();
                intent.setAction("edu.evralix.android.apps.traveler.NOTIFICATION");
                context.sendBroadcast(intent);
            }

            PreferenceUtils.setLongPreference(context, "pref_sync_status", AppConstants.TaskStatus.DONE.getValue());
            PreferenceUtils.setLongPreference(context, "pref_sync_check", DateTimeUtils.currentUtcMillis());

            // setup next job
            scheduleNextJob();

            // Tells the system it is OK to destroy the service
            stopSelf();
            jobFinished(syncJob, false);
        }
    }
}
