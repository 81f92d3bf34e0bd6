package edu.evralix.android.apps.traveler.content;

import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;

import edu.evralix.android.apps.traveler.content.contract.TrackpointsColumns;
import edu.evralix.android.apps.traveler.objects.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Round trips of ContentQueries through TravelerContentProvider: objects written and read back,
 * the joins' nested objects, the flags (includeDeleted, toUpload) and the deletes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, manifest = Config.NONE)
public class ContentQueriesTest {
	ContentQueries cq;
	static final String U = "user-1", U2 = "user-2", T = "trip-1", TTP = "ttp-1", TTP2 = "ttp-2";

	@Before
	public void setUp() {
		Robolectric.buildContentProvider(TravelerContentProvider.class).create("edu.evralix.android.apps.traveler");
		cq = ContentQueries.ContentStoreProvider.get(RuntimeEnvironment.getApplication());
	}

	private Person person(String guid, String name) {
		Person p = new Person();
		p.setUserGuid(guid);
		p.setDisplayName(name);
		p.setGoogleAccountId("g-" + guid);
		return p;
	}

	private void tripWithTwoTravelers() {
		cq.insertPerson(person(U, "Owner"));
		cq.insertPerson(person(U2, "Traveler"));
		Trip t = new Trip();
		t.setTripGuid(T);
		t.setTripName("Lake trip");
		t.setTripDesc("desc");
		t.setOwnerUserGuid(U);
		t.setStartDate(1000);
		t.setUploadToSQL(true);
		assertNotNull(cq.insertTrip(t));
		for (String[] x : new String[][]{{TTP, U, "1"}, {TTP2, U2, "2"}}) {
			TripToPerson ttp = new TripToPerson();
			ttp.setTripToPersonGuid(x[0]);
			ttp.setTripGuid(T);
			ttp.setUserGuid(x[1]);
			ttp.setTypeId(Long.parseLong(x[2]));
			ttp.setPassStartDate(5);
			assertNotNull(cq.insertTripToPerson(ttp));
		}
	}

	private Media media(String guid, long type, String track, double lat) {
		Media m = new Media();
		m.setMediaGuid(guid);
		m.setMediaTypeId(type);
		m.setOwnerUserGuid(U);
		m.setMediaTitle("title " + guid);
		m.setLatitude(lat);
		m.setLongitude(-105.5);
		m.setPath("http://x/" + guid + ".jpg");
		m.setTrackGuid(track);
		m.setEnteredDate(100);
		m.setDateTaken(200);
		assertNotNull(cq.insertMedia(m));
		return m;
	}

	private MediaToTripPerson link(String guid, String ttp, String media, long type) {
		MediaToTripPerson l = new MediaToTripPerson();
		l.setMediaToTripPersonGuid(guid);
		l.setTripToPersonGuid(ttp);
		l.setMediaGuid(media);
		l.setTypeId(type);
		l.setEnteredDate(300);
		assertNotNull(cq.insertMediaToTripPerson(l));
		return l;
	}

	@Test
	public void loginAndPerson() {
		Login l = new Login();
		l.setLoginGuid("L1");
		l.setUserGuid(U);
		cq.insertLogin(l);
		Login l2 = new Login();
		l2.setLoginGuid("L2");
		l2.setUserGuid(U2);
		cq.insertLogin(l2);
		assertEquals("L2", cq.getLastLogin().getLoginGuid());
		l2.setGCMRegistrationId("gcm");
		cq.updateLogin(l2);
		assertEquals("gcm", cq.getLastLogin().getGCMRegistrationId());
		cq.deleteLogin(l2);
		assertEquals("L1", cq.getLastLogin().getLoginGuid());

		cq.insertPerson(person(U, "A"));
		assertEquals("A", cq.getPerson(U, false).getDisplayName());
		assertEquals(U, cq.getPersonByGoogleAccountId("g-" + U).getUserGuid());
		Person p = cq.getPerson(U, false);
		p.setDeleted(true);
		cq.updatePerson(p);
		assertNull(cq.getPerson(U, false));
		assertNotNull(cq.getPerson(U, true));
		// update of an unknown person stores it (callers' save)
		cq.updatePerson(person("new", "N"));
		assertEquals("N", cq.getPerson("new", false).getDisplayName());
		assertNull(cq.getPerson("", true));
	}

