/*
 * Exercises the camera-import job end to end under Robolectric. Each test sets the import setting
 * and the stored last-date-taken preference, then schedules the job through
 * TravelerIntents.scheduleImportCamera. It runs the job by handing the pending JobInfo's tag and
 * extras to the service's onStartJob, and afterwards checks the trip's media, the import
 * notification or the stored preferences. The import finishes off the test thread, so tests poll a
 * preference that the run writes before they read results. runScheduledJob is public static, and
 * RemoveTempFilesServiceTest uses it to start its own job.
 */
package edu.evralix.android.apps.traveler.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.firebase.jobdispatcher.JobParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.ui.MediaFixture;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

@RunWith(RobolectricTestRunner.class)
public class ImportCameraServiceTest {

    /**
     * The scheduled job's id is this tag's hashCode, and runScheduledJob matches pending jobs
     * against that id.
     */
    private static final String TAG = "edu.evralix.android.apps.traveler.job.IMPORT_CAMERA_SERVICE";

    /** Runs the job the app scheduled under the tag, with the extras it was scheduled with. */
    public static void runScheduledJob(Context app, String tag, com.firebase.jobdispatcher.JobService service) {
        JobInfo scheduled = null;
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (job.getId() == tag.hashCode()) {
                scheduled = job;
            }
        }
        assertNotNull(scheduled);
        // The scheduled extras are a PersistableBundle, so they are copied into a Bundle because
        // the dispatcher's JobParameters returns a Bundle.
        final Bundle extras = new Bundle(scheduled.getExtras());
        // The service receives the scheduled tag and the copied extras, much as the dispatcher
        // would deliver them.
        service.onStartJob(new JobParameters() {
            @Override
            public String getTag() {
                return tag;
            }

            @Override
            public Bundle getExtras() {
                return extras;
            }
        });
    }

    @Test
    public void theTripScreensImportNowBringsInTheCameraPhotosTakenSinceTheLastImport() throws Exception {
        Context app = PathFixture.signedInWithTrip();
        // Worked times: lastImport is now − 60 000 ms, "before" is dated now − 120 000 and "after"
        // now − 30 000, so only "after" is newer than the last import.
        long lastImport = System.currentTimeMillis() - 60_000;
        File before = MediaFixture.jpeg(new File(app.getExternalFilesDir(null), "DCIM/Camera/before.jpg"), 0xFF204080, null, null);
        before.setLastModified(lastImport - 60_000);
        File after = MediaFixture.jpeg(new File(app.getExternalFilesDir(null), "DCIM/Camera/after.jpg"), 0xFF2060C0, null, null);
        after.setLastModified(lastImport + 30_000);
        // Both files are registered with the media store, so the import has to filter them by date
        // rather than by what is listed.
        MediaFixture.mediaStore(before, after);
        SettingsPrefs.setStringSetting(app, R.string.settings_camera_import_key, "TRIP");
        PreferenceUtils.setLongPreference(app, "pref_import_camera_last_date_taken", lastImport);
        // the last check was a minute ago: only "import now" passes the five-minute wait
        PreferenceUtils.setLongPreference(app, "pref_import_camera_check", lastImport);

        TravelerIntents.scheduleImportCamera(app, AppConstants.Action.SYNC_NOW, false, false, -1L);
        runScheduledJob(app, TAG, Robolectric.buildService(ImportCameraService.class).create().get());

        ContentQueries store = ContentQueries.ContentStoreProvider.get(app);
        // The import runs asynchronously; the stored last date taken moving past lastImport is the
        // signal that the run has finished writing.
        TestApp.waitUntil(() -> PreferenceUtils.getLongPreference(app, "pref_import_camera_last_date_taken", 0) > lastImport);
        List<MediaToTripPerson> links = store.listTripMedia(PathFixture.USER, PathFixture.TRIP, false);
        // A single link shows that "before" was skipped as older than the last import.
        assertEquals(1, links.size());
        assertEquals(PathFixture.TTP, links.get(0).getTripToPersonGuid());
        Media imported = store.getMedia(links.get(0).getMediaGuid(), false);
        assertEquals(AppConstants.ResourceType.PHOTO.getValue(), imported.getMediaTypeId());
        // The imported media's date taken is the file's modification time, which the test set
        // explicitly.
        assertEquals(after.lastModified(), imported.getDateTaken());
        // The imported copy's file has the same length as the camera file, which shows the bytes
        // were copied to the media's own path.
        assertEquals(after.length(), new File(imported.getPath()).length());
        assertEquals(40.5, imported.getLatitude(), 1e-9);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The import posts its notification under the IMPORT_CAMERA job-type value as the
        // notification id.
        assertNotNull(shadowOf(notifications).getNotification(AppConstants.JobType.IMPORT_CAMERA.getValue()));
    }

    @Test
    public void withTheImportSetToNoneNothingIsImported() throws Exception {
        Context app = PathFixture.signedInWithTrip();
        File photo = MediaFixture.jpeg(new File(app.getExternalFilesDir(null), "DCIM/Camera/new.jpg"), 0xFF2060C0, null, null);
        MediaFixture.mediaStore(photo);
        // The value "0" is the setting under which no import happens, even though the photo is
        // newer than the last date taken.
        SettingsPrefs.setStringSetting(app, R.string.settings_camera_import_key, "0");
        PreferenceUtils.setLongPreference(app, "pref_import_camera_last_date_taken", photo.lastModified() - 60_000);

        TravelerIntents.scheduleImportCamera(app, AppConstants.Action.SYNC_NOW, false, true, -1L);
        ImportCameraService service = Robolectric.buildService(ImportCameraService.class).create().get();
        runScheduledJob(app, TAG, service);

        // The private importTask field stays null, which shows the job returned without starting
        // an import task.
        assertNull(ReflectionHelpers.getField(service, "importTask"));
        assertTrue(ContentQueries.ContentStoreProvider.get(app).listTripMedia(PathFixture.USER, PathFixture.TRIP, false).isEmpty());
    }

    @Test
    public void aRunWithoutNetworkKeepsTheSearchDateForTheNextRun() throws Exception {
        Context app = PathFixture.signedInWithTrip();
        long lastImport = System.currentTimeMillis() - 60_000;
        SettingsPrefs.setStringSetting(app, R.string.settings_camera_import_key, "TRIP");
        PreferenceUtils.setLongPreference(app, "pref_import_camera_last_date_taken", lastImport);
        // A null active network leaves the device without a connection for this run.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        TravelerIntents.scheduleImportCamera(app, AppConstants.Action.SYNC_NOW, false, false, -1L);
        runScheduledJob(app, TAG, Robolectric.buildService(ImportCameraService.class).create().get());

        // The check time is still written when there is no network, and it is used here as the
        // signal that the run has ended.
        TestApp.waitUntil(() -> PreferenceUtils.getLongPreference(app, "pref_import_camera_check", 0) > 0);
        // The search date stays at lastImport, so the next run searches again from the same point.
        assertEquals(lastImport, PreferenceUtils.getLongPreference(app, "pref_import_camera_last_date_taken", 0));
    }
}
