/*
 * Gathers static helpers that turn app requests into Android intents or background jobs. They open
 * the add and edit screens for audio, notes, photos, sketches and videos, build share and
 * invitation intents, ask the media scanner to index a file, hand weather requests to
 * WeatherService, and schedule services through Firebase JobDispatcher with the Google Play
 * driver. The screen-opening methods get their intents from createActivityIntent, so each intent
 * carries its flags. Extras travel under fixed string keys, which the receiver must read with the
 * same string and type. Every scheduled job is triggered immediately, subject to its constraints;
 * it replaces a pending job with the same tag and retries with exponential backoff.
 */
package edu.evralix.android.apps.traveler.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.android.gms.appinvite.AppInviteInvitation;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.TripReportFormatter;
import edu.evralix.android.apps.traveler.io.file.TrackFileFormat;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackPoint;
import edu.evralix.android.apps.traveler.services.FitSyncService;
import edu.evralix.android.apps.traveler.services.ImportCameraService;
import edu.evralix.android.apps.traveler.services.NotificationService;
import edu.evralix.android.apps.traveler.services.RemoveTempFilesService;
import edu.evralix.android.apps.traveler.services.SyncDataService;
import edu.evralix.android.apps.traveler.services.WeatherService;
import edu.evralix.android.apps.traveler.ui.AudioEditActivity;
import edu.evralix.android.apps.traveler.ui.NoteEditActivity;
import edu.evralix.android.apps.traveler.ui.PhotoAddActivity;
import edu.evralix.android.apps.traveler.ui.PhotoEditActivity;
import edu.evralix.android.apps.traveler.ui.SketchEditActivity;
import edu.evralix.android.apps.traveler.ui.VideoAddActivity;
import edu.evralix.android.apps.traveler.ui.VideoEditActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TravelerIntents {

    /**
     * Opens the audio editor for a new recording. The media type is fixed to AUDIO, and a null
     * screenId or action leaves that extra out entirely.
     */
    public static void startNewAudioActivity(Activity activity, AppConstants.ScreenId screenId, AppConstants.Action action) {
        Intent intent = createActivityIntent(activity, AudioEditActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", AppConstants.ResourceType.AUDIO.getValue());
        if (screenId != null) {
            intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", screenId);
        }
        if (action != null) {
            intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", action);
        }
        activity.startActivity(intent);
    }

    /**
     * Opens an existing audio item. Unlike the new-item path, SOURCE is put even when screenId is
     * null, ACTION is always LOAD_MEDIA, and the media type comes from the caller instead of being
     * fixed.
     */
    public static void startEditAudioActivity(Activity activity, AppConstants.ScreenId screenId, String mediaGuid, long mediaTypeId, String tripGuid) {
        Intent intent = createActivityIntent(activity, AudioEditActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", mediaTypeId);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", tripGuid);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", screenId);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOAD_MEDIA);
        activity.startActivity(intent);
    }

    /**
     * Broadcasts a scan request with a file: URI built from the path, so the system media scanner
     * can index that one file. Nothing here checks that the file exists.
     */
    public static void scanMediaFile(Context context, String filePath) {
        Intent scanFileIntent = new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(filePath);
        Uri uri = Uri.fromFile(file);
        scanFileIntent.setData(uri);
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * Follows the same pattern as startNewAudioActivity, with the media type fixed to TEXT_NOTE.
     */
    public static void startNewNoteActivity(Activity activity, AppConstants.ScreenId screenId, AppConstants.Action action) {
        Intent intent = createActivityIntent(activity, NoteEditActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", AppConstants.ResourceType.TEXT_NOTE.getValue());
        if (screenId != null) {
            intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", screenId);
        }
        if (action != null) {
            intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", action);
        }
        activity.startActivity(intent);
    }

    public static void startEditNoteActivity(Activity activity, AppConstants.ScreenId screenId, String mediaGuid, long mediaTypeId, String tripGuid) {
        Intent intent = createActivityIntent(activity, NoteEditActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", mediaTypeId);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", tripGuid);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", screenId);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOAD_MEDIA);
        activity.startActivity(intent);
    }

    /**
     * Unlike the other add methods, this one sets no media type, and it puts ACTION even when it
     * is null.
     */
    public static void startAddPhotoActivity(Activity activity, AppConstants.ScreenId screenId, AppConstants.Action action) {
        Intent intent = createActivityIntent(activity, PhotoAddActivity.class);
        if (screenId != null) {
            intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", screenId);
        }
        intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", action);
        activity.startActivity(intent);
    }

    public static void startEditPhotoActivity(Activity activity, AppConstants.ScreenId screenId, String mediaGuid, long mediaTypeId, String tripGuid) {
        Intent intent = createActivityIntent(activity, PhotoEditActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", mediaTypeId);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", tripGuid);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", screenId);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOAD_MEDIA);
        activity.startActivity(intent);
    }

    public static void startNewSketchActivity(Activity activity, AppConstants.ScreenId screenId, AppConstants.Action action) {
        Intent intent = createActivityIntent(activity, SketchEditActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", AppConstants.ResourceType.SKETCH.getValue());
        if (screenId != null) {
            intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", screenId);
        }
        if (action != null) {
            intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", action);
        }
        activity.startActivity(intent);
    }

    /**
     * Three values are optional, and each is left out when it signals none: a negative
     * sketchPosition, an empty or null tripGuid, and a negative trackId. For example, trackId -1
     * with position 0 puts MEDIA_POSITION 0 but no TRACK_ID, so the editor gets whatever default
     * it reads TRACK_ID with.
     */
    public static void startEditSketchActivity(Activity activity, AppConstants.ScreenId screenId, String mediaGuid, long mediaTypeId, String tripGuid, long trackId, int sketchPosition) {
        Intent intent = createActivityIntent(activity, SketchEditActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
        if (sketchPosition >= 0) {
            intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", sketchPosition);
        }
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", mediaTypeId);
        if (!TextUtils.isEmpty(tripGuid))
            intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", tripGuid);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", screenId);
        if (trackId >= 0)
            intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", trackId);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOAD_MEDIA);
        activity.startActivity(intent);
    }

    /**
     * Follows the same pattern as the new-audio path, with the media type fixed to VIDEO, and
     * opens VideoAddActivity.
     */
    public static void startAddVideoActivity(Activity activity, AppConstants.ScreenId screenId, AppConstants.Action action) {
        Intent intent = createActivityIntent(activity, VideoAddActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", AppConstants.ResourceType.VIDEO.getValue());
        if (screenId != null) {
            intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", screenId);
        }
        if (action != null) {
            intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", action);
        }
        activity.startActivity(intent);
    }

    public static void playVideo(Activity activity, String videoPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoPath));
        intent.setDataAndType(Uri.parse(videoPath), "video/*");
        activity.startActivity(intent);
    }

    public static void startEditVideoActivity(Activity activity, AppConstants.ScreenId screenId, String mediaGuid, long mediaTypeId, String tripGuid) {
        Intent intent = createActivityIntent(activity, VideoEditActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", mediaTypeId);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", tripGuid);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", screenId);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOAD_MEDIA);
        activity.startActivity(intent);
    }

    /**
     * Schedules the fit sync only if a network is connected when the call is made. Otherwise the
     * call returns with nothing scheduled and nothing retried later. The action reaches
     * FitSyncService as its getValue() string under the ACTION key, not as the enum.
     */
    public static void scheduleFitSync(Context context, AppConstants.Action action) {
        if (SystemUtils.isNetworkConnected(context)) {
            Bundle bundle = new Bundle();
            if (action != null) {
                bundle.putString("edu.evralix.android.apps.traveler.extra.ACTION", action.getValue());
            }
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
            // mustSchedule throws when scheduling fails instead of returning a result code, so a
            // failure reaches the caller as an exception.
            dispatcher.mustSchedule(dispatcher.newJobBuilder()
                    .setService(FitSyncService.class)
                    .setTag("edu.evralix.android.apps.traveler.job.FIT_SYNC_SERVICE")
                    .setTrigger(com.firebase.jobdispatcher.Trigger.NOW)
                    .setLifetime(2)
                    .setReplaceCurrent(true)
                    .setExtras(bundle)
                    .setRetryStrategy(com.firebase.jobdispatcher.RetryStrategy.DEFAULT_EXPONENTIAL)
                    .build());
        }
    }

    /**
     * Schedules the same job as scheduleFitSync but skips the network check, and stores one int
     * under a key the caller chooses. Both methods use the same tag with setReplaceCurrent(true),
     * so calling either one replaces a pending job from the other, and only the newer extras
     * survive.
     */
    public static void scheduleFitSyncWithExtra(Context context, String extra, int action) {
        Bundle bundle = new Bundle();
        bundle.putInt(extra, action);

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(FitSyncService.class)
                .setTag("edu.evralix.android.apps.traveler.job.FIT_SYNC_SERVICE")
                .setTrigger(com.firebase.jobdispatcher.Trigger.NOW)
                .setLifetime(2)
                .setReplaceCurrent(true)
                .setExtras(bundle)
                .setRetryStrategy(com.firebase.jobdispatcher.RetryStrategy.DEFAULT_EXPONENTIAL)
                .build());
    }

    public static void scheduleImportCamera(Context context, AppConstants.Action action, boolean stopRecording, boolean clearPreference, long trackId) {
        // The preference is reset to 0 before the job is scheduled, so the reset is already stored
        // by the time the service can start.
        if (clearPreference) {
            PreferenceUtils.setLongPreference(context, "pref_import_camera_check", 0L);
        }

        Bundle bundle = new Bundle();
        // stopRecording is passed only together with an action. With a null action, the service
        // gets neither value.
        if (action != null) {
            bundle.putString("edu.evralix.android.apps.traveler.extra.ACTION", action.getValue());
            bundle.putBoolean("edu.evralix.android.apps.traveler.extra.IMPORT_CAMERA_STOP_RECORDING", stopRecording);
        }

        // The check lets -1 through, so TRACK_ID can arrive as -1. Only -2 and below leave
        // TRACK_ID out.
        if (trackId >= -1) {
            bundle.putLong("edu.evralix.android.apps.traveler.extra.TRACK_ID", trackId);
        }

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(ImportCameraService.class)
                .setTag("edu.evralix.android.apps.traveler.job.IMPORT_CAMERA_SERVICE")
                .setTrigger(com.firebase.jobdispatcher.Trigger.NOW)
                .setLifetime(2)
                .setReplaceCurrent(true)
                .setExtras(bundle)
                .setRetryStrategy(com.firebase.jobdispatcher.RetryStrategy.DEFAULT_EXPONENTIAL)
                .build());
    }

    /**
     * Schedules NotificationService with no extras and no constraints.
     */
    public static void scheduleNotificationService(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(NotificationService.class)
                .setTag("edu.evralix.android.apps.traveler.job.NOTIFICATION_SERVICE")
                .setTrigger(com.firebase.jobdispatcher.Trigger.NOW)
                .setLifetime(2)
                .setReplaceCurrent(true)
                .setRetryStrategy(com.firebase.jobdispatcher.RetryStrategy.DEFAULT_EXPONENTIAL)
                .build());
    }

    /**
     * Does the same as scheduleNotificationService, but for RemoveTempFilesService under its own
     * tag.
     */
    public static void scheduleRemoveTempFiles(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                .setService(RemoveTempFilesService.class)
                .setTag("edu.evralix.android.apps.traveler.job.REMOVE_TEMP_FILES_SERVICE")
                .setTrigger(com.firebase.jobdispatcher.Trigger.NOW)
                .setLifetime(2)
                .setReplaceCurrent(true)
                .setRetryStrategy(com.firebase.jobdispatcher.RetryStrategy.DEFAULT_EXPONENTIAL)
                .build());
    }

    public static void scheduleSyncData(Context context, AppConstants.Action action) {
        Login login = LoginProvider.getLogin(context);
        // Sync is skipped entirely, with no retry, when there is no login, no connected network,
        // or the login's GUID is empty. The login is checked for null before its GUID is read.
        if (login == null || !SystemUtils.isNetworkConnected(context) || TextUtils.isEmpty(login.getLoginGuid())) {
            return;
        }
        // For example, a stored Wi-Fi value gives true and constraint 1 below. Any other stored
        // value, a missing connectivity service, or no active network leaves it false and gives
        // constraint 2.
        boolean syncMeteredNetworks = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The setting is read only while a network is active; its type does not matter.
        if (cm != null && cm.getActiveNetworkInfo() != null) {
            String syncDataType = context.getString(R.string.settings_value_sync_data_wifi);
            String syncDataPreference = SettingsPrefs.getStringSetting(context, R.string.settings_sync_data_key, syncDataType);
            // True when the setting holds the Wi-Fi value, whatever network is active now.
            syncMeteredNetworks = context.getString(R.string.settings_value_sync_data_wifi)
                    .equals(syncDataPreference);
        }
        // The charging requirement defaults to off when the setting has never been stored.
        boolean lowerOnlyWhenCharging = SettingsPrefs.getBooleanSetting(context, R.string.settings_sync_power_key, false);
        Bundle bundle = new Bundle();
        if (action != null) {
            bundle.putString("edu.evralix.android.apps.traveler.extra.ACTION", action.getValue());
        }
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // Network constraint: 1 = unmetered (Wi-Fi) only, 2 = any network
        com.firebase.jobdispatcher.Job.Builder jobBuilder = dispatcher.newJobBuilder()
                .setService(SyncDataService.class)
                .setTag("edu.evralix.android.apps.traveler.job.SYNC_DATA_SERVICE")
                .setTrigger(com.firebase.jobdispatcher.Trigger.NOW)
                .setLifetime(2)
                .setReplaceCurrent(true)
                .setRetryStrategy(com.firebase.jobdispatcher.RetryStrategy.DEFAULT_EXPONENTIAL)
                .addConstraint(syncMeteredNetworks ? 1 : 2)
                .setExtras(bundle);
        // Constraints accumulate, so the job waits until all of them hold. With the Wi-Fi setting
        // and the charging setting both on, the job carries 1 and 4 and runs only while both are
        // met.
        if (lowerOnlyWhenCharging) {
            // Also require the device to be charging
            jobBuilder.addConstraint(4);
        }
        dispatcher.mustSchedule(jobBuilder.build());
    }

    public static Intent createShareTrackFileIntent(Context context, long trackId, String trackFilePath, TrackFileFormat trackFileFormat) {
        // The track is looked up to write a text report into the message. If no track has that id,
        // the body is formatted with an empty string and the file is still attached.
        String shareBody = "";
        Track track = ContentQueries.ContentStoreProvider.get(context).findTrackById(trackId);
        if (track != null) {
            TripReportFormatter tripReportFormatter = new TripReportFormatter(context);
            shareBody = tripReportFormatter.buildReport(track, null, null, false);

        }
        Uri uri = FileUtils.getUriForPath(context, trackFilePath);
        // The intent is returned without a chooser and without being started. The track id uses a
        // key without the extra segment that the other methods here use, so a reader must use this
        // exact string.
        return new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.content_share_path_subject))
                .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.content_value_share_path_share_file_body, shareBody))
                .putExtra("edu.evralix.android.apps.traveler.TRACK_ID", trackId)
                .setType(trackFileFormat.getMimeType());
    }

    /**
     * A bare Intent serves only as a container for extras handed to
     * WeatherService.enqueueWeatherUpdate, so it names no component. isStartPoint travels under
     * the START_RECORDING key.
     */
    public static void requestWeatherForTrackPoint(Context context, long trackId, TrackPoint trackPoint, boolean isStartPoint) {
        Intent intent = new Intent();
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", trackId);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.START_RECORDING", isStartPoint);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_POINT", trackPoint);
        WeatherService.enqueueWeatherUpdate(context, intent);
    }

    /**
     * Works like requestWeatherForTrackPoint, but the position travels as a Location under the
     * LOCATION key instead of TRACK_POINT, so a reader must look under LOCATION.
     */
    public static void requestWeatherForLocation(Context context, long trackId, Location location, boolean isStartLocation) {
        Intent intent = new Intent();
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", trackId);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.START_RECORDING", isStartLocation);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.LOCATION", location);
        WeatherService.enqueueWeatherUpdate(context, intent);
    }

    public static Intent createActivityIntent(Context context, Class<?> target) {
        try {
            // NEW_TASK lets a context that is not an Activity start the screen. CLEAR_TOP finishes
            // any activities above an existing instance of the target in that task, so the task
            // does not gain a second copy. If building the intent throws, an Intent with no
            // component is returned.
            return new Intent(context, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } catch (Exception e) {
            return new Intent();
        }
    }

    public static void shareMedia(Activity activity, String subject, String message, AppConstants.MimeType mimeType, Uri uri) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType(mimeType.getValue());
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        // Only AUDIO, VIDEO and IMAGE attach the uri as EXTRA_STREAM. Every other MIME type shares
        // just the subject and text, and the uri is ignored.
        switch (mimeType) {
            case AUDIO:
            case VIDEO:
            case IMAGE:
                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                break;
        }
        // The chooser shows the picker on every share, titled by the share picker string, instead
        // of sending straight to a remembered default app.
        activity.startActivity(Intent.createChooser(shareIntent, activity.getText(R.string.content_share_path_picker_title)));
    }

    public static Intent createTripInvitationIntent(Context context, String postId, String userGuid, String postName) {
        // The join URL serves both as the deep link and as the fallback link. postId and userGuid
        // are inserted as given, and buildDynamicLink then percent-encodes the whole URL.
        String playStoreUrl = String.format("https://www.trip-invites.example/trips/join?id=%s&user=%s", postId, userGuid);
        try {
            Uri parseUri = Uri.parse(buildDynamicLink(
                    playStoreUrl,
                    635,
                    playStoreUrl,
                    "",
                    ""));
            String message = context.getString(R.string.content_value_trip_invitation_message, postName);
            // Longer messages are cut to their first 100 chars. For example, a 130-char message
            // keeps chars 0 to 99, and one of 100 or fewer is left unchanged.
            if (message.length() > 100) {
                message = message.substring(0, 100);
            }


            return new AppInviteInvitation.IntentBuilder(context.getString(R.string.content_trip_invitation_title))
                    .setMessage(message)
                    .setDeepLink(parseUri)
                    .setCustomImage(Uri.parse("https://www.trip-invites.example/Images/traveler_icon512x512.png"))
                    .setCallToActionText(context.getString(R.string.content_trip_invitation_cta))
                    .setOtherPlatformsTargetApplication(
                            1, "YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com")
                    .build();

        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so URLEncoder is not expected to throw here.
            // If it does, the caller gets null and must handle it.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a plain ACTION_SEND for a URI and MIME type that the caller supplies. The body is
     * inserted into the share-file body string, and the intent is returned unstarted, with no
     * chooser.
     */
    public static Intent createShareFileIntent(Context context, Uri uri, String body, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.content_share_file))
                .putExtra(Intent.EXTRA_TEXT,
                        context.getString(R.string.content_value_share_file_body, body))
                .setType(mimeType);
        return intent;
    }

    // Builds a long dynamic link; ibi and ifl are not used
    private static String buildDynamicLink(String longDynamicLink, int minVersion, String fallBackLink, String ibi, String ifl) throws UnsupportedEncodingException {
        // The link and fallback values are percent-encoded, so their own "=" and "&" cannot split
        // the outer query. For example, "id=7&user=u" becomes "id%3D7%26user%3Du". The version is
        // appended unchanged.
        String rc = "https://links.trip-invites.example/?link=" + URLEncoder.encode(longDynamicLink, "UTF-8") +
                "&apn=edu.evralix.android.apps.traveler" +
                "&dfl=" + URLEncoder.encode(fallBackLink, "UTF-8") +
                "&amv=" + minVersion;
        return rc;
    }
}
