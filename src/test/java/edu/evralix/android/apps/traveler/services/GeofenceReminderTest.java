/*
 * Checks that a geofence enter transition on a tour place posts a reminder with directions, call
 * and website actions. The place is added to the backend data and a fence referencing it is stored
 * locally. A transition naming the fence's row id is delivered to the receiver, and the queued job
 * service is run on the same intent. The notification's title, summary and three action intents
 * are then checked.
 */
package edu.evralix.android.apps.traveler.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.SimpleGeofence;
import edu.evralix.android.apps.traveler.receivers.GeofenceTransitionsBroadcastReceiver;
import edu.evralix.android.apps.traveler.util.AppConstants;

/** J34: a geofence transition on a tour place posts the location reminder with its actions. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceReminderTest {

    @Test
    public void enteringATourPlacesFencePostsItsReminder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestApp.signIn(app, "user-j34");
        // The place's coordinates, phone and website are the values the reminder's actions are
        // built from.
        TestApp.add("tourPlaces", JsonParser.parseString("{placeGuid: 'p34', placeName: 'Clock Tower', latitude: 41.9,"
                + " longitude: 12.5, phone: '555-0134', website: 'http://clock.example', organizationGuid: 'o34',"
                + " media: {url: ''}, category: {categoryGuid: 'c34'}}").getAsJsonObject());
        // The fence as an organization's home stores it for a place (TourOrganizationActivity).
        SimpleGeofence fence = new SimpleGeofence();
        // The fence points at the place by its guid and is typed as a tour place, which lets the
        // reminder find the place's details.
        fence.setPlaceReference("p34");
        fence.setTypeId(AppConstants.ResourceType.TOUR_PLACE.getValue());
        fence.setSimpleGeofenceGuid("sg-p34");
        fence.setLatitude(41.9);
        fence.setLongitude(12.5);
        fence.setRadius(100f);
        fence.setName("Clock Tower");
        // insertGeofence returns the new row's URI; its last segment is the row id, which is the
        // id the transition reports.
        long id = Long.parseLong(PathFixture.store().insertGeofence(fence).getLastPathSegment());

        // The transition as the geofencing stand-in reports it to the fences' PendingIntent.
        ArrayList<String> ids = new ArrayList<>();
        ids.add(Long.toString(id));
        // The transition type and triggering ids go under the extras keys the location library
        // reads.
        Intent transition = new Intent(app, GeofenceTransitionsBroadcastReceiver.class)
                .putExtra("com.google.android.gms.location.EXTRA_TRANSITION", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra("com.google.android.gms.location.EXTRA_TRIGGERING_IDS", ids);
        new GeofenceTransitionsBroadcastReceiver().onReceive(app, transition);

        // The receiver hands the work to the job service; the work then runs as the job would.
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // The receiver only schedules work, so the first pending job must name the geofence job
        // service.
        assertEquals(GeofenceTransitionsJobIntentService.class.getName(), jobs.get(0).getService().getClassName());
        // The same transition intent is handed to the job service, which posts the reminder.
        Robolectric.buildService(GeofenceTransitionsJobIntentService.class).create().get().onHandleWork(transition);

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        Notification reminder = posted.get(0);
        assertEquals("Location reminder", reminder.extras.getString(Notification.EXTRA_TITLE));
        // The summary joins the transition kind with the fence's name.
        assertEquals("Geofence transition entered: Clock Tower", String.valueOf(reminder.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)));
        assertEquals(3, reminder.actions.length);
        // The three actions come in order: directions to the place's latitude and longitude, a
        // dial of its phone, then its website.
        assertEquals("http://maps.google.com/maps?daddr=41.9,12.5",
                shadowOf(reminder.actions[0].actionIntent).getSavedIntent().getDataString());
        assertEquals("tel:555-0134", shadowOf(reminder.actions[1].actionIntent).getSavedIntent().getDataString());
        assertEquals("http://clock.example", shadowOf(reminder.actions[2].actionIntent).getSavedIntent().getDataString());
    }
}
