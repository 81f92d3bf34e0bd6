/*
 * Registers the app's notification channels and posts notifications through the system
 * NotificationManager. Constructing the helper where SystemUtils.isSdkAtLeast26 returns true
 * creates whichever of seven channels do not exist yet, each keyed by an AppConstants.JobType
 * string, so later notifications can be posted to them. showNotification then builds a
 * caller-supplied NotificationCompat.Builder and posts it under the given id. The manager is
 * fetched once from the wrapped context and cached for all later calls.
 */
package edu.evralix.android.apps.traveler.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import edu.evralix.android.apps.traveler.R;

public class NotificationHelper extends ContextWrapper {
    /**
     * Cached system service. Read it only through getNotificationManager, which fills it on first
     * use.
     */
    private NotificationManager notificationManager;

    /**
     * The annotation only tells lint that the channel calls below target API 26. The runtime guard
     * is the isSdkAtLeast26 check, and when it is false the constructor creates no channels at
     * all.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public NotificationHelper(Context base) {
        // super(base) must run first, because getSystemService in getNotificationManager delegates
        // to the wrapped context.
        super(base);

        if (SystemUtils.isSdkAtLeast26()) {
            // A channel is created only when the system does not know its ID yet, so an existing
            // channel keeps the name it was registered with even if the string resource or locale
            // changes later. A notification must name this same ID to land in this channel.
            if (getNotificationManager().getNotificationChannel(AppConstants.JobType.GEOFENCE.getString()) == null) {
                // Every channel here uses default importance, a blue light and public lockscreen
                // visibility. They differ only in ID, name, and whether setShowBadge(true) is
                // called.
                NotificationChannel geofenceChannel = new NotificationChannel(
                        AppConstants.JobType.GEOFENCE.getString(), base.getString(R.string.notification_channel_location_reminder),
                        NotificationManager.IMPORTANCE_DEFAULT);
                geofenceChannel.setLightColor(Color.BLUE);
                geofenceChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                geofenceChannel.setShowBadge(true);
                getNotificationManager().createNotificationChannel(geofenceChannel);
            }

            // Import camera, shared media and sync data never call setShowBadge, so they keep the
            // channel's default badge setting.
            if (getNotificationManager().getNotificationChannel(AppConstants.JobType.IMPORT_CAMERA.getString()) == null) {
                NotificationChannel importCameraChannel = new NotificationChannel(
                        AppConstants.JobType.IMPORT_CAMERA.getString(), base.getString(R.string.notification_channel_camera_import),
                        NotificationManager.IMPORTANCE_DEFAULT);
                importCameraChannel.setLightColor(Color.BLUE);
                importCameraChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                getNotificationManager().createNotificationChannel(importCameraChannel);
            }

            if (getNotificationManager().getNotificationChannel(AppConstants.JobType.SHARED_MEDIA.getString()) == null) {
                NotificationChannel sharedMediaChannel = new NotificationChannel(
                        AppConstants.JobType.SHARED_MEDIA.getString(), base.getString(R.string.notification_channel_shared_media),
                        NotificationManager.IMPORTANCE_DEFAULT);
                sharedMediaChannel.setLightColor(Color.BLUE);
                sharedMediaChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                getNotificationManager().createNotificationChannel(sharedMediaChannel);
            }

            if (getNotificationManager().getNotificationChannel(AppConstants.JobType.SYNC_DATA.getString()) == null) {
                NotificationChannel syncDataChannel = new NotificationChannel(
                        AppConstants.JobType.SYNC_DATA.getString(), base.getString(R.string.notification_channel_cloud_sync),
                        NotificationManager.IMPORTANCE_DEFAULT);
                syncDataChannel.setLightColor(Color.BLUE);
                syncDataChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                getNotificationManager().createNotificationChannel(syncDataChannel);
            }

            if (getNotificationManager().getNotificationChannel(AppConstants.JobType.JOIN_TRIP.getString()) == null) {
                NotificationChannel joinTripChannel = new NotificationChannel(
                        AppConstants.JobType.JOIN_TRIP.getString(), base.getString(R.string.notification_channel_join_trip),
                        NotificationManager.IMPORTANCE_DEFAULT);
                joinTripChannel.setLightColor(Color.BLUE);
                joinTripChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                joinTripChannel.setShowBadge(true);
                getNotificationManager().createNotificationChannel(joinTripChannel);
            }

            if (getNotificationManager().getNotificationChannel(AppConstants.JobType.PATH_MEDIA_OPTIONS.getString()) == null) {
                NotificationChannel pathMediaOptionsChannel = new NotificationChannel(
                        AppConstants.JobType.PATH_MEDIA_OPTIONS.getString(), base.getString(R.string.notification_channel_path_media_options),
                        NotificationManager.IMPORTANCE_DEFAULT);
                pathMediaOptionsChannel.setLightColor(Color.BLUE);
                pathMediaOptionsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                pathMediaOptionsChannel.setShowBadge(true);
                getNotificationManager().createNotificationChannel(pathMediaOptionsChannel);
            }

            if (getNotificationManager().getNotificationChannel(AppConstants.JobType.PATH_RECORDING.getString()) == null) {
                NotificationChannel pathRecordingChannel = new NotificationChannel(
                        AppConstants.JobType.PATH_RECORDING.getString(), base.getString(R.string.notification_channel_path_recording),
                        NotificationManager.IMPORTANCE_DEFAULT);
                pathRecordingChannel.setLightColor(Color.BLUE);
                pathRecordingChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                pathRecordingChannel.setShowBadge(true);
                getNotificationManager().createNotificationChannel(pathRecordingChannel);
            }
        }
    }

    public void showNotification(int id, NotificationCompat.Builder nb) {
        // build() runs on every call, so the caller may reuse the same builder. Posting again with
        // an id that is already showing replaces that notification instead of adding a second one.
        getNotificationManager().notify(id, nb.build());
    }

    private NotificationManager getNotificationManager() {
        // The service is looked up on the first call and reused afterwards. The constructor calls
        // this many times, and only the first call does the lookup.
        if (notificationManager == null) {
            notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }
}
