package edu.evralix.android.apps.traveler.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.ui.SettingsActivity;
import edu.evralix.android.apps.traveler.ui.SettingsActivityTest;
import edu.evralix.android.apps.traveler.ui.fragment.SettingsBackupFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.TripUtils;
import edu.evralix.android.apps.traveler.util.adapters.FileListAdapter;

/** J37: the settings backup screen backs the database up and restores a backup over it. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /** The backup, with a path, is copied back under a name in capitals: it is listed, and restored with its path. */
    @Test
    public void aBackupRestoresADeletedTripWithItsPaths() throws Exception {
        Application app = PathFixture.signedInWithTrip();
        PathFixture.path("track-backup", "Dune walk", 800, 40.00, -105.00, 40.01, -105.00);
        PreferenceFragment backup = openBackupScreen(app);
        File made = backupNow(backup);
        File capitals = new File(made.getParentFile(), made.getName().toUpperCase(Locale.US));
        assertTrue(made.renameTo(capitals));
        deleteTripAndRestore(app, backup, capitals.getName());
        assertEquals(1, number(app, "SELECT COUNT(*) FROM tracks WHERE track_guid = ?", "track-backup"));
        assertEquals(2, number(app, "SELECT COUNT(*) FROM trackpoints WHERE track_guid = ?", "track-backup"));
    }

    /** Backup now on the backup screen; the file it wrote. */
    private static File backupNow(PreferenceFragment backup) {
        File folder = FileUtils.getDirectory(AppConstants.ResourceType.BACKUP);
        List<String> before = names(folder);
        SettingsActivityTest.click(backup, R.string.settings_backup_now_key);
        MaterialDialog share = PathFilesTest.awaitDialog(null);
        assertEquals(backup.getString(R.string.dialog_share_file_message), share.getContentView().getText().toString());
        share.dismiss();
        List<String> after = names(folder);
        after.removeAll(before);
        assertEquals(1, after.size());
        return new File(folder, after.get(0));
    }

    /**
     * Deletes the trip, then restores the named backup from the backup screen: the trip is back
     * in the database the app opens after its restart, and the traveler is signed out.
     */
    private static void deleteTripAndRestore(Application app, PreferenceFragment backup, String name) throws Exception {
        TripUtils.markTripDeleted(app, PathFixture.TRIP, PathFixture.USER);
        assertEquals(1, tripDeleted(app));

        MaterialDialog shown = (MaterialDialog) ShadowDialog.getLatestDialog();
        SettingsActivityTest.click(backup, R.string.settings_backup_restore_key);
        MaterialDialog list = PathFilesTest.awaitDialog(shown);
        RecyclerView files = (RecyclerView) list.getCustomView().findViewById(R.id.file_list);
        files.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        files.layout(0, 0, 480, 8000);
        FileListAdapter adapter = (FileListAdapter) files.getAdapter();
        for (int i = 0; i < files.getChildCount(); i++) {
            View row = files.getChildAt(i);
            if (adapter.getFile(files.getChildAdapterPosition(row)).getName().equals(name)) row.performClick();
        }
        ShadowLooper.idleMainLooper();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm != list);
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        // The restore copies the backup over the database, then signs out on a thread of its own
        // and restarts the app (System.exit) from the main looper: the looper runs only until the
        // restore has ended and the sign-out begun, and the restart is left unrun.
        MaterialDialog restoring = (MaterialDialog) ShadowDialog.getLatestDialog();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000 && restoring.isShowing(); i++) {
            if (main.isIdle()) Thread.sleep(10);
            else main.runOneTask();
        }
        for (int i = 0; i < 500 && PreferenceUtils.getBooleanPreference(app, "login_done", true); i++) {
            Thread.sleep(10);
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("handleLogout")) t.join(10_000);
        }
        assertFalse(PreferenceUtils.getBooleanPreference(app, "login_done", true));
        assertEquals(0, tripDeleted(app));
    }

    private static List<String> names(File folder) {
        String[] names = folder.list();
        return names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
    }

    /** trip_deleted of the trip as the app opens its database after the restart. */
    private static int tripDeleted(Application app) {
        return number(app, "SELECT trip_deleted FROM trip WHERE trip_guid = ?", PathFixture.TRIP);
    }

    /** The first column of the query's first row, in the database as the app opens it after the restart. */
    private static int number(Application app, String sql, String arg) {
        File file = app.getDatabasePath("traveler.db");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, new String[]{arg})) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        } finally {
            db.close();
        }
    }

    private static PreferenceFragment openBackupScreen(Application app) {
        return SettingsActivityTest.header(Robolectric.buildActivity(SettingsActivity.class,
                TravelerIntents.createActivityIntent(app, SettingsActivity.class)).setup().get(), SettingsBackupFragment.class);
    }
}