	@Test
	public void tripsAndMemberships() {
		tripWithTwoTravelers();
		Trip t = cq.getTripByGuid(T, false);
		assertEquals("Lake trip", t.getTripName());
		assertEquals(1, cq.getTrips(U, false).size());
		assertEquals(1, cq.getTrips(U, true).size());
		assertEquals(0, cq.getTrips("nobody", false).size());
		// cover photo
		media("cover", 3, "", 0);
		link("l-cover", TTP, "cover", 1);
		media("cover2", 3, "", 0);
		link("l-cover2", TTP, "cover2", 1);
		TripToPerson ttp = cq.getTripToPersonByUserAndTrip(U, T, false);
		assertEquals(TTP, ttp.getTripToPersonGuid());
		assertEquals("Lake trip", ttp.trip.getTripName());
		assertTrue(ttp.trip.media.getPath().contains("cover"));
		assertEquals("Owner", ttp.person.getDisplayName());
		List<TripToPerson> list = cq.getTripsForUser(U);
		assertEquals(1, list.size());
		assertEquals("Lake trip", list.get(0).trip.getTripName());
		assertEquals(TTP2, cq.getTripToPersonByGuid(TTP2, false).getTripToPersonGuid());
		assertEquals(1, cq.getTripToPersonsForTrip(U, T, false).size());
		assertEquals(0, cq.getTripToPersonsForTrip(U, T, true).size());
		t.setDeleted(true);
		cq.updateTrip(t, false);
		assertNull(cq.getTripByGuid(T, false));
		assertEquals(0, cq.getTrips(U, false).size());
		assertEquals(1, cq.getTrips(U, true).size());
		assertNull(cq.getTripToPersonByUserAndTrip(U, T, false));
		assertNotNull(cq.getTripToPersonByUserAndTrip(U, T, true));
	}

