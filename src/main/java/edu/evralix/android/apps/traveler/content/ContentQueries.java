/*
 * Builds every query and write the app runs against its content provider, and maps the provider's
 * rows to and from the app's objects. A public method picks a contract URI, often with a guid as a
 * path segment through at(), a selection with ? placeholders and a Mapper; list() or first() then
 * runs it, binds the arguments as strings, maps each row and closes the cursor. Writes build their
 * columns with values(...): put() updates by guid and inserts when nothing matched, and
 * markDeleted() sets the soft-delete, upload and updated-date columns together. Saving a trip,
 * track or media also writes its search-index entry. Row readers take the first column of a name,
 * so joined queries list their aliases before "*".
 */
package edu.evralix.android.apps.traveler.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import edu.evralix.android.apps.traveler.content.contract.ExifColumns;
import edu.evralix.android.apps.traveler.content.contract.LocalSyncColumns;
import edu.evralix.android.apps.traveler.content.contract.LoginColumns;
import edu.evralix.android.apps.traveler.content.contract.MediaColumns;
import edu.evralix.android.apps.traveler.content.contract.MediaToTripPersonColumns;
import edu.evralix.android.apps.traveler.content.contract.NotificationColumns;
import edu.evralix.android.apps.traveler.content.contract.PersonColumns;
import edu.evralix.android.apps.traveler.content.contract.PersonDeviceColumns;
import edu.evralix.android.apps.traveler.content.contract.PersonToPurchaseColumns;
import edu.evralix.android.apps.traveler.content.contract.PlaceColumns;
import edu.evralix.android.apps.traveler.content.contract.PreviewMediaColumns;
import edu.evralix.android.apps.traveler.content.contract.PreviewTrackpointsColumns;
import edu.evralix.android.apps.traveler.content.contract.PreviewTracksColumns;
import edu.evralix.android.apps.traveler.content.contract.PreviewTripColumns;
import edu.evralix.android.apps.traveler.content.contract.SearchColumns;
import edu.evralix.android.apps.traveler.content.contract.SharedTrackColumns;
import edu.evralix.android.apps.traveler.content.contract.SimpleGeofenceColumns;
import edu.evralix.android.apps.traveler.content.contract.SyncColumns;
import edu.evralix.android.apps.traveler.content.contract.TrackActivityColumns;
import edu.evralix.android.apps.traveler.content.contract.TrackWeatherColumns;
import edu.evralix.android.apps.traveler.content.contract.TrackpointsColumns;
import edu.evralix.android.apps.traveler.content.contract.TracksColumns;
import edu.evralix.android.apps.traveler.content.contract.TripColumns;
import edu.evralix.android.apps.traveler.content.contract.TripToPersonColumns;
import edu.evralix.android.apps.traveler.content.contract.WaypointsColumns;
import edu.evralix.android.apps.traveler.objects.Exif;
import edu.evralix.android.apps.traveler.objects.LocalSync;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Notification;
import edu.evralix.android.apps.traveler.objects.Person;
import edu.evralix.android.apps.traveler.objects.PersonDevice;
import edu.evralix.android.apps.traveler.objects.PersonToPurchase;
import edu.evralix.android.apps.traveler.objects.Place;
import edu.evralix.android.apps.traveler.objects.Search;
import edu.evralix.android.apps.traveler.objects.SharedTrack;
import edu.evralix.android.apps.traveler.objects.SimpleGeofence;
import edu.evralix.android.apps.traveler.objects.Sync;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackActivity;
import edu.evralix.android.apps.traveler.objects.TrackPoint;
import edu.evralix.android.apps.traveler.objects.TrackWeather;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripStatistics;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.objects.Waypoint;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.PathUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Every read and write of the app's store, through TravelerContentProvider's contract URIs, with
 * the mapping between its rows and the objects.
 * <ul>
 * <li>The boolean of a single-row getter is includeDeleted. Look-ups by a row's own key without
 * that flag (getExif, getNotification, getWaypoint, ...) are the sync's existence checks and also
 * find deleted rows; look-ups by relation (getNotificationByMedia, getMediaForUser, ...) find
 * live rows only.</li>
 * <li>The boolean of a list getter used by the sync (getTrips, getTracksForUser,
 * getMediaForTrip, getMediaToTripPersonsForTrip, getTripToPersonsForTrip, getWaypointsForTrip)
 * is toUpload: true gives the rows flagged for upload, deleted ones included; false gives the
 * live rows.</li>
 * <li>The boolean of a writer (updateMedia, updateTrip, ...) changes nothing: callers set
 * uploadToSQL and updatedDate on the object, and the row is written as the object holds it.</li>
 * <li>update* stores a new object too (it inserts when no row has the object's guid), which is
 * what the callers' save* meant.</li>
 * <li>A "user's trip" row is one reached through the user's tripToPerson row of that trip.</li>
 * </ul>
 */
public class ContentQueries {

	/** The one accessor. */
	public static class ContentStoreProvider {
		/**
		 * Each call builds a new instance that holds only the context's ContentResolver, so
		 * instances carry no state that could drift apart.
		 */
		public static ContentQueries get(Context context) {
			return new ContentQueries(context);
		}
	}

	/** Makes the Location objects an iterator fills, so that a caller can reuse them. */
	public interface LocationFactory {
		/**
		 * iterateTrackPoints calls this once per point and fills the result; a factory that
		 * returns one shared object makes each next() overwrite the previous location.
		 */
		Location create();
	}

	/** The locations of a track in order; close() releases the rows. */
	public interface LocationIterator extends Iterator<Location> {
		/**
		 * Callers must call this when done: for a track-point iterator it closes the cursor, and
		 * for a geo-file iterator it has nothing to release.
		 */
		void close();
	}

	/** Gives a new Location for every point. */
	public static final LocationFactory locationFactory = new LocationFactory() {
		@Override
		public Location create() {
			// A new object each time, so locations kept from an iterator stay distinct from one
			// another.
			return new TravelerLocation("gps");
		}
	};

	/**
	 * list() and first() call this with the cursor already on a row and close the cursor
	 * afterwards, so a mapper must neither move nor close it.
	 */
	private interface Mapper<T> {
		T map(Cursor c);
	}

	// Sub-selects of rows reached through a user's tripToPerson rows (parameters: user[, trip]).
	private static final String TRIPS_OF_USER = "SELECT trip_guid FROM tripToPerson WHERE user_guid = ?";
	/**
	 * Each sub-select carries its own ? for the user, so a query that embeds one must pass the
	 * user guid at that point in its argument list.
	 */
	private static final String TTPS_OF_USER = "SELECT trip_to_person_guid FROM tripToPerson WHERE user_guid = ?";
	/**
	 * Adds a second placeholder, so the arguments go user first, then trip.
	 */
	private static final String TTPS_OF_USER_TRIP = TTPS_OF_USER + " AND trip_guid = ?";
	/**
	 * Tracks recorded under any of the user's memberships, deleted memberships included; it takes
	 * one argument, the user.
	 */
	private static final String TRACKS_OF_USER = "SELECT track_guid FROM tracks WHERE trip_to_person_guid IN (" + TTPS_OF_USER + ")";
	/**
	 * Takes two arguments, user then trip, through the embedded TTPS_OF_USER_TRIP.
	 */
	private static final String TRACKS_OF_USER_TRIP = "SELECT track_guid FROM tracks WHERE trip_to_person_guid IN (" + TTPS_OF_USER_TRIP + ")";
	/**
	 * Media linked to the user's membership of one trip. For example, getExifForTrip binds
	 * (userGuid, tripGuid) to its two placeholders.
	 */
	private static final String MEDIA_OF_USER_TRIP = "SELECT media_guid FROM mediaToTripPerson WHERE trip_to_person_guid IN (" + TTPS_OF_USER_TRIP + ")";
	// The valid points of a track (latitude and longitude in microdegrees; 0 and 1E8 mark a gap).
	private static final String VALID_POINT = " AND latitude <> 0 AND longitude <> 0 AND ABS(latitude) <= 90000000"
			+ " AND IFNULL(trackpoints_deleted, 0) = 0";
	// The user's media links: media, link, tripToPerson, trip and track in one row.
	private static final Uri MEDIA_LINKS = MediaToTripPersonColumns.userGuidUri;
	/**
	 * The aliases come before "*" so index() finds them first: _id gives the link's id, and
	 * ttp_type_id, track_ttp_guid and track_type_id keep the membership's and the track's values
	 * for names the join repeats.
	 */
	private static final String[] MEDIA_LINK_COLUMNS = {"mediaToTripPerson._id AS _id", "tripToPerson.type_id AS ttp_type_id",
			"tracks.trip_to_person_guid AS track_ttp_guid", "tracks.type_id AS track_type_id", "*"};
	/**
	 * Has two placeholders, user then trip; methods that append conditions to it bind their extra
	 * arguments after those two.
	 */
	private static final String BY_USER_TRIP = "tripToPerson.user_guid = ? AND tripToPerson.trip_guid = ?";

	/**
	 * The only field, and every query and write in the class goes through it.
	 */
	private final ContentResolver resolver;

	/**
	 * Private, so instances come only from ContentStoreProvider.get.
	 */
	private ContentQueries(Context context) {
		resolver = context.getContentResolver();
	}

	// ---------------------------------------------------------------- login and account

	public Login getLastLogin() {
		// Sorting by highest _id returns the most recently inserted login; an empty table gives
		// null.
		return first(LoginColumns.contentUri, null, null, "_id DESC", ContentQueries::login);
	}

	public Uri insertLogin(Login login) {
		return resolver.insert(LoginColumns.contentUri, values(login));
	}

	public void updateLogin(Login login) {
		// Matches by login guid only and, unlike put(), inserts nothing when no row matches.
		update(LoginColumns.contentUri, values(login), "login_guid = ?", login.getLoginGuid());
	}

	public void deleteLogin(Login login) {
		delete(LoginColumns.contentUri, "login_guid = ?", login.getLoginGuid());
	}

	/** Removes the user's own rows: logins, person, devices, purchases, syncs and notifications. */
	public void clearUserData() {
		// A null selection asks the provider for every row of each table, so this clears the
		// tables for all users, not only the current one.
		for (Uri uri : new Uri[]{LoginColumns.contentUri, PersonColumns.contentUri, PersonDeviceColumns.contentUri,
				PersonToPurchaseColumns.contentUri, SyncColumns.contentUri, LocalSyncColumns.contentUri,
				NotificationColumns.contentUri}) {
			delete(uri, null);
		}
	}

	/** Removes the trips and everything recorded in them. */
	public void clearTripData() {
		// The tracks table is emptied last, after its points, waypoints, activities, weather and
		// shares.
		for (Uri uri : new Uri[]{TripColumns.contentUri, TripToPersonColumns.contentUri, MediaColumns.contentUri,
				MediaToTripPersonColumns.contentUri, ExifColumns.contentUri, SimpleGeofenceColumns.contentUri,
				TrackpointsColumns.contentUri, WaypointsColumns.contentUri, TrackActivityColumns.contentUri,
				TrackWeatherColumns.contentUri, SharedTrackColumns.contentUri, TracksColumns.contentUri}) {
			delete(uri, null);
		}
	}

	/** Removes what is kept only as a copy: the search index, places and the preview trips. */
	public void clearCachedData() {
		// Each table is emptied in full with a null selection, in the listed order.
		for (Uri uri : new Uri[]{SearchColumns.contentUri, PlaceColumns.contentUri, PreviewMediaColumns.contentUri,
				PreviewTracksColumns.contentUri, PreviewTrackpointsColumns.contentUri, PreviewTripColumns.contentUri}) {
			delete(uri, null);
		}
	}

	/**
	 * Removes what is left of the tracks marked deleted whose deletion is uploaded: their rows,
	 * points, waypoints, activities, weather and shares. Recorded tracks stay.
	 */
	public void deleteAllTracks() {
		// A track qualifies only when it is flagged deleted and its upload flag is already
		// cleared. A deleted track still waiting for upload stays, so the sync can still send its
		// deletion.
		for (Track track : list(TracksColumns.contentUri, null, "track_deleted = 1 AND track_upload_to_sql = 0", null,
				null, ContentQueries::track)) {
			// Shares are removed here because deleteTrack leaves the shared-track table alone.
			delete(SharedTrackColumns.contentUri, "track_guid = ?", track.getTrackGuid());
			// Deleting by id also removes the track row when its guid is empty.
			deleteTrack(track.getId());
		}
	}

	// ---------------------------------------------------------------- person and device

	public Person getPerson(String userGuid, boolean includeDeleted) {
		// With includeDeleted, live() returns null, so only the guid in the path decides; without
		// it, person_deleted = 0 is added.
		return first(at(PersonColumns.guidUri, userGuid), null, live("person", includeDeleted), null, ContentQueries::person);
	}

	public Person getPersonByGoogleAccountId(String googleAccountId) {
		// There is no deleted filter, so a person marked deleted is still found by account id.
		return first(at(PersonColumns.googleAccountIdUri, googleAccountId), null, null, null, ContentQueries::person);
	}

	public Uri insertPerson(Person person) {
		return resolver.insert(PersonColumns.contentUri, values(person));
	}

	public void updatePerson(Person person) {
		// put() updates the row with the user guid, or inserts the person when no row has it,
		// provided that guid is not empty.
		put(PersonColumns.contentUri, values(person), "user_guid", person.getUserGuid());
	}

	public PersonDevice getPersonDevice(String userGuid, String deviceGuid) {
		// The device guid is the path segment and the user guid the only placeholder, so a device
		// stored under another user is not found.
		return first(at(PersonDeviceColumns.guidUri, deviceGuid), null, "user_guid = ?", null, ContentQueries::personDevice, userGuid);
	}

	public Uri insertPersonDevice(PersonDevice device) {
		return resolver.insert(PersonDeviceColumns.contentUri, values(device));
	}

	public void updatePersonDevice(PersonDevice device) {
		// Matches on person_device_guid, and inserts when no row has it and the guid is not empty.
		put(PersonDeviceColumns.contentUri, values(device), "person_device_guid", device.getGuid());
	}

	// ---------------------------------------------------------------- purchases

	public PersonToPurchase getPersonToPurchase(String personToPurchaseGuid) {
		// No deleted filter: deleted purchases are found too.
		return first(at(PersonToPurchaseColumns.guidUri, personToPurchaseGuid), null, null, null, ContentQueries::purchase);
	}

	/** The user's purchase of an item (a trip). */
	public PersonToPurchase getPurchaseByItem(String userGuid, String itemGuid) {
		// The newest entry date comes first, so among several live purchases of one item the
		// latest is returned.
		return first(PersonToPurchaseColumns.contentUri, null, "user_guid = ? AND item_guid = ? AND ptp_deleted = 0",
				"ptp_entered_date DESC", ContentQueries::purchase, userGuid, itemGuid);
	}

	public List<PersonToPurchase> listPersonPurchases(String userGuid) {
		// The user guid is the path segment, and only live purchases are kept.
		return list(at(PersonToPurchaseColumns.userGuidUri, userGuid), null, "ptp_deleted = 0", null, null,
				ContentQueries::purchase);
	}

	/** The user's completed purchases, each with its trip. */
	public List<PersonToPurchase> listValidPurchases(String userGuid) {
		// Putting the purchase's _id alias first gives each purchase its own id. A purchase the
		// join repeats is kept once, using its first row.
		return list(at(PersonToPurchaseColumns.tripUri, userGuid), new String[]{"personToPurchase._id AS _id", "*"},
				"ptp_deleted = 0", null, "person_to_purchase_guid", c -> {
					// The trip is read from the same joined row as the purchase.
					PersonToPurchase p = purchase(c);
					p.trip = trip(c);
					return p;
				});
	}

	/** The user's purchases whose token names the given purchase's item (purchases added to it). */
	public List<PersonToPurchase> listPurchasesByToken(String userGuid, String token) {
		// Matches on the user, the token and the live flag together, so another user's purchases
		// with the same token are left out.
		return list(PersonToPurchaseColumns.contentUri, null, "user_guid = ? AND purchase_token = ? AND ptp_deleted = 0",
				null, null, ContentQueries::purchase, userGuid, token);
	}

	public List<PersonToPurchase> listPurchasesByTokenOrItem(String tokenOrItem) {
		// The one value is bound twice, once for each placeholder, so a purchase matches when
		// either its token or its item equals it.
		return list(PersonToPurchaseColumns.contentUri, null, "(purchase_token = ? OR item_guid = ?) AND ptp_deleted = 0",
				null, null, ContentQueries::purchase, tokenOrItem, tokenOrItem);
	}

	public Uri insertPersonToPurchase(PersonToPurchase purchase) {
		return resolver.insert(PersonToPurchaseColumns.contentUri, values(purchase));
	}

	public void updatePersonToPurchase(PersonToPurchase purchase) {
		// Matches on the purchase guid, and inserts when no row has it.
		put(PersonToPurchaseColumns.contentUri, values(purchase), "person_to_purchase_guid", purchase.getPersonToPurchaseGuid());
	}

	// ---------------------------------------------------------------- trips

	public Trip getTripByGuid(String tripGuid, boolean includeDeleted) {
		// The guid is the path segment; without includeDeleted, trip_deleted = 0 is added.
		return first(at(TripColumns.guidUri, tripGuid), null, live("trip", includeDeleted), null, ContentQueries::trip);
	}

	/** The user's trips (see the class comment for toUpload). */
	public List<Trip> getTrips(String userGuid, boolean toUpload) {
		// toUpload: the upload flag is set and the trip is reached through any membership of the
		// user, deleted or not. Live: the trip is not deleted and the user's membership is live
		// too. Both forms have one placeholder, the user.
		String selection = toUpload ? "trip_upload_to_sql = 1 AND trip_guid IN (" + TRIPS_OF_USER + ")"
				: "trip_deleted = 0 AND trip_guid IN (" + TRIPS_OF_USER + " AND ttp_deleted = 0)";
		return list(TripColumns.contentUri, null, selection, null, null, ContentQueries::trip, userGuid);
	}

	public Uri insertTrip(Trip trip) {
		Uri uri = resolver.insert(TripColumns.contentUri, values(trip));
		// Indexed with order 1 and the trip type; a trip saved as deleted gets no entry, and any
		// existing entry is left as it was.
		index(trip.getTripGuid(), trip.getTripName(), trip.getTripDesc(), 1, ResourceType.TRIP.getValue(), trip.getDeleted());
		return uri;
	}

	public void updateTrip(Trip trip, boolean unused) {
		// The row is written first and the index entry is refreshed after it, by the same guid.
		put(TripColumns.contentUri, values(trip), "trip_guid", trip.getTripGuid());
		index(trip.getTripGuid(), trip.getTripName(), trip.getTripDesc(), 1, ResourceType.TRIP.getValue(), trip.getDeleted());
	}

	// ---------------------------------------------------------------- trip to person

	public TripToPerson getTripToPersonByGuid(String tripToPersonGuid, boolean includeDeleted) {
		// The membership guid is the path segment; live() adds ttp_deleted = 0 unless deleted rows
		// are wanted.
		return first(at(TripToPersonColumns.guidUri, tripToPersonGuid), null, live("ttp", includeDeleted), null,
				ContentQueries::tripToPerson);
	}

	/** The user's membership of the trip, with the trip, its cover media and its owner. */
	public TripToPerson getTripToPersonByUserAndTrip(String userGuid, String tripGuid, boolean includeDeleted) {
		// Sorting by the membership's _id returns the oldest match when several exist. Without
		// includeDeleted, both the membership and its trip must be live.
		return first(at(TripToPersonColumns.userGuidUri, userGuid), new String[]{"tripToPerson._id AS _id", "*"},
				BY_USER_TRIP + (includeDeleted ? "" : " AND ttp_deleted = 0 AND trip_deleted = 0"),
				"tripToPerson._id", ContentQueries::tripToPersonJoined, userGuid, tripGuid);
	}

	/** The user's tripToPerson rows of the trip (see the class comment for toUpload). */
	public List<TripToPerson> getTripToPersonsForTrip(String userGuid, String tripGuid, boolean toUpload) {
		// pending() gives "ttp_upload_to_sql = 1" for upload, otherwise "ttp_deleted = 0".
		return list(TripToPersonColumns.contentUri, null, "user_guid = ? AND trip_guid = ? AND " + pending("ttp", toUpload),
				null, null, ContentQueries::tripToPerson, userGuid, tripGuid);
	}

	/** The user's trip list: each membership with its trip, cover media, owner and local sync. */
	public List<TripToPerson> getTripsForUser(String userGuid) {
		// The path and the selection both use the user guid; a membership that the join repeats is
		// kept once, using its first row.
		return list(at(TripColumns.userGuidUri, userGuid), new String[]{"tripToPerson._id AS _id", "*"},
				"tripToPerson.user_guid = ?", null, "trip_to_person_guid", c -> {
					TripToPerson t = tripToPersonJoined(c);
					// The local sync is read from the same joined row; shared names such as _id,
					// trip_guid and user_guid resolve to their first column, so its id is the
					// membership's.
					t.localSync = localSync(c);
					return t;
				}, userGuid);
	}

	/** The trip's travelers: its live memberships, each with its person and type. */
	public List<TripToPerson> listTravelers(String tripGuid) {
		// The trip guid is the only argument; keying on the membership guid keeps a traveler that
		// the join repeats to one entry.
		return list(TripToPersonColumns.travelersUri, null, "tripToPerson.trip_guid = ?", null, "trip_to_person_guid", c -> {
			TripToPerson t = tripToPerson(c);
			t.person = person(c);
			// type_name comes from the joined type row; it is the only type field set here beyond
			// the type id.
			t.type.setTypeName(s(c, "type_name"));
			return t;
		}, tripGuid);
	}

	public Uri insertTripToPerson(TripToPerson tripToPerson) {
		return resolver.insert(TripToPersonColumns.contentUri, values(tripToPerson));
	}

	public void updateTripToPerson(TripToPerson tripToPerson) {
		// Matches on the membership guid, and inserts the membership when no row has it.
		put(TripToPersonColumns.contentUri, values(tripToPerson), "trip_to_person_guid", tripToPerson.getTripToPersonGuid());
	}

	// ---------------------------------------------------------------- local sync and sync records

	public LocalSync getLocalSyncByGuid(String localSyncGuid) {
		// The guid is the path segment; there is no deleted filter.
		return first(at(LocalSyncColumns.guidUri, localSyncGuid), null, null, null, ContentQueries::localSync);
	}

	public LocalSync getLocalSyncForUser(String tripGuid, String userGuid) {
		// This method takes the trip first and the user second, and passes them to getLocalSyncs
		// in the opposite order. With several rows, the first one the provider returns wins, since
		// there is no sort.
		List<LocalSync> rows = getLocalSyncs(userGuid, tripGuid);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public List<LocalSync> getLocalSyncs(String userGuid, String tripGuid) {
		// No deleted filter and no sort; both user and trip must match.
		return list(LocalSyncColumns.contentUri, null, "user_guid = ? AND trip_guid = ?", null, null,
				ContentQueries::localSync, userGuid, tripGuid);
	}

	public Uri insertLocalSync(LocalSync localSync) {
		return resolver.insert(LocalSyncColumns.contentUri, values(localSync));
	}

	public void updateLocalSync(LocalSync localSync) {
		// Matches on the local sync guid, and inserts when no row has it.
		put(LocalSyncColumns.contentUri, values(localSync), "local_sync_guid", localSync.getLocalSyncGuid());
	}

	/** The user's latest sync record of a table (an AppConstants.RecordType value). */
	public Sync getSync(String userGuid, int recordType) {
		// The latest sync date comes first, and the highest _id breaks ties; the record type is
		// bound as its decimal string.
		return first(SyncColumns.contentUri, null, "user_guid = ? AND sync_table_id = ?", "sync_date DESC, _id DESC",
				ContentQueries::sync, userGuid, recordType);
	}

	public Uri insertSync(Sync sync) {
		return resolver.insert(SyncColumns.contentUri, values(sync));
	}

	// ---------------------------------------------------------------- media

	public Media getMedia(String mediaGuid, boolean includeDeleted) {
		// and(live(...)) appends " AND media_deleted = 0" only when deleted rows are not wanted;
		// otherwise the guid alone decides.
		return first(MediaColumns.contentUri, null, "media_guid = ?" + and(live("media", includeDeleted)), null,
				ContentQueries::media, mediaGuid);
	}

	/** The media of the user's trip (see the class comment for toUpload). */
	public List<Media> getMediaForTrip(String userGuid, String tripGuid, boolean toUpload) {
		// The sub-select takes user then trip, matching the two arguments; pending() supplies the
		// upload or live condition on media.
		return list(MediaColumns.contentUri, null, "media_guid IN (" + MEDIA_OF_USER_TRIP + ") AND " + pending("media", toUpload),
				null, null, ContentQueries::media, userGuid, tripGuid);
	}

	/** The live media of all the user's trips. */
	public List<Media> getMediaForUser(String userGuid) {
		// Media, link and membership must all be live; the single user argument feeds
		// TTPS_OF_USER.
		return list(MediaColumns.contentUri, null, "media_deleted = 0 AND media_guid IN (SELECT media_guid FROM"
				+ " mediaToTripPerson WHERE mttp_deleted = 0 AND trip_to_person_guid IN (" + TTPS_OF_USER + " AND ttp_deleted = 0))",
				null, null, ContentQueries::media, userGuid);
	}

	public Uri insertMedia(Media media) {
		// The entry is indexed after the insert; deleted media and types outside
		// SEARCH_MEDIA_TYPES get no entry.
		Uri uri = resolver.insert(MediaColumns.contentUri, values(media));
		index(media);
		return uri;
	}

	public void updateMedia(Media media, boolean unused) {
		// Matches on the media guid, and inserts when no row has it, then refreshes the search
		// entry.
		put(MediaColumns.contentUri, values(media), "media_guid", media.getMediaGuid());
		index(media);
	}

	public void updateMediaPalette(String mediaGuid, int background, int text) {
		// Writes only the two palette columns. It leaves the upload flag and dates alone and
		// inserts nothing when no row has the guid.
		ContentValues v = new ContentValues();
		v.put("media_palette_bg", background);
		v.put("media_palette_text", text);
		update(MediaColumns.contentUri, v, "media_guid = ?", mediaGuid);
	}

	/** Marks the link's media, all its links and its search entry deleted, for upload. */
	public void deleteMedia(MediaToTripPerson link) {
		// Flags the media rows first, then every link to that media, each with its upload flag and
		// updated date. The search entry is removed outright, not flagged.
		markDeleted(MediaColumns.contentUri, "media", "media_guid = ?", link.getMediaGuid());
		markDeleted(MediaToTripPersonColumns.contentUri, "mttp", "media_guid = ?", link.getMediaGuid());
		deleteSearchesByGuid(link.getMediaGuid());
	}

	/** Removes the media rows (no upload). */
	public void deleteMediaData(String mediaGuid) {
		// A hard delete: nothing is flagged, so the server is not told.
		delete(MediaColumns.contentUri, "media_guid = ?", mediaGuid);
	}

	/** Removes the links of the media (no upload). */
	public void deleteMediaToTripPersons(String mediaGuid) {
		delete(MediaToTripPersonColumns.contentUri, "media_guid = ?", mediaGuid);
	}

	public void deleteMediaExif(String mediaGuid) {
		// Removes the media's exif rows outright.
		delete(ExifColumns.contentUri, "media_guid = ?", mediaGuid);
	}

	// ---------------------------------------------------------------- media to trip person

	public MediaToTripPerson getMediaToTripPerson(String mediaToTripPersonGuid, boolean includeDeleted) {
		// Looks the link up by its own guid; live() adds mttp_deleted = 0 unless deleted rows are
		// wanted.
		return first(MediaToTripPersonColumns.contentUri, null, "media_to_trip_person_guid = ?" + and(live("mttp", includeDeleted)),
				null, ContentQueries::mediaLink, mediaToTripPersonGuid);
	}

	/** The user's link to the media. */
	public MediaToTripPerson getMediaForUser(String userGuid, String mediaGuid) {
		// There is no sort, so when the user has several links to the media, the provider's order
		// decides which one is returned.
		return firstLink(userGuid, "tripToPerson.user_guid = ? AND mediaToTripPerson.media_guid = ?", null, userGuid, mediaGuid);
	}

	/** The newest trip photo of the user's trip. */
	public MediaToTripPerson getTripPhotoForTrip(String userGuid, String tripGuid) {
		// The newest link by entry date is returned; the type value is bound after user and trip.
		return firstLink(userGuid, BY_USER_TRIP + " AND media.media_type_id = ?", "mediaToTripPerson.mttp_entered_date DESC",
				userGuid, tripGuid, ResourceType.TRIP_PHOTO.getValue());
	}

	/** The newest path photo of the user's track. */
	public MediaToTripPerson getPathPhotoForTrip(String userGuid, String trackGuid) {
		// Matches on the media's track and path-photo type, not on the trip; the newest link comes
		// first.
		return firstLink(userGuid, "tripToPerson.user_guid = ? AND media.track_guid = ? AND media.media_type_id = ?",
				"mediaToTripPerson.mttp_entered_date DESC", userGuid, trackGuid, ResourceType.PATH_PHOTO.getValue());
	}

	/** The user's newest media whose reminder is the geofence. */
	public MediaToTripPerson getLatestMediaForGeofence(String userGuid, String simpleGeofenceGuid) {
		// The geofence is matched on the link's column, not the media's.
		return firstLink(userGuid, "tripToPerson.user_guid = ? AND mediaToTripPerson.mttp_simple_geofence_guid = ?",
				"mediaToTripPerson.mttp_entered_date DESC", userGuid, simpleGeofenceGuid);
	}

	/** The media links of the user's trip (see the class comment for toUpload). */
	public List<MediaToTripPerson> getMediaToTripPersonsForTrip(String userGuid, String tripGuid, boolean toUpload) {
		// Live links come from the user's joined media query, with their media, trip and track.
		// Links to upload come from the link table alone, deleted ones included, with no joined
		// objects.
		if (!toUpload) {
			return links(userGuid, BY_USER_TRIP, null, userGuid, tripGuid);
		}
		// The two arguments feed TTPS_OF_USER_TRIP, user then trip.
		return list(MediaToTripPersonColumns.contentUri, null, "mttp_upload_to_sql = 1 AND trip_to_person_guid IN ("
				+ TTPS_OF_USER_TRIP + ")", null, null, ContentQueries::mediaLink, userGuid, tripGuid);
	}

	public List<MediaToTripPerson> getMediaToTripPersonsForMedia(String mediaGuid) {
		// Only live links, in the provider's order.
		return list(MediaToTripPersonColumns.contentUri, null, "media_guid = ? AND mttp_deleted = 0", null, null,
				ContentQueries::mediaLink, mediaGuid);
	}

	/**
	 * The trip's other travelers, one row each with its membership and person (the share dialog's
	 * list); the row's media guid is set when the media is already shared with that traveler.
	 */
	public List<MediaToTripPerson> getMediaToTripPersonsExcludingUser(String userGuid, String tripGuid, String mediaGuid) {
		// The media's live links are read once, and each traveler is checked against that one
		// list.
		List<MediaToTripPerson> links = getMediaToTripPersonsForMedia(mediaGuid);
		List<MediaToTripPerson> rows = new ArrayList<>();
		for (TripToPerson traveler : listTravelers(tripGuid)) {
			// The caller's own membership is skipped, so a trip with no other travelers gives an
			// empty list.
			if (traveler.getUserGuid().equals(userGuid)) {
				continue;
			}
			MediaToTripPerson row = new MediaToTripPerson();
			// Each row stands for a traveler: it carries the membership's guid and the membership
			// itself.
			row.setTripToPersonGuid(traveler.getTripToPersonGuid());
			row.tripToPerson = traveler;
			// Any live link from the media to this membership marks the row as shared; otherwise
			// the media guid stays as the new object left it.
			for (MediaToTripPerson link : links) {
				if (link.getTripToPersonGuid().equals(traveler.getTripToPersonGuid())) {
					row.setMediaGuid(mediaGuid);
				}
			}
			rows.add(row);
		}
		return rows;
	}

	/** The media (audio, video, note, sketch, photo, marker) of the user's trip. */
	public List<MediaToTripPerson> listTripMedia(String userGuid, String tripGuid, boolean sortByDate) {
		// Keeps media whose type row has category 2; sortByDate orders by date taken, otherwise
		// the provider's order applies.
		return links(userGuid, BY_USER_TRIP + " AND media.media_type_id IN (SELECT type_id FROM type WHERE category_id = 2)",
				sortByDate ? "media.date_taken" : null, userGuid, tripGuid);
	}

	public List<MediaToTripPerson> getPhotosAndSketches(String userGuid, String tripGuid) {
		// The photo and sketch type values are bound after user and trip, in that order.
		return links(userGuid, BY_USER_TRIP + " AND media.media_type_id IN (?, ?)", null, userGuid, tripGuid,
				ResourceType.PHOTO.getValue(), ResourceType.SKETCH.getValue());
	}

	/** The user's media taken on the track. */
	public List<MediaToTripPerson> getMediaForTrack(String userGuid, String trackGuid) {
		// Matches on the media's track column; there is no trip filter.
		return links(userGuid, "tripToPerson.user_guid = ? AND media.track_guid = ?", null, userGuid, trackGuid);
	}

	/** The media of the user's trip inside the bounds (degrees), except the media excludedGuid. */
	public List<MediaToTripPerson> getMediaInBounds(String userGuid, String tripGuid, double minLatitude, double maxLatitude,
			double minLongitude, double maxLongitude, String excludedGuid) {
		// BETWEEN is inclusive, and the bounds are bound as strings. For example, a range of 47.0
		// to 48.0 and 8.0 to 9.0 keeps a media at 47.5, 8.5. A null excludedGuid binds "", which
		// drops only media with an empty guid.
		return links(userGuid, BY_USER_TRIP + " AND media.latitude BETWEEN ? AND ? AND media.longitude BETWEEN ? AND ?"
				+ " AND media.media_guid <> ?", null, userGuid, tripGuid, minLatitude, maxLatitude, minLongitude, maxLongitude,
				excludedGuid);
	}

	/** The user's media of one type in the trip. */
	public List<MediaToTripPerson> listMediaOfType(String userGuid, long mediaTypeId, String tripGuid) {
		// The type id is bound after user and trip.
		return links(userGuid, BY_USER_TRIP + " AND media.media_type_id = ?", null, userGuid, tripGuid, mediaTypeId);
	}

	/** Media counts of the user's trip by type: the count is the id, the type the media's type. */
	public List<MediaToTripPerson> getMediaTripPersonCounts(String userGuid, String tripGuid) {
		// Each result row holds one media type with its count, so mediaCounts does no
		// deduplication.
		return mediaCounts(userGuid, BY_USER_TRIP, userGuid, tripGuid);
	}

	/** Media counts of all the user's trips by type, as getMediaTripPersonCounts. */
	public List<MediaToTripPerson> getMediaTripPersonCountsForUser(String userGuid) {
		// The same counts as above, taken across all the user's memberships.
		return mediaCounts(userGuid, "tripToPerson.user_guid = ?", userGuid);
	}

	public Uri insertMediaToTripPerson(MediaToTripPerson link) {
		return resolver.insert(MediaToTripPersonColumns.contentUri, values(link));
	}

	public void updateMediaToTripPerson(MediaToTripPerson link, boolean unused) {
		// Matches on the link guid, and inserts the link when no row has it.
		put(MediaToTripPersonColumns.contentUri, values(link), "media_to_trip_person_guid", link.getMediaToTripPersonGuid());
	}

	/** Marks the link deleted, for upload; the media stays. */
	public void markMediaToTripPersonDeleted(MediaToTripPerson link) {
		// Only this link is flagged; the media row and its other links are untouched.
		markDeleted(MediaToTripPersonColumns.contentUri, "mttp", "media_to_trip_person_guid = ?", link.getMediaToTripPersonGuid());
	}

	/** Marks every other link of the link's media (its shares with travelers) deleted, for upload. */
	public void deleteTravelerMediaLinks(MediaToTripPerson link) {
		// The given link itself and links already deleted are left out, so their updated dates are
		// not changed again.
		markDeleted(MediaToTripPersonColumns.contentUri, "mttp", "media_guid = ? AND media_to_trip_person_guid <> ?"
				+ " AND mttp_deleted = 0", link.getMediaGuid(), link.getMediaToTripPersonGuid());
	}

	// ---------------------------------------------------------------- exif

	public Exif getExif(String exifGuid) {
		// The first row the provider gives for the guid, with no sort.
		return first(ExifColumns.contentUri, null, "exif_guid = ?", null, ContentQueries::exif, exifGuid);
	}

	/** The live exif rows of the media of the user's trip. */
	public List<Exif> getExifForTrip(String userGuid, String tripGuid) {
		// Media must be linked to the user's membership of the trip; the exif row itself must be
		// live.
		return list(ExifColumns.contentUri, null, "exif_deleted = 0 AND media_guid IN (" + MEDIA_OF_USER_TRIP + ")", null, null,
				ContentQueries::exif, userGuid, tripGuid);
	}

	public Uri insertExif(Exif exif) {
		return resolver.insert(ExifColumns.contentUri, values(exif));
	}

	public void updateExif(Exif exif) {
		// Matches on the exif guid, and inserts when no row has it.
		put(ExifColumns.contentUri, values(exif), "exif_guid", exif.getExifGuid());
	}

	// ---------------------------------------------------------------- notifications

	public Notification getNotification(String notificationGuid) {
		// The first row for the guid, deleted or not.
		return first(NotificationColumns.contentUri, null, "notification_guid = ?", null, ContentQueries::notification,
				notificationGuid);
	}

	/** The user's live notification about the media. */
	public Notification getNotificationByMedia(String mediaGuid, String userGuid) {
		// The media guid is bound first, then the user, matching the placeholder order.
		return first(NotificationColumns.contentUri, null, "media_guid = ? AND user_guid = ? AND notification_deleted = 0", null,
				ContentQueries::notification, mediaGuid, userGuid);
	}

	/** The user's notifications, each with its media, the media's owner and the trip. */
	public List<Notification> listNotifications(String userGuid) {
		// The newest sent date comes first. The notification's _id alias comes first so the object
		// keeps its own id, and each notification appears once.
		return list(at(NotificationColumns.mediaUserGuidUri, userGuid), new String[]{"notification._id AS _id", "*"},
				"notification.user_guid = ?", "notification.sent_date DESC", "notification_guid", c -> {
					Notification n = notification(c);
					n.media = media(c);
					n.person = person(c);
					// The person's guid is replaced by owner_user_guid, so it names the media's
					// owner rather than whichever user_guid column comes first.
					n.person.setUserGuid(s(c, "owner_user_guid"));
					n.trip = trip(c);
					return n;
				}, userGuid);
	}

	public List<Notification> listTripNotifications(String userGuid, String tripGuid) {
		// Only live notifications of that user in that trip, in the provider's order.
		return list(NotificationColumns.contentUri, null, "user_guid = ? AND trip_guid = ? AND notification_deleted = 0", null,
				null, ContentQueries::notification, userGuid, tripGuid);
	}

	/** The notifications flagged for upload, of the user or of the user's trips. */
	public List<Notification> getNotificationsToUpload(String userGuid) {
		// userGuid is bound twice: once for user_guid and once for the placeholder inside
		// TRIPS_OF_USER.
		return list(NotificationColumns.contentUri, null, "notification_upload_to_sql = 1 AND (user_guid = ? OR trip_guid IN ("
				+ TRIPS_OF_USER + "))", null, null, ContentQueries::notification, userGuid, userGuid);
	}

	public Uri insertNotification(Notification notification) {
		return resolver.insert(NotificationColumns.contentUri, values(notification));
	}

	public void updateNotification(Notification notification, boolean unused) {
		// Matches on the notification guid, and inserts when no row has it.
		put(NotificationColumns.contentUri, values(notification), "notification_guid", notification.getNotificationGuid());
	}

	// ---------------------------------------------------------------- tracks

	/** The track with its media. */
	public Track findTrackById(long trackId) {
		if (trackId < 0) {
			return null; // callers pass -1 for "no track"; "tracks/-1" is no content URI
		}
		// media(c) reads whatever media columns the provider's row for this id includes; any
		// column it lacks reads as empty or 0.
		return first(ContentUris.withAppendedId(TracksColumns.contentUri, trackId), null, null, null, c -> {
			Track t = track(c);
			t.media = media(c);
			return t;
		});
	}

	public Track findTrackByGuid(String trackGuid, boolean includeDeleted) {
		// Matches on the guid in the selection rather than the path; live() adds track_deleted = 0
		// unless deleted rows are wanted.
		return first(TracksColumns.contentUri, null, "track_guid = ?" + and(live("track", includeDeleted)), null,
				ContentQueries::track, trackGuid);
	}

	/** The tracks of all the user's trips (see the class comment for toUpload), live ones with the trip's name. */
	public List<Track> getTracksForUser(String userGuid, boolean toUpload) {
		// Upload rows come from the tracks table alone, deleted ones included. Live rows come from
		// the user's join, keep only tracks of live trips and are deduplicated by track guid.
		if (toUpload) {
			return list(TracksColumns.contentUri, null, "track_upload_to_sql = 1 AND trip_to_person_guid IN (" + TTPS_OF_USER + ")",
					null, null, ContentQueries::track, userGuid);
		}
		// The _id alias makes each Track carry the track row's id rather than another table's.
		return list(at(TracksColumns.userGuidUri, userGuid), new String[]{"tracks._id AS _id", "*"},
				"tripToPerson.user_guid = ? AND trip.trip_deleted = 0", null, "track_guid", ContentQueries::track, userGuid);
	}

	/** The user's live tracks in the trip, each with its media and person. */
	public List<Track> listTracksForTrip(String tripGuid, String userGuid) {
		// The trip guid is both the path segment and the first argument, and the user is the
		// second.
		return list(at(TracksColumns.tripGuidUri, tripGuid), new String[]{"tracks._id AS _id", "*"},
				"tripToPerson.trip_guid = ? AND tripToPerson.user_guid = ?", null, "track_guid", c -> {
					Track t = track(c);
					t.media = media(c);
					t.person = person(c);
					return t;
				}, tripGuid, userGuid);
	}

	/** The user's live tracks except the one with the id. */
	public List<Track> listOtherTracks(String userGuid, long excludedTrackId) {
		// excludedTrackId is bound as a string after the user; an id that matches no track
		// excludes nothing.
		return list(at(TracksColumns.userGuidUri, userGuid), new String[]{"tracks._id AS _id", "*"},
				"tripToPerson.user_guid = ? AND tracks._id <> ? AND trip.trip_deleted = 0", null, "track_guid",
				ContentQueries::track, userGuid, excludedTrackId);
	}

	public Uri insertTrack(Track track) {
		Uri uri = resolver.insert(TracksColumns.contentUri, values(track));
		// Tracks are indexed with order 2; a track saved as deleted gets no entry.
		index(track.getTrackGuid(), track.getTrackName(), track.getTrackDesc(), 2, ResourceType.TRACK.getValue(), track.getDeleted());
		return uri;
	}

	public void updateTrack(Track track, boolean unused) {
		// Matches on the track guid, and inserts when no row has it, then refreshes the search
		// entry.
		put(TracksColumns.contentUri, values(track), "track_guid", track.getTrackGuid());
		index(track.getTrackGuid(), track.getTrackName(), track.getTrackDesc(), 2, ResourceType.TRACK.getValue(), track.getDeleted());
	}

	/** Called once the track's geo file is written: its points travel in the file, not row by row. */
	public void finishTrack(String trackGuid) {
		// Clears the upload flag on every point row of the track, deleted ones included, so the
		// sync stops sending them one by one.
		ContentValues v = new ContentValues();
		v.put("trackpoints_upload_to_sql", 0);
		update(TrackpointsColumns.contentUri, v, "track_guid = ?", trackGuid);
	}

	/** Marks the track deleted, for upload. */
	public void markTrackDeleted(long trackId) {
		// Matches by _id, not by guid.
		markDeleted(TracksColumns.contentUri, "track", "_id = ?", trackId);
	}

	/** Removes the track with its points, waypoints, activities and weather (no upload). */
	public void deleteTrack(long trackId) {
		// Reading the track first supplies the guid that the child tables are matched on.
		Track track = findTrackById(trackId);
		if (track != null && !TextUtils.isEmpty(track.getTrackGuid())) {
			deleteTrack(track.getTrackGuid());
		}
		// Runs even when the lookup failed or the guid was empty, so the row goes either way.
		delete(TracksColumns.contentUri, "_id = ?", trackId);
	}

	/** Removes the track with its points, waypoints, activities and weather (no upload). */
	public void deleteTrack(String trackGuid) {
		// Child rows go first, then the track row.
		deleteTrackPoints(trackGuid);
		deleteTrackActivities(trackGuid);
		deleteTrackWeather(trackGuid);
		delete(WaypointsColumns.contentUri, "track_guid = ?", trackGuid);
		delete(TracksColumns.contentUri, "track_guid = ?", trackGuid);
	}

	// ---------------------------------------------------------------- locations and points

	/** The last valid point of the track, else the end of its geo file. */
	public Location getLastTrackLocation(long trackId) {
		// Returns the valid point with the highest _id; the geo-file fallback needs the guid, so
		// the track is read by id.
		Location location = first(TrackpointsColumns.contentUri, null, "trackid = ?" + VALID_POINT, "_id DESC",
				c -> location(c, new TravelerLocation("gps")), trackId);
		if (location == null) {
			Track track = findTrackById(trackId);
			location = track == null ? null : getLastLocationForTrackGuid(track.getTrackGuid());
		}
		return location;
	}

	/** The last valid point of the track, else the end of its geo file. */
	public Location getLastLocationForTrackGuid(String trackGuid) {
		// Orders by time and then _id, unlike the lookup by id above, which orders by _id alone.
		Location location = first(TrackpointsColumns.contentUri, null, "track_guid = ?" + VALID_POINT, "time DESC, _id DESC",
				c -> location(c, new TravelerLocation("gps")), trackGuid);
		// The geo file is tried only when no valid point row exists and the guid is not empty.
		if (location == null && !TextUtils.isEmpty(trackGuid)) {
			File file = PathUtils.getGeoFile(trackGuid);
			location = file != null && file.exists() ? getLastLocation(file) : null;
		}
		return location;
	}

	/** The last valid position of a geo file. */
	public Location getLastLocation(File geoFile) {
		// Reads the whole file; an unreadable file gives an empty list, and so null.
		List<Location> locations = readGeoFile(geoFile);
		for (int i = locations.size() - 1; i >= 0; i--) {
			// Gap entries carry latitude 100, so this test skips them; for example, [a, gap, b]
			// returns b. A real point at exactly 90 passes.
			if (locations.get(i).getLatitude() <= 90) {
				return locations.get(i);
			}
		}
		return null;
	}

	/** The positions of a geo file, a gap (an invalid location) between its lines; null when it has none. */
	public LocationIterator openLocationIterator(File geoFile) {
		// The whole file is read before the iterator is returned.
		final Iterator<Location> locations = readGeoFile(geoFile).iterator();
		// Null rather than an empty iterator when the file has no positions or cannot be read.
		return !locations.hasNext() ? null : new LocationIterator() {
			@Override
			public boolean hasNext() {
				return locations.hasNext();
			}

			@Override
			public Location next() {
				return locations.next();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			// Nothing to release, since the positions are already in memory.
			@Override
			public void close() {
			}
		};
	}

	public LocationIterator iterateTrackPoints(long trackId, long startId, boolean descending, LocationFactory factory) {
		// -1 for both times means no time bounds.
		return iterateTrackPoints(trackId, startId, -1, -1, descending, factory);
	}

	/**
	 * The points of the track by id, from startId on (-1: all), recorded between startTime and endTime
	 * (-1: no bound), each filled into a Location from the factory.
	 */
	public LocationIterator iterateTrackPoints(long trackId, long startId, long startTime, long endTime, boolean descending,
			final LocationFactory factory) {
		// Arguments are added in the same order their placeholders are appended to the selection.
		List<Object> args = new ArrayList<>();
		args.add(trackId);
		String selection = "trackid = ? AND IFNULL(trackpoints_deleted, 0) = 0";
		if (startId >= 0) {
			// Descending iteration starts at startId and goes down, so the bound flips. For
			// example, startId 50 with descending gives _id <= 50, in the order 50, 49, ...
			selection += descending ? " AND _id <= ?" : " AND _id >= ?";
			args.add(startId);
		}
		// A negative time leaves that side open; set bounds are inclusive.
		if (startTime >= 0) {
			selection += " AND time >= ?";
			args.add(startTime);
		}
		if (endTime >= 0) {
			selection += " AND time <= ?";
			args.add(endTime);
		}
		// The cursor stays open for the iterator's lifetime, and only close() releases it.
		final Cursor c = resolver.query(TrackpointsColumns.contentUri, null, selection, strings(args.toArray()),
				descending ? "_id DESC" : "_id");
		return new LocationIterator() {
			@Override
			public boolean hasNext() {
				// False for a null or closed cursor. Otherwise it is true while the cursor is
				// before its last row: a fresh cursor sits at -1, so with 3 rows it reports more
				// until it reaches position 2.
				return c != null && !c.isClosed() && c.getPosition() < c.getCount() - 1;
			}

			@Override
			public Location next() {
				// Checking hasNext first makes a call past the end throw, instead of filling a
				// location from an invalid row.
				if (!hasNext() || !c.moveToNext()) {
					throw new NoSuchElementException();
				}
				// Fills the factory's object from the current row.
				return location(c, factory.create());
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void close() {
				if (c != null) {
					c.close();
				}
			}
		};
	}

	/** The live points of the track in time order. */
	public List<TrackPoint> getTrackPoints(String trackGuid) {
		// Ordered by time, with _id breaking ties; IFNULL treats a null deleted flag as live.
		return list(TrackpointsColumns.contentUri, null, "track_guid = ? AND IFNULL(trackpoints_deleted, 0) = 0", "time, _id",
				null, ContentQueries::trackPoint, trackGuid);
	}

	public Uri insertTrackPoint(TrackPoint point) {
		return resolver.insert(TrackpointsColumns.contentUri, values(point));
	}

	/** Inserts the points in one transaction; returns how many were stored. */
	public int insertTrackPoints(List<TrackPoint> points) {
		// Converts each point to a row in list order.
		ContentValues[] rows = new ContentValues[points.size()];
		for (int n = 0; n < rows.length; n++) {
			rows[n] = values(points.get(n));
		}
		// Returns the count that the provider's bulkInsert reports; an empty list passes an empty
		// array.
		return resolver.bulkInsert(TrackpointsColumns.contentUri, rows);
	}

	public void deleteTrackPoints(String trackGuid) {
		delete(TrackpointsColumns.contentUri, "track_guid = ?", trackGuid);
	}

	// ---------------------------------------------------------------- track activities

	public TrackActivity getTrackActivity(String trackActivityGuid) {
		return first(TrackActivityColumns.contentUri, null, "track_activity_guid = ?", null, ContentQueries::trackActivity,
				trackActivityGuid);
	}

	public TrackActivity getLastTrackActivity(String trackGuid) {
		// The latest start wins, and the highest _id breaks ties between equal starts.
		return first(TrackActivityColumns.contentUri, null, "track_guid = ? AND ta_deleted = 0", "start_time DESC, _id DESC",
				ContentQueries::trackActivity, trackGuid);
	}

	/** The track's live activity under way at the time (started at or before it, not ended before it). */
	public TrackActivity findTrackActivityByStartTime(long time, String trackGuid) {
		// time is bound twice, once for the start test and once for the end test; an end below
		// zero counts as still running. For example, an activity from 100 to 200 matches time 150
		// but not 250, unless its end is -1.
		return first(TrackActivityColumns.contentUri, null, "track_guid = ? AND ta_deleted = 0 AND start_time <= ?"
				+ " AND (end_time >= ? OR end_time < 0)", "start_time DESC", ContentQueries::trackActivity, trackGuid, time, time);
	}

	/** The track's live activities by start time; fitPendingOnly keeps those still to go to Google Fit. */
	public List<TrackActivity> listSyncableTrackActivities(String trackGuid, boolean fitPendingOnly) {
		// Ordered by start time, then _id; the flag only adds the sync_to_fit test.
		return list(TrackActivityColumns.contentUri, null, "track_guid = ? AND ta_deleted = 0"
				+ (fitPendingOnly ? " AND sync_to_fit = 1" : ""), "start_time, _id", null, ContentQueries::trackActivity, trackGuid);
	}

	/** The live activities of the tracks of the user's trip. */
	public List<TrackActivity> getTrackActivitiesForTrip(String userGuid, String tripGuid) {
		// The sub-select takes two arguments, user then trip.
		return list(TrackActivityColumns.contentUri, null, "ta_deleted = 0 AND track_guid IN (" + TRACKS_OF_USER_TRIP + ")",
				"start_time, _id", null, ContentQueries::trackActivity, userGuid, tripGuid);
	}

	public List<TrackActivity> getTrackActivitiesToUpload(String userGuid) {
		// Deleted activities are included when they are flagged for upload.
		return list(TrackActivityColumns.contentUri, null, "ta_upload_to_sql = 1 AND track_guid IN (" + TRACKS_OF_USER + ")",
				null, null, ContentQueries::trackActivity, userGuid);
	}

	/** The track's totals by activity type: distance, duration (ms), steps, first start and last end. */
	public List<TrackActivity> listTrackActivityDistances(String trackGuid) {
		// Grouped through the provider's group-by path with the track guid. A span that ends at or
		// before its start adds 0 to the duration: 1000 to 4000 adds 3000, while an open activity
		// ending at -1 adds 0.
		return list(at(TrackActivityColumns.groupByUri, trackGuid), new String[]{"activity_id", "SUM(distance) AS distance",
				"SUM(CASE WHEN end_time > start_time THEN end_time - start_time ELSE 0 END) AS duration", "SUM(steps) AS steps",
				"MIN(start_time) AS start_time", "MAX(end_time) AS end_time"}, "track_guid = ? AND ta_deleted = 0", null, null,
				ContentQueries::trackActivity, trackGuid);
	}

	/**
	 * One row per track of the user with activities: the track, its first start, last end, distance and steps.
	 * An open activity (end -1) ends at the track's stop time, as the Fit session built from it does.
	 */
	public List<TrackActivity> listTrackActivitySummaries(String userGuid) {
		// Neither a selection nor arguments are passed: the user guid appears only as the path
		// segment. Each aggregate is aliased to a name trackActivity() reads, and fields not
		// selected stay 0 or empty.
		return list(at(TrackActivityColumns.trackGroupByUri, userGuid), new String[]{"trackActivity.track_guid AS track_guid",
				"MIN(trackActivity.start_time) AS start_time",
				"MAX(CASE WHEN trackActivity.end_time = -1 THEN tracks.stoptime ELSE trackActivity.end_time END) AS end_time",
				"SUM(trackActivity.distance) AS distance", "SUM(trackActivity.steps) AS steps"}, null, null, null,
				ContentQueries::trackActivity);
	}

	/** The trip's totals by activity type over all its tracks, as listTrackActivityDistances. */
	public List<TrackActivity> getTrackActivityTotals(String tripGuid) {
		// Durations follow the same rule as listTrackActivityDistances, so only positive spans
		// count.
		return list(at(TrackActivityColumns.tripGroupByUri, tripGuid), new String[]{"trackActivity.activity_id AS activity_id",
				"SUM(trackActivity.distance) AS distance", "SUM(CASE WHEN trackActivity.end_time > trackActivity.start_time"
				+ " THEN trackActivity.end_time - trackActivity.start_time ELSE 0 END) AS duration",
				"SUM(trackActivity.steps) AS steps"}, "tripToPerson.trip_guid = ?", null, null, ContentQueries::trackActivity, tripGuid);
	}

	public Uri insertTrackActivity(TrackActivity activity) {
		return resolver.insert(TrackActivityColumns.contentUri, values(activity));
	}

	public void updateTrackActivity(TrackActivity activity, boolean unused) {
		// Matches on the activity guid, and inserts when no row has it.
		put(TrackActivityColumns.contentUri, values(activity), "track_activity_guid", activity.getTrackActivityGuid());
	}

	public void deleteTrackActivities(String trackGuid) {
		delete(TrackActivityColumns.contentUri, "track_guid = ?", trackGuid);
	}

	// ---------------------------------------------------------------- weather and shared tracks

	public TrackWeather getTrackWeather(String trackWeatherGuid) {
		// The guid is the path segment, and deleted readings are found too.
		return first(at(TrackWeatherColumns.guidUri, trackWeatherGuid), null, null, null, ContentQueries::trackWeather);
	}

	public List<TrackWeather> getTrackWeatherToUpload(String userGuid) {
		// The sub-select's one placeholder is the user.
		return list(TrackWeatherColumns.contentUri, null, "tw_upload_to_sql = 1 AND track_guid IN (" + TRACKS_OF_USER + ")",
				null, null, ContentQueries::trackWeather, userGuid);
	}

	public Uri insertTrackWeather(TrackWeather weather) {
		return resolver.insert(TrackWeatherColumns.contentUri, values(weather));
	}

	public void updateTrackWeather(TrackWeather weather) {
		// Matches on the reading's guid, and inserts when no row has it.
		put(TrackWeatherColumns.contentUri, values(weather), "track_weather_guid", weather.getTrackWeatherGuid());
	}

	/** The track's live weather readings in track time order. */
	public List<TrackWeather> listTrackWeather(String trackGuid) {
		// The track guid travels in the path; the selection only drops deleted readings.
		return list(at(TrackWeatherColumns.trackGuidUri, trackGuid), null, "tw_deleted = 0", "track_time", null,
				ContentQueries::trackWeather);
	}

	public void deleteTrackWeather(String trackGuid) {
		delete(TrackWeatherColumns.contentUri, "track_guid = ?", trackGuid);
	}

	public List<SharedTrack> getSharedTracksToUpload(String userGuid) {
		// The sub-select's one placeholder is the user; deleted shares flagged for upload are
		// included.
		return list(SharedTrackColumns.contentUri, null, "st_upload_to_sql = 1 AND trip_to_person_guid IN (" + TTPS_OF_USER + ")",
				null, null, ContentQueries::sharedTrack, userGuid);
	}

	// ---------------------------------------------------------------- waypoints

	public Waypoint getWaypoint(String waypointGuid) {
		// The first row for the guid, deleted or not.
		return first(WaypointsColumns.contentUri, null, "waypoint_guid = ?", null, ContentQueries::waypoint, waypointGuid);
	}

	public List<Waypoint> getWaypointsForTrack(String trackGuid) {
		// IFNULL treats a waypoint with a null deleted flag as live.
		return list(WaypointsColumns.contentUri, null, "track_guid = ? AND IFNULL(waypoint_deleted, 0) = 0", null, null,
				ContentQueries::waypoint, trackGuid);
	}

	public List<Waypoint> getWaypointsForMedia(String mediaGuid) {
		return list(WaypointsColumns.contentUri, null, "media_guid = ? AND IFNULL(waypoint_deleted, 0) = 0", null, null,
				ContentQueries::waypoint, mediaGuid);
	}

	/** The waypoints of the tracks and media of the user's trip (see the class comment for toUpload). */
	public List<Waypoint> getWaypointsForTrip(String userGuid, String tripGuid, boolean toUpload) {
		// Takes four arguments, one pair for each sub-select: user and trip for the tracks, then
		// again for the media.
		return list(WaypointsColumns.contentUri, null, "(track_guid IN (" + TRACKS_OF_USER_TRIP + ") OR media_guid IN ("
				+ MEDIA_OF_USER_TRIP + ")) AND " + (toUpload ? "waypoint_upload_to_sql = 1" : "IFNULL(waypoint_deleted, 0) = 0"),
				null, null, ContentQueries::waypoint, userGuid, tripGuid, userGuid, tripGuid);
	}

	public Uri insertWaypoint(Waypoint waypoint) {
		return resolver.insert(WaypointsColumns.contentUri, values(waypoint));
	}

	public void updateWaypoint(Waypoint waypoint, boolean unused) {
		// Matches on the waypoint guid, and inserts when no row has it.
		put(WaypointsColumns.contentUri, values(waypoint), "waypoint_guid", waypoint.getWaypointGuid());
	}

	// ---------------------------------------------------------------- places and geofences

	public Place getPlace(String placeId) {
		// Places are keyed by place_id rather than a generated guid.
		return first(PlaceColumns.contentUri, null, "place_id = ?", null, ContentQueries::place, placeId);
	}

	/** Every stored place: those found with the map's place search and those with a geofence. */
	public List<Place> listPlaces() {
		return list(PlaceColumns.contentUri, null, null, null, null, ContentQueries::place);
	}

	public Place getPlaceByGeofence(String simpleGeofenceGuid) {
		// Returns the first place whose geofence column holds the guid.
		return first(PlaceColumns.contentUri, null, "place_simple_geofence_guid = ?", null, ContentQueries::place,
				simpleGeofenceGuid);
	}

	public Uri insertPlace(Place place) {
		return resolver.insert(PlaceColumns.contentUri, values(place));
	}

	public void updatePlace(Place place) {
		// Matches on place_id, and inserts when no row has it and the id is not empty.
		put(PlaceColumns.contentUri, values(place), "place_id", place.getPlaceId());
	}

	public SimpleGeofence findSimpleGeofenceByGuid(String simpleGeofenceGuid) {
		return first(SimpleGeofenceColumns.contentUri, null, "simple_geofence_guid = ?", null, ContentQueries::geofence,
				simpleGeofenceGuid);
	}

	public SimpleGeofence findSimpleGeofence(long id) {
		// Looks the geofence up by row id, for geofences that may have no guid.
		return first(SimpleGeofenceColumns.contentUri, null, "_id = ?", null, ContentQueries::geofence, id);
	}

	/** The geofence set on a tour place (its place reference). */
	public SimpleGeofence findGeofenceByPlace(String placeReference) {
		// Only a live geofence matches; the first one the provider returns wins.
		return first(SimpleGeofenceColumns.contentUri, null, "place_reference = ? AND sg_deleted = 0", null,
				ContentQueries::geofence, placeReference);
	}

	public Uri insertGeofence(SimpleGeofence geofence) {
		return resolver.insert(SimpleGeofenceColumns.contentUri, values(geofence));
	}

	public void deleteGeofence(SimpleGeofence geofence) {
		// Without a guid, the row id is used instead, since matching on an empty guid would hit
		// every row that has an empty one.
		if (TextUtils.isEmpty(geofence.getSimpleGeofenceGuid())) {
			delete(SimpleGeofenceColumns.contentUri, "_id = ?", geofence.getId());
		} else {
			delete(SimpleGeofenceColumns.contentUri, "simple_geofence_guid = ?", geofence.getSimpleGeofenceGuid());
		}
	}

	/** The live geofences set from a trip membership's map. */
	public List<SimpleGeofence> listGeofences(String tripToPersonGuid) {
		// Only live geofences of that membership.
		return list(SimpleGeofenceColumns.contentUri, null, "trip_to_person_guid = ? AND sg_deleted = 0", null, null,
				ContentQueries::geofence, tripToPersonGuid);
	}

	/** Removes the geofences set from a trip membership's map. */
	public void deleteGeofences(String tripToPersonGuid) {
		// A hard delete, deleted rows included, with no upload flag.
		delete(SimpleGeofenceColumns.contentUri, "trip_to_person_guid = ?", tripToPersonGuid);
	}

	// ---------------------------------------------------------------- search index

	public Search findSearch(String guid) {
		// The guid is the path segment.
		return first(at(SearchColumns.guidUri, guid), null, null, null, ContentQueries::search);
	}

	/** The entries matching a full-text query (e.g. "lake*"). */
	public List<Search> listSearches(String match) {
		// MATCH is SQLite's full-text search operator; the query goes in as the single argument.
		return list(SearchColumns.contentUri, null, "search MATCH ?", null, null, ContentQueries::search, match);
	}

	public Uri insertSearch(Search search) {
		return resolver.insert(SearchColumns.contentUri, values(search));
	}

	public void updateSearch(Search search) {
		// Matches on search_guid, and inserts when no row has it.
		put(SearchColumns.contentUri, values(search), "search_guid", search.getGuid());
	}

	public void deleteSearchesByGuid(String guid) {
		delete(SearchColumns.contentUri, "search_guid = ?", guid);
	}

	/**
	 * Writes a saved row's entry as HomeActivity's SearchIndexTask does: inserted or updated by guid,
	 * with its order (trip 1, path 2, media by type); a deleted row's entry is left alone.
	 */
	private void index(String guid, String name, String desc, int orderBy, long typeId, boolean deleted) {
		// An order below 1, which index(Media) gives for types outside SEARCH_MEDIA_TYPES, writes
		// nothing either.
		if (deleted || orderBy < 1) return;
		Search index = new Search();
		index.setGuid(guid);
		index.setName(name);
		index.setDesc(desc);
		index.setOrderBy(orderBy);
		index.setTypeId(typeId);
		// Looks the guid up first, then inserts a new entry or updates the existing one.
		if (findSearch(guid) == null) insertSearch(index);
		else updateSearch(index);
	}

	/** Media are ordered photo 3, marker 4, sketch 5, text note 6, video 7, audio 8; other types are not indexed. */
	private void index(Media media) {
		// A type missing from the list gives -1, which becomes order 0 and is then skipped by
		// index().
		int order = SEARCH_MEDIA_TYPES.indexOf(media.getMediaTypeId());
		index(media.getMediaGuid(), media.getMediaTitle(), media.getMediaDesc(), order < 0 ? 0 : order + 3,
				media.getMediaTypeId(), media.getDeleted());
	}

	/**
	 * A type's position in this list, plus 3, is its search order, so reordering the list changes
	 * how search results rank.
	 */
	private static final List<Long> SEARCH_MEDIA_TYPES = Arrays.asList(ResourceType.PHOTO.getValue(),
			ResourceType.MAP_MARKER.getValue(), ResourceType.SKETCH.getValue(), ResourceType.TEXT_NOTE.getValue(),
			ResourceType.VIDEO.getValue(), ResourceType.AUDIO.getValue());

	// ---------------------------------------------------------------- preview trips

	public Trip getPreviewTrip(String tripGuid) {
		// The preview trip and its cover media are read from the same row, each through its
		// prefixed columns.
		return first(PreviewTripColumns.contentUri, null, "previewTrip.preview_trip_guid = ?", null, c -> {
			Trip t = previewTrip(c);
			t.media = previewMedia(c);
			return t;
		}, tripGuid);
	}

	/** The live preview trips, each with its cover media. */
	public List<Trip> listPreviewTrips() {
		// No selection; keying on the trip guid keeps one row per trip.
		return list(PreviewTripColumns.contentUri, null, null, null, "preview_trip_guid", c -> {
			Trip t = previewTrip(c);
			t.media = previewMedia(c);
			return t;
		});
	}

	public Uri insertPreviewTrip(Trip trip) {
		return resolver.insert(PreviewTripColumns.contentUri, previewValues(trip));
	}

	public void updatePreviewTrip(Trip trip) {
		// Matches on the preview trip guid, and inserts when no row has it.
		put(PreviewTripColumns.contentUri, previewValues(trip), "preview_trip_guid", trip.getTripGuid());
	}

	public Media getPreviewMedia(String mediaGuid) {
		return first(PreviewMediaColumns.contentUri, null, "previewMedia.preview_media_guid = ?", null,
				ContentQueries::previewMedia, mediaGuid);
	}

	/** The live preview media of a preview trip. */
	public List<Media> listPreviewMedia(String tripGuid) {
		// The trip guid is the path segment, with no selection or sort.
		return list(at(PreviewMediaColumns.tripGuidUri, tripGuid), null, null, null, null, ContentQueries::previewMedia);
	}

	public Uri insertPreviewMedia(Media media) {
		return resolver.insert(PreviewMediaColumns.contentUri, previewValues(media));
	}

	public void updatePreviewMedia(Media media) {
		// Matches on the preview media guid, and inserts when no row has it.
		put(PreviewMediaColumns.contentUri, previewValues(media), "preview_media_guid", media.getMediaGuid());
	}

	public Track getPreviewTrack(String trackGuid) {
		return first(PreviewTracksColumns.contentUri, null, "preview_track_guid = ?", null, ContentQueries::previewTrack,
				trackGuid);
	}

	/** The live preview tracks of a preview trip, each with its media. */
	public List<Track> listPreviewTracks(String tripGuid) {
		// The trip guid is the path segment; each track's media comes from the same row.
		return list(at(PreviewTracksColumns.tripGuidUri, tripGuid), null, null, null, null, c -> {
			Track t = previewTrack(c);
			t.media = previewMedia(c);
			return t;
		});
	}

	public Uri insertPreviewTrack(Track track) {
		return resolver.insert(PreviewTracksColumns.contentUri, previewValues(track));
	}

	public void updatePreviewTrack(Track track) {
		// Matches on the preview track guid, and inserts when no row has it.
		put(PreviewTracksColumns.contentUri, previewValues(track), "preview_track_guid", track.getTrackGuid());
	}

	public TrackPoint getPreviewTrackPoint(String trackPointGuid) {
		return first(PreviewTrackpointsColumns.contentUri, null, "preview_track_points_guid = ?", null,
				ContentQueries::previewTrackPoint, trackPointGuid);
	}

	/** The live points of a preview track in time order. */
	public List<TrackPoint> listPreviewTrackPoints(String trackGuid) {
		// Only live points, ordered by time.
		return list(PreviewTrackpointsColumns.contentUri, null, "preview_track_guid = ? AND preview_trackpoints_deleted = 0",
				"preview_time", null, ContentQueries::previewTrackPoint, trackGuid);
	}

	public Uri insertPreviewTrackPoint(TrackPoint point) {
		return resolver.insert(PreviewTrackpointsColumns.contentUri, previewValues(point));
	}

	public void updatePreviewTrackPoint(TrackPoint point) {
		// Matches on the preview point guid, and inserts when no row has it.
		put(PreviewTrackpointsColumns.contentUri, previewValues(point), "preview_track_points_guid", point.getTrackPointGuid());
	}

	// ---------------------------------------------------------------- query and write helpers

	/** A sub-path URI; an empty segment becomes "-", which matches no row. */
	private static Uri at(Uri base, String segment) {
		return base.buildUpon().appendPath(TextUtils.isEmpty(segment) ? "-" : segment).build();
	}

	/**
	 * Null means no condition: and() then appends nothing, and a caller that passes it straight as
	 * the selection gets every row at its URI.
	 */
	private static String live(String prefix, boolean includeDeleted) {
		return includeDeleted ? null : prefix + "_deleted = 0";
	}

	/**
	 * For example, prefix "media" gives "media_upload_to_sql = 1" or "media_deleted = 0".
	 */
	private static String pending(String prefix, boolean toUpload) {
		return toUpload ? prefix + "_upload_to_sql = 1" : prefix + "_deleted = 0";
	}

	private static String and(String condition) {
		// Turns a possibly null condition into a suffix that can always be appended.
		return condition == null ? "" : " AND " + condition;
	}

	/**
	 * Returns null when there are no arguments, so the resolver gets no selection args. A null
	 * argument becomes "", which SQL compares as an empty string, never as NULL; for example,
	 * (42L, null) gives ["42", ""].
	 */
	private static String[] strings(Object... args) {
		if (args == null || args.length == 0) {
			return null;
		}
		String[] result = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			result[i] = args[i] == null ? "" : String.valueOf(args[i]);
		}
		return result;
	}

	/** The rows mapped; with a key column, only the first row of each key. */
	private <T> List<T> list(Uri uri, String[] projection, String selection, String sort, String key, Mapper<T> mapper,
			Object... args) {
		// Collects the keys already seen, for deduplication.
		List<T> result = new ArrayList<>();
		Set<String> keys = new HashSet<>();
		Cursor c = resolver.query(uri, projection, selection, strings(args), sort);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					// keys.add is false for a key already seen, so later rows with it are skipped.
					// A missing or NULL key column reads as "", so all such rows collapse into the
					// first.
					if (key == null || keys.add(s(c, key))) {
						result.add(mapper.map(c));
					}
				}
			} finally {
				// The cursor is closed even when a mapper throws.
				c.close();
			}
		}
		return result;
	}

	private <T> T first(Uri uri, String[] projection, String selection, String sort, Mapper<T> mapper, Object... args) {
		Cursor c = resolver.query(uri, projection, selection, strings(args), sort);
		// A null cursor gives null, the same as an empty result.
		if (c == null) {
			return null;
		}
		try {
			// Maps only the first row; any others are ignored.
			return c.moveToFirst() ? mapper.map(c) : null;
		} finally {
			c.close();
		}
	}

	/** The user's media links matching the selection, each with its media, membership, trip and track. */
	private List<MediaToTripPerson> links(String userGuid, String selection, String sort, Object... args) {
		// Links are deduplicated by link guid; the user guid is the path segment and also the
		// first argument of every caller's selection.
		return list(at(MEDIA_LINKS, userGuid), MEDIA_LINK_COLUMNS, selection, sort, "media_to_trip_person_guid",
				ContentQueries::mediaLinkJoined, args);
	}

	private MediaToTripPerson firstLink(String userGuid, String selection, String sort, Object... args) {
		// The same join as links(), but only its first row is mapped.
		return first(at(MEDIA_LINKS, userGuid), MEDIA_LINK_COLUMNS, selection, sort, ContentQueries::mediaLinkJoined, args);
	}

	private List<MediaToTripPerson> mediaCounts(String userGuid, String selection, Object... args) {
		// COUNT DISTINCT counts a media linked more than once in scope only once; the count is
		// aliased to _id so it lands in the object's id.
		return list(at(MediaToTripPersonColumns.groupByUri, userGuid), new String[]{"COUNT(DISTINCT media.media_guid) AS _id",
				"media.media_type_id AS media_type_id"}, selection, null, null, c -> {
					MediaToTripPerson m = new MediaToTripPerson();
					m.setId(l(c, "_id"));
					// m.media is filled without a null check, so the object must already hold a
					// Media.
					m.media.setMediaTypeId(l(c, "media_type_id"));
					return m;
				}, args);
	}

	private int update(Uri uri, ContentValues values, String selection, Object... args) {
		// Returns the number of rows the provider reports as changed.
		return resolver.update(uri, values, selection, strings(args));
	}

	private int delete(Uri uri, String selection, Object... args) {
		// Returns the number of rows the provider reports as removed.
		return resolver.delete(uri, selection, strings(args));
	}

	/** Updates the row with the guid, or inserts the values when there is none. */
	private void put(Uri uri, ContentValues values, String guidColumn, String guid) {
		// Inserts only when the update changed no row, and never with an empty guid. For example,
		// a new trip with a fresh guid updates 0 rows and is then inserted.
		if (update(uri, values, guidColumn + " = ?", guid) == 0 && !TextUtils.isEmpty(guid)) {
			resolver.insert(uri, values);
		}
	}

	private void markDeleted(Uri uri, String prefix, String selection, Object... args) {
		ContentValues v = new ContentValues();
		// For example, prefix "mttp" sets mttp_deleted to 1, mttp_upload_to_sql to 1 and
		// mttp_updated_date to the current UTC millis.
		v.put(prefix + "_deleted", 1);
		v.put(prefix + "_upload_to_sql", 1);
		v.put(prefix + "_updated_date", DateTimeUtils.currentUtcMillis());
		update(uri, v, selection, args);
	}

	/**
	 * The first column of the name. The provider's joins repeat names (_id, user_guid, track_guid,
	 * ...), and SQLiteCursor.getColumnIndex gives the last one; the first belongs to the table the
	 * join starts with.
	 */
	private static int index(Cursor c, String column) {
		String[] names = c.getColumnNames();
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(column)) {
				return i;
			}
		}
		return -1;
	}

	private static String s(Cursor c, String column) {
		int i = index(c, column);
		// A missing column or SQL NULL reads as "", never null, so callers can call string methods
		// on the result.
		return i < 0 || c.isNull(i) ? "" : c.getString(i);
	}

	private static long l(Cursor c, String column) {
		int i = index(c, column);
		// A missing column or NULL reads as 0.
		return i < 0 || c.isNull(i) ? 0 : c.getLong(i);
	}

	private static double d(Cursor c, String column) {
		int i = index(c, column);
		// A missing column or NULL reads as 0.0.
		return i < 0 || c.isNull(i) ? 0 : c.getDouble(i);
	}

	private static boolean b(Cursor c, String column) {
		// Any non-zero value reads as true.
		return l(c, column) != 0;
	}

	private static int i(boolean value) {
		// The inverse of b(), for writing booleans as 0 or 1.
		return value ? 1 : 0;
	}

	private static long e6(double degrees) {
		// Converts degrees to rounded microdegrees: 47.123456789 gives 47123457.
		return Math.round(degrees * 1E6);
	}

	// ---------------------------------------------------------------- locations

	/** Fills the location from a trackpoints or waypoints row (coordinates in microdegrees). */
	private static Location location(Cursor c, Location location) {
		// Converts stored microdegrees back to degrees: 47600000 gives 47.6.
		location.setLatitude(l(c, "latitude") / 1E6);
		location.setLongitude(l(c, "longitude") / 1E6);
		location.setTime(l(c, "time"));
		// Elevation, accuracy, speed and bearing are read as doubles; a missing one becomes 0.
		location.setAltitude(d(c, "elevation"));
		location.setAccuracy((float) d(c, "accuracy"));
		location.setSpeed((float) d(c, "speed"));
		location.setBearing((float) d(c, "bearing"));
		return location;
	}

	/**
	 * The positions of a geo file (a FeatureCollection whose first feature is a MultiLineString of
	 * [longitude, latitude, altitude], with time, accuracy, speed and bearing arrays in its properties),
	 * with a gap (latitude 100) between lines. Empty when the file cannot be read.
	 */
	private static List<Location> readGeoFile(File file) {
		List<Location> locations = new ArrayList<>();
		// The file is read fully into memory before parsing, and try-with-resources closes it.
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The loop ends once read() returns 0 or -1.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			// Only the first feature is read, and any others are ignored.
			JSONObject feature = new JSONObject(out.toString("UTF-8")).getJSONArray("features").getJSONObject(0);
			JSONObject properties = feature.optJSONObject("properties");
			JSONArray lines = feature.getJSONObject("geometry").getJSONArray("coordinates");
			// Counts positions across all lines, so the property arrays are indexed as one flat
			// list; gaps take no index.
			int index = 0;
			for (int i = 0; i < lines.length(); i++) {
				JSONArray line = lines.getJSONArray(i);
				// A gap goes only between lines, before a non-empty line that follows some
				// position. For example, lines [[a, b], [], [c]] give a, b, gap, c, with a, b and
				// c at property indexes 0, 1 and 2.
				if (!locations.isEmpty() && line.length() > 0) {
					Location gap = new TravelerLocation("gps");
					gap.setLatitude(100);
					locations.add(gap);
				}
				for (int j = 0; j < line.length(); j++, index++) {
					JSONArray position = line.getJSONArray(j);
					Location location = new TravelerLocation("gps");
					// GeoJSON puts longitude first, then latitude.
					location.setLongitude(position.getDouble(0));
					location.setLatitude(position.getDouble(1));
					// Altitude is optional and defaults to 0.
					location.setAltitude(position.optDouble(2, 0));
					location.setTime((long) property(properties, "time", index));
					location.setAccuracy((float) property(properties, "accuracy", index));
					location.setSpeed((float) property(properties, "speed", index));
					location.setBearing((float) property(properties, "bearing", index));
					locations.add(location);
				}
			}
		} catch (Exception e) {
			// Any read or parse failure discards what was read so far, so callers see an empty
			// list rather than a partial track.
			locations.clear();
		}
		return locations;
	}

	private static double property(JSONObject properties, String name, int index) {
		JSONArray values = properties == null ? null : properties.optJSONArray(name);
		// A missing array or index reads as 0.
		return values == null ? 0 : values.optDouble(index, 0);
	}

	// ---------------------------------------------------------------- rows to objects and back

	private static Login login(Cursor c) {
		Login x = new Login();
		// A login row's _id becomes the login id.
		x.setLoginId(l(c, "_id"));
		x.setLoginGuid(s(c, "login_guid"));
		x.setUserGuid(s(c, "user_guid"));
		x.setGCMRegistrationId(s(c, "gcm_reg_id"));
		return x;
	}

	private static ContentValues values(Login x) {
		// Leaves out _id, so an insert gets a new one and an update keeps the existing one.
		ContentValues v = new ContentValues();
		v.put("login_guid", x.getLoginGuid());
		v.put("user_guid", x.getUserGuid());
		v.put("gcm_reg_id", x.getGCMRegistrationId());
		return v;
	}

	private static Person person(Cursor c) {
		Person x = new Person();
		x.setDisplayName(s(c, "display_name"));
		x.setEmailAddress(s(c, "email"));
		x.setFirstName(s(c, "first_name"));
		x.setLastName(s(c, "last_name"));
		x.setUserGuid(s(c, "user_guid"));
		x.setSyncUserGuid(s(c, "sync_user_guid"));
		x.setGoogleAccountId(s(c, "google_account_id"));
		x.setGoogleAccountName(s(c, "google_account_name"));
		x.setProfileCoverUrl(s(c, "plus_profile_cover_url"));
		x.setPlusProfileId(s(c, "plus_profile_id"));
		x.setProfilePhotoUrl(s(c, "plus_profile_image_url"));
		// Booleans are stored as 0 or 1 and read back as non-zero.
		x.setIsBSUUser(b(c, "is_bsu_user"));
		x.setPersonIsPublic(b(c, "is_person_public"));
		x.setUploadToSQL(b(c, "person_upload_to_sql"));
		x.setDeleted(b(c, "person_deleted"));
		x.setEnteredDate(l(c, "person_entered_date"));
		x.setUpdatedDate(l(c, "person_updated_date"));
		return x;
	}

	private static ContentValues values(Person x) {
		// Writes every column, so an update replaces all of them with the object's values, empty
		// ones included.
		ContentValues v = new ContentValues();
		v.put("display_name", x.getDisplayName());
		v.put("email", x.getEmailAddress());
		v.put("first_name", x.getFirstName());
		v.put("last_name", x.getLastName());
		v.put("user_guid", x.getUserGuid());
		v.put("sync_user_guid", x.getSyncUserGuid());
		v.put("google_account_id", x.getGoogleAccountId());
		v.put("google_account_name", x.getGoogleAccountName());
		v.put("plus_profile_cover_url", x.getProfileCoverUrl());
		v.put("plus_profile_id", x.getPlusProfileId());
		v.put("plus_profile_image_url", x.getProfilePhotoUrl());
		v.put("is_bsu_user", i(x.getIsBSUUser()));
		v.put("is_person_public", i(x.getPersonIsPublic()));
		v.put("person_upload_to_sql", i(x.getUploadToSQL()));
		v.put("person_deleted", i(x.getDeleted()));
		v.put("person_entered_date", x.getEnteredDate());
		v.put("person_updated_date", x.getUpdatedDate());
		return v;
	}

	private static PersonDevice personDevice(Cursor c) {
		// The device is read from its own pd_-prefixed columns, apart from the shared user_guid.
		PersonDevice x = new PersonDevice();
		x.setGuid(s(c, "person_device_guid"));
		x.setUserGuid(s(c, "user_guid"));
		x.setModelName(s(c, "model_name"));
		x.setSerialNumber(s(c, "serial_number"));
		x.setStorageLocation(s(c, "storage_location"));
		x.setUploadToSQL(b(c, "pd_upload_to_sql"));
		x.setDeleted(b(c, "pd_deleted"));
		x.setEnteredDate(l(c, "pd_entered_date"));
		x.setUpdatedDate(l(c, "pd_updated_date"));
		return x;
	}

	private static ContentValues values(PersonDevice x) {
		// The same columns that personDevice reads, with booleans as 0 or 1.
		ContentValues v = new ContentValues();
		v.put("person_device_guid", x.getGuid());
		v.put("user_guid", x.getUserGuid());
		v.put("model_name", x.getModelName());
		v.put("serial_number", x.getSerialNumber());
		v.put("storage_location", x.getStorageLocation());
		v.put("pd_upload_to_sql", i(x.getUploadToSQL()));
		v.put("pd_deleted", i(x.getDeleted()));
		v.put("pd_entered_date", x.getEnteredDate());
		v.put("pd_updated_date", x.getUpdatedDate());
		return v;
	}

	private static PersonToPurchase purchase(Cursor c) {
		// A purchase's flags and dates carry the ptp_ prefix that the list selections filter on.
		PersonToPurchase x = new PersonToPurchase();
		x.setPersonToPurchaseGuid(s(c, "person_to_purchase_guid"));
		x.setUserGuid(s(c, "user_guid"));
		x.setItemGuid(s(c, "item_guid"));
		x.setOrderId(s(c, "order_id"));
		x.setStatusId(l(c, "status_id"));
		x.setPurchaseToken(s(c, "purchase_token"));
		x.setSkuGuid(s(c, "sku_guid"));
		x.setSyncUserGuid(s(c, "sync_user_guid"));
		x.setUploadToSQL(b(c, "ptp_upload_to_sql"));
		x.setDeleted(b(c, "ptp_deleted"));
		x.setEnteredDate(l(c, "ptp_entered_date"));
		x.setUpdatedDate(l(c, "ptp_updated_date"));
		return x;
	}

	private static ContentValues values(PersonToPurchase x) {
		// The same columns that purchase() reads.
		ContentValues v = new ContentValues();
		v.put("person_to_purchase_guid", x.getPersonToPurchaseGuid());
		v.put("user_guid", x.getUserGuid());
		v.put("item_guid", x.getItemGuid());
		v.put("order_id", x.getOrderId());
		v.put("status_id", x.getStatusId());
		v.put("purchase_token", x.getPurchaseToken());
		v.put("sku_guid", x.getSkuGuid());
		v.put("sync_user_guid", x.getSyncUserGuid());
		v.put("ptp_upload_to_sql", i(x.getUploadToSQL()));
		v.put("ptp_deleted", i(x.getDeleted()));
		v.put("ptp_entered_date", x.getEnteredDate());
		v.put("ptp_updated_date", x.getUpdatedDate());
		return v;
	}

	private static Trip trip(Cursor c) {
		// On joined rows, _id is whichever _id column comes first, which is the alias when the
		// query sets one.
		Trip x = new Trip();
		x.setId(l(c, "_id"));
		x.setTripGuid(s(c, "trip_guid"));
		x.setTripName(s(c, "trip_name"));
		x.setTripDesc(s(c, "trip_desc"));
		x.setStartDate(l(c, "start_date"));
		x.setStartDateTimeZone(s(c, "start_date_time_zone"));
		x.setEndDate(l(c, "end_date"));
		x.setEndDateTimeZone(s(c, "end_date_time_zone"));
		x.setLocation(s(c, "location"));
		x.setOwnerUserGuid(s(c, "owner_user_guid"));
		x.setIsTripPublic(b(c, "is_trip_public"));
		x.setUploadToSQL(b(c, "trip_upload_to_sql"));
		x.setDeleted(b(c, "trip_deleted"));
		x.setEnteredDate(l(c, "trip_entered_date"));
		x.setUpdatedDate(l(c, "trip_updated_date"));
		return x;
	}

	private static ContentValues values(Trip x) {
		// The search entry written alongside a trip comes from index(), not from these columns.
		ContentValues v = new ContentValues();
		v.put("trip_guid", x.getTripGuid());
		v.put("trip_name", x.getTripName());
		v.put("trip_desc", x.getTripDesc());
		v.put("start_date", x.getStartDate());
		v.put("start_date_time_zone", x.getStartDateTimeZone());
		v.put("end_date", x.getEndDate());
		v.put("end_date_time_zone", x.getEndDateTimeZone());
		v.put("location", x.getLocation());
		v.put("owner_user_guid", x.getOwnerUserGuid());
		v.put("is_trip_public", i(x.getIsTripPublic()));
		v.put("trip_upload_to_sql", i(x.getUploadToSQL()));
		v.put("trip_deleted", i(x.getDeleted()));
		v.put("trip_entered_date", x.getEnteredDate());
		v.put("trip_updated_date", x.getUpdatedDate());
		return v;
	}

	private static TripToPerson tripToPerson(Cursor c) {
		// On a join, type_id can belong to another table; mediaLinkJoined therefore overrides it
		// with ttp_type_id.
		TripToPerson x = new TripToPerson();
		x.setId(l(c, "_id"));
		x.setTripToPersonGuid(s(c, "trip_to_person_guid"));
		x.setTripGuid(s(c, "trip_guid"));
		x.setUserGuid(s(c, "user_guid"));
		x.setTypeId(l(c, "type_id"));
		x.setPassStartDate(l(c, "trip_pass_start_date"));
		x.setUploadToSQL(b(c, "ttp_upload_to_sql"));
		x.setDeleted(b(c, "ttp_deleted"));
		x.setEnteredDate(l(c, "ttp_entered_date"));
		x.setUpdatedDate(l(c, "ttp_updated_date"));
		return x;
	}

	/** A membership from the provider's trip joins: with its trip, the trip's cover media and owner. */
	private static TripToPerson tripToPersonJoined(Cursor c) {
		TripToPerson x = tripToPerson(c);
		x.trip = trip(c);
		// The trip gets the membership's pass start date.
		x.trip.setPassStartDate(x.getPassStartDate());
		// media_guid on the joined row names the trip's cover media.
		x.trip.setMediaGuid(s(c, "media_guid"));
		x.trip.media = media(c);
		x.person = person(c);
		// The person stands for the owner: its guid is replaced by the trip owner's guid.
		x.person.setUserGuid(x.trip.getOwnerUserGuid());
		return x;
	}

	private static ContentValues values(TripToPerson x) {
		// The same columns that tripToPerson() reads, without _id.
		ContentValues v = new ContentValues();
		v.put("trip_to_person_guid", x.getTripToPersonGuid());
		v.put("trip_guid", x.getTripGuid());
		v.put("user_guid", x.getUserGuid());
		v.put("type_id", x.getTypeId());
		v.put("trip_pass_start_date", x.getPassStartDate());
		v.put("ttp_upload_to_sql", i(x.getUploadToSQL()));
		v.put("ttp_deleted", i(x.getDeleted()));
		v.put("ttp_entered_date", x.getEnteredDate());
		v.put("ttp_updated_date", x.getUpdatedDate());
		return v;
	}

	private static LocalSync localSync(Cursor c) {
		// On joined rows, _id and trip_guid resolve to the first column with that name.
		LocalSync x = new LocalSync();
		x.setId(l(c, "_id"));
		x.setLocalSyncGuid(s(c, "local_sync_guid"));
		x.setPersonDeviceGuid(s(c, "person_device_guid"));
		x.setTripGuid(s(c, "trip_guid"));
		x.setUserGuid(s(c, "user_guid"));
		x.setLocalSyncEnabled(b(c, "local_sync_enabled"));
		x.setUploadToSQL(b(c, "ls_upload_to_sql"));
		x.setDeleted(b(c, "ls_deleted"));
		x.setEnteredDate(l(c, "ls_entered_date"));
		x.setUpdatedDate(l(c, "ls_updated_date"));
		return x;
	}

	private static ContentValues values(LocalSync x) {
		// The same columns that localSync() reads.
		ContentValues v = new ContentValues();
		v.put("local_sync_guid", x.getLocalSyncGuid());
		v.put("person_device_guid", x.getPersonDeviceGuid());
		v.put("trip_guid", x.getTripGuid());
		v.put("user_guid", x.getUserGuid());
		v.put("local_sync_enabled", i(x.getLocalSyncEnabled()));
		v.put("ls_upload_to_sql", i(x.getUploadToSQL()));
		v.put("ls_deleted", i(x.getDeleted()));
		v.put("ls_entered_date", x.getEnteredDate());
		v.put("ls_updated_date", x.getUpdatedDate());
		return v;
	}

	private static Sync sync(Cursor c) {
		// _id is not read, because sync records are only looked up by user and table.
		Sync x = new Sync();
		x.setSyncTableId(l(c, "sync_table_id"));
		x.setCount(l(c, "count"));
		x.setSyncDate(l(c, "sync_date"));
		x.setUserGuid(s(c, "user_guid"));
		return x;
	}

	private static ContentValues values(Sync x) {
		// Each insert adds a new record, and getSync reads the newest one.
		ContentValues v = new ContentValues();
		v.put("sync_table_id", x.getSyncTableId());
		v.put("count", x.getCount());
		v.put("sync_date", x.getSyncDate());
		v.put("user_guid", x.getUserGuid());
		return v;
	}

	private static Media media(Cursor c) {
		Media x = new Media();
		// Read from the media table or from any join that includes its columns; names absent from
		// the row read as empty or 0.
		x.setId(l(c, "_id"));
		x.setMediaGuid(s(c, "media_guid"));
		x.setMediaTypeId(l(c, "media_type_id"));
		x.setOwnerUserGuid(s(c, "owner_user_guid"));
		x.setMediaTitle(s(c, "media_title"));
		x.setMediaDesc(s(c, "media_desc"));
		x.setLatitude(d(c, "latitude"));
		x.setLongitude(d(c, "longitude"));
		x.setDateTaken(l(c, "date_taken"));
		x.setDateTakenTimeZone(s(c, "date_taken_time_zone"));
		x.setPath(s(c, "path"));
		x.setThumbnailPath(s(c, "thumbnail_path"));
		x.setPlacename(s(c, "placename"));
		x.setTrackGuid(s(c, "track_guid"));
		x.setSaveHistory(b(c, "save_history"));
		x.setRelatedMediaGuid(s(c, "related_media_guid"));
		// The palette colours are stored as integers; l() reads them as long, and the cast
		// restores the int.
		x.setPaletteBackground((int) l(c, "media_palette_bg"));
		x.setPaletteText((int) l(c, "media_palette_text"));
		x.setDuration(l(c, "duration"));
		x.setFileSize(l(c, "file_size"));
		x.setThumbnailFileSize(l(c, "thumbnail_file_size"));
		x.setUploadToSQL(b(c, "media_upload_to_sql"));
		x.setDeleted(b(c, "media_deleted"));
		x.setEnteredDate(l(c, "media_entered_date"));
		x.setUpdatedDate(l(c, "media_updated_date"));
		// Only in joins: the track's name and the trip.
		x.setTrackName(s(c, "name"));
		x.setTripGuid(s(c, "trip_guid"));
		return x;
	}

	private static ContentValues values(Media x) {
		// The joined-only fields, track name and trip guid, are not written.
		ContentValues v = new ContentValues();
		v.put("media_guid", x.getMediaGuid());
		v.put("media_type_id", x.getMediaTypeId());
		v.put("owner_user_guid", x.getOwnerUserGuid());
		v.put("media_title", x.getMediaTitle());
		v.put("media_desc", x.getMediaDesc());
		v.put("latitude", x.getLatitude());
		v.put("longitude", x.getLongitude());
		v.put("date_taken", x.getDateTaken());
		v.put("date_taken_time_zone", x.getDateTakenTimeZone());
		v.put("path", x.getPath());
		v.put("thumbnail_path", x.getThumbnailPath());
		v.put("placename", x.getPlacename());
		v.put("track_guid", x.getTrackGuid());
		v.put("save_history", i(x.getSaveHistory()));
		v.put("related_media_guid", x.getRelatedMediaGuid());
		v.put("media_palette_bg", x.getPaletteBackground());
		v.put("media_palette_text", x.getPaletteText());
		v.put("duration", x.getDuration());
		v.put("file_size", x.getFileSize());
		v.put("thumbnail_file_size", x.getThumbnailFileSize());
		v.put("media_upload_to_sql", i(x.getUploadToSQL()));
		v.put("media_deleted", i(x.getDeleted()));
		v.put("media_entered_date", x.getEnteredDate());
		v.put("media_updated_date", x.getUpdatedDate());
		return v;
	}

	private static MediaToTripPerson mediaLink(Cursor c) {
		// In a join, the first _id and type_id columns are taken, which MEDIA_LINK_COLUMNS aliases
		// to the link's values.
		MediaToTripPerson x = new MediaToTripPerson();
		x.setId(l(c, "_id"));
		x.setMediaToTripPersonGuid(s(c, "media_to_trip_person_guid"));
		x.setTripToPersonGuid(s(c, "trip_to_person_guid"));
		x.setMediaGuid(s(c, "media_guid"));
		x.setSimpleGeofenceGuid(s(c, "mttp_simple_geofence_guid"));
		x.setTypeId(l(c, "type_id"));
		x.setUploadToSQL(b(c, "mttp_upload_to_sql"));
		x.setDeleted(b(c, "mttp_deleted"));
		x.setEnteredDate(l(c, "mttp_entered_date"));
		x.setUpdatedDate(l(c, "mttp_updated_date"));
		return x;
	}

	/** A link from the provider's user media join: with its media, membership, trip and track. */
	private static MediaToTripPerson mediaLinkJoined(Cursor c) {
		MediaToTripPerson x = mediaLink(c);
		x.media = media(c);
		x.tripToPerson = tripToPerson(c);
		// The membership's type comes from the alias, because the raw type_id name repeats in the
		// join.
		x.tripToPerson.setTypeId(l(c, "ttp_type_id"));
		// The trip is read from the same joined row.
		x.tripToPerson.trip = trip(c);
		// The track is outer-joined: without one, its columns are null.
		x.track = s(c, "track_deleted").isEmpty() ? new Track() : track(c);
		// The track's membership and type come from aliases too, for the same reason.
		x.track.setTripToPersonGuid(s(c, "track_ttp_guid"));
		x.track.setTypeId(l(c, "track_type_id"));
		return x;
	}

	private static ContentValues values(MediaToTripPerson x) {
		// The same columns that mediaLink() reads, without _id.
		ContentValues v = new ContentValues();
		v.put("media_to_trip_person_guid", x.getMediaToTripPersonGuid());
		v.put("trip_to_person_guid", x.getTripToPersonGuid());
		v.put("media_guid", x.getMediaGuid());
		v.put("mttp_simple_geofence_guid", x.getSimpleGeofenceGuid());
		v.put("type_id", x.getTypeId());
		v.put("mttp_upload_to_sql", i(x.getUploadToSQL()));
		v.put("mttp_deleted", i(x.getDeleted()));
		v.put("mttp_entered_date", x.getEnteredDate());
		v.put("mttp_updated_date", x.getUpdatedDate());
		return v;
	}

	private static Exif exif(Cursor c) {
		// Latitude, longitude and the dimensions carry an exif_ prefix, but elevation does not.
		Exif x = new Exif();
		x.setExifGuid(s(c, "exif_guid"));
		x.setDateTime(l(c, "date_time"));
		x.setElevation(d(c, "elevation"));
		x.setGpsLocationProvider(s(c, "gps_location_provider"));
		x.setLatitude(d(c, "exif_latitude"));
		x.setLongitude(d(c, "exif_longitude"));
		x.setMediaGuid(s(c, "media_guid"));
		x.setCameraMake(s(c, "camera_make"));
		x.setCameraModel(s(c, "camera_model"));
		x.setHeight((int) l(c, "exif_height"));
		x.setWidth((int) l(c, "exif_width"));
		x.setOrientation((int) l(c, "orientation"));
		x.setUploadToSQL(b(c, "exif_upload_to_sql"));
		x.setDeleted(b(c, "exif_deleted"));
		x.setEnteredDate(l(c, "exif_entered_date"));
		x.setUpdatedDate(l(c, "exif_updated_date"));
		return x;
	}

	private static ContentValues values(Exif x) {
		// The same columns that exif() reads.
		ContentValues v = new ContentValues();
		v.put("exif_guid", x.getExifGuid());
		v.put("date_time", x.getDateTime());
		v.put("elevation", x.getElevation());
		v.put("gps_location_provider", x.getGpsLocationProvider());
		v.put("exif_latitude", x.getLatitude());
		v.put("exif_longitude", x.getLongitude());
		v.put("media_guid", x.getMediaGuid());
		v.put("camera_make", x.getCameraMake());
		v.put("camera_model", x.getCameraModel());
		v.put("exif_height", x.getHeight());
		v.put("exif_width", x.getWidth());
		v.put("orientation", x.getOrientation());
		v.put("exif_upload_to_sql", i(x.getUploadToSQL()));
		v.put("exif_deleted", i(x.getDeleted()));
		v.put("exif_entered_date", x.getEnteredDate());
		v.put("exif_updated_date", x.getUpdatedDate());
		return v;
	}

	private static Notification notification(Cursor c) {
		// Reads the notification's own columns; in listNotifications its _id is the alias.
		Notification x = new Notification();
		x.setId(l(c, "_id"));
		x.setNotificationGuid(s(c, "notification_guid"));
		x.setUserGuid(s(c, "user_guid"));
		x.setNotificationGroupGuid(s(c, "notification_group_guid"));
		x.setNotificationCount(l(c, "notification_count"));
		x.setNotificationTypeId(l(c, "notification_type_id"));
		x.setMessageBody(s(c, "message_body"));
		x.setTripGuid(s(c, "trip_guid"));
		x.setTripToPersonGuid(s(c, "trip_to_person_guid"));
		x.setMediaGuid(s(c, "media_guid"));
		x.setMediaTypeId(l(c, "media_type_id"));
		x.setSentDate(l(c, "sent_date"));
		x.setSentDateTimeZone(s(c, "sent_date_time_zone"));
		x.setReadDate(l(c, "read_date"));
		x.setReadDateTimeZone(s(c, "read_date_time_zone"));
		x.setUploadToSQL(b(c, "notification_upload_to_sql"));
		x.setDeleted(b(c, "notification_deleted"));
		x.setEnteredDate(l(c, "notification_entered_date"));
		x.setUpdatedDate(l(c, "notification_updated_date"));
		return x;
	}

	private static ContentValues values(Notification x) {
		// The same columns that notification() reads.
		ContentValues v = new ContentValues();
		v.put("notification_guid", x.getNotificationGuid());
		v.put("user_guid", x.getUserGuid());
		v.put("notification_group_guid", x.getNotificationGroupGuid());
		v.put("notification_count", x.getNotificationCount());
		v.put("notification_type_id", x.getNotificationTypeId());
		v.put("message_body", x.getMessageBody());
		v.put("trip_guid", x.getTripGuid());
		v.put("trip_to_person_guid", x.getTripToPersonGuid());
		v.put("media_guid", x.getMediaGuid());
		v.put("media_type_id", x.getMediaTypeId());
		v.put("sent_date", x.getSentDate());
		v.put("sent_date_time_zone", x.getSentDateTimeZone());
		v.put("read_date", x.getReadDate());
		v.put("read_date_time_zone", x.getReadDateTimeZone());
		v.put("notification_upload_to_sql", i(x.getUploadToSQL()));
		v.put("notification_deleted", i(x.getDeleted()));
		v.put("notification_entered_date", x.getEnteredDate());
		v.put("notification_updated_date", x.getUpdatedDate());
		return v;
	}

	/** The statistics columns tracks and waypoints share (waypoints lack stop time and bounds). */
	private static TripStatistics statistics(Cursor c) {
		TripStatistics x = new TripStatistics();
		x.setStartTime(l(c, "starttime"));
		x.setStartTimeTimeZone(s(c, "starttime_time_zone"));
		// Waypoint rows have no stoptime column, so index() gives -1 and the stop time becomes -1.
		x.setStopTime(index(c, "stoptime") < 0 ? -1 : l(c, "stoptime"));
		x.setStopTimeTimeZone(s(c, "stoptime_time_zone"));
		x.setTotalTime(l(c, "totaltime"));
		x.addMovingTime(l(c, "movingtime"));
		x.addTotalDistance(d(c, "totaldistance"));
		x.addTotalElevationGain(d(c, "elevationgain"));
		x.setMaxSpeed(d(c, "maxspeed"));
		for (String column : new String[]{"minelevation", "maxelevation"}) {
			// Infinite extremes are skipped so they do not widen the range; each finite value goes
			// through updateElevationExtremities.
			if (!Double.isInfinite(d(c, column))) {
				x.updateElevationExtremities(d(c, column));
			}
		}
		for (String column : new String[]{"mingrade", "maxgrade"}) {
			// Grades follow the same rule: infinite values are skipped.
			if (!Double.isInfinite(d(c, column))) {
				x.updateGradeExtremities(d(c, column));
			}
		}
		// Bounds are passed as min longitude, max latitude, max longitude, min latitude.
		x.setBounds((int) l(c, "minlon"), (int) l(c, "maxlat"), (int) l(c, "maxlon"), (int) l(c, "minlat"));
		return x;
	}

	private static void putStatistics(ContentValues v, TripStatistics x) {
		// Leaves out stop time, time zones and bounds: values(Track) writes stop time, zones and
		// bounds itself. avgspeed and avgmovingspeed are written here but not read back by
		// statistics().
		v.put("starttime", x.getStartTime());
		v.put("totaltime", x.getTotalTime());
		v.put("movingtime", x.getMovingTime());
		v.put("totaldistance", x.getTotalDistance());
		v.put("avgspeed", x.getAverageSpeed());
		v.put("avgmovingspeed", x.getAverageMovingSpeed());
		v.put("maxspeed", x.getMaxSpeed());
		v.put("minelevation", x.getMinElevation());
		v.put("maxelevation", x.getMaxElevation());
		v.put("elevationgain", x.getTotalElevationGain());
		v.put("mingrade", x.getMinGrade());
		v.put("maxgrade", x.getMaxGrade());
	}

	private static Track track(Cursor c) {
		Track x = new Track();
		// On joined rows, _id is the tracks alias and trip_guid and trip_name come from the joined
		// trip.
		x.setId(l(c, "_id"));
		x.setTripToPersonGuid(s(c, "trip_to_person_guid"));
		x.setTrackGuid(s(c, "track_guid"));
		x.setTrackName(s(c, "name"));
		x.setTrackDesc(s(c, "description"));
		x.setCategory(s(c, "category"));
		x.setStartId(l(c, "startid"));
		x.setStopId(l(c, "stopid"));
		x.setNumPoints((int) l(c, "numpoints"));
		x.setMinLatitude((int) l(c, "minlat"));
		x.setMaxLatitude((int) l(c, "maxlat"));
		x.setMinLongitude((int) l(c, "minlon"));
		x.setMaxLongitude((int) l(c, "maxlon"));
		x.setStepCount(l(c, "track_steps"));
		x.setSyncToFit(b(c, "track_sync_to_fit"));
		x.setTypeId(l(c, "type_id"));
		x.setTrackMediaGuid(s(c, "track_media_guid"));
		x.setUploadToSQL(b(c, "track_upload_to_sql"));
		x.setDeleted(b(c, "track_deleted"));
		x.setEnteredDate(l(c, "track_entered_date"));
		x.setUpdatedDate(l(c, "track_updated_date"));
		// The statistics are read from the same row, including the bounds columns.
		x.setTripStatistics(statistics(c));
		// Only in joins: the trip.
		x.setTripGuid(s(c, "trip_guid"));
		// trip_name exists only when the query joins the trip; otherwise it reads as "".
		x.setTripName(s(c, "trip_name"));
		return x;
	}

	private static ContentValues values(Track x) {
		ContentValues v = new ContentValues();
		// A track without statistics is written with the values of a fresh TripStatistics.
		TripStatistics statistics = x.getTripStatistics() == null ? new TripStatistics() : x.getTripStatistics();
		putStatistics(v, statistics);
		v.put("starttime_time_zone", statistics.getStartTimeTimeZone());
		v.put("stoptime", statistics.getStopTime());
		v.put("stoptime_time_zone", statistics.getStopTimeTimeZone());
		v.put("trip_to_person_guid", x.getTripToPersonGuid());
		v.put("track_guid", x.getTrackGuid());
		v.put("name", x.getTrackName());
		v.put("description", x.getTrackDesc());
		v.put("category", x.getCategory());
		v.put("startid", x.getStartId());
		v.put("stopid", x.getStopId());
		v.put("numpoints", x.getNumPoints());
		v.put("minlat", x.getMinLatitude());
		v.put("maxlat", x.getMaxLatitude());
		v.put("minlon", x.getMinLongitude());
		v.put("maxlon", x.getMaxLongitude());
		v.put("track_steps", x.getStepCount());
		v.put("track_sync_to_fit", i(x.getSyncToFit()));
		v.put("type_id", x.getTypeId());
		v.put("track_media_guid", x.getTrackMediaGuid());
		v.put("track_upload_to_sql", i(x.getUploadToSQL()));
		v.put("track_deleted", i(x.getDeleted()));
		v.put("track_entered_date", x.getEnteredDate());
		v.put("track_updated_date", x.getUpdatedDate());
		return v;
	}

	private static TrackPoint trackPoint(Cursor c) {
		// Latitude and longitude stay as the stored integers in microdegrees and are not
		// converted.
		TrackPoint x = new TrackPoint();
		x.setId(l(c, "_id"));
		x.setTrackPointGuid(s(c, "track_points_guid"));
		x.setTrackGuid(s(c, "track_guid"));
		x.setTrackId(l(c, "trackid"));
		x.setLatitude(l(c, "latitude"));
		x.setLongitude(l(c, "longitude"));
		x.setTime(l(c, "time"));
		x.setTimeZone(s(c, "time_zone"));
		x.setElevation(d(c, "elevation"));
		x.setAccuracy((float) d(c, "accuracy"));
		x.setSpeed((float) d(c, "speed"));
		x.setBearing((float) d(c, "bearing"));
		x.setUpdatedDate(l(c, "trackpoints_updated_date"));
		x.setUploadToSQL(b(c, "trackpoints_upload_to_sql"));
		x.setDeleted(b(c, "trackpoints_deleted"));
		return x;
	}

	private static ContentValues values(TrackPoint x) {
		// Coordinates are written as the point holds them, with no degree conversion.
		ContentValues v = new ContentValues();
		v.put("track_points_guid", x.getTrackPointGuid());
		v.put("track_guid", x.getTrackGuid());
		v.put("trackid", x.getTrackId());
		v.put("latitude", x.getLatitude());
		v.put("longitude", x.getLongitude());
		v.put("time", x.getTime());
		v.put("time_zone", x.getTimeZone());
		v.put("elevation", x.getElevation());
		v.put("accuracy", x.getAccuracy());
		v.put("speed", x.getSpeed());
		v.put("bearing", x.getBearing());
		v.put("trackpoints_updated_date", x.getUpdatedDate());
		v.put("trackpoints_upload_to_sql", i(x.getUploadToSQL()));
		v.put("trackpoints_deleted", i(x.getDeleted()));
		return v;
	}

	private static TrackActivity trackActivity(Cursor c) {
		// The same reader serves plain rows and aggregate rows; in aggregates, columns not
		// selected read as 0 or "".
		TrackActivity x = new TrackActivity();
		x.setId(l(c, "_id"));
		x.setTrackActivityGuid(s(c, "track_activity_guid"));
		x.setActivityId((int) l(c, "activity_id"));
		x.setConfidence((int) l(c, "confidence"));
		x.setDistance(d(c, "distance"));
		// Only the aggregate queries supply duration; values() never writes it.
		x.setDuration(d(c, "duration"));
		x.setTrackGuid(s(c, "track_guid"));
		x.setStartTime(l(c, "start_time"));
		x.setStartTimeTimeZone(s(c, "start_time_time_zone"));
		x.setEndTime(l(c, "end_time"));
		x.setEndTimeTimeZone(s(c, "end_time_time_zone"));
		x.setStepCount(l(c, "steps"));
		x.setSyncToFit(b(c, "sync_to_fit"));
		x.setUploadToSQL(b(c, "ta_upload_to_sql"));
		x.setDeleted(b(c, "ta_deleted"));
		x.setEnteredDate(l(c, "ta_entered_date"));
		x.setUpdatedDate(l(c, "ta_updated_date"));
		return x;
	}

	private static ContentValues values(TrackActivity x) {
		// Duration is not written; it is only computed in the aggregate queries.
		ContentValues v = new ContentValues();
		v.put("track_activity_guid", x.getTrackActivityGuid());
		v.put("activity_id", x.getActivityId());
		v.put("confidence", x.getConfidence());
		v.put("distance", x.getDistance());
		v.put("track_guid", x.getTrackGuid());
		v.put("start_time", x.getStartTime());
		v.put("start_time_time_zone", x.getStartTimeTimeZone());
		v.put("end_time", x.getEndTime());
		v.put("end_time_time_zone", x.getEndTimeTimeZone());
		v.put("steps", x.getStepCount());
		v.put("sync_to_fit", i(x.getSyncToFit()));
		v.put("ta_upload_to_sql", i(x.getUploadToSQL()));
		v.put("ta_deleted", i(x.getDeleted()));
		v.put("ta_entered_date", x.getEnteredDate());
		v.put("ta_updated_date", x.getUpdatedDate());
		return v;
	}

	private static TrackWeather trackWeather(Cursor c) {
		// No _id is read; readings are looked up by guid.
		TrackWeather x = new TrackWeather();
		x.setTrackWeatherGuid(s(c, "track_weather_guid"));
		x.setTrackGuid(s(c, "track_guid"));
		x.setTrackTime(l(c, "track_time"));
		x.setTrackTimeTimeZone(s(c, "track_time_time_zone"));
		// The reading's own time is stored as weather_time, separate from track_time.
		x.setTime(l(c, "weather_time"));
		x.setTimeZone(s(c, "weather_time_time_zone"));
		x.setIcon(s(c, "icon"));
		x.setSummary(s(c, "summary"));
		x.setHourlyIcon(s(c, "hourly_icon"));
		x.setHourlySummary(s(c, "hourly_summary"));
		x.setPrecipType(s(c, "precip_type"));
		x.setTemperature(d(c, "temperature"));
		x.setApparentTemperature(d(c, "apparent_temperature"));
		x.setHumidity(d(c, "humidity"));
		x.setWindSpeed(d(c, "wind_speed"));
		x.setWindBearing(d(c, "wind_bearing"));
		x.setVisibility(d(c, "visibility"));
		x.setCloudCover(d(c, "cloud_cover"));
		x.setUploadToSQL(b(c, "tw_upload_to_sql"));
		x.setDeleted(b(c, "tw_deleted"));
		x.setEnteredDate(l(c, "tw_entered_date"));
		x.setUpdatedDate(l(c, "tw_updated_date"));
		return x;
	}

	private static ContentValues values(TrackWeather x) {
		// The same columns that trackWeather() reads.
		ContentValues v = new ContentValues();
		v.put("track_weather_guid", x.getTrackWeatherGuid());
		v.put("track_guid", x.getTrackGuid());
		v.put("track_time", x.getTrackTime());
		v.put("track_time_time_zone", x.getTrackTimeTimeZone());
		v.put("weather_time", x.getTime());
		v.put("weather_time_time_zone", x.getTimeZone());
		v.put("icon", x.getIcon());
		v.put("summary", x.getSummary());
		v.put("hourly_icon", x.getHourlyIcon());
		v.put("hourly_summary", x.getHourlySummary());
		v.put("precip_type", x.getPrecipType());
		v.put("temperature", x.getTemperature());
		v.put("apparent_temperature", x.getApparentTemperature());
		v.put("humidity", x.getHumidity());
		v.put("wind_speed", x.getWindSpeed());
		v.put("wind_bearing", x.getWindBearing());
		v.put("visibility", x.getVisibility());
		v.put("cloud_cover", x.getCloudCover());
		v.put("tw_upload_to_sql", i(x.getUploadToSQL()));
		v.put("tw_deleted", i(x.getDeleted()));
		v.put("tw_entered_date", x.getEnteredDate());
		v.put("tw_updated_date", x.getUpdatedDate());
		return v;
	}

	private static SharedTrack sharedTrack(Cursor c) {
		// Only read here; the shares of deleted tracks are removed by deleteAllTracks.
		SharedTrack x = new SharedTrack();
		x.setId(l(c, "_id"));
		x.setSharedTrackGuid(s(c, "shared_track_guid"));
		x.setTrackGuid(s(c, "track_guid"));
		x.setTripToPersonGuid(s(c, "trip_to_person_guid"));
		x.setUploadToSQL(b(c, "st_upload_to_sql"));
		x.setDeleted(b(c, "st_deleted"));
		x.setEnteredDate(l(c, "st_entered_date"));
		x.setUpdatedDate(l(c, "st_updated_date"));
		return x;
	}

	private static Waypoint waypoint(Cursor c) {
		Waypoint x = new Waypoint();
		x.setId(l(c, "_id"));
		x.setName(s(c, "name"));
		x.setDescription(s(c, "description"));
		x.setTrackGuid(s(c, "track_guid"));
		x.setMediaGuid(s(c, "media_guid"));
		x.setWaypointGuid(s(c, "waypoint_guid"));
		// A stored 1 reads as STATISTICS, and any other value as WAYPOINT.
		x.setType(l(c, "type") == 1 ? Waypoint.WaypointType.STATISTICS : Waypoint.WaypointType.WAYPOINT);
		x.setLength(d(c, "length"));
		x.setDuration(l(c, "duration"));
		x.setStartId(l(c, "startid"));
		x.setStopId(l(c, "stopid"));
		// A location is set only when the latitude column exists and is not NULL, so a stored
		// latitude of 0 still yields one.
		if (index(c, "latitude") >= 0 && !c.isNull(index(c, "latitude"))) {
			x.setLocation(location(c, new TravelerLocation("gps")));
		}
		// Waypoint rows lack the stop time and bound columns, so those read as -1 and 0.
		x.setTripStatistics(statistics(c));
		x.setUpdatedDate(l(c, "waypoint_updated_date"));
		x.setUploadToSQL(b(c, "waypoint_upload_to_sql"));
		x.setDeleted(b(c, "waypoint_deleted"));
		return x;
	}

	private static ContentValues values(Waypoint x) {
		ContentValues v = new ContentValues();
		// Without statistics the statistics columns are not written at all, so an update keeps the
		// stored values.
		if (x.getTripStatistics() != null) {
			putStatistics(v, x.getTripStatistics());
		}
		Location location = x.getLocation();
		// Without a location the coordinate columns are not written at all, so an update keeps the
		// stored ones.
		if (location != null) {
			// Stored in microdegrees through e6, which location() reverses on read.
			v.put("latitude", e6(location.getLatitude()));
			v.put("longitude", e6(location.getLongitude()));
			v.put("time", location.getTime());
			v.put("elevation", location.getAltitude());
			v.put("accuracy", location.getAccuracy());
			v.put("speed", location.getSpeed());
			v.put("bearing", location.getBearing());
		}
		v.put("name", x.getName());
		v.put("description", x.getDescription());
		v.put("track_guid", x.getTrackGuid());
		v.put("media_guid", x.getMediaGuid());
		v.put("waypoint_guid", x.getWaypointGuid());
		// Stores the enum's ordinal; a null type writes 0.
		v.put("type", x.getType() == null ? 0 : x.getType().ordinal());
		v.put("length", x.getLength());
		v.put("duration", x.getDuration());
		v.put("startid", x.getStartId());
		v.put("stopid", x.getStopId());
		v.put("waypoint_updated_date", x.getUpdatedDate());
		v.put("waypoint_upload_to_sql", i(x.getUploadToSQL()));
		v.put("waypoint_deleted", i(x.getDeleted()));
		return v;
	}

	private static Place place(Cursor c) {
		// Place coordinates are doubles in degrees, unlike trackpoints.
		Place x = new Place();
		x.setPlaceId(s(c, "place_id"));
		x.setName(s(c, "name"));
		x.setAddress(s(c, "address"));
		x.setPhone(s(c, "phone"));
		x.setWebsite(s(c, "website"));
		x.setIcon(s(c, "icon"));
		x.setPhotoReference(s(c, "photo_reference"));
		x.setPhotoUrl(s(c, "photo_url"));
		x.setReference(s(c, "reference"));
		x.setLatitude(d(c, "latitude"));
		x.setLongitude(d(c, "longitude"));
		x.setSimpleGeofenceGuid(s(c, "place_simple_geofence_guid"));
		return x;
	}

	private static ContentValues values(Place x) {
		// The same columns that place() reads, keyed by place_id.
		ContentValues v = new ContentValues();
		v.put("place_id", x.getPlaceId());
		v.put("name", x.getName());
		v.put("address", x.getAddress());
		v.put("phone", x.getPhone());
		v.put("website", x.getWebsite());
		v.put("icon", x.getIcon());
		v.put("photo_reference", x.getPhotoReference());
		v.put("photo_url", x.getPhotoUrl());
		v.put("reference", x.getReference());
		v.put("latitude", x.getLatitude());
		v.put("longitude", x.getLongitude());
		v.put("place_simple_geofence_guid", x.getSimpleGeofenceGuid());
		return v;
	}

	private static SimpleGeofence geofence(Cursor c) {
		// The geofence's coordinates are doubles; the radius is read as a double and narrowed to
		// float.
		SimpleGeofence x = new SimpleGeofence();
		x.setId(l(c, "_id"));
		x.setSimpleGeofenceGuid(s(c, "simple_geofence_guid"));
		x.setLatitude(d(c, "latitude"));
		x.setLongitude(d(c, "longitude"));
		x.setName(s(c, "name"));
		x.setRadius((float) d(c, "radius"));
		x.setTripToPersonGuid(s(c, "trip_to_person_guid"));
		x.setPlaceReference(s(c, "place_reference"));
		x.setExpirationDuration(l(c, "expiration_duration"));
		x.setTransitionType((int) l(c, "transition_type"));
		x.setTypeId(l(c, "type_id"));
		x.setUploadToSQL(b(c, "sg_upload_to_sql"));
		x.setDeleted(b(c, "sg_deleted"));
		x.setEnteredDate(l(c, "sg_entered_date"));
		x.setUpdatedDate(l(c, "sg_updated_date"));
		return x;
	}

	private static ContentValues values(SimpleGeofence x) {
		// The same columns that geofence() reads, without _id.
		ContentValues v = new ContentValues();
		v.put("simple_geofence_guid", x.getSimpleGeofenceGuid());
		v.put("latitude", x.getLatitude());
		v.put("longitude", x.getLongitude());
		v.put("name", x.getName());
		v.put("radius", x.getRadius());
		v.put("trip_to_person_guid", x.getTripToPersonGuid());
		v.put("place_reference", x.getPlaceReference());
		v.put("expiration_duration", x.getExpirationDuration());
		v.put("transition_type", x.getTransitionType());
		v.put("type_id", x.getTypeId());
		v.put("sg_upload_to_sql", i(x.getUploadToSQL()));
		v.put("sg_deleted", i(x.getDeleted()));
		v.put("sg_entered_date", x.getEnteredDate());
		v.put("sg_updated_date", x.getUpdatedDate());
		return v;
	}

	private static Search search(Cursor c) {
		// The order read here is the one index() assigns: 1 for trips, 2 for tracks, from 3 up for
		// media.
		Search x = new Search();
		x.setGuid(s(c, "search_guid"));
		x.setName(s(c, "search_name"));
		x.setDesc(s(c, "search_desc"));
		x.setOrderBy((int) l(c, "search_order_by"));
		x.setTypeId(l(c, "search_type_id"));
		return x;
	}

	private static ContentValues values(Search x) {
		// The same columns that search() reads.
		ContentValues v = new ContentValues();
		v.put("search_guid", x.getGuid());
		v.put("search_name", x.getName());
		v.put("search_desc", x.getDesc());
		v.put("search_order_by", x.getOrderBy());
		v.put("search_type_id", x.getTypeId());
		return v;
	}

	// The preview tables hold other people's public trips, read as Trip, Track, Media and TrackPoint.

	private static Trip previewTrip(Cursor c) {
		// Reads the preview trip's own prefixed columns, including its cover media guid.
		Trip x = new Trip();
		x.setId(l(c, "_id"));
		x.setTripGuid(s(c, "preview_trip_guid"));
		x.setMediaGuid(s(c, "preview_media_guid"));
		x.setTripName(s(c, "preview_trip_name"));
		x.setTripDesc(s(c, "preview_trip_desc"));
		x.setStartDate(l(c, "preview_start_date"));
		x.setEndDate(l(c, "preview_end_date"));
		x.setLocation(s(c, "preview_location"));
		x.setDeleted(b(c, "preview_trip_deleted"));
		x.setEnteredDate(l(c, "preview_trip_entered_date"));
		x.setUpdatedDate(l(c, "preview_trip_updated_date"));
		return x;
	}

	private static ContentValues previewValues(Trip x) {
		// The same prefixed columns that previewTrip() reads, without _id.
		ContentValues v = new ContentValues();
		v.put("preview_trip_guid", x.getTripGuid());
		v.put("preview_media_guid", x.getMediaGuid());
		v.put("preview_trip_name", x.getTripName());
		v.put("preview_trip_desc", x.getTripDesc());
		v.put("preview_start_date", x.getStartDate());
		v.put("preview_end_date", x.getEndDate());
		v.put("preview_location", x.getLocation());
		v.put("preview_trip_deleted", i(x.getDeleted()));
		v.put("preview_trip_entered_date", x.getEnteredDate());
		v.put("preview_trip_updated_date", x.getUpdatedDate());
		return v;
	}

	private static Media previewMedia(Cursor c) {
		// The preview media's coordinates are doubles; no _id is read.
		Media x = new Media();
		x.setMediaGuid(s(c, "preview_media_guid"));
		x.setTripGuid(s(c, "preview_trip_guid"));
		x.setTrackGuid(s(c, "preview_track_guid"));
		x.setMediaTypeId(l(c, "preview_media_type_id"));
		x.setMediaTitle(s(c, "preview_media_title"));
		x.setMediaDesc(s(c, "preview_media_desc"));
		x.setLatitude(d(c, "preview_latitude"));
		x.setLongitude(d(c, "preview_longitude"));
		x.setDateTaken(l(c, "preview_date_taken"));
		x.setPaletteBackground((int) l(c, "preview_palette_background"));
		x.setPaletteText((int) l(c, "preview_palette_text"));
		x.setPath(s(c, "preview_path"));
		x.setPlacename(s(c, "preview_placename"));
		x.setDeleted(b(c, "preview_media_deleted"));
		x.setEnteredDate(l(c, "preview_media_entered_date"));
		x.setUpdatedDate(l(c, "preview_media_updated_date"));
		// preview_name is the joined preview track's name.
		x.setTrackName(s(c, "preview_name"));
		return x;
	}

	private static ContentValues previewValues(Media x) {
		ContentValues v = new ContentValues();
		v.put("preview_media_guid", x.getMediaGuid());
		v.put("preview_trip_guid", x.getTripGuid());
		v.put("preview_track_guid", x.getTrackGuid());
		v.put("preview_media_type_id", x.getMediaTypeId());
		v.put("preview_media_title", x.getMediaTitle());
		v.put("preview_media_desc", x.getMediaDesc());
		v.put("preview_latitude", x.getLatitude());
		v.put("preview_longitude", x.getLongitude());
		v.put("preview_date_taken", x.getDateTaken());
		v.put("preview_palette_background", x.getPaletteBackground());
		v.put("preview_palette_text", x.getPaletteText());
		v.put("preview_path", x.getPath());
		v.put("preview_placename", x.getPlacename());
		v.put("preview_media_deleted", i(x.getDeleted()));
		v.put("preview_media_entered_date", x.getEnteredDate());
		v.put("preview_media_updated_date", x.getUpdatedDate());
		return v;
	}

	private static Track previewTrack(Cursor c) {
		// The bounds are stored as integers, like those of recorded tracks.
		Track x = new Track();
		x.setId(l(c, "_id"));
		x.setTrackGuid(s(c, "preview_track_guid"));
		x.setTripGuid(s(c, "preview_trip_guid"));
		x.setTrackName(s(c, "preview_name"));
		x.setTrackDesc(s(c, "preview_description"));
		x.setMinLatitude((int) l(c, "preview_minlat"));
		x.setMaxLatitude((int) l(c, "preview_maxlat"));
		x.setMinLongitude((int) l(c, "preview_minlon"));
		x.setMaxLongitude((int) l(c, "preview_maxlon"));
		// The statistics' bounds are set from the same values, in the order statistics() uses.
		x.getTripStatistics().setBounds(x.getMinLongitude(), x.getMaxLatitude(), x.getMaxLongitude(), x.getMinLatitude());
		x.setTrackMediaGuid(s(c, "preview_track_media_guid"));
		x.setDeleted(b(c, "preview_track_deleted"));
		x.setEnteredDate(l(c, "preview_track_entered_date"));
		x.setUpdatedDate(l(c, "preview_track_updated_date"));
		return x;
	}

	private static ContentValues previewValues(Track x) {
		// The same prefixed columns that previewTrack() reads, without _id or statistics.
		ContentValues v = new ContentValues();
		v.put("preview_track_guid", x.getTrackGuid());
		v.put("preview_trip_guid", x.getTripGuid());
		v.put("preview_name", x.getTrackName());
		v.put("preview_description", x.getTrackDesc());
		v.put("preview_minlat", x.getMinLatitude());
		v.put("preview_maxlat", x.getMaxLatitude());
		v.put("preview_minlon", x.getMinLongitude());
		v.put("preview_maxlon", x.getMaxLongitude());
		v.put("preview_track_media_guid", x.getTrackMediaGuid());
		v.put("preview_track_deleted", i(x.getDeleted()));
		v.put("preview_track_entered_date", x.getEnteredDate());
		v.put("preview_track_updated_date", x.getUpdatedDate());
		return v;
	}

	private static TrackPoint previewTrackPoint(Cursor c) {
		TrackPoint x = new TrackPoint();
		x.setId(l(c, "_id"));
		x.setTrackPointGuid(s(c, "preview_track_points_guid"));
		x.setTrackGuid(s(c, "preview_track_guid"));
		// Preview points keep their integer coordinates as stored.
		x.setLatitude(l(c, "preview_latitude"));
		x.setLongitude(l(c, "preview_longitude"));
		x.setTime(l(c, "preview_time"));
		x.setUpdatedDate(l(c, "preview_trackpoints_updated_date"));
		x.setDeleted(b(c, "preview_trackpoints_deleted"));
		return x;
	}

	private static ContentValues previewValues(TrackPoint x) {
		// The same columns that previewTrackPoint() reads, without _id.
		ContentValues v = new ContentValues();
		v.put("preview_track_points_guid", x.getTrackPointGuid());
		v.put("preview_track_guid", x.getTrackGuid());
		v.put("preview_latitude", x.getLatitude());
		v.put("preview_longitude", x.getLongitude());
		v.put("preview_time", x.getTime());
		v.put("preview_trackpoints_updated_date", x.getUpdatedDate());
		v.put("preview_trackpoints_deleted", i(x.getDeleted()));
		return v;
	}
}
