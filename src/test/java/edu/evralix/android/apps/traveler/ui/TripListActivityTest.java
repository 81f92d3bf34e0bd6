/*
 * Robolectric tests of TripListActivity's two tabs: the user's own trips, and preview trips at tab
 * index 1. The tests cover the first-sign-in preview sync, opening a preview trip in preview mode,
 * opening an own trip with its membership guid and a remembered tab, and the new-trip button with
 * an empty preview tab. start builds a fresh list activity each call. click lays out a tab's
 * RecyclerView and taps the row with a given trip name, polling until that row exists.
 */
package edu.evralix.android.apps.traveler.ui;

import static edu.evralix.android.apps.traveler.TestApp.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.services.ImportCameraServiceTest;
import edu.evralix.android.apps.traveler.services.SyncDataService;
import edu.evralix.android.apps.traveler.ui.fragment.PreviewTripListFragment;
import edu.evralix.android.apps.traveler.ui.fragment.TripListFragment;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.trip.TripData;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

/** J4: the trip list's two tabs, the user's trips and the preview trips. */
@RunWith(RobolectricTestRunner.class)
public class TripListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The first sign-in schedules the preview sync; the Preview trips tab lists what it brings. */
    @Test
    public void theFirstSignInsPreviewTabListsTheServersPreviewTrips() {
        // Puts one preview trip on the test backend under "previewTrips", for the sync to bring
        // down.
        TestApp.add("previewTrips", JsonParser.parseString("{\"tripGuid\":\"pt-first\",\"tripName\":\"Desert loop\"}").getAsJsonObject());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is marked mounted and one Google account is added, so the sign-in flow has an
        // account to choose.
        shadowOf(AccountManager.get(app)).addAccount(new Account("pia@example.com", "com.google"));
        Robolectric.buildActivity(HomeActivity.class, StartRoutingTest.launcherIntent()).setup();
        // AccountActivity is built from the intent HomeActivity started for the signed-out user.
        Activity account = Robolectric.buildActivity(AccountActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AccountActivityTest.chooseAccount(account, "pia@example.com", Activity.RESULT_OK);
        // Waits for the screen started after sign-in but discards its intent; the list under test
        // is built fresh by start.
        StartRoutingTest.awaitStarted(app);
        AppCompatActivity list = start();
        ((TabLayout) list.findViewById(R.id.tabs)).getTabAt(1).select();

        // The preview trip reaches the local store only when this scheduled sync job runs on the
        // service.
        ImportCameraServiceTest.runScheduledJob(app, "edu.evralix.android.apps.traveler.job.SYNC_DATA_SERVICE",
                Robolectric.setupService(SyncDataService.class));
        // click polls, so the row may appear only after the sync has stored the trip.
        click(list, PreviewTripListFragment.class, "Desert loop");
        assertEquals("pt-first", shadowOf(app).getNextStartedActivity().getStringExtra(EXTRA + "TRIP_GUID"));
        TestApp.waitUntil(() -> SyncDataService.getSyncStatus() == AsyncTask.Status.FINISHED); // before the next test's sync
    }

    @Test
    public void previewTripOpensTheTripScreenInPreviewMode() {
        TestApp.signIn(app, "u-list");
        Trip preview = new Trip();
        preview.setTripGuid("pt-1");
        preview.setTripName("Sample coast trip");
        // The preview trip is inserted only into the local store; no backend or sync is involved
        // here.
        PathFixture.store().insertPreviewTrip(preview);
        AppCompatActivity list = start();

        ((TabLayout) list.findViewById(R.id.tabs)).getTabAt(1).select();
        click(list, PreviewTripListFragment.class, "Sample coast trip");

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(EXTRA + "IS_PREVIEW", false));
        assertEquals("pt-1", open.getStringExtra(EXTRA + "TRIP_GUID"));
        // Besides the intent extra, opening a preview trip also stores the preview flag as a
        // preference.
        assertTrue(PreferenceUtils.getBooleanPreference(app, "pref_is_preview", false));

        AppCompatActivity trip = Robolectric.buildActivity(TripActivity.class, open).setup().get();
        // Draining the main looper runs posted work from setup before checking the trip screen did
        // not finish itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(trip.isFinishing());
        assertTrue(StartRoutingTest.awaitTexts(trip, "Sample coast trip").contains("Sample coast trip"));
    }

    @Test
    public void ownTripOpensForEditingAndTheTabIsRemembered() {
        TestApp.signIn(app, "u-list");
        TripData.trip("t-own", "u-list", "Lake weekend");
        // An OWNER membership whose guid "ttp-own" the open intent is expected to carry.
        TripData.member("ttp-own", "t-own", "u-list", ResourceType.OWNER);
        AppCompatActivity list = start();

        click(list, TripListFragment.class, "Lake weekend");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ttp-own", open.getStringExtra(EXTRA + "TRIP_TO_PERSON_GUID"));
        // The default is true, so false means the preference was actually written as false.
        assertFalse(PreferenceUtils.getBooleanPreference(app, "pref_is_preview", true));

        ((TabLayout) list.findViewById(R.id.tabs)).getTabAt(1).select();
        // A new list activity opening on tab 1 shows the selected tab is stored across instances.
        assertEquals(1, ((ViewPager) start().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void newTripButtonOpensTheTripEditScreenAndAnEmptyPreviewTabSaysSo() {
        // No sign-in is done here, so both tabs start with no trips of their own.
        AppCompatActivity list = start();
        View newTrip = list.findViewById(R.id.fab_new_trip);
        // The button must be shown, at least 24 px tall and labeled with text.
        assertTrue(newTrip.isShown() && newTrip.getHeight() >= 24 && !((TextView) newTrip).getText().toString().isEmpty());
        newTrip.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(TripEditActivity.class.getName(), open.getComponent().getClassName());
        // Without a trip guid the edit screen is opened for a new trip.
        assertFalse(open.hasExtra(EXTRA + "TRIP_GUID"));

        ((TabLayout) list.findViewById(R.id.tabs)).getTabAt(1).select();
        TestApp.waitUntil(() -> emptyPreviewMessage(list).isShown());
        assertEquals(app.getString(R.string.empty_trips), emptyPreviewMessage(list).getText().toString());
    }

    /**
     * Returns a detached empty TextView until the preview fragment has a view, so the caller's
     * wait gets false from isShown instead of a null dereference.
     */
    private static TextView emptyPreviewMessage(AppCompatActivity list) {
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof PreviewTripListFragment && f.getView() != null) {
                return (TextView) f.getView().findViewById(R.id.empty_trip_list_message);
            }
        }
        return new TextView(list);
    }

    private AppCompatActivity start() {
        return Robolectric.buildActivity(TripListActivity.class,
                TravelerIntents.createActivityIntent(app, TripListActivity.class)).setup().get();
    }

    /** Taps the row showing the trip name in the list of the given tab's fragment (PathFixture.openTrip too). */
    public static void click(AppCompatActivity activity, Class<? extends Fragment> tab, String tripName) {
        TestApp.waitUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (!tab.isInstance(f) || f.getView() == null) continue;
                RecyclerView rows = (RecyclerView) f.getView().findViewById(R.id.trip_list);
                // Robolectric does no real layout pass, and a RecyclerView has no child rows until
                // it is measured and laid out. Fixing the size at 1080 by 1920 creates the rows,
                // but only those that fit; a trip further down is never found.
                rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                rows.layout(0, 0, 1080, 1920);
                for (int c = 0; c < rows.getChildCount(); c++) {
                    // Rows without a trip_name view are skipped.
                    TextView name = (TextView) rows.getChildAt(c).findViewById(R.id.trip_name);
                    if (name != null && tripName.equals(name.getText().toString())) {
                        rows.getChildAt(c).performClick();
                        // Returning true ends the wait, so each call clicks exactly one matching
                        // row.
                        return true;
                    }
                }
            }
            return false;
        });
    }
}
