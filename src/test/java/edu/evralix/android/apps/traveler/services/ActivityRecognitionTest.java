package edu.evralix.android.apps.traveler.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackActivity;
import edu.evralix.android.apps.traveler.receivers.ActivityRecognitionBroadcastReceiver;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;

/** J43: recording asks for activity updates; each detected change closes the path's activity and opens the next. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionTest {

    @Test
    public void aDetectedChangeClosesThePathsActivityAndOpensTheNext() throws Exception {
        Application app = PathFixture.signedInWithTrip();
        // The last type an earlier path detected.
        SettingsPrefs.setIntSetting(app, R.string.activity_recognition_type_key, DetectedActivity.WALKING);
        TrackRecordingService service = Robolectric.buildService(TrackRecordingService.class).create().get();
        ITrackRecordingService.Stub.asInterface(service.onBind(null)).startRecording();
        Track track = PathFixture.store().findTrackById(SettingsPrefs.getLongSetting(app, R.string.recording_path_id_key));

        detect(app, DetectedActivity.WALKING);
        detect(app, DetectedActivity.ON_BICYCLE);

        List<TrackActivity> activities = PathFixture.store().listSyncableTrackActivities(track.getTrackGuid(), false);
        assertEquals(2, activities.size());
        TrackActivity walk = activities.get(0), ride = activities.get(1);
        assertEquals(DetectedActivity.WALKING, walk.getActivityId());
        assertEquals(track.getTripStatistics().getStartTime(), walk.getStartTime());
        // The service reads the clock once for the walk's end and once for the ride's start.
        assertEquals(ride.getStartTime(), walk.getEndTime(), 50);
        assertEquals(DetectedActivity.ON_BICYCLE, ride.getActivityId());
        assertEquals(-1L, ride.getEndTime());
    }

    /** The end of a path sums its walk over points a few metres apart without cutting each step to whole metres. */
    @Test
    public void theWalksDistanceKeepsTheFractionsOfItsShortSteps() throws Exception {
        Application app = PathFixture.signedInWithTrip();
        double[] walk = new double[22];
        for (int i = 0; i < 11; i++) {
            walk[2 * i] = 40 + i * 0.00003; // about 3.3 m a step
            walk[2 * i + 1] = -105;
        }
        Track track = PathFixture.path("walk-j43", "Short steps", 33, walk);
        TrackActivity activity = new TrackActivity();
        activity.setTrackActivityGuid("walk-activity-j43");
        activity.setTrackGuid(track.getTrackGuid());
        activity.setActivityId(DetectedActivity.WALKING);
        activity.setStartTime(track.getTripStatistics().getStartTime());
        activity.setEndTime(track.getTripStatistics().getStopTime());
        PathFixture.store().insertTrackActivity(activity);

        new PathUtils.DistanceTask(app, track.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        TestApp.waitUntil(() -> PathFixture.store().listSyncableTrackActivities(track.getTrackGuid(), false).get(0).getDistance() > 0);
        assertEquals(33, PathFixture.store().listSyncableTrackActivities(track.getTrackGuid(), false).get(0).getDistance(), 0);
    }

    /** A detection sent, as Play services sends it, to the PendingIntent the recording asked for updates with. */
    private static void detect(Application app, int type) throws Exception {
        PendingIntent requested = PendingIntent.getBroadcast(app, 0,
                new Intent(app, ActivityRecognitionBroadcastReceiver.class), PendingIntent.FLAG_NO_CREATE);
        assertNotNull("no activity updates requested", requested);
        requested.send(app, 0, new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(Collections.singletonList(new DetectedActivity(type, 90)), 0L, 0L)));
        ShadowLooper.idleMainLooper();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent received = broadcasts.get(broadcasts.size() - 1);

        // The receiver hands the work to the job service; the work then runs as the job would.
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(ActivityRecognitionJobIntentService.class.getName(), scheduler.getPendingJob(5).getService().getClassName());
        Robolectric.buildService(ActivityRecognitionJobIntentService.class).create().get().onHandleWork(received);
    }
}
