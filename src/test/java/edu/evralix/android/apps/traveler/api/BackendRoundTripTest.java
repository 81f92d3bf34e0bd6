package edu.evralix.android.apps.traveler.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.Device;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Person;
import edu.evralix.android.apps.traveler.objects.PersonDevice;
import edu.evralix.android.apps.traveler.objects.Tour;
import edu.evralix.android.apps.traveler.objects.TourOrganization;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TripStatistics;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.objects.Waypoint;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.PathUtils;
import okhttp3.OkHttpClient;

/** The app's API clients against the local replacement backend, one round trip per family. */
@RunWith(RobolectricTestRunner.class)
public class BackendRoundTripTest {

    private final OkHttpClient client = new OkHttpClient();

    @Before
    public void setUp() {
        TestApp.backend();
    }

    /** Signs the user in to the server as AccountActivity does; returns the login guid. */
    private static String signIn(String user) {
        Login login = new Login();
        login.setLoginGuid("login-" + user);
        login.setUserGuid(user);
        assertFalse(LoginRegistry.postLogin(login));
        return login.getLoginGuid();
    }

    /** The user's trip and membership on the server (what the track and media rows hang on). */
    private void tripOf(String login, String user, String trip, String ttp, long typeId) {
        Trip t = new Trip();
        t.setTripGuid(trip);
        t.setTripName("Lake " + trip);
        t.setTripDesc("desc");
        t.setOwnerUserGuid(user);
        t.setStartDate(1_600_000_000_000L);
        t.setUpdatedDate(1_600_000_100_000L);
        assertFalse(TripUploader.uploadTrip(client, login, t, false));
        TripToPerson m = new TripToPerson();
        m.setTripToPersonGuid(ttp);
        m.setTripGuid(trip);
        m.setUserGuid(user);
        m.setTypeId(typeId);
        assertFalse(TripPersonUploader.uploadTripToPerson(client, login, m, false));
    }

    private static void add(String list, String json) {
        JsonObject data = TestApp.data();
        synchronized (data) {
            if (!data.has(list)) data.add(list, new JsonArray());
            data.getAsJsonArray(list).add(JsonParser.parseString(json));
        }
    }

    @Test
    public void personDeviceAndLoginRoundTrip() {
        String login = signIn("user-p1");

        Person person = new Person();
        person.setUserGuid("user-p1");
        person.setDisplayName("Ada");
        person.setGoogleAccountId("g-p1");
        assertFalse(PersonService.putPerson(client, login, person));

        Person back = PersonService.getPerson(client, "g-p1");
        assertNotNull(back);
        assertEquals("Ada", back.getDisplayName());
        assertEquals("user-p1", back.getUserGuid());

        PersonDevice device = new PersonDevice();
        device.setGuid("device-p1");
        device.setUserGuid("user-p1");
        device.setSerialNumber("SN-p1");
        device.setModelName("Tab");
        assertFalse(PersonDeviceService.putPersonDevice(client, login, false, device));
        PersonDevice deviceBack = PersonDeviceService.getPersonDevice(login, false, "SN-p1");
        assertEquals("device-p1", deviceBack.getGuid());
        assertEquals("Tab", deviceBack.getModelName());

        add("devices", "{\"device\":\"board-p1\",\"deviceId\":7,\"isPhone\":true,\"supported\":true}");
        Device known = DeviceLookup.getDevice("board-p1", 1);
        assertEquals(7, known.getDeviceId());
        assertTrue(known.getSupported());
        assertNull(DeviceLookup.getDevice("board-unknown", 1));

        assertFalse(LoginRegistry.deleteLogin(login));
        assertNull(TestApp.backend().store().userOfLogin(login));
    }

