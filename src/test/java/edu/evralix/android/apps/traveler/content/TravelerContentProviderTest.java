/*
 * Exercises the app's content provider through the application's ContentResolver, so every call
 * passes through the provider's URI matching rather than going straight to the database. Tests
 * insert rows as ContentValues, read them back by row URI, guid URI or selection, update them, and
 * check the counts and values returned. Trip rows come from the trip helper and other tables from
 * the row helper. Other tests check that the provider is not exported, that an unmatched URI
 * throws, and that a file path appended to the authority opens as a readable descriptor.
 */
package edu.evralix.android.apps.traveler.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import edu.evralix.android.apps.traveler.content.contract.ExifColumns;
import edu.evralix.android.apps.traveler.content.contract.MediaColumns;
import edu.evralix.android.apps.traveler.content.contract.MediaToTripPersonColumns;
import edu.evralix.android.apps.traveler.content.contract.PersonColumns;
import edu.evralix.android.apps.traveler.content.contract.PreviewMediaColumns;
import edu.evralix.android.apps.traveler.content.contract.TripToPersonColumns;
import edu.evralix.android.apps.traveler.content.contract.TrackpointsColumns;
import edu.evralix.android.apps.traveler.content.contract.TracksColumns;
import edu.evralix.android.apps.traveler.content.contract.TripColumns;

