/*
 * Runs SyncDataService against the in-process backend that TestApp exposes, started the way the
 * JobScheduler starts it. The sync helper schedules through TravelerIntents and builds platform
 * JobParameters reflectively from the pending JobInfo. It calls onStartJob, then waits on the
 * service's static sync status until it reaches FINISHED and the job is reported finished. The
 * tests cover an upload from one device followed by a download on a second device with a cleared
 * database and preferences, server changes pulled down, a preview sync into the preview tables,
 * and the date formats a read notification is serialised with. setUp fetches the content store and
 * the server store before each test.
 */
package edu.evralix.android.apps.traveler.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.TravelerContentProvider;
import edu.evralix.android.apps.traveler.objects.JsonUtils;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.stub.server.Store;
import edu.evralix.android.apps.traveler.ui.MediaFixture;
import edu.evralix.android.apps.traveler.ui.trip.TripData;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.AppConstants.RecordType;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

/** J26: SyncDataService against the local backend, started as the JobScheduler starts it. */
@RunWith(RobolectricTestRunner.class)
public class SyncDataServiceTest {

    /**
     * Its hashCode is the id of the pending sync job that the tests read back.
     */
    private static final String TAG = "edu.evralix.android.apps.traveler.job.SYNC_DATA_SERVICE";

