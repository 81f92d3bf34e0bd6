/*
 * Robolectric tests of the intro tutorials. Setup signs in and grants the storage permissions. The
 * first test sets the initial_login preference, launches the home screen as the launcher does,
 * expects the welcome screen, steps it with four Next clicks and then Done, and expects the trip
 * list with the welcome finishing. The second opens explore twice from the trip list: the first
 * time through the tour, skipped, the second time straight to the organization list.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

/** J3: the intro tutorials: the welcome after the first login, the explore tour before the first explore. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestApp.signIn(app, "u-welcome");
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
    }

    @Test
    public void welcomeAfterFirstLoginEndsInTheTripList() {
        // This preference makes the home screen route to the welcome screen instead of the trip
        // list.
        PreferenceUtils.setBooleanPreference(app, "initial_login", true);
        Robolectric.buildActivity(HomeActivity.class, StartRoutingTest.launcherIntent()).setup();
        Intent welcome = StartRoutingTest.awaitStarted(app);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        Button next = (Button) activity.findViewById(R.id.button_next_done);
        // Four Next clicks, each followed by idling the main looper so posted work runs before the
        // label is checked again; the fifth label must read Done.
        for (int i = 0; i < 4; i++) {
            assertEquals("Next", next.getText().toString());
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Done", next.getText().toString());
        next.performClick();

        assertEquals(TripListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exploreTourComesOnceBeforeTheOrganizationList() {
        Activity list = Robolectric.buildActivity(TripListActivity.class,
                TravelerIntents.createActivityIntent(app, TripListActivity.class)).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_explore);
        Intent tour = shadowOf(app).getNextStartedActivity();
        assertEquals(TourWelcomeActivity.class.getName(), tour.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(TourWelcomeActivity.class, tour).setup().get();
        // Skipping the tour goes on to the organization list.
        activity.findViewById(R.id.button_skip).performClick();
        assertEquals(TourOrganizationListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The second explore opens the organization list directly, so the tour is shown once.
        shadowOf(list).clickMenuItem(R.id.menu_explore);
        assertEquals(TourOrganizationListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