	@Test
	public void mediaAndLinks() {
		tripWithTwoTravelers();
		media("p1", 8, "track-1", 40.0001);
		media("s1", 7, "", 41);
		media("a1", 4, "", 0);
		link("m-p1", TTP, "p1", 1);
		link("m-s1", TTP, "s1", 1);
		link("m-a1", TTP, "a1", 1);
		link("m-p1-shared", TTP2, "p1", 2);
		assertEquals(3, cq.getMediaForTrip(U, T, false).size());
		assertEquals(3, cq.getMediaForUser(U).size());
		MediaToTripPerson mine = cq.getMediaForUser(U, "p1");
		assertEquals("m-p1", mine.getMediaToTripPersonGuid());
		assertEquals("title p1", mine.media.getMediaTitle());
		assertEquals(U, mine.tripToPerson.getUserGuid());
		assertEquals("Lake trip", mine.tripToPerson.trip.getTripName());
		assertEquals(1, mine.tripToPerson.getTypeId());
		assertEquals(2, cq.getMediaToTripPersonsExcludingUser(U, T, "p1").get(0).getTypeId());
		assertEquals(3, cq.listTripMedia(U, T, true).size());
		assertEquals(2, cq.getPhotosAndSketches(U, T).size());
		assertEquals(1, cq.getMediaForTrack(U, "track-1").size());
		assertEquals(1, cq.getMediaInBounds(U, T, 40, 40.1, -106, -105, "").size());
		assertEquals(0, cq.getMediaInBounds(U, T, 40, 40.1, -106, -105, "p1").size());
		assertEquals(1, cq.listMediaOfType(U, 8, T).size());
		assertEquals(1, cq.getMediaToTripPersonsExcludingUser(U, T, "p1").size());
		List<MediaToTripPerson> counts = cq.getMediaTripPersonCounts(U, T);
		assertEquals(3, counts.size());
		assertEquals(1, counts.get(0).getId());
		assertEquals(3, cq.getMediaTripPersonCountsForUser(U).size());
		assertEquals(3, cq.getMediaToTripPersonsForTrip(U, T, false).size());
		assertEquals(0, cq.getMediaToTripPersonsForTrip(U, T, true).size());
		assertEquals(2, cq.getMediaToTripPersonsForMedia("p1").size());
		// unshare
		cq.deleteTravelerMediaLinks(mine);
		assertEquals(0, cq.getMediaToTripPersonsExcludingUser(U, T, "p1").size());
		assertTrue(cq.getMediaToTripPerson("m-p1-shared", true).getUploadToSQL());
		assertNull(cq.getMediaToTripPerson("m-p1-shared", false));
		// palette
		cq.updateMediaPalette("s1", 7, 9);
		assertEquals(9, cq.getMedia("s1", false).getPaletteText());
		// owner deletes
		cq.deleteMedia(mine);
		assertNull(cq.getMedia("p1", false));
		assertTrue(cq.getMedia("p1", true).getUploadToSQL());
		assertEquals(1, cq.getMediaForTrip(U, T, true).size());
		assertEquals(2, cq.getMediaToTripPersonsForTrip(U, T, false).size());
		// update writes, and stores new
		Media s1 = cq.getMedia("s1", false);
		s1.setMediaTitle("renamed");
		cq.updateMedia(s1, true);
		assertEquals("renamed", cq.getMedia("s1", false).getMediaTitle());
		cq.deleteMediaToTripPersons("s1");
		cq.deleteMediaData("s1");
		assertNull(cq.getMedia("s1", true));
		MediaToTripPerson a = cq.getMediaToTripPerson("m-a1", false);
		cq.markMediaToTripPersonDeleted(a);
		assertNull(cq.getMediaToTripPerson("m-a1", false));
		// trip photo
		media("tp", 3, "", 0);
		link("m-tp", TTP, "tp", 1);
		assertEquals("tp", cq.getTripPhotoForTrip(U, T).getMediaGuid());
		media("pp", 9, "track-1", 0);
		link("m-pp", TTP, "pp", 1);
		assertEquals("pp", cq.getPathPhotoForTrip(U, "track-1").getMediaGuid());
	}

	private Track track(String guid, String ttp) {
		Track t = new Track();
		t.setTrackGuid(guid);
		t.setTripToPersonGuid(ttp);
		t.setTrackName("path " + guid);
		t.setMinLatitude(40000000);
		t.setMaxLatitude(41000000);
		t.setMinLongitude(-106000000);
		t.setMaxLongitude(-105000000);
		t.getTripStatistics().setStartTime(1000);
		t.getTripStatistics().setStopTime(5000);
		t.getTripStatistics().setTotalTime(4000);
		t.getTripStatistics().addTotalDistance(1234.5);
		t.getTripStatistics().updateElevationExtremities(10);
		t.getTripStatistics().updateElevationExtremities(20);
		t.setUploadToSQL(true);
		Uri uri = cq.insertTrack(t);
		assertNotNull(uri);
		t.setId(Long.parseLong(uri.getLastPathSegment()));
		return t;
	}

	private void point(long trackId, String track, double lat, double lon, long time) {
		ContentValues v = new ContentValues();
		v.put("trackid", trackId);
		v.put("track_guid", track);
		v.put("latitude", Math.round(lat * 1E6));
		v.put("longitude", Math.round(lon * 1E6));
		v.put("time", time);
		v.put("track_points_guid", "pt" + time);
		RuntimeEnvironment.getApplication().getContentResolver().insert(TrackpointsColumns.contentUri, v);
	}

