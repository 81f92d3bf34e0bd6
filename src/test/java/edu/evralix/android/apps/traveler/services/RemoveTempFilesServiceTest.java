/*
 * Checks the temp-files cleanup job. After sign-in, setting up HomeActivity schedules the job; the
 * test waits until it is pending and then runs it through ImportCameraServiceTest.runScheduledJob.
 * It asserts that the cache's temp folder survives but is empty, including a nested folder, and
 * that a file elsewhere in the cache is untouched.
 */
package edu.evralix.android.apps.traveler.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.ui.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class RemoveTempFilesServiceTest {

    private static final String TAG = "edu.evralix.android.apps.traveler.job.REMOVE_TEMP_FILES_SERVICE";

    @Test
    public void theScheduledJobEmptiesTheTempFolder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File temp = new File(app.getCacheDir(), "temp");
        // A nested folder with a file shows that the cleanup reaches below the temp folder's top
        // level.
        new File(temp, "export").mkdirs();
        Files.write(new File(temp, "shared.gpx").toPath(), new byte[]{1});
        Files.write(new File(temp, "export/trip.kml").toPath(), new byte[]{1});
        File kept = new File(app.getCacheDir(), "other.txt");
        Files.write(kept.toPath(), new byte[]{1});

        TestApp.signIn(app, "u-temp");
        Robolectric.buildActivity(HomeActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is scheduled asynchronously after the home screen starts, so the test polls for
        // it.
        TestApp.waitUntil(() -> scheduler.getPendingJob(TAG.hashCode()) != null);
        ImportCameraServiceTest.runScheduledJob(app, TAG, Robolectric.buildService(RemoveTempFilesService.class).create().get());

        assertTrue(temp.isDirectory());
        assertEquals(0, temp.list().length);
        assertTrue(kept.exists());
    }
}