    @Test
    public void tripAndTripToPersonRoundTrip() {
        String owner = signIn("user-t1");
        tripOf(owner, "user-t1", "trip-t1", "ttp-t1", 1);

        List<TripToPerson> mine = TripPersonUploader.getTrips(client, owner, 0, false);
        assertEquals(1, mine.size());
        assertEquals("ttp-t1", mine.get(0).getTripToPersonGuid());
        assertEquals("Lake trip-t1", mine.get(0).trip.getTripName());
        assertEquals(1_600_000_000_000L, mine.get(0).trip.getStartDate());
        assertEquals(1_600_000_100_000L, mine.get(0).trip.getUpdatedDate());

        // A fellow traveler joins by invitation (TripJoinActivity) and is seen by the owner
        String traveler = signIn("user-t2");
        TripToPerson invite = TripPersonUploader.fetchTripToPerson(traveler, "trip-t1", false);
        assertEquals("user-t1", invite.getUserGuid());
        assertEquals("Lake trip-t1", invite.trip.getTripName());
        TripToPerson joined = new TripToPerson();
        joined.setTripToPersonGuid("ttp-t2");
        joined.setTripGuid("trip-t1");
        joined.setUserGuid("user-t2");
        joined.setTypeId(2);
        assertFalse(TripPersonUploader.uploadTripToPerson(client, traveler, joined, false));
        assertEquals(2, TripPersonUploader.getTripToPersons(client, owner, 0, false).size());
    }

    @Test
    public void trackWithItsFileRoundTrip() throws IOException {
        String login = signIn("user-k1");
        tripOf(login, "user-k1", "trip-k1", "ttp-k1", 1);
        Track track = new Track();
        track.setTrackGuid("track-k1");
        track.setTripToPersonGuid("ttp-k1");
        track.setTrackName("Ridge");
        TripStatistics stats = new TripStatistics();
        stats.setStartTime(1_600_000_000_000L);
        stats.setTotalTime(3_600_000L);
        stats.addTotalDistance(1234.5);
        stats.setBounds(-105_500_000, 40_500_000, -105_000_000, 40_000_000);
        track.setTripStatistics(stats);
        assertFalse(TrackService.uploadTrack(client, login, track, false));

        List<Track> tracks = TrackService.getTracks(client, login, 0, false, "device-k1", "");
        assertEquals(1, tracks.size());
        Track back = tracks.get(0);
        assertEquals("Ridge", back.getTrackName());
        assertEquals(1234.5, back.getTripStatistics().getTotalDistance(), 1e-9);
        assertEquals(1_600_000_000_000L, back.getTripStatistics().getStartTime());
        assertEquals(40_500_000, back.getMaxLatitude());

        FileUtils.createDefaultDirectories();
        File geo = PathUtils.getGeoFile("track-k1");
        byte[] content = "{\"type\":\"FeatureCollection\",\"features\":[]}".getBytes(StandardCharsets.UTF_8);
        Files.write(geo.toPath(), content);
        assertFalse(TrackUploader.uploadTrackFile(client, login, "track-k1", geo.getPath(), false));
        assertTrue(geo.delete());
        assertFalse(TrackUploader.downloadTrackFile(client, login, "track-k1", false, false));
        assertArrayEquals(content, Files.readAllBytes(geo.toPath()));
        assertTrue(TrackUploader.downloadTrackFile(client, login, "track-none", false, false));

        Waypoint waypoint = new Waypoint();
        waypoint.setWaypointGuid("waypoint-k1");
        waypoint.setTrackGuid("track-k1");
        Location location = new Location("gps");
        location.setLatitude(40.25);
        location.setLongitude(-105.25);
        waypoint.setLocation(location);
        assertFalse(WaypointService.uploadWaypoint(client, login, waypoint, false));
        List<Waypoint> waypoints = WaypointService.getWaypoints(client, login, 0, false, "device-k1", "");
        assertEquals(1, waypoints.size());
        assertEquals(40.25, waypoints.get(0).getLocation().getLatitude(), 1e-9);
    }

