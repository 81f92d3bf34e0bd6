/*
 * Exercises the settings screen under Robolectric: the header list, then each header's preference
 * fragment, opened as a tap on the header would open it. open builds a fresh SettingsActivity,
 * keeps its controller in screen and returns the fragment that header finds. click, choose and
 * confirm drive the preferences and their dialogs, idling the main looper after each so that
 * listeners and posted work run before the asserts. Effects are read back from SettingsPrefs and
 * PreferenceUtils, from JobScheduler pending jobs looked up by the hash code of their tag, from
 * toasts and started activities and, for account changes, from the test backend's stored person.
 * wifi reports a connected Wi-Fi network for the sync and fit actions.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.SearchRecentSuggestions;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.api.PersonService;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.io.file.TrackFileFormat;
import edu.evralix.android.apps.traveler.io.file.exporter.SaveActivity;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Person;
import edu.evralix.android.apps.traveler.ui.external.ExternalLoginActivity;
import edu.evralix.android.apps.traveler.ui.fragment.SettingsAccountFragment;
import edu.evralix.android.apps.traveler.ui.fragment.SettingsBackupFragment;
import edu.evralix.android.apps.traveler.ui.fragment.SettingsDisplayFragment;
import edu.evralix.android.apps.traveler.ui.fragment.SettingsFitFragment;
import edu.evralix.android.apps.traveler.ui.fragment.SettingsRecordingFragment;
import edu.evralix.android.apps.traveler.ui.fragment.SettingsSyncFragment;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

/** J36: the settings headers and the six screens they open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Robolectric's application for the running test; preferences and system services are reached
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the settings screen last built by open; tests use it to pause and resume that
     * screen or to check that it is finishing.
     */
    private ActivityController<SettingsActivity> screen;

    @Test
    public void showsItsHeadersUnderTheSettingsToolbar() {
        // Opened directly, with no header tapped, so the header list shows.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                TravelerIntents.createActivityIntent(app, SettingsActivity.class)).setup().get();
        // Runs posted work so the toolbar has its title.
        ShadowLooper.idleMainLooper();

        TextView title = (TextView) activity.findViewById(R.id.toolbar_title);
        assertEquals("Settings", title.getText().toString());

        List<PreferenceActivity.Header> headers = new ArrayList<>();
        // Builds the headers the way the screen does, into a list the test owns.
        activity.onBuildHeaders(headers);
        assertEquals(6, headers.size());
        // isValidFragment accepts the headers' fragment classes and refuses any other name.
        assertEquals(true, activity.isValidFragment(headers.get(0).fragment));
        assertEquals(false, activity.isValidFragment("some.other.Fragment"));
    }

    @Test
    public void displayStoresUnitsReschedulesCameraImportAndClearsSearchHistory() {
        // A non-zero stored check time, which choosing a camera import mode must reset to zero.
        PreferenceUtils.setLongPreference(app, "pref_import_camera_check", 1234L);
        PreferenceFragment display = open(SettingsDisplayFragment.class);

        // The units preference toggles on a tap, turning false into true.
        click(display, R.string.settings_preferred_units_key);
        assertTrue(SettingsPrefs.getBooleanSetting(app, R.string.settings_preferred_units_key, false));

        // Index 1 of the camera import list stores "1" and gives the summary "While recording a
        // path".
        ListPreference camera = choose(display, R.string.settings_camera_import_key, 1);
        assertEquals("1", SettingsPrefs.getStringSetting(app, R.string.settings_camera_import_key, ""));
        assertEquals(app.getString(R.string.settings_camera_auto_import_enabled, "While recording a path"), camera.getSummary());
        // Choosing an import mode schedules the camera import job.
        assertNotNull(job("edu.evralix.android.apps.traveler.job.IMPORT_CAMERA_SERVICE"));
        assertEquals(0L, PreferenceUtils.getLongPreference(app, "pref_import_camera_check", -1L));

        // SearchRecentSuggestions writes the query on a worker thread, hence the wait before
        // counting.
        new SearchRecentSuggestions(app, "edu.evralix.android.apps.traveler.SearchRecentProvider", 1)
                .saveRecentQuery("glacier", null);
        TestApp.waitUntil(() -> recentSearches() != 0);
        assertEquals(1, recentSearches());
        // Clearing the history asks first, and only the confirm empties it.
        click(display, R.string.settings_search_history_clear_key);
        confirm();
        assertEquals(0, recentSearches());
    }

    @Test
    public void recordingSummariesFollowTheChosenValueAndUnits() {
        // Units are set before the fragment opens, so its summaries are built with them.
        SettingsPrefs.setBooleanSetting(app, R.string.settings_preferred_units_key, true);
        PreferenceFragment recording = open(SettingsRecordingFragment.class);

        // Entry 2 of the distance list stores "10" and shows "10 meters".
        ListPreference distance = choose(recording, R.string.settings_recording_distance_interval_key, 2);
        assertEquals("10", SettingsPrefs.getStringSetting(app, R.string.settings_recording_distance_interval_key, ""));
        assertEquals(app.getString(R.string.settings_recording_distance_interval_summary, "10 meters"), distance.getSummary());

        // Entry 0 of the accuracy list stores "50".
        ListPreference accuracy = choose(recording, R.string.settings_recording_gps_accuracy_key, 0);
        assertEquals("50", SettingsPrefs.getStringSetting(app, R.string.settings_recording_gps_accuracy_key, ""));
        assertEquals(app.getString(R.string.settings_recording_gps_accuracy_summary, "Within 50 meters"), accuracy.getSummary());
    }

    /** A stored choice the list does not offer is replaced, and the summary names the replacement. */
    @Test
    public void anUnofferedStoredChoiceIsReplacedAndTheSummaryNamesTheReplacement() {
        // Each pair holds a list's key and its summary format; screens holds, at the same index,
        // the fragment showing that list.
        int[][] lists = {
                {R.string.settings_recording_distance_interval_key, R.string.settings_recording_distance_interval_summary},
                {R.string.settings_recording_gps_accuracy_key, R.string.settings_recording_gps_accuracy_summary},
                {R.string.settings_activity_recognition_interval_key, R.string.settings_activity_recognition_interval_summary},
                {R.string.settings_sync_frequency_key, R.string.settings_sync_frequency_summary}};
        Class<?>[] screens = {SettingsRecordingFragment.class, SettingsRecordingFragment.class,
                SettingsFitFragment.class, SettingsSyncFragment.class};
        // Stores "7", which the test expects none of the four lists to offer.
        for (int[] list : lists) SettingsPrefs.setStringSetting(app, list[0], "7");

        for (int i = 0; i < lists.length; i++) {
            ListPreference list = (ListPreference) pref(open(screens[i]), lists[i][0]);
            // Read with "7" as the default, so a setting that was removed also fails the check
            // below.
            String stored = SettingsPrefs.getStringSetting(app, lists[i][0], "7");
            // The stored value must now be one of the list's values, and the summary must name
            // that entry.
            assertTrue(stored, list.findIndexOfValue(stored) >= 0);
            assertEquals(app.getString(lists[i][1], list.getEntries()[list.findIndexOfValue(stored)]), list.getSummary());
        }
    }

    @Test
    public void syncNowSchedulesTheSyncUnlessRecordingAndTurningSyncOnSyncsAtOnce() {
        TestApp.signIn(app, "u-settings-sync");
        wifi();
        PreferenceFragment sync = open(SettingsSyncFragment.class);

        // With no path recording, sync now shows the start toast and schedules the sync job.
        click(sync, R.string.settings_sync_now_key);
        assertEquals(app.getString(R.string.toast_status_start_sync), ShadowToast.getTextOfLatestToast());
        assertNotNull(job("edu.evralix.android.apps.traveler.job.SYNC_DATA_SERVICE"));

        // Cleared so that the next assertNull proves the refused tap scheduled nothing.
        scheduler().cancelAll();
        // With a recording path id set, sync now refuses with the recording toast.
        SettingsPrefs.setLongSetting(app, R.string.recording_path_id_key, 7L);
        click(sync, R.string.settings_sync_now_key);
        assertEquals(app.getString(R.string.toast_status_recording_path), ShadowToast.getTextOfLatestToast());
        assertNull(job("edu.evralix.android.apps.traveler.job.SYNC_DATA_SERVICE"));

        // Turning sync off disables the frequency list and leaves no job; turning it back on
        // enables the list again and schedules the sync at once.
        click(sync, R.string.settings_sync_enabled_key);
        assertFalse(SettingsPrefs.getBooleanSetting(app, R.string.settings_sync_enabled_key, true));
        assertFalse(pref(sync, R.string.settings_sync_frequency_key).isEnabled());
        assertNull(job("edu.evralix.android.apps.traveler.job.SYNC_DATA_SERVICE"));
        click(sync, R.string.settings_sync_enabled_key);
        assertTrue(SettingsPrefs.getBooleanSetting(app, R.string.settings_sync_enabled_key, false));
        assertTrue(pref(sync, R.string.settings_sync_frequency_key).isEnabled());
        assertNotNull(job("edu.evralix.android.apps.traveler.job.SYNC_DATA_SERVICE"));
    }

    @Test
    public void syncKeepsWatchingBatteryAndSettingsAfterThePauses() {
        TestApp.signIn(app, "u-settings-battery");
        wifi();
        PreferenceFragment sync = open(SettingsSyncFragment.class);
        // A pause and resume round, after which the screen's listeners must still react.
        screen.pause().resume();

        // Counted first, so the +1 below shows one dataChanged call for the frequency change.
        int changes = shadowOf(new BackupManager(app)).getDataChangedCount();
        choose(sync, R.string.settings_sync_frequency_key, 3);
        assertEquals(changes + 1, shadowOf(new BackupManager(app)).getDataChangedCount());

        // A battery broadcast at level 10, which the screen must still receive after the pause and
        // which makes it refuse to sync.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10));
        // Runs the main looper so the receiver gets the broadcast before the tap.
        ShadowLooper.idleMainLooper();
        click(sync, R.string.settings_sync_now_key);
        assertEquals(app.getString(R.string.toast_status_sync_not_started), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fitSwitchGovernsItsOptionsAndSyncNowSchedulesTheFitSync() {
        wifi();
        PreferenceFragment fit = open(SettingsFitFragment.class);
        assertTrue(pref(fit, R.string.settings_fit_sync_now_key).isEnabled());
        click(fit, R.string.settings_fit_sync_now_key);
        assertNotNull(job("edu.evralix.android.apps.traveler.job.FIT_SYNC_SERVICE"));

        // Turning recognition off disables its interval and fit sync now.
        click(fit, R.string.settings_activity_recognition_enabled_key);
        assertFalse(SettingsPrefs.getBooleanSetting(app, R.string.settings_activity_recognition_enabled_key, true));
        assertFalse(pref(fit, R.string.settings_activity_recognition_interval_key).isEnabled());
        assertFalse(pref(fit, R.string.settings_fit_sync_now_key).isEnabled());
        // Turning it back on does not enable fit sync now again; it stays off with the fit setting
        // false.
        click(fit, R.string.settings_activity_recognition_enabled_key);
        assertFalse(pref(fit, R.string.settings_fit_sync_now_key).isEnabled());
        assertFalse(SettingsPrefs.getBooleanSetting(app, R.string.settings_fit_enabled_key, true));

        // Entry 2 stores "180000" milliseconds: 180000 / 1000 = 180 seconds = 3 minutes, the
        // summary's text.
        ListPreference interval = choose(fit, R.string.settings_activity_recognition_interval_key, 2);
        assertEquals("180000", SettingsPrefs.getStringSetting(app, R.string.settings_activity_recognition_interval_key, ""));
        assertEquals(app.getString(R.string.settings_activity_recognition_interval_summary, "3 minutes"), interval.getSummary());
    }

    @Test
    public void backupSavesTheDatabaseExportsAllPathsAndRefusesRestoreWhileRecording() {
        TestApp.signIn(app, "u-settings-backup");
        // Storage permissions are granted before the backup and the export run.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        PreferenceFragment backup = open(SettingsBackupFragment.class);

        click(backup, R.string.settings_backup_now_key);
        // The toast comes later than the tap, so the test waits for it.
        TestApp.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.toast_status_backup), ShadowToast.getTextOfLatestToast());
        // The backup then offers its file in a share dialog, dismissed here so that the next
        // latest dialog is the format list.
        MaterialDialog share = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_share_file_message), share.getContentView().getText().toString());
        share.dismiss();

        click(backup, R.string.settings_export_all_paths_key);
        MaterialDialog formats = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = formats.getRecyclerView();
        // Measured and laid out so that the list has child rows to read and click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals("GPX", ((TextView) list.getChildAt(0).findViewById(R.id.md_title)).getText().toString());
        // The first format, GPX, starts SaveActivity with that format and a one-element track id
        // array.
        list.getChildAt(0).performClick();
        Intent save = shadowOf(app).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        assertArrayEquals(new long[]{-1L}, save.getLongArrayExtra("track_ids"));
        assertEquals(TrackFileFormat.GPX, save.getParcelableExtra("track_file_format"));

        // While a path is recording, restore is refused with the recording toast.
        SettingsPrefs.setLongSetting(app, R.string.recording_path_id_key, 7L);
        click(backup, R.string.settings_backup_restore_key);
        assertEquals(app.getString(R.string.toast_status_recording_path), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountOpensTheSchoolLoginOrDisconnectsTheSchoolAccount() {
        // No school account yet, so the tap opens the external login.
        PreferenceFragment account = open(SettingsAccountFragment.class);
        click(account, R.string.settings_account_connect_ball_state_key);
        assertEquals(ExternalLoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        TestApp.signIn(app, "u-settings-school");
        ContentQueries store = ContentQueries.ContentStoreProvider.get(app);
        Person person = store.getPerson("u-settings-school", true);
        // Marks the person as a school account, in the store and in the two preferences the
        // disconnect has to clear.
        person.setIsBSUUser(true);
        person.setSyncUserGuid("school-account-1");
        store.updatePerson(person);
        PreferenceUtils.setBooleanPreference(app, "pref_is_bsu_user", true);
        PreferenceUtils.setStringPreference(app, "pref_sync_user_guid", "school-account-1");

        // Opened again so the screen sees the school account.
        account = open(SettingsAccountFragment.class);
        click(account, R.string.settings_account_connect_ball_state_key);
        // The disconnect asks first; confirming clears both preferences, updates the store, sends
        // the person to the backend and starts the settings screen again.
        confirm();
        Intent restart = StartRoutingTest.awaitStarted(app);
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        // screen is the controller of the second open, the one that ran the disconnect.
        assertTrue(screen.get().isFinishing());
        assertFalse(PreferenceUtils.getBooleanPreference(app, "pref_is_bsu_user", true));
        assertEquals("", PreferenceUtils.getStringPreference(app, "pref_sync_user_guid", null));
        assertFalse(store.getPerson("u-settings-school", true).getIsBSUUser());
        // The backend's copy of the person shows the cleared fields were sent.
        JsonObject sent = TestApp.backend().store().get("person", "u-settings-school");
        assertFalse(sent.get("isBSUUser").getAsBoolean());
        assertEquals("", sent.get("syncUserGuid").getAsString());
    }

    /** J41: after the school login and the app's next start, the account screen shows the school account connected. */
    @Test
    public void theSchoolLoginShowsConnectedAfterTheNextStart() throws Exception {
        Login login = TestApp.signIn(app, "u-school-link");
        // Uploads the signed-in person to the test backend before the school login.
        PersonService.putPerson(new OkHttpClient(), login.getLoginGuid(),
                ContentQueries.ContentStoreProvider.get(app).getPerson("u-school-link", false));
        click(open(SettingsAccountFragment.class), R.string.settings_account_connect_ball_state_key);
        ExternalLoginActivity portal = Robolectric.buildActivity(ExternalLoginActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The page the login WebView loaded; posting the form there does what the user's submit
        // would.
        String page = shadowOf((WebView) portal.findViewById(R.id.webview)).getLastLoadedUrl();
        new OkHttpClient().newCall(new Request.Builder().url(page).post(new FormBody.Builder()
                .add("userName", "ada").add("school", "Main Campus").build()).build()).execute().close();

        // The next launcher start; the test waits until it has set pref_is_bsu_user.
        Robolectric.buildActivity(HomeActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        TestApp.waitUntil(() -> PreferenceUtils.getBooleanPreference(app, "pref_is_bsu_user", false));
        // A freshly opened account screen titles the preference as connected.
        assertEquals(app.getString(R.string.settings_account_connect_ball_state_connected),
                pref(open(SettingsAccountFragment.class), R.string.settings_account_connect_ball_state_key).getTitle().toString());
    }

    // ---- helpers ----

    /** Opens a header's screen as a tap on it does: the header's fragment in place of the list. */
    private PreferenceFragment open(Class<?> fragment) {
        // Each call builds a new screen and replaces the controller held in screen.
        screen = Robolectric.buildActivity(SettingsActivity.class,
                TravelerIntents.createActivityIntent(app, SettingsActivity.class)).setup();
        return header(screen.get(), fragment);
    }

    /** Taps the header of the fragment on the settings screen; the fragment shown. */
    public static PreferenceFragment header(SettingsActivity settings, Class<?> fragment) {
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        settings.onBuildHeaders(headers);
        for (int i = 0; i < headers.size(); i++) {
            // Each header naming the class is clicked with its position, as a tap would do.
            if (fragment.getName().equals(headers.get(i).fragment)) settings.onHeaderClick(headers.get(i), i);
        }
        // The fragment change is posted, so the looper runs and pending transactions are executed
        // before the fragment is searched for.
        ShadowLooper.idleMainLooper();
        settings.getFragmentManager().executePendingTransactions();
        // The first attached fragment of the class is returned; finding none means the header did
        // not show it.
        for (android.app.Fragment f : settings.getFragmentManager().getFragments()) {
            if (fragment.isInstance(f)) return (PreferenceFragment) f;
        }
        throw new AssertionError(fragment.getSimpleName() + " not shown");
    }

    private static Preference pref(PreferenceFragment fragment, int keyRes) {
        return fragment.findPreference(fragment.getString(keyRes));
    }

    /** A tap on the preference (a switch or check box toggles, an action runs). */
    public static void click(PreferenceFragment fragment, int keyRes) {
        // performClick needs the enclosing PreferenceScreen; a two-state preference toggles, and
        // others run their click listener.
        pref(fragment, keyRes).performClick(fragment.getPreferenceScreen());
        // Lets the change listeners' posted work finish before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Picks the list entry at the index in the preference's dialog. */
    private ListPreference choose(PreferenceFragment fragment, int keyRes, int index) {
        click(fragment, keyRes);
        // The list opens as an AlertDialog, and clickOnItem picks the row at the index, the way a
        // tap on it would.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
        return (ListPreference) pref(fragment, keyRes);
    }

    /** The positive button of the dialog on screen. */
    private static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Runs the work the positive button posts before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private JobScheduler scheduler() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private JobInfo job(String tag) {
        // The test looks jobs up with the tag's String hash code as the job id, so a job scheduled
        // under any other id returns null.
        return scheduler().getPendingJob(tag.hashCode());
    }

    private void wifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network for the screens' sync actions.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private int recentSearches() {
        Uri uri = Uri.parse("content://edu.evralix.android.apps.traveler.SearchRecentProvider/suggestions");
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            // Gives -1 when the provider returns no cursor, kept apart from 0 for an empty
            // history.
            return c == null ? -1 : c.getCount();
        }
    }
}
