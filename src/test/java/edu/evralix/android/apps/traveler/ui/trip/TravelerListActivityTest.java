/*
 * Checks that a trip owner sees every member of the trip in the traveler list, and that inviting
 * first uploads the trip before sending a join link. TripData and PathFixture store an owned trip,
 * a second person and that person's membership. The trip screen's menu then opens
 * TravelerListActivity. Tapping the invite button must push the trip and the owner's membership to
 * the test backend and clear their upload flag. Only then does it start a chooser, for a result,
 * whose text carries the encoded join link.
 */
package edu.evralix.android.apps.traveler.ui.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.Person;
import edu.evralix.android.apps.traveler.ui.TravelerListActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;

/** A tall phone, so the whole list of travelers is laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class TravelerListActivityTest {

    /**
     * The class's tall screen qualifier matters here: names() reads only laid-out rows, so a short
     * screen could leave members unseen.
     */
    @Test
    public void ownerSeesTheTravelersAndInvitesAfterTheTripIsUploaded() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TripData.ownTrip(app, "user-j8o", "trip-j8", "ttp-j8o", "Highlands");
        Person friend = new Person();
        friend.setUserGuid("user-j8f");
        friend.setDisplayName("Fellow Walker");
        friend.setEmailAddress("fellow@example.com");
        PathFixture.store().insertPerson(friend);
        // The friend is a plain traveler, while ownTrip makes the signed-in user the owner.
        TripData.member("ttp-j8f", "trip-j8", "user-j8f", ResourceType.TRAVELER);
        TripActivity trip = Robolectric.buildActivity(TripActivity.class, PathFixture.openTrip("Highlands")).setup().get();

        // The menu click only records the started intent, so the list screen is built from it on
        // the next line.
        shadowOf(trip).clickMenuItem(R.id.menu_travelers);
        TravelerListActivity list = Robolectric.buildActivity(TravelerListActivity.class,
                shadowOf(trip).getNextStartedActivity()).setup().get();
        RecyclerView travelers = (RecyclerView) list.findViewById(R.id.traveler_list);
        View invite = list.findViewById(R.id.fab_invite_traveler);
        // Waits for both names and for the invite button's listener. The button is clickable only
        // once the screen has finished loading.
        TestApp.waitUntil(() -> names(travelers).size() >= 2 && invite.hasOnClickListeners());
        List<String> names = names(travelers);
        assertTrue(names.toString(), names.contains("Test Traveler") && names.contains("Fellow Walker"));

        // The trip and the owner's membership are not on the backend yet: they go first.
        assertTrue(invite.isShown());
        // After the click, the upload runs before the share intent starts, which is why the test
        // waits on the list before reading it.
        invite.performClick();
        TripJoinActivityTest.awaitStarted(list);
        ShadowActivity.IntentForResult sent = shadowOf(list).getNextStartedActivityForResult();
        // The request code 120 identifies the invite result when it comes back to this activity.
        assertEquals(120, sent.requestCode);
        assertNotNull(TestApp.backend().store().get("trip", "trip-j8"));
        assertNotNull(TestApp.backend().store().get("tripperson", "ttp-j8o"));
        // Passing false to getTripToPersonByGuid is part of the lookup; the assertion checks that
        // the upload flag set by TripData.member is now cleared.
        assertFalse(PathFixture.store().getTripToPersonByGuid("ttp-j8o", false).getUploadToSQL());
        // The invite is wrapped as a chooser, so its text sits in the inner intent under
        // EXTRA_INTENT.
        String text = sent.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The link is checked in its Uri.encode form, so the share text must contain it already
        // encoded, with the trip guid and the owner's membership guid as parameters.
        assertTrue(text, text.contains(android.net.Uri.encode("https://www.trip-invites.example/trips/join?id=trip-j8&user=ttp-j8o")));
    }

    /**
     * Collects the shown, non-empty names of the rows laid out now. Rows without a name view,
     * hidden names and blank names are skipped, so headers or rows still loading add nothing.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (name != null && name.isShown() && name.length() > 0) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }
}