	@Test
	public void tracksPointsActivities() throws Exception {
		tripWithTwoTravelers();
		Track t1 = track("track-1", TTP);
		Track t2 = track("track-2", TTP);
		track("track-3", TTP2);
		Track found = cq.findTrackById(t1.getId());
		assertEquals("path track-1", found.getTrackName());
		assertEquals(1234.5, found.getTripStatistics().getTotalDistance(), 0.01);
		assertEquals(20, found.getTripStatistics().getMaxElevation(), 0.01);
		assertEquals(-106000000, found.getTripStatistics().getLeft());
		assertEquals(5000, found.getTripStatistics().getStopTime());
		assertNotNull(found.media);
		assertEquals("track-1", cq.findTrackByGuid("track-1", false).getTrackGuid());
		List<Track> mine = cq.getTracksForUser(U, false);
		assertEquals(2, mine.size());
		assertEquals("Lake trip", mine.get(0).getTripName());
		assertEquals(2, cq.getTracksForUser(U, true).size());
		assertEquals(2, cq.listTracksForTrip(T, U).size());
		assertEquals("Owner", cq.listTracksForTrip(T, U).get(0).person.getDisplayName());
		assertEquals(1, cq.listOtherTracks(U, t1.getId()).size());
		media("tm", 8, "track-1", 0);
		link("m-tm", TTP, "tm", 1);
		MediaToTripPerson tm = cq.getMediaForUser(U, "tm");
		assertEquals("track-1", tm.track.getTrackGuid());
		assertEquals(TTP, tm.track.getTripToPersonGuid());
		assertEquals("path track-1", tm.media.getTrackName());
		assertEquals(1, cq.getMediaForTrack(U, "track-1").size());
		cq.markTrackDeleted(t2.getId());
		assertNull(cq.findTrackByGuid("track-2", false));
		assertEquals(1, cq.getTracksForUser(U, false).size());

		point(t1.getId(), "track-1", 40.1, -105.1, 10);
		point(t1.getId(), "track-1", 40.2, -105.2, 20);
		point(t1.getId(), "track-1", 100, 0, 30);
		Location last = cq.getLastTrackLocation(t1.getId());
		assertEquals(40.2, last.getLatitude(), 1e-6);
		assertEquals(40.2, cq.getLastLocationForTrackGuid("track-1").getLatitude(), 1e-6);
		ContentQueries.LocationIterator it = cq.iterateTrackPoints(t1.getId(), 0, false, ContentQueries.locationFactory);
		int n = 0;
		while (it.hasNext()) {
			it.next();
			n++;
		}
		it.close();
		assertEquals(3, n);
		it = cq.iterateTrackPoints(t1.getId(), -1, 15, 25, false, ContentQueries.locationFactory);
		assertTrue(it.hasNext());
		assertEquals(20, it.next().getTime());
		assertFalse(it.hasNext());
		it.close();
		assertEquals(3, cq.getTrackPoints("track-1").size());
		cq.finishTrack("track-1");
		cq.deleteTrackPoints("track-1");
		assertEquals(0, cq.getTrackPoints("track-1").size());

		File geo = File.createTempFile("geo", ".json");
		FileWriter w = new FileWriter(geo);
		w.write("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":{\"type\":\"MultiLineString\","
				+ "\"coordinates\":[[[-105.1,40.1,1],[-105.2,40.2,2]],[[-105.3,40.3,3]]]},\"properties\":{\"time\":[1,2,3],"
				+ "\"speed\":[0.5,1,1.5]}}]}");
		w.close();
		assertEquals(40.3, cq.getLastLocation(geo).getLatitude(), 1e-9);
		it = cq.openLocationIterator(geo);
		int valid = 0, gaps = 0;
		while (it.hasNext()) {
			Location l = it.next();
			if (l.getLatitude() > 90) gaps++; else valid++;
		}
		assertEquals(3, valid);
		assertEquals(1, gaps);

		TrackActivity a = new TrackActivity();
		a.setTrackActivityGuid("ta1");
		a.setTrackGuid("track-1");
		a.setActivityId(7);
		a.setStartTime(100);
		a.setEndTime(200);
		a.setDistance(50);
		a.setSyncToFit(true);
		cq.insertTrackActivity(a);
		TrackActivity b = new TrackActivity();
		b.setTrackActivityGuid("ta2");
		b.setTrackGuid("track-1");
		b.setActivityId(7);
		b.setStartTime(200);
		b.setEndTime(-1);
		b.setDistance(25);
		b.setUploadToSQL(true);
		cq.insertTrackActivity(b);
		assertEquals(2, cq.listSyncableTrackActivities("track-1", false).size());
		assertEquals(1, cq.listSyncableTrackActivities("track-1", true).size());
		assertEquals("ta2", cq.getLastTrackActivity("track-1").getTrackActivityGuid());
		assertEquals("ta1", cq.findTrackActivityByStartTime(150, "track-1").getTrackActivityGuid());
		assertEquals("ta2", cq.findTrackActivityByStartTime(250, "track-1").getTrackActivityGuid());
		List<TrackActivity> d = cq.listTrackActivityDistances("track-1");
		assertEquals(1, d.size());
		assertEquals(75, d.get(0).getDistance(), 0.01);
		assertEquals(100, d.get(0).getDuration(), 0.01);
		assertEquals(1, cq.listTrackActivitySummaries(U).size());
		assertEquals(75, cq.getTrackActivityTotals(T).get(0).getDistance(), 0.01);
		assertEquals(2, cq.getTrackActivitiesForTrip(U, T).size());
		assertEquals(1, cq.getTrackActivitiesToUpload(U).size());
		TrackActivity ta1 = cq.getTrackActivity("ta1");
		ta1.setDistance(99);
		cq.updateTrackActivity(ta1, false);
		assertEquals(99, cq.getTrackActivity("ta1").getDistance(), 0.01);

		TrackWeather tw = new TrackWeather();
		tw.setTrackWeatherGuid("w1");
		tw.setTrackGuid("track-1");
		tw.setTrackTime(5);
		tw.setSummary("sunny");
		tw.setUploadToSQL(true);
		cq.insertTrackWeather(tw);
		assertEquals("sunny", cq.getTrackWeather("w1").getSummary());
		assertEquals(1, cq.getTrackWeatherToUpload(U).size());
		tw.setSummary("rain");
		cq.updateTrackWeather(tw);
		assertEquals("rain", cq.getTrackWeather("w1").getSummary());

		Waypoint wp = new Waypoint();
		wp.setWaypointGuid("wp1");
		wp.setTrackGuid("track-1");
		Location loc = new Location("gps");
		loc.setLatitude(40.5);
		loc.setLongitude(-105.5);
		wp.setLocation(loc);
		wp.setTripStatistics(new TripStatistics());
		wp.setUploadToSQL(true);
		cq.insertWaypoint(wp);
		assertEquals(40.5, cq.getWaypoint("wp1").getLocation().getLatitude(), 1e-6);
		assertEquals(1, cq.getWaypointsForTrack("track-1").size());
		assertEquals(1, cq.getWaypointsForTrip(U, T, true).size());
		assertEquals(1, cq.getWaypointsForTrip(U, T, false).size());
		wp.setName("named");
		cq.updateWaypoint(wp, true);
		assertEquals("named", cq.getWaypoint("wp1").getName());

		cq.deleteTrack(t1.getId());
		assertNull(cq.findTrackByGuid("track-1", true));
		assertNull(cq.getTrackActivity("ta1"));
		cq.deleteAllTracks();
		assertEquals(0, cq.getTracksForUser(U2, false).size());
	}

	@Test
	public void syncLocalSyncExifNotificationSearch() {
		tripWithTwoTravelers();
		Sync s1 = new Sync();
		s1.setUserGuid(U);
		s1.setSyncTableId(9);
		s1.setSyncDate(10);
		s1.setCount(1);
		cq.insertSync(s1);
		s1.setSyncDate(20);
		cq.insertSync(s1);
		assertEquals(20, cq.getSync(U, 9).getSyncDate());
		assertNull(cq.getSync(U, 10));

		LocalSync ls = new LocalSync();
		ls.setLocalSyncGuid("ls1");
		ls.setTripGuid(T);
		ls.setUserGuid(U);
		ls.setPersonDeviceGuid("dev");
		cq.insertLocalSync(ls);
		assertEquals("dev", cq.getLocalSyncByGuid("ls1").getPersonDeviceGuid());
		assertEquals(1, cq.getLocalSyncs(U, T).size());
		assertNotNull(cq.getLocalSyncForUser(T, U));
		ls.setLocalSyncEnabled(false);
		cq.updateLocalSync(ls);
		assertFalse(cq.getLocalSyncByGuid("ls1").getLocalSyncEnabled());
		assertFalse(cq.getTripsForUser(U).get(0).localSync.getLocalSyncEnabled());
		assertEquals("ls1", cq.getTripsForUser(U).get(0).localSync.getLocalSyncGuid());

		media("p1", 8, "", 0);
		link("m-p1", TTP, "p1", 1);
		Exif e = new Exif();
		e.setExifGuid("e1");
		e.setMediaGuid("p1");
		e.setCameraMake("cam");
		cq.insertExif(e);
		assertEquals("cam", cq.getExif("e1").getCameraMake());
		assertEquals(1, cq.getExifForTrip(U, T).size());
		e.setCameraMake("cam2");
		cq.updateExif(e);
		assertEquals("cam2", cq.getExif("e1").getCameraMake());
		cq.deleteMediaExif("p1");
		assertNull(cq.getExif("e1"));

		Notification n = new Notification();
		n.setNotificationGuid("n1");
		n.setUserGuid(U2);
		n.setTripGuid(T);
		n.setMediaGuid("p1");
		n.setUploadToSQL(true);
		cq.insertNotification(n);
		assertNotNull(cq.getNotificationByMedia("p1", U2));
		assertNull(cq.getNotificationByMedia("p1", U));
		List<Notification> ns = cq.listNotifications(U2);
		assertEquals(1, ns.size());
		assertEquals("title p1", ns.get(0).media.getMediaTitle());
		assertEquals("Owner", ns.get(0).person.getDisplayName());
		assertEquals("Lake trip", ns.get(0).trip.getTripName());
		assertEquals(1, cq.listTripNotifications(U2, T).size());
		assertEquals(1, cq.getNotificationsToUpload(U).size());
		n.setUploadToSQL(false);
		cq.updateNotification(n, true);
		assertEquals(0, cq.getNotificationsToUpload(U).size());
		assertNotNull(cq.getNotification("n1"));

		Search s = new Search();
		s.setGuid(T);
		s.setName("Lake trip");
		s.setDesc("nice lake");
		s.setOrderBy(1);
		s.setTypeId(108);
		cq.insertSearch(s);
		assertEquals("Lake trip", cq.findSearch(T).getName());
		assertEquals(1, cq.listSearches("lak*").size());
		s.setName("Mountain");
		cq.updateSearch(s);
		assertEquals("Mountain", cq.findSearch(T).getName());
		assertEquals(1, cq.listSearches("mount*").size());
		cq.deleteSearchesByGuid(T);
		assertNull(cq.findSearch(T));
	}

	@Test
	public void purchasesDevicesPlacesGeofencesPreviews() {
		tripWithTwoTravelers();
		PersonToPurchase p = new PersonToPurchase();
		p.setPersonToPurchaseGuid("ptp1");
		p.setUserGuid(U);
		p.setItemGuid(T);
		p.setStatusId(2);
		p.setPurchaseToken("tok");
		cq.insertPersonToPurchase(p);
		assertEquals(T, cq.getPersonToPurchase("ptp1").getItemGuid());
		assertEquals("ptp1", cq.getPurchaseByItem(U, T).getPersonToPurchaseGuid());
		assertEquals(1, cq.listPersonPurchases(U).size());
		List<PersonToPurchase> valid = cq.listValidPurchases(U);
		assertEquals(1, valid.size());
		assertEquals("Lake trip", valid.get(0).trip.getTripName());
		assertEquals(1, cq.listPurchasesByToken(U, "tok").size());
		assertEquals(1, cq.listPurchasesByTokenOrItem(T).size());
		p.setStatusId(1);
		cq.updatePersonToPurchase(p);
		assertEquals(0, cq.listValidPurchases(U).size());

		PersonDevice d = new PersonDevice();
		d.setGuid("dev1");
		d.setUserGuid(U);
		d.setModelName("m");
		cq.insertPersonDevice(d);
		assertEquals("m", cq.getPersonDevice(U, "dev1").getModelName());
		assertNull(cq.getPersonDevice(U2, "dev1"));
		PersonDevice d2 = new PersonDevice();
		d2.setGuid("dev2");
		d2.setUserGuid(U);
		cq.updatePersonDevice(d2);
		assertNotNull(cq.getPersonDevice(U, "dev2"));

		Place pl = new Place();
		pl.setPlaceId("pl1");
		pl.setName("cafe");
		pl.setSimpleGeofenceGuid("g1");
		cq.insertPlace(pl);
		assertEquals("cafe", cq.getPlace("pl1").getName());
		assertEquals("pl1", cq.getPlaceByGeofence("g1").getPlaceId());
		pl.setSimpleGeofenceGuid("");
		cq.updatePlace(pl);
		assertNull(cq.getPlaceByGeofence("g1"));

		SimpleGeofence g = new SimpleGeofence();
		g.setSimpleGeofenceGuid("g1");
		g.setPlaceReference("tp1");
		g.setTripToPersonGuid(TTP);
		g.setRadius(100);
		long id = Long.parseLong(cq.insertGeofence(g).getLastPathSegment());
		assertEquals("g1", cq.findSimpleGeofence(id).getSimpleGeofenceGuid());
		assertEquals(id, cq.findSimpleGeofenceByGuid("g1").getId());
		assertEquals("g1", cq.findGeofenceByPlace("tp1").getSimpleGeofenceGuid());
		cq.deleteGeofence(cq.findSimpleGeofenceByGuid("g1"));
		assertNull(cq.findSimpleGeofenceByGuid("g1"));
		cq.insertGeofence(g);
		cq.deleteGeofences(TTP);
		assertNull(cq.findSimpleGeofenceByGuid("g1"));

		Trip pt = new Trip();
		pt.setTripGuid("pt1");
		pt.setTripName("Preview");
		pt.setMediaGuid("pm1");
		cq.insertPreviewTrip(pt);
		Media pm = new Media();
		pm.setMediaGuid("pm1");
		pm.setTripGuid("pt1");
		pm.setTrackGuid("ptr1");
		pm.setMediaTitle("pic");
		cq.insertPreviewMedia(pm);
		Track ptr = new Track();
		ptr.setTrackGuid("ptr1");
		ptr.setTripGuid("pt1");
		ptr.setTrackName("ppath");
		ptr.setTrackMediaGuid("pm1");
		cq.insertPreviewTrack(ptr);
		TrackPoint tp = new TrackPoint();
		tp.setTrackPointGuid("pp1");
		tp.setTrackGuid("ptr1");
		tp.setLatitude(40000000);
		tp.setTime(5);
		cq.insertPreviewTrackPoint(tp);
		assertEquals("pic", cq.getPreviewTrip("pt1").media.getMediaTitle());
		assertEquals("ppath", cq.getPreviewMedia("pm1").getTrackName());
		assertEquals(1, cq.listPreviewMedia("pt1").size());
		assertEquals("pic", cq.listPreviewTracks("pt1").get(0).media.getMediaTitle());
		assertEquals(1, cq.listPreviewTrackPoints("ptr1").size());
		pt.setTripName("Preview 2");
		cq.updatePreviewTrip(pt);
		pm.setMediaTitle("pic 2");
		cq.updatePreviewMedia(pm);
		ptr.setTrackName("ppath 2");
		cq.updatePreviewTrack(ptr);
		tp.setTime(6);
		cq.updatePreviewTrackPoint(tp);
		assertEquals("Preview 2", cq.getPreviewTrip("pt1").getTripName());
		assertEquals("pic 2", cq.getPreviewMedia("pm1").getMediaTitle());
		assertEquals("ppath 2", cq.getPreviewTrack("ptr1").getTrackName());
		assertEquals(6, cq.getPreviewTrackPoint("pp1").getTime());

		cq.clearCachedData();
		assertNull(cq.getPreviewTrip("pt1"));
		cq.clearTripData();
		assertNull(cq.getTripByGuid(T, true));
		cq.clearUserData();
		assertNull(cq.getPerson(U, true));
	}
}
