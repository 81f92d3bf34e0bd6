/*
 * Robolectric tests of where the launcher's HomeActivity routes: signed-out users go to
 * AccountActivity for login, and signed-in users go to the trip list, which shows a trip held only
 * on the test backend. The static helpers are shared with other UI tests. launcherIntent resolves
 * the start intent from the manifest, and serverTrip puts a trip and its membership on the
 * backend. awaitStarted polls for the next started activity, and awaitTexts with collect gathers
 * visible texts until a wanted one appears.
 */
package edu.evralix.android.apps.traveler.ui;

import static edu.evralix.android.apps.traveler.TestApp.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.util.AppConstants;

/** J1: what the launcher's HomeActivity opens. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The intent the launcher starts the app with, from the manifest. */
    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager resolves the launch intent from the manifest, so a change to the
        // launcher activity shows up here; the first test checks it targets HomeActivity.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void signedOutStartOpensSignIn() {
        TestApp.backend();
        assertEquals(HomeActivity.class.getName(), launcherIntent().getComponent().getClassName());
        Activity home = Robolectric.buildActivity(HomeActivity.class, launcherIntent()).setup().get();

        // Started activities are recorded on the application's shadow and each call takes the next
        // one.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AppConstants.Action.LOGIN, next.getSerializableExtra(EXTRA + "ACTION"));
        // The sign-in screen carries an intent pointing back at HomeActivity as its FINISH_INTENT
        // extra.
        Intent finish = next.getParcelableExtra(EXTRA + "FINISH_INTENT");
        assertEquals(HomeActivity.class.getName(), finish.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void signedInStartShowsTheUsersTrips() {
        TestApp.signIn(app, "u-start");
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        // The trip exists only on the backend, so it appearing in the list shows the app fetched
        // it.
        serverTrip("u-start", "trip-start", "Alps crossing");

        Robolectric.buildActivity(HomeActivity.class, launcherIntent()).setup();
        // HomeActivity starts the list only after background work, so this polls instead of
        // reading once.
        Intent next = awaitStarted(app);
        assertEquals(TripListActivity.class.getName(), next.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(TripListActivity.class, next).setup().get();
        List<String> texts = awaitTexts(list, "Alps crossing");
        // Passing the collected texts as the message shows what was on screen when the assertion
        // fails.
        assertTrue(texts.toString(), texts.contains("Alps crossing"));
    }

    /** A trip of the user's on the server, with the user's membership. */
    static void serverTrip(String userGuid, String tripGuid, String name) {
        // Both models are stored on the test backend, under the keys "trip" and "tripperson". The
        // membership guid is "ttp-" followed by the trip guid.
        JsonObject trip = new JsonObject();
        trip.addProperty("tripGuid", tripGuid);
        trip.addProperty("tripName", name);
        trip.addProperty("ownerUserGuid", userGuid);
        trip.addProperty("updatedDate", 1767225600000L);
        TestApp.backend().store().putModel("trip", trip);
        JsonObject member = new JsonObject();
        member.addProperty("tripToPersonGuid", "ttp-" + tripGuid);
        member.addProperty("tripGuid", tripGuid);
        member.addProperty("userGuid", userGuid);
        member.addProperty("typeId", 1);
        member.addProperty("updatedDate", 1767225600000L);
        TestApp.backend().store().putModel("tripperson", member);
    }

    /** The next activity the app starts, waiting for its background work. */
    public static Intent awaitStarted(Application app) {
        // A one-element array lets the lambda hand back the intent it found. Each poll consumes
        // one started intent, so the one returned is the first non-null one.
        Intent[] next = new Intent[1];
        TestApp.waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The screen's visible texts, once they hold the one wanted. */
    static List<String> awaitTexts(Activity activity, String wanted) {
        List<String> texts = new ArrayList<>();
        TestApp.waitUntil(() -> {
            // Clearing on each poll makes the returned list hold exactly one full pass over the
            // view tree, not an accumulation of earlier passes.
            texts.clear();
            collect(activity.getWindow().getDecorView(), texts);
            return texts.contains(wanted);
        });
        return texts;
    }

    /**
     * Depth-first walk that stops at any view not VISIBLE, so nothing under a hidden or gone
     * parent is collected. Only TextViews, subclasses included, with non-empty text are added.
     */
    static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