    private Application app;
    private ContentQueries store;
    private Store server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Creates the app folders that the path and media files are written into.
        PathFixture.appFolders();
        store = PathFixture.store();
        server = TestApp.backend().store();
    }

    @Test
    public void tripWithPathAndPhotoMadeOnOneDeviceArrivesOnAnother() throws Exception {
        String user = "sync-u1", trip = "sync-trip1", ttp = "sync-ttp1";
        // Each device has its own device guid in the settings, separate from the user.
        signIn(user, "device-a");
        // Sync notifications are enabled so that the completed message can be checked, and the
        // power setting is enabled so that the next job requires charging.
        SettingsPrefs.setBooleanSetting(app, R.string.settings_sync_notifications_enabled_key, true);
        SettingsPrefs.setBooleanSetting(app, R.string.settings_sync_power_key, true);
        // on mobile data, with the Wi-Fi-only setting (the default)
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ownTrip(user, trip, ttp);
        // The path's geo file is written during path(), so its bytes can be read on the next line.
        Track track = path(trip, ttp, "sync-path1", 40.0, -105.0, 40.001, -105.0);
        byte[] geo = Files.readAllBytes(PathUtils.getGeoFile("sync-path1").toPath());
        Media photo = mediaOf(user, ttp, track, "sync-photo1", ResourceType.PHOTO, ".jpg");
        byte[] jpeg = Files.readAllBytes(new File(photo.getPath()).toPath());
        // The video's file also holds JPEG bytes; only its type and extension differ from the
        // photo.
        mediaOf(user, ttp, track, "sync-video1", ResourceType.VIDEO, ".3gp");

        sync(AppConstants.Action.SYNC_NOW);

        // Device A: every flagged row went up with its file, and its flag is cleared.
        assertTrue(store.getTrips(user, true).isEmpty());
        assertTrue(store.getTripToPersonsForTrip(user, trip, true).isEmpty());
        assertTrue(store.getTracksForUser(user, true).isEmpty());
        assertTrue(store.getMediaForTrip(user, trip, true).isEmpty());
        assertTrue(store.getMediaToTripPersonsForTrip(user, trip, true).isEmpty());
        // The backend keeps uploaded files under "track/<guid>" and "media/<guid>".
        assertArrayEquals(geo, server.file("track/sync-path1"));
        assertArrayEquals(jpeg, server.file("media/sync-photo1"));
        assertEquals("video/3gpp", server.fileType("media/sync-video1")); // a video's .3gp file goes as video
        // Its notification ends on the completed message, and the next run is scheduled.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(AppConstants.JobType.SYNC_DATA.getValue());
        assertEquals(app.getString(R.string.notification_sync_completed), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        JobInfo next = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(TAG.hashCode());
        assertTrue(next.isPeriodic());
        // 3 600 000 ms is a one-hour period.
        assertEquals(3_600_000L, next.getIntervalMillis());
        // the power setting adds the charging constraint to the network one, which keeps to Wi-Fi
        assertTrue(next.isRequireCharging());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, next.getNetworkType());
        // The rescheduled job carries the SYNC_NOW action in its extras.
        assertEquals("SYNC_NOW", next.getExtras().getString(TestApp.EXTRA + "ACTION"));

        // Device B: the same person on a fresh app data folder.
        newDevice();
        assertTrue(new File(photo.getPath()).delete());
        assertTrue(PathUtils.getGeoFile("sync-path1").delete());
        signIn(user, "device-b");
        // On the fresh database the trip exists only on the server.
        assertNull(store.getTripByGuid(trip, true));

        sync(AppConstants.Action.SYNC_NOW);

        assertEquals("Lake trip", store.getTripByGuid(trip, false).getTripName());
        assertNotNull(store.getTripToPersonByGuid(ttp, false));
        Track arrived = store.findTrackByGuid("sync-path1", false);
        assertEquals("Shore walk", arrived.getTrackName());
        assertEquals(ttp, arrived.getTripToPersonGuid());
        assertArrayEquals(geo, Files.readAllBytes(PathUtils.getGeoFile("sync-path1").toPath()));
        // The last location is the path's second coordinate, rebuilt from the downloaded data.
        assertEquals(40.001, store.getLastLocationForTrackGuid("sync-path1").getLatitude(), 1e-9);
        Media photoB = store.getMedia("sync-photo1", false);
        assertEquals("Heron", photoB.getMediaTitle());
        assertArrayEquals(jpeg, Files.readAllBytes(new File(photoB.getPath()).toPath()));
        assertNotNull(store.getMediaToTripPerson("sync-photo1-link", false));
        assertNotNull(store.getSync(user, RecordType.MEDIA.getValue()));
    }

    @Test
    public void serverChangesSinceTheLastSyncComeDown() throws Exception {
        String user = "sync-u2", trip = "sync-trip2", ttp = "sync-ttp2";
        signIn(user, "device-a2");
        ownTrip(user, trip, ttp);
        // The first sync puts the trip and its owner's membership on the server, which the server
        // changes below start from.
        sync(AppConstants.Action.SYNC_NOW);
        // One minute ahead of now, so every server row is newer than its local copy.
        long later = System.currentTimeMillis() + 60_000L;

        // On the server: the trip renamed, the traveler's name changed, a fellow traveler joined.
        JsonObject t = server.get("trip", trip);
        t.addProperty("tripName", "Renamed lake");
        t.addProperty("updatedDate", later);
        server.putModel("trip", t);
        server.putModel("person", person(user, "Renamed traveler", later));
        server.putModel("person", person("sync-friend2", "Friend", later));
        // The owner's membership row is copied and given a new guid, the friend's user guid and
        // type id 2.
        JsonObject joined = server.get("tripperson", ttp);
        joined.addProperty("tripToPersonGuid", "sync-ttp2-friend");
        joined.addProperty("userGuid", "sync-friend2");
        joined.addProperty("typeId", 2);
        server.putModel("tripperson", joined);

        sync(AppConstants.Action.SYNC_NOW);

        assertEquals("Renamed lake", store.getTripByGuid(trip, false).getTripName());
        // a server person newer than the local one replaces it
        assertEquals("Renamed traveler", store.getPerson(user, false).getDisplayName());
        TripToPerson friend = store.getTripToPersonByGuid("sync-ttp2-friend", false);
        assertEquals("sync-friend2", friend.getUserGuid());
        assertEquals("Friend", store.getPerson("sync-friend2", false).getDisplayName());
        // an insert-only batch of travelers is recorded, so it is not asked for again
        assertNotNull(store.getSync(user, RecordType.TRIP_TO_PERSON.getValue()));
    }

    @Test
    public void previewSyncFillsThePreviewTables() throws Exception {
        signIn("sync-u3", "device-a3");
        // Rows added here are served by the backend's preview endpoints.
        TestApp.add("previewTrips", JsonParser.parseString("{\"tripGuid\":\"sync-pv-trip\",\"tripName\":\"Coast\",\"updatedDate\":1000}").getAsJsonObject());
        TestApp.add("previewMedia", JsonParser.parseString("{\"mediaGuid\":\"sync-pv-media\",\"tripGuid\":\"sync-pv-trip\",\"mediaTitle\":\"Cliff\",\"mediaTypeId\":3,\"updatedDate\":1000}").getAsJsonObject());
        TestApp.add("previewTracks", JsonParser.parseString("{\"trackGuid\":\"sync-pv-track\",\"tripGuid\":\"sync-pv-trip\",\"trackName\":\"Cliff walk\",\"updatedDate\":1000}").getAsJsonObject());
        TestApp.add("previewTrackPoints", JsonParser.parseString("{\"trackPointGuid\":\"sync-pv-point\",\"trackGuid\":\"sync-pv-track\",\"latitude\":40000000,\"longitude\":-105000000,\"updatedDate\":1000}").getAsJsonObject());

        // SYNC_PREVIEW fills the preview tables rather than the user's own tables.
        sync(AppConstants.Action.SYNC_PREVIEW);

        assertEquals("Coast", store.getPreviewTrip("sync-pv-trip").getTripName());
        assertEquals("Cliff", store.getPreviewMedia("sync-pv-media").getMediaTitle());
        assertEquals("Cliff walk", store.getPreviewTrack("sync-pv-track").getTrackName());
        assertEquals(40_000_000L, store.getPreviewTrackPoint("sync-pv-point").getLatitude());
        assertNotNull(store.getSync("sync-u3", RecordType.PREVIEW_TRIP.getValue()));
    }

    @Test
    public void aReadNotificationGoesUpWithItsReadDateInUtcAndItsOtherDatesInLocalTime() {
        // The default zone is switched to Denver and restored in finally, so the other tests keep
        // the JVM's zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
        try {
            long time = 1_560_000_000_000L; // 06/08/2019 13:20:00 UTC, 07:20:00 in Denver
            edu.evralix.android.apps.traveler.objects.Notification read = new edu.evralix.android.apps.traveler.objects.Notification();
            read.setEnteredDate(time);
            read.setReadDate(time);
            read.setUpdatedDate(time);
            JsonObject json = JsonUtils.toJson(read);
            // The read date is written in UTC, while the entered and updated dates follow the
            // default zone, six hours behind in June.
            assertEquals("06/08/2019 13:20:00", json.get("readDate").getAsString());
            assertEquals("06/08/2019 07:20:00", json.get("enteredDate").getAsString());
            assertEquals("06/08/2019 07:20:00", json.get("updatedDate").getAsString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Schedules the sync as the app does and runs the job the scheduler holds until its task ends. */
    private void sync(AppConstants.Action action) {
        // Scheduling is asserted first, so the job must exist before the service is started by
        // hand.
        TravelerIntents.scheduleSyncData(app, action);
        // the Wi-Fi-only setting (the default) holds whatever network is active now
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(TAG.hashCode()).getNetworkType());
        SyncDataService service = Robolectric.setupService(SyncDataService.class);
        // the job stays open while its task runs, and ends with it
        assertTrue(service.onStartJob(paramsOf(app, TAG, SyncDataService.class)));
        // The status is static on the service, which lets the test poll it without holding the
        // task.
        assertEquals(AsyncTask.Status.RUNNING, SyncDataService.getSyncStatus());
        TestApp.waitUntil(() -> SyncDataService.getSyncStatus() == AsyncTask.Status.FINISHED);
        // The service reports the job finished once its task ends.
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    /** The parameters the JobScheduler hands the service of the job it holds under the tag when it starts it. */
    static JobParameters paramsOf(Context app, String tag, Class<?> service) {
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(tag.hashCode());
        // Confirms that the job held under the tag belongs to the expected service class before
        // building its parameters.
        assertEquals(service.getName(), job.getService().getClassName());
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, job.getTransientExtras()), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
    }

    /** Sign-in's state on this device, with its device guid. */
    private void signIn(String user, String deviceGuid) {
        // Sign-in and the device guid together stand for one device's signed-in state.
        TestApp.signIn(app, user);
        SettingsPrefs.setStringSetting(app, R.string.person_device_guid_key, deviceGuid);
    }

    /** Another app data folder: the database and preferences cleared, the provider started again. */
    private void newDevice() {
        ((SQLiteDatabase) ReflectionHelpers.getStaticField(TravelerContentProvider.class, "database")).close();
        assertTrue(app.deleteDatabase("traveler.db"));
        // Both the default preferences and the "SettingsActivity" preferences are cleared,
        // removing sign-in and sync state.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE).edit().clear().commit();
        // The provider is set up again so that it opens a new, empty database.
        Robolectric.setupContentProvider(TravelerContentProvider.class, "edu.evralix.android.apps.traveler");
        // The store is fetched again so that later queries go to the new provider.
        store = ContentQueries.ContentStoreProvider.get(app);
    }

    /** A new trip the user owns, flagged for upload as the trip screen saves it. */
    private static void ownTrip(String user, String tripGuid, String ttpGuid) {
        // Creates the trip and the user's OWNER membership through the trip-screen fixtures.
        TripData.trip(tripGuid, user, "Lake trip");
        TripData.member(ttpGuid, tripGuid, user, ResourceType.OWNER);
    }

    /** A finished path with its points; its geo file is written by the job the path's end queues. */
    private static Track path(String tripGuid, String ttpGuid, String guid, double... coordinates) {
        Track track = PathFixture.path(tripGuid, ttpGuid, guid, "Shore walk", 111, coordinates);
        // The geo-file job is run directly, as the end of a path would queue it.
        Robolectric.buildService(GeoJsonCreationJobIntentService.class).create().get()
                .onHandleWork(new Intent().putExtra(TestApp.EXTRA + "TRACK_ID", track.getId()));
        return track;
    }

    /** Media of the type on the path, its file holding a JPEG, flagged for upload as the photo screen saves it. */
    private Media mediaOf(String user, String ttpGuid, Track track, String guid, ResourceType type, String extension) throws Exception {
        // The file's folder comes from the media type, and its name is the guid plus the
        // extension.
        File file = FileUtils.getFile(type, guid + extension);
        Media media = PathFixture.media(guid, type, track, 40.0, -105.0, user, ttpGuid, "Heron", file.getPath());
        MediaFixture.jpeg(file, 0xFF3366CC, null, null);
        media.setUploadToSQL(true);
        store.updateMedia(media, false);
        // The media's trip-person link is stored under the guid plus "-link", and it is flagged
        // for upload like the media itself.
        MediaToTripPerson link = store.getMediaToTripPerson(guid + "-link", false);
        link.setUploadToSQL(true);
        store.updateMediaToTripPerson(link, false);
        return media;
    }

    /**
     * A server person row; updatedDate decides whether it replaces the local person.
     */
    private static JsonObject person(String user, String name, long updatedDate) {
        JsonObject p = new JsonObject();
        p.addProperty("userGuid", user);
        p.addProperty("displayName", name);
        p.addProperty("updatedDate", updatedDate);
        return p;
    }
}