    @Test
    public void mediaWithItsFileRoundTrip() throws IOException {
        String login = signIn("user-m1");
        tripOf(login, "user-m1", "trip-m1", "ttp-m1", 1);
        FileUtils.createDefaultDirectories();
        Media media = new Media();
        media.setMediaGuid("media-m1");
        media.setMediaTypeId(ResourceType.PHOTO.getValue());
        media.setOwnerUserGuid("user-m1");
        media.setMediaTitle("Lake");
        media.setDateTaken(1_600_000_000_000L);
        media.setPath(FileUtils.getFile(ResourceType.PHOTO, "m1.jpg").getPath());
        media.setThumbnailPath(FileUtils.getFile(ResourceType.THUMBNAIL, "m1.jpg").getPath());
        byte[] photo = {1, 2, 3, 4, 5}, thumbnail = {9, 8};
        Files.write(new File(media.getPath()).toPath(), photo);
        Files.write(new File(media.getThumbnailPath()).toPath(), thumbnail);
        assertFalse(MediaService.putMedia(client, login, media, false));
        MediaToTripPerson link = new MediaToTripPerson();
        link.setMediaToTripPersonGuid("link-m1");
        link.setTripToPersonGuid("ttp-m1");
        link.setMediaGuid("media-m1");
        link.setTypeId(1);
        assertFalse(MediaTripPersonService.putMediaTripPerson(client, login, link, false));
        assertFalse(MediaService.uploadMedia(client, login, media, false, false));
        // the mobile route carries the media guid in its path
        assertFalse(MediaService.uploadMedia(client, login, media, true, true));

        List<MediaToTripPerson> links = MediaTripPersonService.listMediaTripPersons(client, login, 0, false, "device-m1", "");
        assertEquals(1, links.size());
        assertEquals("Lake", links.get(0).media.getMediaTitle());
        assertEquals(1_600_000_000_000L, links.get(0).media.getDateTaken());

        assertTrue(new File(media.getPath()).delete());
        assertTrue(new File(media.getThumbnailPath()).delete());
        assertFalse(MediaService.downloadMedia(client, login, "", links.get(0).media, false, false));
        assertFalse(MediaService.downloadMedia(client, login, "", links.get(0).media, true, false));
        assertArrayEquals(photo, Files.readAllBytes(new File(media.getPath()).toPath()));
        assertArrayEquals(thumbnail, Files.readAllBytes(new File(media.getThumbnailPath()).toPath()));

        // a video's .3gp file goes as video, not audio
        Media video = new Media();
        video.setMediaGuid("media-m2");
        video.setMediaTypeId(ResourceType.VIDEO.getValue());
        video.setPath(FileUtils.getFile(ResourceType.VIDEO, "m2.3gp").getPath());
        Files.write(new File(video.getPath()).toPath(), photo);
        assertFalse(MediaService.uploadMedia(client, login, video, false, false));
        assertEquals("video/3gpp", TestApp.backend().store().fileType("media/media-m2"));
    }

    @Test
    public void toursOfAnOrganizationInBounds() {
        add("organizations", "{\"organizationGuid\":\"org-o1\",\"organizationName\":\"Museum\",\"latitude\":12.5,\"longitude\":67.5}");
        add("organizations", "{\"organizationGuid\":\"org-o2\",\"organizationName\":\"Far\",\"latitude\":14.5,\"longitude\":67.5}");
        add("tours", "{\"tourGuid\":\"tour-o1\",\"tourName\":\"Old town\",\"organizationGuid\":\"org-o1\"}");
        add("tours", "{\"tourGuid\":\"tour-o2\",\"tourName\":\"Harbour\",\"organizationGuid\":\"org-o2\"}");
        String login = signIn("user-o1");

        List<TourOrganization> organizations = TourOrganizationApi.getOrganizationsInBounds(login, 12, 13, 67, 68);
        assertEquals(1, organizations.size());
        assertEquals("org-o1", organizations.get(0).getOrganizationGuid());
        List<Tour> tours = TourApi.getTours(login, "org-o1");
        assertEquals(1, tours.size());
        assertEquals("Old town", tours.get(0).getTourName());
    }
}
