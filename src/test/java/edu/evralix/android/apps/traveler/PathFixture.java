package edu.evralix.android.apps.traveler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackPoint;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.ui.TripListActivity;
import edu.evralix.android.apps.traveler.ui.TripListActivityTest;
import edu.evralix.android.apps.traveler.ui.fragment.TripListFragment;
import edu.evralix.android.apps.traveler.ui.phone.PathActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

/**
 * The state the path and media jobs start from: a signed-in traveler in a current trip, the app's
 * folders (as HomeActivity makes them), location permission and the GPS provider on; and paths
 * and media stored as the app stores them.
 */
public final class PathFixture {

    public static final String USER = "u-path";
    public static final String TRIP = "trip-path";
    public static final String TTP = "ttp-path";

    private PathFixture() {
    }

    /** Signs in, makes TRIP the current trip (owned through TTP) and readies the app's folders. */
    public static Application signedInWithTrip() {
        Application app = RuntimeEnvironment.getApplication();
        appFolders();
        // JobIntentService keeps the JobScheduler of the first test that enqueued work.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        // Glide also opens each local image as a ParcelFileDescriptor (for video frames); on JDK 17
        // Robolectric cannot close one unless java.io is opened to it, so that fetcher is off here
        // and images load through their stream alone.
        Glide.get(app).register(Uri.class, ParcelFileDescriptor.class, new ModelLoaderFactory<Uri, ParcelFileDescriptor>() {
            @Override
            public ModelLoader<Uri, ParcelFileDescriptor> build(Context context, GenericLoaderFactory factories) {
                return (uri, width, height) -> null;
            }

            @Override
            public void teardown() {
            }
        });

        TestApp.signIn(app, USER);
        ContentQueries store = store();
        Trip trip = new Trip();
        trip.setTripGuid(TRIP);
        trip.setTripName("Lake trip");
        trip.setOwnerUserGuid(USER);
        trip.setStartDate(1000L);
        trip.setEndDate(Long.MAX_VALUE / 2);
        store.insertTrip(trip);
        TripToPerson link = new TripToPerson();
        link.setTripToPersonGuid(TTP);
        link.setTripGuid(TRIP);
        link.setUserGuid(USER);
        link.setTypeId(AppConstants.ResourceType.OWNER.getValue());
        store.insertTripToPerson(link);
        PreferenceUtils.setStringPreference(app, "pref_trip_guid", TRIP);
        PreferenceUtils.setStringPreference(app, "pref_trip_to_person_guid", TTP);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return app;
    }

    /**
     * The app's folders, as HomeActivity makes them. The app keeps them under AppConstants.appDirectory,
     * read once per test JVM, while Robolectric gives each test a new external storage folder: this
     * test's storage is pointed back at the app's folder, and FileProvider's cached roots are dropped.
     */
    public static void appFolders() {
        File root = new File(AppConstants.appDirectory).getParentFile();
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        FileUtils.createDefaultDirectories();
    }

    public static ContentQueries store() {
        return ContentQueries.ContentStoreProvider.get(RuntimeEnvironment.getApplication());
    }

