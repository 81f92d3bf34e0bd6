/*
 * Checks joining a trip from an invitation link, and the fallback when the link carries no trip.
 * The first test plays both sides through the test backend. The owner's person, trip and owner
 * membership are uploaded, and TravelerIntents builds the invitation text. Its link is handed to
 * ReferrerBroadcastReceiver as an install referrer, and the TripJoinActivity that the receiver
 * starts is built from that intent. The test then checks local rows, backend rows, the owner
 * notification and the next screen's extras. awaitStarted waits until either screen's background
 * work has started its next activity.
 */
package edu.evralix.android.apps.traveler.ui.trip;

import static edu.evralix.android.apps.traveler.TestApp.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.api.PersonService;
import edu.evralix.android.apps.traveler.api.TripPersonUploader;
import edu.evralix.android.apps.traveler.api.TripUploader;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Person;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.receivers.ReferrerBroadcastReceiver;
import edu.evralix.android.apps.traveler.ui.TripJoinActivity;
import edu.evralix.android.apps.traveler.ui.TripListActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class TripJoinActivityTest {

    @Test
    public void invitationFromTheInstallReferrerJoinsTheTripAsATraveler() {
        Context app = RuntimeEnvironment.getApplication();
        // The owner's phone has put the owner, the trip and the owner's membership on the backend.
        TestApp.backend().store().addLogin("owner-j8j-login", "user-j8own");
        OkHttpClient client = new OkHttpClient();
        Person owner = new Person();
        owner.setUserGuid("user-j8own");
        owner.setDisplayName("Trip Owner");
        PersonService.putPerson(client, "owner-j8j-login", owner);
        Trip trip = new Trip();
        trip.setTripGuid("trip-j8j");
        trip.setTripName("Fjords");
        trip.setOwnerUserGuid("user-j8own");
        // Trip and membership are uploaded with the last argument false in both calls; the
        // joiner's phone must end up with the trip, the owner and this membership in its local
        // store, as the checks after the join require.
        TripUploader.uploadTrip(client, "owner-j8j-login", trip, false);
        TripToPerson ownerLink = new TripToPerson();
        ownerLink.setTripToPersonGuid("ttp-j8own");
        ownerLink.setTripGuid("trip-j8j");
        ownerLink.setUserGuid("user-j8own");
        ownerLink.setTypeId(AppConstants.ResourceType.OWNER.getValue());
        TripPersonUploader.uploadTripToPerson(client, "owner-j8j-login", ownerLink, false);
        // The owner's invitation, as TravelerListActivity sends it.
        String text = TravelerIntents.createTripInvitationIntent(app, "trip-j8j", "ttp-j8own", "Fjords")
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        String link = text.substring(text.indexOf("https://links."));
        // its fallback, for a browser, keeps the whole join address
        assertEquals("https://www.trip-invites.example/trips/join?id=trip-j8j&user=ttp-j8own", Uri.parse(link).getQueryParameter("dfl"));

        // The invited person installs the app from it and signs in; the store hands on the referrer.
        TestApp.signIn(app, "user-j8join");
        new ReferrerBroadcastReceiver().onReceive(app,
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", Uri.encode(link)));
        // The receiver starts the join screen from the application context, so the started intent
        // is read from the application's shadow, not from an activity.
        Intent joinIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TripJoinActivity.class.getName(), joinIntent.getComponent().getClassName());
        TripJoinActivity join = Robolectric.buildActivity(TripJoinActivity.class, joinIntent).setup().get();
        // Joining runs in the background; waiting until the join screen has started its next
        // activity means the checks below see the finished work.
        Intent next = awaitStarted(join);

        ContentQueries store = PathFixture.store();
        TripToPerson mine = store.getTripToPersonByUserAndTrip("user-j8join", "trip-j8j", false);
        // The joiner is added as a traveler, not an owner, and the trip, the owner's person and
        // the owner's membership must now be in the local store.
        assertEquals(AppConstants.ResourceType.TRAVELER.getValue(), mine.getTypeId());
        assertEquals("Fjords", store.getTripByGuid("trip-j8j", false).getTripName());
        assertEquals("Trip Owner", store.getPerson("user-j8own", false).getDisplayName());
        assertNotNull(store.getTripToPersonByGuid("ttp-j8own", false));
        // The new membership must also reach the backend under the same guid.
        assertNotNull(TestApp.backend().store().get("tripperson", mine.getTripToPersonGuid()));
        // Any one notification addressed to the owner about this trip is enough; |= keeps the flag
        // once it is set.
        boolean ownerNotified = false;
        for (JsonObject n : TestApp.backend().store().all("notification")) {
            ownerNotified |= "user-j8own".equals(n.get("userGuid").getAsString())
                    && "trip-j8j".equals(n.get("tripGuid").getAsString());
        }
        assertTrue(ownerNotified);
        // The trip screen opens on the joiner's own membership.
        assertEquals(TripActivity.class.getName(), next.getComponent().getClassName());
        // The joiner's own membership guid travels in the intent extra and is also saved as the
        // preference pref_trip_to_person_guid.
        assertEquals(mine.getTripToPersonGuid(), next.getStringExtra(EXTRA + "TRIP_TO_PERSON_GUID"));
        assertEquals(mine.getTripToPersonGuid(), PreferenceUtils.getStringPreference(app, "pref_trip_to_person_guid", ""));
        assertEquals(AppConstants.Action.JOIN_TRIP, next.getSerializableExtra(EXTRA + "ACTION"));
    }

    @Test
    public void aLinkThatLostItsTripEndsInTheTripList() {
        Context app = RuntimeEnvironment.getApplication();
        TestApp.signIn(app, "user-j8join");
        // an invitation whose app link was cut off before "?id=...&user=..."
        String appLink = Uri.encode(Uri.encode("https://www.trip-invites.example/trips/join"));
        Intent open = new Intent(app, TripJoinActivity.class).setData(Uri.parse("https://links.example/?link=" + appLink));

        TripJoinActivity join = Robolectric.buildActivity(TripJoinActivity.class, open).setup().get();

        // With no id or user in the address there is no trip to join, so the screen must go to the
        // trip list instead.
        assertEquals(TripListActivity.class.getName(), awaitStarted(join).getComponent().getClassName());
    }

    /** Waits for a screen's background work to start the next activity. */
    static Intent awaitStarted(Activity activity) {
        // peekNextStartedActivity leaves the intent queued, so the second call returns the same
        // intent the wait saw.
        TestApp.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).peekNextStartedActivity();
    }
}
