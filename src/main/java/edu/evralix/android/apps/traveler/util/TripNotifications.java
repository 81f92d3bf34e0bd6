/*
 * Builds and posts the trip-started system notification and queues in-app notification rows.
 * showTripStartedNotification finds the signed-in user's link to the trip and picks a banner photo
 * and date text. It then adds record, pause, resume or stop actions based on the recording
 * settings in SettingsPrefs, plus view and wearable actions, and posts the result under the
 * PATH_RECORDING job value. InsertNotificationTask runs on a background thread and writes a
 * rate-app or cloud-sync notification row through ContentQueries.
 */
package edu.evralix.android.apps.traveler.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Device;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.receivers.AddMarkerBroadcastReceiver;
import edu.evralix.android.apps.traveler.receivers.ControlRecordingBroadcastReceiver;
import edu.evralix.android.apps.traveler.ui.HomeActivity;
import edu.evralix.android.apps.traveler.ui.TripListActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

public class TripNotifications {

    /**
     * Shows a notification that a trip has started
     *
     * @param tripGuid The related Trip Guid
     * @param context  The current context
     */
    public static void showTripStartedNotification(String tripGuid, final Context context) {
        ContentQueries queries = ContentQueries.ContentStoreProvider.get(context);

        // An empty or null guid ends the call before anything is queried or shown.
        if (TextUtils.isEmpty(tripGuid)) {
            return;
        }

        Login login = LoginProvider.getLogin(context);
        Device device = ViewUtils.getDevice(context);

        // The trip is reached through the signed-in user's trip-to-person link. Its trip and media
        // objects are dereferenced below, and the link's guids go into every action intent.
        TripToPerson ttp = queries.getTripToPersonByUserAndTrip(login.getUserGuid(), tripGuid, false);

        // If this user has no link to the trip, no notification is shown.
        if (ttp == null) {
            return;
        }

        // addParentStack adds the manifest parent chain of HomeActivity, not HomeActivity itself,
        // and then the trip list. The trip screen is pushed later, so Back from it returns through
        // the list.
        Intent upIntent = new Intent(context, TripListActivity.class);

        // Setup Navigation for 'Up' Button
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(upIntent);

        // Get a trip photo if there isn't a trip banner image
        if (TextUtils.isEmpty(ttp.trip.media.getPath())) {
            // When the trip has no banner path, the first trip photo listed for the user replaces
            // ttp.trip.media on this object. The image checks below then see that photo's path;
            // nothing is saved here.
            List<MediaToTripPerson> mobjects = queries.listMediaOfType(login.getUserGuid(), AppConstants.ResourceType.PHOTO.getValue(), ttp.getTripGuid());
            if (mobjects != null && !mobjects.isEmpty()) {
                ttp.trip.media = mobjects.get(0).media;
            }
        }
        // Build content message
        String contentText = "";

        // A start date of -1 or below means none, and the text stays empty. The end date is
        // appended only when it is set and differs, giving "Start - End".
        if (ttp.trip.getStartDate() > -1) {
            contentText = DateTimeUtils.formatDate(ttp.trip.getStartDate(), "MMM d, yyyy");

            if (ttp.trip.getEndDate() > -1 && ttp.trip.getEndDate() != ttp.trip.getStartDate()) {
                contentText += " - " + DateTimeUtils.formatDate(ttp.trip.getEndDate(), "MMM d, yyyy");
            }
        }

        // The resource bitmaps below are kept whenever the trip still has no photo path after the
        // fallback above.
        Resources resources = context.getResources();
        // Default background image
        Bitmap background = BitmapFactory.decodeResource(resources, R.drawable.bg_trip_list);

        // Default large icon
        Bitmap notificationLarge = BitmapFactory.decodeResource(resources, R.drawable.ic_notification_trip);

        // Use trip photo if trip has one
        if (!TextUtils.isEmpty(ttp.trip.media.getPath())) {
            String photo = ttp.trip.media.getPath();
            // Both bitmaps come from the same file; the large-icon call also passes 100 to
            // MediaUtils.loadBitmap.
            background = MediaUtils.loadBitmap(context, Uri.fromFile(new File(photo)));
            notificationLarge = MediaUtils.loadBitmap(context, Uri.fromFile(new File(photo)), 100);
        }

        // Build and issue the notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, AppConstants.JobType.PATH_RECORDING.getString())
                        .setDefaults(4);

        // The builder's channel id is the PATH_RECORDING job type string. On SDK 21 and later the
        // trip icon is the small icon, an accent colour is set and no large icon is used. Earlier
        // versions show the trip photo as the large icon, use a different small icon and use the
        // resource icon when expanded.
        if (SystemUtils.isSdkAtLeast21()) {
            mBuilder
                    .setContentTitle(ttp.trip.getTripName())
                    .setContentText(contentText)
                    .setTicker(ttp.trip.getTripName() + " has started")
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification_trip)
                    .setWhen(DateTimeUtils.currentUtcMillis())
                    .setColor(ContextCompat.getColor(context, R.color.theme_accent_3))
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(background)
                            .setSummaryText(contentText)
                            .setBigContentTitle(ttp.trip.getTripName()));
        } else {
            mBuilder
                    .setContentTitle(ttp.trip.getTripName())
                    .setContentText(contentText)
                    .setTicker(ttp.trip.getTripName() + " has started")
                    .setLargeIcon(notificationLarge)
                    .setSmallIcon(R.drawable.ic_traveler_notification)
                    .setAutoCancel(true)
                    .setWhen(DateTimeUtils.currentUtcMillis())
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(background)
                            .setSummaryText(contentText)
                            .setBigContentTitle(ttp.trip.getTripName())
                            .bigLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_notification_trip)));
        }

        // Build the Recording Actions
        boolean isRecording = SettingsPrefs.getLongSetting(context, R.string.recording_path_id_key) != -1;
        // A stored recording path id means a recording exists, since getLongSetting returns -1
        // when the key is missing or unreadable. A missing paused key counts as paused.
        boolean paused      = SettingsPrefs.getBooleanSetting(context, R.string.recording_path_paused_key, true);

        // Actions are added only when the link's trip guid equals the requested guid. Otherwise
        // the notification carries text and images but no actions.
        if (tripGuid.equals(ttp.getTripGuid())) {
            /// Recording Actions
            int icon         = R.drawable.ic_notification_action_record;
            // The default state is the record icon and label with START_NEW_TRACK, used when
            // nothing is recording. Recording and paused keeps the icon and label but switches to
            // RESUME_CURRENT_TRACK. Recording and running switches all three to pause.
            int strId        = R.string.notification_action_record_path;
            String controlAction = "edu.evralix.android.apps.traveler.START_NEW_TRACK";

            // Start/Pause/Resume Action
            if (isRecording) {
                if (paused) {
                    controlAction    = "edu.evralix.android.apps.traveler.RESUME_CURRENT_TRACK";
                } else {
                    icon             = R.drawable.ic_notification_action_pause;
                    strId            = R.string.notification_action_pause_path;
                    controlAction    = "edu.evralix.android.apps.traveler.PAUSE_CURRENT_TRACK";
                }

                // Create pending intent for ACTION_STOP
                Intent stopActionIntent = TravelerIntents.createActivityIntent(context, ControlRecordingBroadcastReceiver.class);
                // Stop is added to the builder before the control action, so the phone shows Stop,
                // then the control action, then View.
                stopActionIntent.setAction("edu.evralix.android.apps.traveler.END_CURRENT_TRACK");
                stopActionIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", ttp.getTripGuid());
                stopActionIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID", ttp.getTripToPersonGuid());

                // Every broadcast PendingIntent here uses request code 0 with FLAG_UPDATE_CURRENT.
                // The system matches intents on action, component, data and categories but not
                // extras. An equal intent therefore reuses the earlier PendingIntent, and the
                // latest guids replace its old extras.
                PendingIntent stopActionPendingIntent = PendingIntent.getBroadcast(context, 0,
                        stopActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Action: Stop
                mBuilder.addAction(
                        R.drawable.ic_notification_action_stop,
                        context.getString(R.string.notification_action_stop_path),
                        stopActionPendingIntent);
            }

            // Create pending intent for ACTION_START, ACTION_PAUSE, or ACTION_RESUME
            Intent controlActionRecordIntent = TravelerIntents
                    .createActivityIntent(context, ControlRecordingBroadcastReceiver.class);
            // The stop and control intents set different actions, so their PendingIntents stay
            // distinct despite the shared request code.
            controlActionRecordIntent.setAction(controlAction);
            controlActionRecordIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", ttp.getTripGuid());
            controlActionRecordIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID", ttp.getTripToPersonGuid());

            PendingIntent controlActionRecordPendingIntent = PendingIntent.getBroadcast(context, 0,
                    controlActionRecordIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Create a current status action
            mBuilder.addAction(icon, context.getString(strId), controlActionRecordPendingIntent);

            /// Trip Name and Date Actions
            // Create an explicit intent for an Activity in your app
            Intent tripIntent;

            // Ten-inch tablets open the multi-pane trip screen; other devices open the single-pane
            // one.
            if (device.getIs10InchTablet())
                tripIntent = TravelerIntents.createActivityIntent(context, TripMultiPaneActivity.class);
            else
                tripIntent = TravelerIntents.createActivityIntent(context, TripActivity.class);

            tripIntent.putExtra("pref_title", ttp.trip.getTripName());
            tripIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", ttp.getTripGuid());
            tripIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID", ttp.getTripToPersonGuid());
            // Tells the trip screen that it was launched from ScreenId.NotificationUtils.
            tripIntent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", AppConstants.ScreenId.NotificationUtils);

            // Add the intent, which inflates the back stack
            stackBuilder.addNextIntent(tripIntent);
            // The PendingIntent covers the whole stack, so tapping View recreates the parent
            // chain, the trip list and the trip screen together.
            PendingIntent tripPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            // Action: View
            mBuilder.addAction(
                    R.drawable.ic_notification_action_info,
                    context.getString(R.string.notification_action_view_trip),
                    tripPendingIntent);

            // Wearable actions need SDK 18 or later. The watch shows these instead of the phone
            // actions, in the order: control, Stop (only while recording), marker, View.
            if (SystemUtils.isSdkAtLeast18()) {
                /// Android wear Actions
                // Create a WearableExtender to add functionality for wearables
                NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
                wearableExtender.setStartScrollBottom(false);
                wearableExtender.setContentIntentAvailableOffline(false);

                // Add Wear: Start/Pause
                int wearIcon = R.drawable.ic_wear_notification_action_record;
                int wearMsg  = R.string.notification_action_record_path;

                // Unlike the phone action, only a running recording shows pause here. A paused
                // recording shows the record icon and label, while the shared PendingIntent still
                // resumes.
                if (isRecording && !paused) {
                    wearIcon = R.drawable.ic_wear_notification_action_pause;
                    wearMsg  = R.string.notification_action_pause_path;
                }

                // Reuses the phone's control PendingIntent, so watch and phone fire the same
                // start, pause or resume broadcast.
                wearableExtender.addAction(new NotificationCompat.Action.Builder(
                                wearIcon,
                                context.getString(wearMsg),
                                controlActionRecordPendingIntent
                        ).build());

                // Add Wear: Stop Action
                if (isRecording) {
                    // Built with a plain Intent constructor rather than TravelerIntents, but with
                    // the same receiver, action and extras as the phone Stop intent.
                    Intent wearStopActionIntent = new Intent(context, ControlRecordingBroadcastReceiver.class);
                    wearStopActionIntent.setAction("edu.evralix.android.apps.traveler.END_CURRENT_TRACK");
                    wearStopActionIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", ttp.getTripGuid());
                    wearStopActionIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID", ttp.getTripToPersonGuid());
                    PendingIntent wearStopActionPendingIntent = PendingIntent.getBroadcast(context, 0,
                            wearStopActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    wearableExtender.addAction(new NotificationCompat.Action.Builder(
                                    R.drawable.ic_wear_notification_action_stop,
                                    context.getString(R.string.notification_action_stop_path),
                                    wearStopActionPendingIntent)
                                    .build());
                }

                // Add Wear: Marker Action
                Intent markerActionIntent = TravelerIntents
                        .createActivityIntent(context, AddMarkerBroadcastReceiver.class);
                // The marker intent carries only the trip-to-person guid and sets no action.
                markerActionIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID", ttp.getTripToPersonGuid());
                PendingIntent markerActionPendingIntent = PendingIntent.getBroadcast(context, 0,
                        markerActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                wearableExtender.addAction(new NotificationCompat.Action.Builder(
                                R.drawable.ic_wear_notification_action_marker,
                                context.getString(R.string.notification_action_add_marker),
                                markerActionPendingIntent)
                                .build());

                // Add Wear: View Trip Action to Wear
                wearableExtender.addAction(new NotificationCompat.Action.Builder(
                                R.drawable.ic_wear_notification_action_info,
                                context.getString(R.string.notification_action_view_trip),
                                tripPendingIntent)
                                .build());

                // Set the wearableExtender on the main builder
                mBuilder.extend(wearableExtender);
            }
        }

        // The job id allows the notification to be updated later on.
        if (SystemUtils.isSdkAtLeast26()) {
            // From SDK 26 NotificationHelper posts the builder; earlier versions build and notify
            // directly. Both paths receive the PATH_RECORDING job value. On the direct path,
            // notify with an existing id replaces the notification already shown.
            NotificationHelper mNotificationHelper = new NotificationHelper(context);

            mNotificationHelper.showNotification(AppConstants.JobType.PATH_RECORDING.getValue(), mBuilder);
        } else {
            Notification mNotification = mBuilder.build();

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // If the service lookup returns null, nothing is posted and no error is raised.
            if (mNotificationManager != null)
                mNotificationManager.notify(AppConstants.JobType.PATH_RECORDING.getValue(), mNotification);
        }
    }

    /**
     * Inserts an in-app notification of the given type for the user.
     */
    public static class InsertNotificationTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Holds the context weakly so a pending task does not keep it alive; get() can return null
         * once the context is collected.
         */
        private WeakReference<Context> contextRef;
        private String userGuid;
        private AppConstants.ResourceType notificationType;

        public InsertNotificationTask(Context context, String userGuid, AppConstants.ResourceType notificationType) {
            contextRef            = new WeakReference<>(context);
            this.userGuid         = userGuid;
            this.notificationType = notificationType;
        }

        /**
         * Always returns 0. Every exit returns 0, and the catch below prints any exception,
         * including one caused by a cleared context reference, before falling through.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                if (contextRef == null) {
                    return 0;
                }

                ContentQueries queries = ContentQueries.ContentStoreProvider.get(contextRef.get());

                String notificationGuid;

                // Only RATE_APP and IAP_CLOUD_SYNC insert anything; other types leave the switch
                // without writing.
                switch (notificationType) {
                    case RATE_APP:
                        // Only run once, no recurring messages
                        if (SettingsPrefs.getBooleanSetting(contextRef.get(), R.string.rate_app_key, false)) {
                            return 0;
                        }

                        // Need at least three trips
                        if (queries.getTracksForUser(userGuid, false).size() < 3) {
                            // The count is the size of the getTracksForUser list. With fewer than
                            // three entries nothing is inserted and the flag stays unset, so a
                            // later run checks again.
                            return 0;
                        }

                        // Generate a guid
                        notificationGuid = UUID.randomUUID().toString();

                        // Need to add a notification for App Rating
                        edu.evralix.android.apps.traveler.objects.Notification notification = new edu.evralix.android.apps.traveler.objects.Notification();
                        // One random guid fills the notification, group, media, trip and
                        // trip-to-person fields, so all five share a single value.
                        notification.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        notification.setMediaGuid(notificationGuid);
                        notification.setMediaTypeId(AppConstants.ResourceType.RATE_APP.getValue());
                        notification.setMessageBody(contextRef.get().getString(R.string.notification_question_help_message));
                        notification.setNotificationCount(1);
                        notification.setNotificationGroupGuid(notificationGuid);
                        notification.setNotificationGuid(notificationGuid);
                        notification.setNotificationTypeId(AppConstants.ResourceType.RATE_APP.getValue());
                        notification.setSentDate(DateTimeUtils.currentUtcMillis());
                        notification.setSentDateTimeZone(DateTimeUtils.getDefaultZone().getID());
                        notification.setTripGuid(notificationGuid);
                        notification.setTripToPersonGuid(notificationGuid);
                        notification.setUploadToSQL(true);
                        notification.setUserGuid(userGuid);

                        // The once-flag is set only after the insert returns. If the insert
                        // throws, the flag stays false and a later run tries again.
                        queries.insertNotification(notification);

                        // Mark that the notification has been sent
                        SettingsPrefs.setBooleanSetting(contextRef.get(), R.string.rate_app_key, true);
                        break;
                    case IAP_CLOUD_SYNC:
                        // Generate a guid
                        notificationGuid = UUID.randomUUID().toString();

                        // Add notification to inform user that they need to purchase IAP in order to sync data to the cloud
                        notification = new edu.evralix.android.apps.traveler.objects.Notification();
                        // Unlike RATE_APP, no flag or track count gates this case and no sent-date
                        // time zone is set, so each run inserts another row.
                        notification.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        notification.setMediaGuid(notificationGuid);
                        notification.setMediaTypeId(AppConstants.ResourceType.IAP_CLOUD_SYNC.getValue());
                        notification.setMessageBody(contextRef.get().getString(R.string.notification_purchase_trip_sync_message));
                        notification.setNotificationCount(1);
                        notification.setNotificationGroupGuid(notificationGuid);
                        notification.setNotificationGuid(notificationGuid);
                        notification.setNotificationTypeId(AppConstants.ResourceType.IAP_CLOUD_SYNC.getValue());
                        notification.setSentDate(DateTimeUtils.currentUtcMillis());
                        notification.setTripGuid(notificationGuid);
                        notification.setTripToPersonGuid(notificationGuid);
                        notification.setUploadToSQL(true);
                        notification.setUserGuid(userGuid);

                        queries.insertNotification(notification);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return 0;
        }
    }
}