    public static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix delivered through the LocationManager, ten seconds after the last. */
    public static Location fix(double latitude, double longitude) {
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setSpeed(1.2f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        ShadowLooper.idleMainLooper();
        return location;
    }

    /** A finished path of the trip with a point at each (latitude, longitude) pair. */
    public static Track path(String guid, String name, double distance, double... coordinates) {
        return path(TRIP, TTP, guid, name, distance, coordinates);
    }

    /** A finished path of another trip membership. */
    public static Track path(String tripGuid, String tripToPersonGuid, String guid, String name, double distance,
            double... coordinates) {
        ContentQueries store = store();
        Track track = new Track();
        track.setTrackGuid(guid);
        track.setTrackName(name);
        track.setTripGuid(tripGuid);
        track.setTripToPersonGuid(tripToPersonGuid);
        long start = System.currentTimeMillis() - 3_600_000L;
        track.getTripStatistics().setStartTime(start);
        track.getTripStatistics().setStopTime(start + 1_800_000L);
        track.getTripStatistics().setTotalTime(1_800_000L);
        track.getTripStatistics().addTotalDistance(distance);
        track.setNumPoints(coordinates.length / 2);
        // The bounds, in millionths of a degree, as the recording leaves them.
        int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
        for (int i = 0; i < coordinates.length; i += 2) {
            minLat = Math.min(minLat, (int) Math.round(coordinates[i] * 1E6));
            maxLat = Math.max(maxLat, (int) Math.round(coordinates[i] * 1E6));
            minLon = Math.min(minLon, (int) Math.round(coordinates[i + 1] * 1E6));
            maxLon = Math.max(maxLon, (int) Math.round(coordinates[i + 1] * 1E6));
        }
        track.setMinLatitude(minLat);
        track.setMaxLatitude(maxLat);
        track.setMinLongitude(minLon);
        track.setMaxLongitude(maxLon);
        track.setId(android.content.ContentUris.parseId(store.insertTrack(track)));
        for (int i = 0; i < coordinates.length; i += 2) {
            TrackPoint point = new TrackPoint();
            point.setTrackPointGuid(UUID.randomUUID().toString());
            point.setTrackGuid(guid);
            point.setTrackId(track.getId());
            point.setLatitude(Math.round(coordinates[i] * 1E6));
            point.setLongitude(Math.round(coordinates[i + 1] * 1E6));
            point.setTime(start + i * 60_000L);
            store.insertTrackPoint(point);
        }
        return store.findTrackById(track.getId());
    }

    /** A media item of the traveler's, at 40.5 N 105.25 W, on no path. */
    public static Media media(String guid, ResourceType type, String title, String path) {
        return media(guid, type, null, 40.5, -105.25, USER, TTP, title, path);
    }

    /**
     * A media item of the trip membership, as the add screens save it: owned by owner, at the
     * place given, on the path (when not null), with its file made at path (when not null).
     */
    public static Media media(String guid, ResourceType type, Track track, double latitude, double longitude,
            String owner, String tripToPersonGuid, String title, String path) {
        if (path != null) {
            new File(path).getParentFile().mkdirs();
            try {
                Files.write(new File(path).toPath(), new byte[]{1, 2, 3, 4});
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        ContentQueries store = store();
        Media media = new Media();
        media.setMediaGuid(guid);
        media.setMediaTypeId(type.getValue());
        media.setMediaTitle(title);
        media.setOwnerUserGuid(owner);
        media.setPath(path);
        media.setLatitude(latitude);
        media.setLongitude(longitude);
        if (track != null) {
            media.setTrackGuid(track.getTrackGuid());
            media.setTrackName(track.getTrackName());
        }
        media.setEnteredDate(System.currentTimeMillis());
        media.setDateTaken(System.currentTimeMillis());
        store.insertMedia(media);
        MediaToTripPerson link = new MediaToTripPerson();
        link.setMediaToTripPersonGuid(guid + "-link");
        link.setMediaGuid(guid);
        link.setTripToPersonGuid(tripToPersonGuid);
        link.setTypeId(ResourceType.OWNER.getValue());
        link.setEnteredDate(System.currentTimeMillis());
        store.insertMediaToTripPerson(link);
        return media;
    }

    /** The trip's one media item, which its traveler owns. */
    public static Media onlyMedia() {
        List<MediaToTripPerson> links = store().listTripMedia(USER, TRIP, false);
        assertEquals(1, links.size());
        assertEquals(TTP, links.get(0).getTripToPersonGuid());
        assertEquals(ResourceType.OWNER.getValue(), links.get(0).getTypeId());
        return store().getMedia(links.get(0).getMediaGuid(), false);
    }

    /** Opens the trip as the traveler does: taps its row on the trip list; the screen the list starts. */
    public static Intent openTrip(String tripName) {
        TripListActivity list = Robolectric.buildActivity(TripListActivity.class, TravelerIntents.createActivityIntent(
                RuntimeEnvironment.getApplication(), TripListActivity.class)).setup().get();
        TripListActivityTest.click(list, TripListFragment.class, tripName);
        return shadowOf(list).getNextStartedActivity();
    }

    /** The path screen of the path (-1: none yet), as the path list opens it. */
    public static PathActivity pathScreen(long trackId) {
        PathActivity screen = Robolectric.buildActivity(PathActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PathActivity.class).putExtra(TestApp.EXTRA + "TRACK_ID", trackId)).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }
}
