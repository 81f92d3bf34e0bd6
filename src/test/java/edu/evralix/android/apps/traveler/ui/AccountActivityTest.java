/*
 * Drives AccountActivity under Robolectric through sign-in with a shadow Google account and
 * through sign-out. Each test begins at HomeActivity with the launcher intent, then builds each
 * next activity from the intent the previous one started, so the order of buildActivity calls
 * follows the app's own navigation. Sign-in goes through chooseAccount, which taps the button and
 * feeds the account chooser's result back the way Android would. Afterwards the tests check the
 * local ContentQueries store, the preferences and the test backend's store.
 */
package edu.evralix.android.apps.traveler.ui;

import static edu.evralix.android.apps.traveler.TestApp.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Person;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.LoginProvider;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

/** J2: sign-in with the device's Google account, and sign-out, through AccountActivity. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    /**
     * The Robolectric application, used as the context for the account manager shadow, the content
     * store and the preference reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentQueries store;

    @Before
    public void setUp() {
        // Called before any activity starts, for its effect on the test backend; later assertions
        // read that same backend through TestApp.backend().store().
        TestApp.backend();
        // The app's local content store, fetched once per test; assertions compare its last login
        // and person rows with the backend's rows.
        store = ContentQueries.ContentStoreProvider.get(app);
    }

    @Test
    public void signInFromTheStartStoresTheLoginAndGoesOn() {
        // Registers one com.google account so the chooser has something to offer; its name must
        // match the one passed to chooseAccount below.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
        // With no login yet, HomeActivity starts AccountActivity, and the next line takes that
        // intent off the application's started-activity queue.
        Robolectric.buildActivity(HomeActivity.class, StartRoutingTest.launcherIntent()).setup();
        Activity account = Robolectric.buildActivity(AccountActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        chooseAccount(account, "ann@example.com", Activity.RESULT_OK);
        // The next intent is awaited rather than read at once, because it appears only after the
        // sign-in work completes.
        Intent next = StartRoutingTest.awaitStarted(app);

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // HomeActivity is reopened with the POST_AUTH category rather than as a plain launch.
        assertTrue(next.hasCategory("edu.evralix.android.apps.traveler.category.POST_AUTH"));
        assertTrue(account.isFinishing());
        assertTrue(LoginProvider.isSignedIn(app));
        assertTrue(PreferenceUtils.getBooleanPreference(app, "login_done", false));
        // The person row is found through the last login's user guid, which ties the chosen
        // account name to that login.
        Login login = store.getLastLogin();
        Person person = store.getPerson(login.getUserGuid(), false);
        assertEquals("ann@example.com", person.getGoogleAccountName());
        // The backend must map the same login guid to the same user guid, and it must also hold
        // person and persondevice rows for that user.
        assertEquals(login.getUserGuid(), TestApp.backend().store().userOfLogin(login.getLoginGuid()));
        assertNotNull(TestApp.backend().store().find("person", "userGuid", login.getUserGuid()));
        assertNotNull(TestApp.backend().store().find("persondevice", "userGuid", login.getUserGuid()));
        // The backend's login record must carry the application version string sent with the
        // sign-in.
        assertEquals("6.35", TestApp.backend().store().find("login", "loginGuid", login.getLoginGuid())
                .get("applicationVersion").getAsString());
    }

    @Test
    public void cancelledAccountChoiceStaysSignedOut() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("cy@example.com", "com.google"));
        Robolectric.buildActivity(HomeActivity.class, StartRoutingTest.launcherIntent()).setup();
        Activity account = Robolectric.buildActivity(AccountActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        // A null name with RESULT_CANCELED is how chooseAccount mimics backing out of the chooser;
        // no result data is sent.
        chooseAccount(account, null, Activity.RESULT_CANCELED);
        // Runs any posted main-thread work, so the assertions see the activity after it has
        // handled the cancelled result.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(account.isFinishing());
        assertNull(store.getLastLogin());
        assertFalse(LoginProvider.isSignedIn(app));
        // The sign-in controls stay visible, so the user can try again.
        assertEquals(View.VISIBLE, account.findViewById(R.id.sign_in_container).getVisibility());
    }

    /** Online, a person without a Google account id is signed out at the start. */
    @Test
    public void signOutClearsTheLogin() {
        // Signs u-out in through TestApp, then blanks the person's Google account id, which is the
        // condition that makes the start routing sign out.
        Login login = TestApp.signIn(app, "u-out");
        Person person = store.getPerson("u-out", false);
        person.setGoogleAccountId("");
        store.updatePerson(person);

        Robolectric.buildActivity(HomeActivity.class, StartRoutingTest.launcherIntent()).setup();
        // HomeActivity must start AccountActivity for the sign-out; this intent is kept so a
        // second sign-out can be started with it below.
        Intent logout = StartRoutingTest.awaitStarted(app);
        assertEquals(AccountActivity.class.getName(), logout.getComponent().getClassName());
        // Building the activity from the sign-out intent is enough to run the sign-out; no tap is
        // needed.
        Activity account = Robolectric.buildActivity(AccountActivity.class, logout).setup().get();

        assertEquals(HomeActivity.class.getName(), StartRoutingTest.awaitStarted(app).getComponent().getClassName());
        assertTrue(account.isFinishing());
        assertNull(store.getLastLogin());
        assertNull(store.getPerson("u-out", true));
        // The default "x" would come back only if the key were absent, so an empty result shows
        // the setting was written empty.
        assertEquals("", SettingsPrefs.getStringSetting(app, R.string.google_account_key, "x"));
        // The default of true makes this pass only if login_done was stored as false.
        assertFalse(PreferenceUtils.getBooleanPreference(app, "login_done", true));
        // The backend no longer maps the old login guid to any user.
        assertNull(TestApp.backend().store().userOfLogin(login.getLoginGuid()));

        // A sign-out with no login left closes its progress dialog and still restarts at HomeActivity.
        Activity again = Robolectric.buildActivity(AccountActivity.class, logout).setup().get();
        // Lets the second sign-out's queued main-thread work run before its results are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A returning traveler signs out from the trip list's menu and in again: the trips are downloaded again. */
    @Test
    public void signOutFromTheTripListMenuAndInAgainShowsTheTripsAgain() {
        // Storage read and write permissions are granted before any screen starts.
        shadowOf(AccountManager.get(app)).addAccount(new Account("rita@example.com", "com.google"));
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        Robolectric.buildActivity(HomeActivity.class, StartRoutingTest.launcherIntent()).setup();
        // Two passes: the first signs in, sees the trip and signs out from the menu; the second
        // signs in again and stops at the return once the trip shows.
        for (int signIn = 0; signIn < 2; signIn++) {
            // On pass 0 this is the intent HomeActivity started; on pass 1 it is the one the
            // sign-out's HomeActivity left queued, and it must carry the LOGIN action.
            Intent signInScreen = shadowOf(app).getNextStartedActivity();
            assertEquals(AppConstants.Action.LOGIN, signInScreen.getSerializableExtra(EXTRA + "ACTION"));
            Activity account = Robolectric.buildActivity(AccountActivity.class, signInScreen).setup().get();
            chooseAccount(account, "rita@example.com", Activity.RESULT_OK);
            Intent home = StartRoutingTest.awaitStarted(app);
            // The trip is placed on the server under the current login's user guid, so the list
            // can show it only after a download.
            StartRoutingTest.serverTrip(store.getLastLogin().getUserGuid(), "trip-rita", "Fjord cruise");
            Robolectric.buildActivity(HomeActivity.class, home).setup();
            StartRoutingTest.awaitStarted(app); // the intro, once the trips are downloaded
            Activity list = Robolectric.buildActivity(TripListActivity.class,
                    TravelerIntents.createActivityIntent(app, TripListActivity.class)).setup().get();
            assertTrue(StartRoutingTest.awaitTexts(list, "Fjord cruise").contains("Fjord cruise"));
            if (signIn == 1) return;

            shadowOf(list).clickMenuItem(R.id.menu_sign_out);
            Robolectric.buildActivity(AccountActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            // The sign-out runs while AccountActivity is built, and the HomeActivity it then
            // starts is built too, so the next pass finds that screen's sign-in intent queued.
            Robolectric.buildActivity(HomeActivity.class, StartRoutingTest.awaitStarted(app)).setup();
            assertTrue(list.isFinishing());
            assertNull(store.getLastLogin());
            assertFalse(LoginProvider.isSignedIn(app));
        }
    }

    /** Taps the sign-in button and answers Android's account chooser as the user would. */
    static void chooseAccount(Activity account, String name, int resultCode) {
        // Idles the main looper first, so the activity's posted setup has run before the button is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        account.findViewById(R.id.sign_in_button).performClick();
        // The tap must start the chooser for a result with request code 9001. The same intent also
        // sits on the application's queue and is taken off it here, so later
        // getNextStartedActivity calls in the tests see only later intents.
        ShadowActivity.IntentForResult chooser = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(9001, chooser.requestCode);
        assertEquals(chooser.intent, shadowOf(account.getApplication()).getNextStartedActivity());
        // On cancel the data stays null; otherwise it carries the account name and the com.google
        // type under AccountManager's keys, as a real chooser returns them.
        Intent data = null;
        if (name != null) {
            data = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name)
                    .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        }
        // Delivers the result to the activity as the answer to the chooser's intent.
        shadowOf(account).receiveResult(chooser.intent, resultCode, data);
    }
}
