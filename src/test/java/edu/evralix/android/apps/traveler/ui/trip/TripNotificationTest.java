/*
 * Checks the daily trip notification end to end: scheduling its job, running it, and following the
 * posted notification's record action. One owner has two stored trips, one that ended long ago and
 * a one-day trip dated now, and the job must choose the current one. The test calls onStartJob on
 * a service it builds itself. It then waits in awaitNotification, because the work posts from a
 * worker thread, and reads the notification's phone and wear actions. pendingServices turns the
 * scheduler's pending jobs into service class names for the checks before and after.
 */
package edu.evralix.android.apps.traveler.ui.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.firebase.jobdispatcher.JobParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.receivers.AddMarkerBroadcastReceiver;
import edu.evralix.android.apps.traveler.receivers.ControlRecordingBroadcastReceiver;
import edu.evralix.android.apps.traveler.services.NotificationService;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

@RunWith(RobolectricTestRunner.class)
public class TripNotificationTest {

    @Test
    public void dailyJobPostsTheNotificationOfAOneDayTripTodayWithItsActions() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A trip of last year, listed first, and a one-day trip today, its dates at this time of day.
        Trip past = TripData.ownTrip(app, "user-j28", "trip-j28-0", "ttp-j28-0", "Last year");
        // 86,400,000 ms is one day, so the past trip ran from 400 to 390 days ago.
        past.setStartDate(System.currentTimeMillis() - 400 * 86_400_000L);
        past.setEndDate(System.currentTimeMillis() - 390 * 86_400_000L);
        PathFixture.store().updateTrip(past, false);
        Trip today = TripData.trip("trip-j28-1", "user-j28", "Road north");
        // Start and end both at the current time make a one-day trip for today.
        today.setStartDate(System.currentTimeMillis());
        today.setEndDate(System.currentTimeMillis());
        PathFixture.store().updateTrip(today, false);
        // Today's trip gets an owner membership with guid ttp-j28-1, which the record action must
        // carry.
        TripData.member("ttp-j28-1", "trip-j28-1", "user-j28", AppConstants.ResourceType.OWNER);

        // A saved trip schedules the job (TripEditActivity); the scheduler runs it.
        TravelerIntents.scheduleNotificationService(app);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling must leave a pending job whose service is NotificationService.
        assertTrue(pendingServices(scheduler).contains(NotificationService.class.getName()));
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // The job parameters give the notification job's tag and an empty extras bundle.
        service.onStartJob(new JobParameters() {
            @Override public String getTag() { return "edu.evralix.android.apps.traveler.job.NOTIFICATION_SERVICE"; }
            @Override public Bundle getExtras() { return new Bundle(); }
        });
        Notification posted = awaitNotification(app);

        assertEquals("Road north", posted.extras.getString(Notification.EXTRA_TITLE));
        // The job must also store a positive pref_trip_notification value after posting.
        assertTrue(PreferenceUtils.getLongPreference(app, "pref_trip_notification", 0) > 0);
        // Record reaches the recording control receiver, the wear marker action the marker receiver.
        Intent record = shadowOf(posted.actions[0].actionIntent).getSavedIntent();
        assertEquals(ControlRecordingBroadcastReceiver.class.getName(), record.getComponent().getClassName());
        assertEquals("edu.evralix.android.apps.traveler.START_NEW_TRACK", record.getAction());
        // The record action targets today's trip's membership, not the past trip's, which is how
        // the test sees which trip the job chose.
        assertEquals("ttp-j28-1", record.getStringExtra(TestApp.EXTRA + "TRIP_TO_PERSON_GUID"));
        List<String> wearTargets = new ArrayList<>();
        // Wear actions are read through WearableExtender, and their target classes are collected
        // so the failure message lists them all.
        for (NotificationCompat.Action action : new NotificationCompat.WearableExtender(posted).getActions()) {
            wearTargets.add(String.valueOf(shadowOf(action.getActionIntent()).getSavedIntent().getComponent()));
        }
        assertTrue(wearTargets.toString(), wearTargets.toString().contains(AddMarkerBroadcastReceiver.class.getName()));
        // Sending the record action must make the control receiver schedule
        // ControlRecordingJobIntentService, which shows up as a pending job once the main looper
        // has run.
        posted.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(pendingServices(scheduler).toString(),
                pendingServices(scheduler).contains("edu.evralix.android.apps.traveler.services.ControlRecordingJobIntentService"));
    }

    private static List<String> pendingServices(JobScheduler scheduler) {
        List<String> services = new ArrayList<>();
        // There is one entry per pending job, so a service scheduled twice appears twice.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            services.add(job.getService().getClassName());
        }
        return services;
    }

    /** The job's task reads the trips on a worker thread and posts from there. */
    private static Notification awaitNotification(Context app) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the value of PATH_RECORDING as its id; the wait also
        // requires the preference to be set, so the check after posting does not race that write.
        TestApp.waitUntil(() -> shadowOf(manager).getNotification(AppConstants.JobType.PATH_RECORDING.getValue()) != null
                && PreferenceUtils.getLongPreference(app, "pref_trip_notification", 0) > 0);
        return shadowOf(manager).getNotification(AppConstants.JobType.PATH_RECORDING.getValue());
    }
}
