package edu.evralix.android.apps.traveler.content;

import android.location.Location;
import android.net.Uri;
import android.os.Looper;

import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.objects.*;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.PathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Round trips of ContentQueries through TravelerContentProvider, one per family of tables: objects
 * written and read back with the joins' nested objects and the deleted/toUpload rule the sync
 * rests on; and a loader delivering what ContentQueries returns.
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

	/** A recorded point, as TrackRecordingService stores it. */
	private void point(Track track, double lat, double lon, long time) {
		TrackPoint p = new TrackPoint();
		p.setTrackPointGuid("pt" + time);
		p.setTrackGuid(track.getTrackGuid());
		p.setTrackId(track.getId());
		p.setLatitude(Math.round(lat * 1E6));
		p.setLongitude(Math.round(lon * 1E6));
		p.setTime(time);
		assertNotNull(cq.insertTrackPoint(p));
	}


	@Test
	public void tripAndTripToPerson() {
		tripWithTwoTravelers();
		media("cover", 3, "", 0);
		link("l-cover", TTP, "cover", 1);
		TripToPerson ttp = cq.getTripToPersonByUserAndTrip(U, T, false);
		assertEquals(TTP, ttp.getTripToPersonGuid());
		assertEquals("Lake trip", ttp.trip.getTripName());
		assertTrue(ttp.trip.media.getPath().contains("cover"));
		assertEquals("Owner", ttp.person.getDisplayName());
		assertEquals("Lake trip", cq.getTripsForUser(U).get(0).trip.getTripName());
		// deleted for upload: off the live lists, on the upload list
		Trip t = cq.getTripByGuid(T, false);
		t.setDeleted(true);
		cq.updateTrip(t, false);
		assertEquals(0, cq.getTrips(U, false).size());
		assertEquals(1, cq.getTrips(U, true).size());
		assertNull(cq.getTripToPersonByUserAndTrip(U, T, false));
	}

	@Test
	public void trackWithPointsAndStatistics() throws Exception {
		tripWithTwoTravelers();
		Track t1 = track("track-1", TTP);
		Track found = cq.findTrackById(t1.getId());
		assertEquals("path track-1", found.getTrackName());
		assertEquals(1234.5, found.getTripStatistics().getTotalDistance(), 0.01);
		assertEquals(20, found.getTripStatistics().getMaxElevation(), 0.01);
		assertEquals(-106000000, found.getTripStatistics().getLeft());
		assertEquals(5000, found.getTripStatistics().getStopTime());
		assertEquals("Lake trip", cq.getTracksForUser(U, false).get(0).getTripName());

		point(t1, 40.1, -105.1, 10);
		point(t1, 40.2, -105.2, 20);
		point(t1, 100, 0, 30); // a gap marker
		assertEquals(40.2, cq.getLastTrackLocation(t1.getId()).getLatitude(), 1e-6);
		ContentQueries.LocationIterator it = cq.iterateTrackPoints(t1.getId(), -1, 15, 25, false, ContentQueries.locationFactory);
		assertEquals(20, it.next().getTime());
		assertFalse(it.hasNext());
		it.close();

		// once uploaded, the points are dropped and the track's geo file answers
		cq.deleteTrackPoints("track-1");
		FileUtils.createDefaultDirectories();
		File geo = PathUtils.getGeoFile("track-1");
		FileWriter w = new FileWriter(geo);
		w.write("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":{\"type\":\"MultiLineString\","
				+ "\"coordinates\":[[[-105.1,40.1,1],[-105.2,40.2,2]],[[-105.3,40.3,3]]]},\"properties\":{\"time\":[1,2,3]}}]}");
		w.close();
		assertEquals(40.3, cq.getLastLocationForTrackGuid("track-1").getLatitude(), 1e-9);
		it = cq.openLocationIterator(geo);
		int valid = 0, gaps = 0;
		while (it.hasNext()) {
			Location l = it.next();
			if (l.getLatitude() > 90) gaps++; else valid++;
		}
		assertEquals(3, valid);
		assertEquals(1, gaps);
	}

	@Test
	public void mediaWithItsLink() {
		tripWithTwoTravelers();
		media("p1", 8, "", 40.0001);
		link("m-p1", TTP, "p1", 1);
		link("m-p1-shared", TTP2, "p1", 2);
		MediaToTripPerson mine = cq.getMediaForUser(U, "p1");
		assertEquals("m-p1", mine.getMediaToTripPersonGuid());
		assertEquals("title p1", mine.media.getMediaTitle());
		assertEquals("Lake trip", mine.tripToPerson.trip.getTripName());
		assertEquals(1, cq.getMediaToTripPersonsExcludingUser(U, T, "p1").size());
		// the owner deletes it: the media and its links are kept, flagged for upload
		cq.deleteMedia(mine);
		assertNull(cq.getMedia("p1", false));
		assertEquals(1, cq.getMediaForTrip(U, T, true).size());
		assertEquals(0, cq.getMediaToTripPersonsForTrip(U, T, false).size());
		assertEquals(1, cq.getMediaToTripPersonsForTrip(U, T, true).size());
	}

	@Test
	public void syncRecords() {
		Sync s = new Sync();
		s.setUserGuid(U);
		s.setSyncTableId(9);
		s.setSyncDate(10);
		s.setCount(1);
		cq.insertSync(s);
		s.setSyncDate(20);
		cq.insertSync(s);
		assertEquals(20, cq.getSync(U, 9).getSyncDate());
		assertNull(cq.getSync(U, 10));
		assertNull(cq.getSync(U2, 9));
	}

	@Test
	public void trackLoaderDeliversTheTrackWithItsMedia() throws Exception {
		tripWithTwoTravelers();
		Track t = track("track-1", TTP);
		Media m = media("tm", 8, "track-1", 0);
		link("m-tm", TTP, "tm", 1);
		final Object[] delivered = new Object[1];
		TrackLoaders.TrackByIdLoader loader = new TrackLoaders.TrackByIdLoader(RuntimeEnvironment.getApplication(), cq, U, t.getId());
		loader.registerListener(0, (l, data) -> delivered[0] = data);
		loader.startLoading();
		for (int i = 0; i < 500 && delivered[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Track track = (Track) delivered[0];
		assertEquals("path track-1", track.getTrackName());
		assertEquals("file://" + m.getPath(), track.getTrackMediaPath());
	}
}