/** J46: the content provider stores and serves rows through its URIs, and serves files. */
@RunWith(RobolectricTestRunner.class)
public class TravelerContentProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Fetched in setUp for each test, because Robolectric builds a new application for every
        // test and an earlier resolver would belong to the previous one.
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Builds the four trip columns that every trip insert here uses; owner_user_guid is one of
     * them, so a test can drop just that key to get a rejected insert.
     */
    private static ContentValues trip(String guid, String name) {
        ContentValues v = new ContentValues();
        v.put("trip_guid", guid);
        v.put("trip_name", name);
        v.put("trip_desc", "desc");
        v.put("owner_user_guid", "user-1");
        return v;
    }

    @Test
    public void isNotOpenToOtherApps() {
        // Another app could otherwise write purchase rows past the premium gate.
        assertFalse(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("edu.evralix.android.apps.traveler", 0).exported);
    }

    @Test
    public void storesATripAndReturnsItByItsGuid() {
        // The returned URI ends with the new row id, which parseId reads below to match against
        // the _id column served under the guid URI.
        Uri row = resolver.insert(TripColumns.contentUri, trip("trip-1", "Alps"));
        assertNotNull(row);
        try (Cursor c = resolver.query(Uri.withAppendedPath(TripColumns.guidUri, "trip-1"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Alps", c.getString(c.getColumnIndexOrThrow("trip_name")));
            assertEquals(ContentUris.parseId(row), c.getLong(c.getColumnIndexOrThrow("_id")));
        }
        ContentValues name = new ContentValues();
        name.put("trip_name", "Dolomites");
        // The update goes to the table URI with a selection rather than to the guid URI; 1 is the
        // number of rows matched by trip_guid = 'trip-1'.
        assertEquals(1, resolver.update(TripColumns.contentUri, name, "trip_guid = ?", new String[]{"trip-1"}));
        try (Cursor c = resolver.query(Uri.withAppendedPath(TripColumns.guidUri, "trip-1"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Dolomites", c.getString(c.getColumnIndexOrThrow("trip_name")));
        }
    }

    @Test
    public void refusesARowWithoutItsRequiredKeys() {
        ContentValues v = trip("trip-2", "No owner");
        v.remove("owner_user_guid");
        // A rejected insert returns null instead of throwing, and the query after it confirms that
        // no partial row was stored.
        assertNull(resolver.insert(TripColumns.contentUri, v));
        try (Cursor c = resolver.query(Uri.withAppendedPath(TripColumns.guidUri, "trip-2"), null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnUnknownUri() {
        // The path "nothing" matches no URI the provider knows, so the query throws the
        // IllegalArgumentException the annotation expects.
        resolver.query(Uri.parse("content://edu.evralix.android.apps.traveler/nothing"), null, null, null, null);
    }

    @Test
    public void bulkInsertsTrackPointsOfATrack() {
        ContentValues track = new ContentValues();
        track.put("track_guid", "track-1");
        track.put("name", "Morning walk");
        track.put("starttime", 1000L);
        track.put("startid", 0);
        Uri trackUri = resolver.insert(TracksColumns.contentUri, track);
        assertNotNull(trackUri);
        long trackId = ContentUris.parseId(trackUri);
        // Querying the URI that the insert returned, which is the table plus the row id, gives
        // back just that one track.
        try (Cursor c = resolver.query(trackUri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Morning walk", c.getString(c.getColumnIndexOrThrow("name")));
        }

        // Builds three points with latitudes 46000000 plus 0, 1 and 2 and times 1000 to 1002, each
        // tied to the track by both its id and its guid.
        ContentValues[] points = new ContentValues[3];
        for (int i = 0; i < points.length; i++) {
            ContentValues p = new ContentValues();
            p.put("trackid", trackId);
            p.put("track_guid", "track-1");
            p.put("latitude", 46000000 + i);
            p.put("longitude", 11000000 + i);
            p.put("time", 1000L + i);
            points[i] = p;
        }
        // bulkInsert returns the number of rows stored, so 3 means that none was dropped.
        assertEquals(3, resolver.bulkInsert(TrackpointsColumns.contentUri, points));
        try (Cursor c = resolver.query(TrackpointsColumns.contentUri, null, "trackid = ?",
                new String[]{Long.toString(trackId)}, "time")) {
            assertEquals(3, c.getCount());
            // Sorted by time, the last row is the point with time 1002 (i = 2), so its latitude is
            // 46000000 + 2 = 46000002.
            c.moveToLast();
            assertEquals(46000002, c.getInt(c.getColumnIndexOrThrow("latitude")));
        }
    }

    /**
     * Takes alternating names and values and reads pairs[i + 1] for each name, so the argument
     * count must be even; Integer values are put as integers and every other value is cast to
     * String.
     */
    private static ContentValues row(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Integer) v.put((String) pairs[i], (Integer) pairs[i + 1]);
            else v.put((String) pairs[i], (String) pairs[i + 1]);
        }
        return v;
    }

    @Test
    public void storesMediaWithItsLinkAndReadsThemJoined() {
        // The trip, person, trip-to-person and media rows must all exist so that the joined query
        // can return one row carrying fields from each of them.
        ContentValues trip = trip("trip-3", "Lake");
        trip.put("trip_deleted", 0);
        resolver.insert(TripColumns.contentUri, trip);
        resolver.insert(PersonColumns.contentUri, row("user_guid", "user-1", "display_name", "Ada"));
        resolver.insert(TripToPersonColumns.contentUri, row("trip_to_person_guid", "ttp-3", "trip_guid", "trip-3",
                "user_guid", "user-1", "type_id", 1, "ttp_deleted", 0));
        assertNotNull(resolver.insert(MediaColumns.contentUri, row("media_guid", "media-3", "media_type_id", 8,
                "owner_user_guid", "user-1", "media_title", "Pier", "media_deleted", 0)));
        assertNotNull(resolver.insert(MediaToTripPersonColumns.contentUri, row("media_to_trip_person_guid", "link-3",
                "trip_to_person_guid", "ttp-3", "media_guid", "media-3", "type_id", 1, "mttp_deleted", 0)));
        // The selection qualifies user_guid with tripToPerson because both the person and
        // trip-to-person rows carry a user_guid column; the single row returned mixes media_title,
        // trip_name and display_name.
        try (Cursor c = resolver.query(Uri.withAppendedPath(MediaToTripPersonColumns.userGuidUri, "user-1"), null,
                "tripToPerson.user_guid = ?", new String[]{"user-1"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Pier", c.getString(c.getColumnIndexOrThrow("media_title")));
            assertEquals("Lake", c.getString(c.getColumnIndexOrThrow("trip_name")));
            assertEquals("Ada", c.getString(c.getColumnIndexOrThrow("display_name")));
        }
    }

    @Test
    public void readsAndUpdatesRowsInTheirOwnTable() {
        resolver.insert(ExifColumns.contentUri, row("exif_guid", "exif-1", "media_guid", "media-3", "camera_make", "Cam"));
        // The exif row is read by appending its exif_guid to the table URI, not its numeric id.
        try (Cursor c = resolver.query(Uri.withAppendedPath(ExifColumns.contentUri, "exif-1"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Cam", c.getString(c.getColumnIndexOrThrow("camera_make")));
        }
        resolver.insert(PreviewMediaColumns.contentUri, row("preview_media_guid", "preview-1", "preview_media_title", "Old"));
        // The preview row is updated through its table URI with a selection on its guid; exactly
        // one row matches.
        assertEquals(1, resolver.update(PreviewMediaColumns.contentUri, row("preview_media_title", "New"),
                "preview_media_guid = ?", new String[]{"preview-1"}));
        try (Cursor c = resolver.query(PreviewMediaColumns.contentUri, null, "preview_media_guid = ?", new String[]{"preview-1"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("New", c.getString(c.getColumnIndexOrThrow("preview_media_title")));
        }
    }

    @Test
    public void servesAFileByItsPath() throws IOException {
        // Written under the app's files directory, then addressed by appending its absolute path
        // to the provider authority.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello".getBytes("UTF-8"));
        }
        Uri uri = Uri.parse("content://edu.evralix.android.apps.traveler" + file.getAbsolutePath());
        // Opened read-only; reading the descriptor's stream gives back the bytes written above.
        ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
        byte[] buf = new byte[5];
        try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            // read returns the number of bytes read, and 5 shows that all of "hello" came back in
            // one call.
            assertEquals(5, in.read(buf));
        }
        assertEquals("hello", new String(buf, "UTF-8"));
    }
}
