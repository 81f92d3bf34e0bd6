/*
 * Records a path through the UI and checks what is stored and written afterwards. setUp registers
 * a TrackRecordingService built in the test as the binder returned for bindService, so the screens
 * and the recording job share one service instance. Location fixes come from PathFixture.fix, menu
 * actions go through the split helper, and every UI step idles the main looper so that posted work
 * runs before the assertions. The first test starts, pauses, resumes and stops a path, then runs
 * the geo-file job by hand and reads its GeoJSON back. The second starts recording from the trip
 * notification's action via ControlRecordingJobIntentService and follows the opened path screen.
 */
package edu.evralix.android.apps.traveler.services;

import static edu.evralix.android.apps.traveler.TestApp.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackPoint;
import edu.evralix.android.apps.traveler.ui.phone.PathActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TripNotifications;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;

/** J10: a path recorded from the path screen's split toolbar and from the trip notification, with fixes from the LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class PathRecordingTest {

    private Application app;
    private ContentQueries store;
    private TrackRecordingService service;

    @Before
    public void setUp() {
        // A signed-in user with a trip, shared by both tests through PathFixture's user, trip and
        // trip-to-person guids.
        app = PathFixture.signedInWithTrip();
        store = PathFixture.store();
        // Robolectric binds to no real service: the bound service is the one built here.
        service = Robolectric.buildService(TrackRecordingService.class).create().get();
        // Without this mapping a bindService to TrackRecordingService would not deliver this
        // instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TrackRecordingService.class), service.onBind(null));
    }

    @Test
    public void recordsPausesResumesAndFinishesAPath() throws Exception {
        // The screen is opened with id −1, the same value the recording-id setting holds when
        // nothing is recording.
        PathActivity screen = PathFixture.pathScreen(-1L);

        // Record on a screen with no path first asks for a name; the typed name is asserted later
        // as the track's name.
        split(screen, R.id.menu_record_path);
        MaterialDialog nameDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) nameDialog.getCustomView().findViewById(R.id.edit_path_name)).setText("Shore walk");
        nameDialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The recording-id setting holds the new track's row id while recording, and returns to −1
        // once the path is stopped.
        long trackId = SettingsPrefs.getLongSetting(app, R.string.recording_path_id_key);
        assertTrue(trackId > 0);
        // The start opens the path screen of the new path, where the path goes on.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(trackId, opened.getLongExtra(EXTRA + "TRACK_ID", 0));
        // Robolectric only records started activities, so the path screen that continues the
        // recording is built here from the captured intent.
        screen = Robolectric.buildActivity(PathActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();

        // Each fix is 0.001° of latitude apart, which is about 111 m per step.
        PathFixture.fix(40.0000, -105.0000);
        PathFixture.fix(40.0010, -105.0000);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Starting a recording leaves a weather job pending under scheduler id 1.
        assertEquals(WeatherService.class.getName(), scheduler.getPendingJob(1).getService().getClassName()); // start weather
        split(screen, R.id.menu_pause_path);
        // Pause and resume are read back from the paused setting rather than from the service.
        assertTrue(SettingsPrefs.getBooleanSetting(app, R.string.recording_path_paused_key, false));
        PathFixture.fix(40.0050, -105.0000); // not recorded while paused
        split(screen, R.id.menu_record_path);
        assertFalse(SettingsPrefs.getBooleanSetting(app, R.string.recording_path_paused_key, true));
        PathFixture.fix(40.0020, -105.0000);
        PathFixture.fix(40.0030, -105.0000);

        // Stop asks for confirmation; the positive button ends the recording.
        split(screen, R.id.menu_stop_recording);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Thread.sleep(200); // the screen asks for its map's snapshot on a thread of its own
        ShadowLooper.idleMainLooper();

        assertEquals(-1L, SettingsPrefs.getLongSetting(app, R.string.recording_path_id_key));
        // The path screen's bottom sheet follows its path: its distance, and no recording notice.
        TextView end = (TextView) screen.findViewById(R.id.end_date);
        String notice = app.getString(R.string.content_path_record_notification);
        TestApp.waitUntil(() -> !notice.equals(end.getText().toString())); // the path loads on a loader thread
        assertNotEquals(notice, end.getText().toString());
        String distance = ((TextView) screen.findViewById(R.id.total_distance)).getText().toString();
        // 222 m shows as "0.22 km", which is the total of the two 111 m segments.
        assertTrue(distance, distance.endsWith("(0.22 km)"));
        Track track = store.findTrackById(trackId);
        assertEquals("Shore walk", track.getTrackName());
        assertEquals(PathFixture.TTP, track.getTripToPersonGuid());
        // 111 m before the pause and 111 m after it; the pause itself is no distance.
        assertEquals(222, track.getTripStatistics().getTotalDistance(), 2);
        List<TrackPoint> points = store.getTrackPoints(track.getTrackGuid());
        // The gap row is a stored point too, which gives five points for four fixes.
        assertEquals(5, points.size()); // two fixes, the pause gap, two fixes
        assertEquals(100_000_000L, points.get(2).getLatitude());

        // The end of the path queues the geo file job; run it as the JobScheduler would.
        JobInfo job = scheduler.getPendingJob(6);
        assertNotNull(job);
        assertEquals(GeoJsonCreationJobIntentService.class.getName(), job.getService().getClassName());
        GeoJsonCreationJobIntentService geo = Robolectric.buildService(GeoJsonCreationJobIntentService.class).create().get();
        geo.onHandleWork(new Intent().putExtra(EXTRA + "TRACK_ID", trackId));

        File file = PathUtils.getGeoFile(track.getTrackGuid());
        assertTrue(file.exists());
        // The file is read as UTF-8 JSON and the first feature holds the path's geometry.
        JSONObject feature = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8")).getJSONArray("features").getJSONObject(0);
        assertEquals("MultiLineString", feature.getJSONObject("geometry").getString("type"));
        // Two coordinate arrays: one line before the pause and one after it.
        assertEquals(2, feature.getJSONObject("geometry").getJSONArray("coordinates").length());
        // Read back as a synced path's map reads it: the pause is a gap marker between the two lines.
        ContentQueries.LocationIterator read = store.openLocationIterator(file);
        int valid = 0, gaps = 0;
        while (read.hasNext()) if (LocationUtils.isValidLocation(read.next())) valid++; else gaps++;
        assertEquals(4, valid);
        assertEquals(1, gaps);
        // The track is flagged for upload after its geo file is written.
        assertTrue(store.findTrackById(trackId).getUploadToSQL());
    }

    @Test
    public void theTripNotificationsRecordOpensTheNewPathsScreenThatRecordsIt() throws Exception {
        // The trip screen stays open so that the activity started by the notification's action can
        // be captured through it.
        TripActivity trip = Robolectric.buildActivity(TripActivity.class, new Intent(app, TripActivity.class)
                .putExtra(EXTRA + "TRIP_GUID", PathFixture.TRIP)).setup().get();
        TripNotifications.showTripStartedNotification(PathFixture.TRIP, app);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first action of the PATH_RECORDING notification is the record action.
        PendingIntent record = shadowOf(manager).getNotification(AppConstants.JobType.PATH_RECORDING.getValue()).actions[0].actionIntent;
        record.send();
        ShadowLooper.idleMainLooper();

        // The receiver queues the control job; run it as the JobScheduler would, once it is bound.
        ControlRecordingJobIntentService job = Robolectric.buildService(ControlRecordingJobIntentService.class).create().get();
        ShadowLooper.idleMainLooper();
        // The job receives the intent saved in the PendingIntent, as the scheduler would deliver
        // it.
        job.onHandleWork(shadowOf(record).getSavedIntent());
        ShadowLooper.idleMainLooper();

        long trackId = SettingsPrefs.getLongSetting(app, R.string.recording_path_id_key);
        assertTrue(trackId > 0);
        // Other activities may be started first, so captured starts are skipped until the path
        // screen's intent appears.
        Intent opened = shadowOf(trip).getNextStartedActivity();
        while (!PathActivity.class.getName().equals(opened.getComponent().getClassName())) {
            opened = shadowOf(trip).getNextStartedActivity();
        }
        assertEquals(trackId, opened.getLongExtra(EXTRA + "TRACK_ID", 0));
        PathActivity screen = Robolectric.buildActivity(PathActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        PathFixture.fix(40.0000, -105.0000);
        // A single fix on the new screen is stored at once, showing that the recording is live for
        // this track.
        assertEquals(1, store.getTrackPoints(store.findTrackById(trackId).getTrackGuid()).size());
        Toolbar split = (Toolbar) screen.findViewById(R.id.split_toolbar);
        assertTrue(split.getMenu().findItem(R.id.menu_pause_path).isVisible()); // the screen shows its path recording
    }

    /**
     * Performs the menu item as a tap would, then idles the looper so that its dialogs and state
     * changes are in place.
     */
    private void split(PathActivity screen, int itemId) {
        Toolbar split = (Toolbar) screen.findViewById(R.id.split_toolbar);
        split.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }
}
