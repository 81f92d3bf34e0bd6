/*
 * Runs FitSyncService as a scheduled job against the Google Fit APIs, with Fit switched on, its
 * app installed and the account present. The sync helper schedules a one-off "sync now", starts
 * the job and waits until either the job is rescheduled as periodic or a notification is posted.
 * Those two outcomes separate a sync that worked from one that lacked consent. The consent helper
 * grants the OAuth tokens, and it must run before sync for the session to be written. The second
 * test follows the notification to ResolverActivity and checks that consent leads to a fresh
 * scheduled sync.
 */
package edu.evralix.android.apps.traveler.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackActivity;
import edu.evralix.android.apps.traveler.ui.ResolverActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

/** J42: FitSyncService, scheduled as the Fit settings schedule it, against the Google Fit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FitSyncServiceTest {

    /**
     * The scheduler keys this job by TAG.hashCode(), and sync passes the same tag when building
     * the job's parameters.
     */
    private static final String TAG = "edu.evralix.android.apps.traveler.job.FIT_SYNC_SERVICE";
    private static final TimeUnit MS = TimeUnit.MILLISECONDS;

    private Application app;
    private ContentQueries store;
    private Account account;

    /**
     * Runs before each test, so every test starts with Fit enabled and the signed-in Google
     * account present but no tokens granted.
     */
    @Before
    public void setUp() {
        app = PathFixture.signedInWithTrip();
        store = PathFixture.store();
        // Fit switched on, its app installed, and the signed-in Google account on the device.
        SettingsPrefs.setBooleanSetting(app, R.string.settings_fit_enabled_key, true);
        PackageInfo fitApp = new PackageInfo();
        fitApp.packageName = "com.google.android.apps.fitness";
        shadowOf(app.getPackageManager()).installPackage(fitApp);
        // The account is named from the same preference the sync reads, so the tokens consent adds
        // land on the account the sync looks up.
        account = new Account(SettingsPrefs.getStringSetting(app, R.string.google_account_key, ""), "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
    }

    @Test
    public void aFinishedPathBecomesAFitSession() throws Exception {
        // Consent comes first; without the tokens, sync would end at the notification instead of
        // writing the session.
        consent();
        // A path recorded on foot: the recording service, one detection and two fixes.
        SettingsPrefs.setStringSetting(app, R.string.recording_path_name_key, "Shore walk");
        ITrackRecordingService recording = ITrackRecordingService.Stub.asInterface(
                Robolectric.buildService(TrackRecordingService.class).create().get().onBind(null));
        recording.startRecording();
        long trackId = recording.getTrackId();
        // One walking detection gives the path an activity, and the asserts below expect it to
        // come out as ON_FOOT in Fit.
        Robolectric.buildService(ActivityRecognitionJobIntentService.class).create().get().onHandleWork(new Intent().putExtra(
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", new ActivityRecognitionResult(
                        Collections.singletonList(new DetectedActivity(DetectedActivity.WALKING, 90)), 0L, 0L)));
        PathFixture.fix(43.700, 7.260);
        PathFixture.fix(43.705, 7.260);
        recording.stopRecording();
        Track track = store.findTrackById(trackId);
        long start = track.getTripStatistics().getStartTime(), stop = track.getTripStatistics().getStopTime();

        sync();

        // The session is looked up by the path's guid within exactly the path's start-to-stop
        // interval.
        List<Session> sessions = Fitness.SessionsApi.readSession(null, new SessionReadRequest.Builder()
                .setSessionId(track.getTrackGuid()).setTimeInterval(start, stop, MS).build()).await().getSessions();
        assertEquals(1, sessions.size());
        assertEquals("Shore walk", sessions.get(0).getName());
        assertEquals(FitnessActivities.ON_FOOT, sessions.get(0).getActivity());
        assertEquals(start, sessions.get(0).getStartTime(MS));
        assertEquals(stop, sessions.get(0).getEndTime(MS));
        TrackActivity walk = store.getLastTrackActivity(track.getTrackGuid());
        // After a successful sync both the activity and the path have their Fit sync flags
        // cleared.
        assertFalse(walk.getSyncToFit());
        Track synced = store.findTrackById(trackId);
        assertFalse(synced.getSyncToFit());
        // The next sync comes in a day.
        JobInfo next = scheduler().getPendingJob(TAG.hashCode());
        assertTrue(next.isPeriodic());
        assertEquals(90_000_000L, next.getIntervalMillis());
    }

    @Test
    public void withoutConsentItsNotificationOpensResolverActivityWhichSyncsAgainOnceGiven() throws Exception {
        // No consent has been given, so this sync ends at the notification branch of the wait in
        // sync.
        sync();

        Notification asked = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(AppConstants.JobType.FIT_SYNC.getValue());
        assertNotNull(asked);
        assertEquals(app.getString(R.string.content_google_fit_permissions), asked.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent holds several saved intents; the last one is the one
        // expected to open ResolverActivity.
        Intent[] opened = shadowOf(asked.contentIntent).getSavedIntents();
        Intent resolve = opened[opened.length - 1];
        assertEquals(ResolverActivity.class.getName(), resolve.getComponent().getClassName());

        // The resolver starts the consent screen; once the user agrees it schedules the sync again.
        scheduler().cancel(TAG.hashCode()); // the one-off job has ended
        ResolverActivity resolver = Robolectric.buildActivity(ResolverActivity.class, resolve).setup().get();
        // The request code the resolver used to start the consent screen must be sent back, or the
        // result would not be matched to it.
        int requestCode = shadowOf(resolver).getLastIntentSenderRequest().requestCode;
        consent();
        // onActivityResult is protected on Activity, so it is invoked by reflection with a null
        // data intent.
        ReflectionHelpers.callInstanceMethod(resolver, "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        assertTrue(resolver.isFinishing());
        JobInfo again = scheduler().getPendingJob(TAG.hashCode());
        // The rescheduled job carries the sync-now action under TestApp.EXTRA + "ACTION".
        assertEquals("SYNC_NOW", again.getExtras().getString(TestApp.EXTRA + "ACTION"));
    }

    /** The user's consent to the Fit scopes the sync asks for. */
    private void consent() {
        AccountManager accounts = AccountManager.get(app);
        accounts.setAuthToken(account, "oauth2:" + Scopes.FITNESS_LOCATION_WRITE, "token-location");
        accounts.setAuthToken(account, "oauth2:" + Scopes.FITNESS_ACTIVITY_WRITE, "token-activity");
    }

    private JobScheduler scheduler() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** "Sync now" as the Fit settings ask for it; the job the scheduler holds runs until its work is done. */
    private void sync() {
        TravelerIntents.scheduleFitSync(app, AppConstants.Action.SYNC_NOW);
        FitSyncService service = Robolectric.setupService(FitSyncService.class);
        // the job stays open while the connection and the sync go on, and ends with them
        assertTrue(service.onStartJob(SyncDataServiceTest.paramsOf(app, TAG, FitSyncService.class)));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestApp.waitUntil(() -> scheduler().getPendingJob(TAG.hashCode()).isPeriodic()
                || shadowOf(notifications).getNotification(AppConstants.JobType.FIT_SYNC.getValue()) != null);
        assertTrue(shadowOf(service).getIsJobFinished());
    }
}
