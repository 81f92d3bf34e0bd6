/*
 * Serves the app's SQLite database to other components through content URIs and builds and
 * upgrades its schema. The constructor registers path patterns in a UriMatcher whose codes are
 * ordinals of the private UriType enum. getUriType turns each incoming URI back into a UriType,
 * and each CRUD method switches on it to pick a table, a join, a filter or an insert helper.
 * onCreate opens the database once into a static field that all instances and the static
 * tryExecSql share, so it must run before any other call. All entry points except openFile first
 * check isAccessAllowed. Writes run in transactions and notify observers of the URI, and
 * DatabaseHelper creates, seeds and migrates the schema.
 */
package edu.evralix.android.apps.traveler.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import edu.evralix.android.apps.traveler.R;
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
import edu.evralix.android.apps.traveler.content.contract.TrackpointsColumns;
import edu.evralix.android.apps.traveler.content.contract.TrackWeatherColumns;
import edu.evralix.android.apps.traveler.content.contract.TracksColumns;
import edu.evralix.android.apps.traveler.content.contract.TripColumns;
import edu.evralix.android.apps.traveler.content.contract.TripToPersonColumns;
import edu.evralix.android.apps.traveler.content.contract.WaypointsColumns;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The platform builds the provider with the no-argument constructor, so the URI table is complete
 * before onCreate and before any query, insert, update or delete is routed through it.
 */
public class TravelerContentProvider extends ContentProvider {

	/**
	 * Log tag used by onCreate and delete when reporting database failures.
	 */
	private final static String TAG = "TravelerContentProvider";
	/**
	 * Static, so every provider instance and the static tryExecSql(String) use the same handle. It
	 * is assigned only in onCreate and stays null if opening fails, in which case every later
	 * database call here throws a NullPointerException.
	 */
	private static SQLiteDatabase database;

	/**
	 * Match codes are UriType ordinals, and getUriType indexes UriType.values() with the same
	 * code. Both sides read the same enum, so reordering constants is harmless, but any new
	 * pattern needs a constant. The root code NO_MATCH (-1) is what match returns for an unknown
	 * URI.
	 */
	private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Captured in onCreate and used for change notifications, the cache directory in openFile, and
	 * permission revocation; it is null until onCreate has run.
	 */
	private Context context;

	/**
	 * In the patterns, '#' matches only a numeric path segment and '*' matches any single segment.
	 * Where a value follows a literal such as "guid", it is path segment 2 (for example
	 * trip/guid/abc gives "abc" at index 2). A value right after the table name, as in login/5, is
	 * segment 1. query and update read get(1) or get(2) to match.
	 */
	public TravelerContentProvider() {
		// Exif matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "exif", UriType.EXIF.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "exif/*", UriType.EXIF_GUID.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "exif/mediaguid/*", UriType.EXIF_MEDIA_GUID.ordinal());

		// LocalSync matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "localSync", UriType.LOCAL_SYNC.ordinal());
		// localSync/guid/X, localSync/trip/X and localSync/user/X all carry their value at segment
		// 2. query filters on local_sync_guid, trip_guid or user_guid respectively.
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "localSync/guid/*", UriType.LOCAL_SYNC_GUID.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "localSync/trip/*", UriType.LOCAL_SYNC_TRIP.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "localSync/user/*", UriType.LOCAL_SYNC_USER.ordinal());

		// Login matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "login", UriType.LOGIN.ordinal());
		// The '#' wildcard means login/12 matches but login/abc does not. Because of this, query
		// and update can paste the segment straight into "_id = " without escaping.
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "login/#", UriType.LOGIN_ID.ordinal());
		// The user guid is segment 2 of login/userguid/X, and query compares it with the user_guid
		// column after quoting it with DatabaseUtils.sqlEscapeString.
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "login/userguid/*", UriType.LOGIN_USER_GUID.ordinal());

		// Media matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "media", UriType.MEDIA.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "media/#", UriType.MEDIA_ID.ordinal());

		// MediaToTripPerson matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "mediaToTripPerson", UriType.MEDIA_TO_TRIP_PERSON
				.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "mediaToTripPerson/#",
				UriType.MEDIA_TO_TRIP_PERSON_ID.ordinal());
		// The segment after groupby is matched but never read by query. The grouping itself is
		// fixed in the second switch of query (media type id and type name).
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "mediaToTripPerson/groupby/*",
				UriType.MEDIA_TO_TRIP_PERSON_GROUP_BY.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "mediaToTripPerson/userguid/*",
				UriType.MEDIA_LIST_USER_GUID.ordinal());

		// Notification matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "notification", UriType.NOTIFICATION.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "notification/#", UriType.NOTIFICATION_ID
				.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "notification/guid/*",
				UriType.NOTIFICATION_GUID.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "notification/userguid/*",
				UriType.NOTIFICATION_USER_GUID.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "notification/mediauserguid/*",
				UriType.NOTIFICATION_MEDIA_USER_GUID.ordinal());

		// Person matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "person", UriType.PERSON.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "person/#", UriType.PERSON_ID.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "person/guid/*", UriType.PERSON_GUID.ordinal());
		// Lookup by the account id stored in person.google_account_id. The segment is quoted
		// before it is compared.
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "person/googleaccountid/*",
				UriType.PERSON_GOOGLE_ACCOUNT_ID.ordinal());

		// PersonDevice matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "personDevice", UriType.PERSON_DEVICE.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "personDevice/guid/*",
				UriType.PERSON_DEVICE_GUID.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "personDevice/user/*",
				UriType.PERSON_DEVICE_USER_GUID.ordinal());

		// Person to purchase
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "personToPurchase", UriType.PERSON_TO_PURCHASE.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "personToPurchase/#", UriType.PERSON_TO_PURCHASE_ID.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "personToPurchase/guid/*",
				UriType.PERSON_TO_PURCHASE_GUID.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "personToPurchase/trip/*",
				UriType.PERSON_TO_PURCHASE_TRIP.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "personToPurchase/userguid/*",
				UriType.PERSON_TO_PURCHASE_USER_GUID.ordinal());

		// Place matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "place", UriType.PLACE.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "place/#", UriType.PLACE_ID.ordinal());

		// Preview matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "previewMedia", UriType.PREVIEW_MEDIA.ordinal());
		// Each preview pattern with a trailing '*' carries a trip or track guid at segment 2.
		// query uses it to filter the preview rows and adds a not-deleted condition.
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "previewMedia/tripguid/*", UriType.PREVIEW_MEDIA_TRIP.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "previewTracks", UriType.PREVIEW_TRACK.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "previewTracks/tripguid/*", UriType.PREVIEW_TRACK_TRIP.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "previewTrackpoints", UriType.PREVIEW_TRACK_POINT.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "previewTrackpoints/trackguid/*", UriType.PREVIEW_TRACK_POINT_TRACK.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "previewTrip", UriType.PREVIEW_TRIP.ordinal());

		// Search matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "search", UriType.SEARCH.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "search/guid/*", UriType.SEARCH_GUID.ordinal());

		// SharedTrack matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "sharedTrack", UriType.SHARED_TRACK.ordinal());

		// SimpleGeofence matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "simpleGeofence", UriType.SIMPLE_GEOFENCE.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "simpleGeofence/#", UriType.SIMPLE_GEOFENCE_ID
				.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "simpleGeofence/userguid/*",
				UriType.SIMPLE_GEOFENCE_TRIP_PERSON_GUID.ordinal());

		// Sync matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "sync", UriType.SYNC.ordinal());
		// sync/table/X filters sync rows by sync_table_id. X is quoted as text, which SQLite
		// converts to the column's integer affinity when comparing.
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "sync/table/*", UriType.SYNC_TABLE
				.ordinal());

		// Trip matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "trip", UriType.TRIP.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "trip/#", UriType.TRIP_ID.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "trip/guid/*", UriType.TRIP_GUID.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "trip/userguid/*", UriType.TRIP_LIST_USER_GUID.ordinal());

		// TripToPerson matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "tripToPerson", UriType.TRIP_TO_PERSON.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "tripToPerson/guid/*",
				UriType.TRIP_TO_PERSON_GUID.ordinal());
		// A literal two-segment path with no value. query returns live trip-to-person rows joined
		// with their person and type rows.
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "tripToPerson/travelers",
				UriType.TRIP_TO_PERSON_TRAVELERS.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "tripToPerson/userguid/*",
				UriType.TRIP_TO_PERSON_USER_GUID.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "tripToPerson/mediaguid/*",
				UriType.TRIP_TO_PERSON_MEDIA_GUID.ordinal());

		// TrackActivity matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "trackActivity", UriType.TRACK_ACTIVITY.ordinal());
		uriMatcher
				.addURI("edu.evralix.android.apps.traveler", "trackActivity/#", UriType.TRACK_ACTIVITY_ID.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "trackActivity/groupby/*",
				UriType.TRACK_ACTIVITY_GROUP_BY.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "trackActivity/statsgroupby/*",
				UriType.TRACK_ACTIVITY_STATS_GROUP_BY.ordinal());
		// Registered with a numeric wildcard. query narrows TRACK_ACTIVITY_TRACK_ID only through
		// the caller's selection.
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "trackActivity/trackid/#",
				UriType.TRACK_ACTIVITY_TRACK_ID.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "trackActivity/trackgroupby/*",
				UriType.TRACK_ACTIVITY_TRACK_GROUP_BY.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "trackActivity/tripgroupby/*",
				UriType.TRACK_ACTIVITY_TRIP_GROUP_BY.ordinal());

		// Trackpoint matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "trackpoints", UriType.TRACKPOINTS.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "trackpoints/#", UriType.TRACKPOINTS_ID.ordinal());

		// TrackWeather matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "trackWeather", UriType.TRACK_WEATHER.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "trackWeather/guid/*", UriType.TRACK_WEATHER_GUID.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "trackWeather/trackguid/*", UriType.TRACK_WEATHER_TRACK_GUID.ordinal());

		// Track matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "tracks", UriType.TRACKS.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "tracks/#", UriType.TRACKS_ID.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "tracks/tripguid/*", UriType.TRACKS_TRIP_GUID.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "tracks/tripuserguid/*", UriType.TRACKS_TRIP_USER_GUID.ordinal());
		// Note that tracks/count/X maps to TRACKPOINTS_COUNT. That type groups tracks with their
		// trackpoints so an aggregate projection yields one row per track.
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "tracks/count/*", UriType.TRACKPOINTS_COUNT.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "tracks/userguid/*", UriType.TRACKS_USER_GUID.ordinal());

		// Type matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "type", UriType.TYPE.ordinal());
		// The category id is segment 2 and numeric, so query appends it unquoted and sorts by the
		// type table's order_by column.
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "type/category/#", UriType.TYPE_CATEGORY_ID.ordinal());

		// Waypoint matching
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "waypoints", UriType.WAYPOINTS.ordinal());
		uriMatcher.addURI("edu.evralix.android.apps.traveler", "waypoints/#", UriType.WAYPOINTS_ID.ordinal());
	}

	/**
	 * Runs once per provider instance on the main thread, before any other callback. Returning
	 * false marks the provider as failed to load, which happens when access is refused or no
	 * writable database could be opened.
	 */
	@Override
	public boolean onCreate() {
		if (!isAccessAllowed()) {
			return false;
		}

		// Stored because delete, update, query and the insert helpers need the ContentResolver,
		// and openFile needs the cache directory.
		context = getContext();
		DatabaseHelper dbHelper = new DatabaseHelper(getContext());
		try {
			// getWritableDatabase creates the file and calls DatabaseHelper.onCreate the first
			// time. On later opens where the stored version is below the helper's version, it
			// calls onUpgrade. A SQLiteException here is logged and leaves the static field
			// untouched.
			database = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			ex.printStackTrace();
			Log.e(TAG, "Unable to open database for writing", ex);
		}
		// True only when a database handle exists. Because the field is static, a handle from an
		// earlier instance also counts.
		return database != null;
	}

	/**
	 * Only collection URIs name a table here; an item URI such as trip/5 reaches the default
	 * branch and throws IllegalArgumentException. The caller's selection is used unchanged, so a
	 * null selection removes every row of the table. The return value is the number of rows SQLite
	 * reports deleted, or 0 on refusal or failure.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (!isAccessAllowed()) {
			return 0;
		}

		int rows = 0;
		boolean cleanup = false;
		String tableName;
		// getUriType throws IllegalArgumentException for a URI no pattern matches, before any
		// table is chosen.
		switch (getUriType(uri)) {
			case EXIF:
				tableName = "exif";
				break;
			case LOGIN:
				tableName = "login";
				break;
			case MEDIA:
				tableName = "media";
				break;
			case MEDIA_TO_TRIP_PERSON:
				tableName = "mediaToTripPerson";
				break;
			case LOCAL_SYNC:
				tableName = "localSync";
				break;
			case NOTIFICATION:
				tableName = "notification";
				break;
			case PERSON:
				tableName = "person";
				break;
			case PERSON_DEVICE:
				tableName = "personDevice";
				break;
			case PERSON_TO_PURCHASE:
				tableName = "personToPurchase";
				break;
			case PLACE:
				tableName = "place";
				break;
			case PREVIEW_MEDIA:
				tableName = "previewMedia";
				break;
			case PREVIEW_TRACK:
				tableName = "previewTracks";
				break;
			case PREVIEW_TRACK_POINT:
				tableName = "previewTrackpoints";
				break;
			case PREVIEW_TRIP:
				tableName = "previewTrip";
				break;
			case SEARCH:
				tableName = "search";
				break;
			case SHARED_TRACK:
				tableName = "sharedTrack";
				break;
			case SIMPLE_GEOFENCE:
				tableName = "simpleGeofence";
				break;
			case SYNC:
				tableName = "sync";
				break;
			case TRIP:
				tableName = "trip";
				break;
			case TRIP_TO_PERSON:
				tableName = "tripToPerson";
				break;
			case TRACK_ACTIVITY:
				tableName = "trackActivity";
				break;
			case TRACKPOINTS:
				tableName = "trackpoints";
				break;
			case TRACK_WEATHER:
				tableName = "trackWeather";
				break;
			case TRACKS:
				tableName = "tracks";
				// Only the tracks table sets this flag, which makes delete run VACUUM after the
				// transaction ends so the file is compacted.
				cleanup = true;
				break;
			case TYPE:
				tableName = "type";
				break;
			case WAYPOINTS:
				tableName = "waypoints";
				break;
			default:
				// Reached by every matched item or filtered URI, because deletion here works on
				// whole tables filtered only by the caller's selection.
				throw new IllegalArgumentException("Unknown URL " + uri);
		}

		Log.w(TAG, "Deleting table " + tableName);
		// If delete throws, setTransactionSuccessful is skipped, so endTransaction in the finally
		// block rolls back and rows stays 0. The exception is logged, not rethrown.
		try {
			database.beginTransaction();
			rows = database.delete(tableName, selection, selectionArgs);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("error", e.getMessage());
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

		// Observers of the URI are notified even when no row was deleted. The third argument asks
		// the sync framework to push the change to the network.
		context.getContentResolver().notifyChange(uri, null, true);

		// SQLite refuses VACUUM inside an open transaction, so the command must come after
		// endTransaction, as it does here.
		if (cleanup) {
			database.execSQL("VACUUM");
		}
		return rows;
	}

	/**
	 * Maps each URI type to a MIME string. The "dir" prefix marks a collection and "item" a single
	 * entry. Several filtered or grouped lookups are reported as "item", and
	 * TRIP_TO_PERSON_TRAVELERS and the track list filters are reported as "dir". Access refusal
	 * returns null rather than throwing.
	 */
	@Override
	public String getType(Uri uri) {
		if (!isAccessAllowed()) {
			return null;
		}
		// Types that are not listed below reach the default branch and throw
		// IllegalArgumentException, just as unmatched URIs do.
		switch (getUriType(uri)) {
			case EXIF:
				return "vnd.android.cursor.dir/vnd.bsuexif";
			case EXIF_GUID:
			case EXIF_MEDIA_GUID:
				return "vnd.android.cursor.item/vnd.bsuexif";

			case LOGIN:
				return "vnd.android.cursor.dir/vnd.bsulogin";
			case LOGIN_ID:
			case LOGIN_USER_GUID:
				return "vnd.android.cursor.item/vnd.bsulogin";

			case MEDIA:
				return "vnd.android.cursor.dir/vnd.bsumedia";
			case MEDIA_ID:
				return "vnd.android.cursor.item/vnd.bsumedia";

			case MEDIA_TO_TRIP_PERSON:
				return "vnd.android.cursor.dir/vnd.bsumediaToTripPerson";
			case MEDIA_LIST_USER_GUID:
			case MEDIA_TO_TRIP_PERSON_ID:
			case MEDIA_TO_TRIP_PERSON_GROUP_BY:
				return "vnd.android.cursor.item/vnd.bsumediaToTripPerson";

			case LOCAL_SYNC:
				return "vnd.android.cursor.dir/vnd.bsulocalSync";
			case LOCAL_SYNC_GUID:
			case LOCAL_SYNC_TRIP:
			case LOCAL_SYNC_USER:
				return "vnd.android.cursor.item/vnd.bsulocalSync";

			case NOTIFICATION:
				return "vnd.android.cursor.dir/vnd.bsunotification";
			case NOTIFICATION_ID:
			case NOTIFICATION_GUID:
			case NOTIFICATION_USER_GUID:
				return "vnd.android.cursor.item/vnd.bsunotification";

			case PERSON:
				return "vnd.android.cursor.dir/vnd.bsuperson";
			case PERSON_GUID:
			case PERSON_GOOGLE_ACCOUNT_ID:
				return "vnd.android.cursor.item/vnd.bsuperson";

			case PERSON_DEVICE:
				return "vnd.android.cursor.dir/vnd.bsupersonDevice";
			case PERSON_DEVICE_GUID:
			case PERSON_DEVICE_USER_GUID:
				return "vnd.android.cursor.item/vnd.bsupersonDevice";

			case PERSON_TO_PURCHASE:
				return "vnd.android.cursor.dir/vnd.bsupersonToPurchase";
			case PERSON_TO_PURCHASE_GUID:
			case PERSON_TO_PURCHASE_TRIP:
			case PERSON_TO_PURCHASE_USER_GUID:
				return "vnd.android.cursor.item/vnd.bsupersonToPurchase";

			case PLACE:
				return "vnd.android.cursor.dir/vnd.bsuplace";
			case PLACE_ID:
				return "vnd.android.cursor.item/vnd.bsuplace";

			case PREVIEW_MEDIA:
				return "vnd.android.cursor.dir/vnd.bsupreviewMedia";
			case PREVIEW_MEDIA_TRIP:
				return "vnd.android.cursor.item/vnd.bsupreviewMedia";

			case PREVIEW_TRACK:
				return "vnd.android.cursor.dir/vnd.bsupreviewTracks";
			case PREVIEW_TRACK_TRIP:
				return "vnd.android.cursor.item/vnd.bsupreviewTracks";

			case PREVIEW_TRACK_POINT:
				return "vnd.android.cursor.dir/vnd.bsupreviewTrackpoints";
			case PREVIEW_TRACK_POINT_TRACK:
				return "vnd.android.cursor.item/vnd.bsupreviewTrackpoints";

			case PREVIEW_TRIP:
				return "vnd.android.cursor.dir/vnd.bsupreviewTrip";

			case SEARCH:
				return "vnd.android.cursor.dir/vnd.bsusearch";
			case SEARCH_GUID:
				return "vnd.android.cursor.item/vnd.bsusearch";

			case SHARED_TRACK:
				return "vnd.android.cursor.dir/vnd.bsusharedTrack";

			case SIMPLE_GEOFENCE:
				return "vnd.android.cursor.dir/vnd.bsusimpleGeofence";
			case SIMPLE_GEOFENCE_ID:
			case SIMPLE_GEOFENCE_TRIP_PERSON_GUID:
				return "vnd.android.cursor.item/vnd.bsusimpleGeofence";

			case SYNC:
				return "vnd.android.cursor.dir/vnd.bsusync";
			case SYNC_TABLE:
				return "vnd.android.cursor.item/vnd.bsusync";

			case TRIP:
				return "vnd.android.cursor.dir/vnd.bsutrip";
			case TRIP_ID:
			case TRIP_LIST_USER_GUID:
			case TRIP_GUID:
				return "vnd.android.cursor.item/vnd.bsutrip";

			case TRIP_TO_PERSON:
			case TRIP_TO_PERSON_TRAVELERS:
				return "vnd.android.cursor.dir/vnd.bsutripToPerson";
			case TRIP_TO_PERSON_ID:
			case TRIP_TO_PERSON_GUID:
			case TRIP_TO_PERSON_USER_GUID:
			case TRIP_TO_PERSON_MEDIA_GUID:
				return "vnd.android.cursor.item/vnd.bsutripToPerson";

			case TRACK_ACTIVITY:
				return "vnd.android.cursor.dir/vnd.bsutrackActivity";
			case TRACK_ACTIVITY_ID:
			case TRACK_ACTIVITY_TRACK_ID:
			case TRACK_ACTIVITY_GROUP_BY:
			case TRACK_ACTIVITY_STATS_GROUP_BY:
			case TRACK_ACTIVITY_TRACK_GROUP_BY:
			case TRACK_ACTIVITY_TRIP_GROUP_BY:
				return "vnd.android.cursor.item/vnd.bsutrackActivity";

			case TRACKPOINTS:
				return "vnd.android.cursor.dir/vnd.bsutrackpoints";
			case TRACKPOINTS_ID:
				return "vnd.android.cursor.item/vnd.bsutrackpoints";

			case TRACK_WEATHER:
				return "vnd.android.cursor.dir/vnd.bsutrackWeather";
			case TRACK_WEATHER_GUID:
				return "vnd.android.cursor.item/vnd.bsutrackWeather";
			case TRACK_WEATHER_TRACK_GUID:
				return "vnd.android.cursor.item/vnd.bsutrackWeather";

			case TRACKPOINTS_COUNT:
			case TRACKS:
			case TRACKS_TRIP_GUID:
			case TRACKS_TRIP_USER_GUID:
			case TRACKS_USER_GUID:
				return "vnd.android.cursor.dir/vnd.bsutracks";
			case TRACKS_ID:
				return "vnd.android.cursor.item/vnd.bsutracks";

			case TYPE:
				return "vnd.android.cursor.dir/vnd.bsutype";
			case TYPE_ID:
			case TYPE_CATEGORY_ID:
				return "vnd.android.cursor.item/vnd.bsutype";

			case WAYPOINTS:
				return "vnd.android.cursor.dir/vnd.bsuwaypoints";
			case WAYPOINTS_ID:
				return "vnd.android.cursor.item/vnd.bsuwaypoints";

			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	/**
	 * Wraps a single-row insert in a transaction. The per-table helper chosen by insertValues
	 * validates the values, inserts them and builds the returned URI. Any exception, including the
	 * helpers' IllegalArgumentException for missing keys, is logged, the transaction is rolled
	 * back and null is returned.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!isAccessAllowed()) {
			return null;
		}

		// Helpers call containsKey and getAsString on values, so a null map becomes an empty one.
		// Helpers without required keys then insert a row of nulls through the "_id" null-column
		// hack.
		if (values == null){
			values = new ContentValues();
		}

		Uri returnUri = null;
		try{
			database.beginTransaction();
			// The last argument tells insertValues this is a single insert; bulkInsert passes
			// true.
			returnUri = insertValues(uri, getUriType(uri), values, false);
			database.setTransactionSuccessful();
		} catch (Exception e){
			Log.e("error", e.getMessage());
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

		return returnUri;
	}

	/**
	 * Inserts every element of the array inside one transaction, so rows commit together. If any
	 * helper throws, the loop stops, the transaction is not marked successful and endTransaction
	 * rolls the whole batch back. numberOfInserts grows only after a helper returns, so it equals
	 * the number of helper calls that completed before the loop ended.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] allValues) {
		if (!isAccessAllowed()) {
			return 0;
		}

		int numberOfInserts = 0;
		try {
			// The transaction is begun before getUriType, so even an unknown URI ends through the
			// finally block's endTransaction.
			database.beginTransaction();

			UriType uriType = getUriType(uri);
			// allValues is read directly, so a null array throws NullPointerException inside the
			// try and is logged like any other failure.
			for (int i = 0; i < allValues.length; i++) {

				ContentValues values = allValues[i];

				if (values == null){
					values = new ContentValues();
				}

				// Each helper also sends its own change notification, so a batch of n rows
				// produces n notifications on the same URI.
				insertValues(uri, uriType, values, true);
				numberOfInserts++;
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("error", e.getMessage());
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
		return numberOfInserts;
	}

	/**
	 * Builds one SQLiteQueryBuilder per call from the URI type: the tables or join, a fixed WHERE
	 * part and a default sort. A second switch then picks the GROUP BY clause. appendWhere text is
	 * combined with the caller's selection as "(fixed) AND (selection)", so callers can only
	 * narrow the result. Path values are quoted with sqlEscapeString, while '#' segments are
	 * appended raw since the matcher admits only digits. Exceptions from the query itself
	 * propagate to the caller.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!isAccessAllowed()) {
			return null;
		}

		// A fresh builder per call keeps the tables, WHERE text and distinct flag of one request
		// from leaking into the next.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		// Single-row lookups ignore the caller's sort order
		switch (getUriType(uri)) {
			case EXIF:
				queryBuilder.setTables("exif");
				if (sortOrder == null) {
					sortOrder = qualify("exif", "_id");
				}
				break;
			case EXIF_GUID:
				queryBuilder.setTables("exif");
				// The guid is segment 1 of exif/X. sqlEscapeString wraps it in single quotes and
				// doubles embedded quotes, so "a'b" becomes 'a''b'.
				queryBuilder.appendWhere("exif_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
				sortOrder = null;
				break;
			case EXIF_MEDIA_GUID:
				// The media deletion check sits in the ON clause of an inner join, so exif rows
				// whose media is missing or deleted are dropped from the result.
				queryBuilder.setTables("exif INNER JOIN media"
						+ " ON " + qualify("media", "media_guid")
						+ " = " + qualify("exif", "media_guid") + " AND "
						+ qualify("media", "media_deleted") + " = 0");
				queryBuilder.appendWhere("exif_deleted = 0");
				if (sortOrder == null) {
					sortOrder = qualify("exif", "_id");
				}
				break;
			case LOGIN:
				queryBuilder.setTables("login");
				if (sortOrder == null) {
					sortOrder = qualify("login", "_id");
				}
				break;
			case LOGIN_ID:
				queryBuilder.setTables("login");
				// Example: login/7 yields "_id = 7". The matcher's '#' already rules out
				// non-digits, so no quoting is needed.
				queryBuilder.appendWhere("_id = " + uri.getPathSegments().get(1));
				sortOrder = null;
				break;
			case LOGIN_USER_GUID:
				queryBuilder.setTables("login");
				queryBuilder.appendWhere("user_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				sortOrder = null;
				break;
			case LOCAL_SYNC:
				queryBuilder.setTables("localSync");
				if (sortOrder == null) {
					sortOrder = qualify("localSync", "_id");
				}
				break;
			case LOCAL_SYNC_GUID:
				queryBuilder.setTables("localSync");
				queryBuilder.appendWhere("local_sync_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				sortOrder = null;
				break;
			case LOCAL_SYNC_TRIP:
				queryBuilder.setTables("localSync");
				queryBuilder.appendWhere("trip_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				sortOrder = null;
				break;
			case LOCAL_SYNC_USER:
				queryBuilder.setTables("localSync");
				queryBuilder.appendWhere("user_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				sortOrder = null;
				break;
			case MEDIA:
				queryBuilder.setTables("media");
				if (sortOrder == null) {
					sortOrder = qualify("media", "_id");
				}
				break;
			case MEDIA_ID:
				queryBuilder.setTables("media");
				queryBuilder.appendWhere("_id = " + uri.getPathSegments().get(1));
				sortOrder = null;
				break;

			// Returns distinct media rows reachable through a live trip membership. Columns from
			// type, tripToPerson, trip, person and (optionally) tracks are available for the
			// projection. Callers narrow the rows further with their own selection.
			case MEDIA_LIST_USER_GUID:
				queryBuilder.setDistinct(true);
				// Inner joins drop media with no mediaToTripPerson link, type, trip membership,
				// trip or owning person. The final LEFT OUTER JOIN keeps media with no live track,
				// leaving the tracks columns null.
				queryBuilder.setTables("media INNER JOIN mediaToTripPerson"
						+ " ON " + qualify("mediaToTripPerson", "media_guid") + " = "
						+ qualify("media", "media_guid")
						+ " INNER JOIN type ON "
						+ qualify("mediaToTripPerson", "type_id") + " = "
						+ qualify("type", "type_id")
						+ " INNER JOIN tripToPerson"
						+ " ON "
						+ qualify("tripToPerson", "trip_to_person_guid") + " = "
						+ qualify("mediaToTripPerson", "trip_to_person_guid")
						+ " INNER JOIN trip"
						+ " ON "
						+ qualify("trip", "trip_guid") + " = "
						+ qualify("tripToPerson", "trip_guid")
						+ " INNER JOIN person"
						+ " ON "
						+ qualify("media", "owner_user_guid") + " = "
						+ qualify("person", "user_guid")
						+ " LEFT OUTER JOIN tracks"
						+ " ON "
						+ qualify("tracks", "track_guid") + " = "
						+ qualify("media", "track_guid") + " AND "
						+ qualify("tracks", "track_deleted") + " = 0"
				);
				// Soft deletion is honoured on four tables: a row is shown only when each of the
				// trip, membership, media and link deleted flags is 0.
				queryBuilder.appendWhere(
						qualify("trip", "trip_deleted") + " = 0 "
								+ " AND "
								+ qualify("tripToPerson", "ttp_deleted") + " = 0"
								+ " AND "
								+ qualify("media", "media_deleted") + " = 0"
								+ " AND "
								+ qualify("mediaToTripPerson", "mttp_deleted") + " = 0"
				);
				if (sortOrder == null) {
					sortOrder = qualify("mediaToTripPerson", "_id");
				}
				break;

			// Prepares rows for the second switch, which groups them by media.media_type_id and
			// type.type_name. A projection with aggregates, such as a count, therefore gives one
			// row per media type present in live links.
			case MEDIA_TO_TRIP_PERSON_GROUP_BY:
				queryBuilder.setDistinct(true);
				// Unlike MEDIA_LIST_USER_GUID, type is joined through media.media_type_id rather
				// than the link's type_id, so groups follow the media's own type.
				queryBuilder.setTables("media"
						+ " INNER JOIN mediaToTripPerson"
						+ " ON " + qualify("mediaToTripPerson", "media_guid") + " = "
						+ qualify("media", "media_guid")
						+ " INNER JOIN type ON "
						+ qualify("media", "media_type_id") + " = "
						+ qualify("type", "type_id")
						+ " INNER JOIN tripToPerson"
						+ " ON "
						+ qualify("tripToPerson", "trip_to_person_guid") + " = "
						+ qualify("mediaToTripPerson", "trip_to_person_guid")
				);
				queryBuilder.appendWhere(
						qualify("tripToPerson", "ttp_deleted") + " = 0"
								+ " AND "
								+ qualify("media", "media_deleted") + " = 0"
								+ " AND "
								+ qualify("mediaToTripPerson", "mttp_deleted") + " = 0"
				);
				if (sortOrder == null) {
					sortOrder = qualify("mediaToTripPerson", "_id");
				}
				break;
			case MEDIA_TO_TRIP_PERSON:
				queryBuilder.setTables("mediaToTripPerson");
				if (sortOrder == null) {
					sortOrder = qualify("mediaToTripPerson", "_id");
				}
				break;
			case MEDIA_TO_TRIP_PERSON_ID:
				queryBuilder.setTables("mediaToTripPerson");
				queryBuilder.appendWhere("_id = " + uri.getPathSegments().get(1));
				sortOrder = null;
				break;
			case NOTIFICATION:
				queryBuilder.setTables("notification");
				if (sortOrder == null) {
					sortOrder = qualify("notification", "_id");
				}
				break;
			case NOTIFICATION_ID:
				queryBuilder.setTables("notification");
				queryBuilder.appendWhere("_id = " + uri.getPathSegments().get(1));
				sortOrder = null;
				break;
			case NOTIFICATION_GUID:
				queryBuilder.setTables("notification");
				queryBuilder.appendWhere("notification_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				// Unlike most guid lookups, this one keeps the caller's sort order or falls back
				// to _id, because several notification rows may share a guid.
				if (sortOrder == null) {
					sortOrder = qualify("notification", "_id");
				}
				break;
			case NOTIFICATION_USER_GUID:
				// DISTINCT collapses identical rows, which matters when the projection omits _id.
				queryBuilder.setDistinct(true);
				queryBuilder.setTables("notification");
				queryBuilder.appendWhere("user_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				if (sortOrder == null) {
					sortOrder = qualify("notification", "_id");
				}
				break;
			// Each notification is paired with its media, the media's owner from person, and its
			// trip. Inner joins drop any notification lacking one of these, and the WHERE part
			// below removes deleted trips, notifications and media.
			case NOTIFICATION_MEDIA_USER_GUID:
				queryBuilder.setTables("notification INNER JOIN media"
						+ " ON "
						+ qualify("media", "media_guid") + " = "
						+ qualify("notification", "media_guid")
						+ " INNER JOIN person"
						+ " ON "
						+ qualify("media", "owner_user_guid") + " = "
						+ qualify("person", "user_guid")
						+ " INNER JOIN trip"
						+ " ON "
						+ qualify("trip", "trip_guid") + " = "
						+ qualify("notification", "trip_guid")
				);
				queryBuilder.appendWhere(
						qualify("trip", "trip_deleted") + " = 0 "
								+ " AND "
								+ qualify("notification", "notification_deleted") + " = 0"
								+ " AND "
								+ qualify("media", "media_deleted") + " = 0"
				);
				if (sortOrder == null) {
					sortOrder = qualify("notification", "_id");
				}
				break;

			case PERSON_GUID:
				queryBuilder.setTables("person");
				queryBuilder.appendWhere("user_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				sortOrder = null;
				break;
			case PERSON_GOOGLE_ACCOUNT_ID:
				queryBuilder.setTables("person");
				queryBuilder.appendWhere("google_account_id = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				sortOrder = null;
				break;

			case PERSON_DEVICE:
				queryBuilder.setTables("personDevice");
				if (sortOrder == null) {
					sortOrder = qualify("personDevice", "_id");
				}
				break;
			case PERSON_DEVICE_GUID:
				queryBuilder.setTables("personDevice");
				queryBuilder.appendWhere("person_device_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				sortOrder = null;
				break;
			case PERSON_DEVICE_USER_GUID:
				queryBuilder.setTables("personDevice");
				queryBuilder.appendWhere("user_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				sortOrder = null;
				break;

			case PERSON_TO_PURCHASE:
				queryBuilder.setTables("personToPurchase");
				if (sortOrder == null) {
					sortOrder = qualify("personToPurchase", "_id");
				}
				break;
			case PERSON_TO_PURCHASE_GUID:
				queryBuilder.setTables("personToPurchase");
				queryBuilder.appendWhere("person_to_purchase_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				sortOrder = null;
				break;
			case PERSON_TO_PURCHASE_TRIP:
				// Links a purchase to the trip whose trip_guid equals the purchase's item_guid.
				// Purchases for items that are not trips find no partner in the inner join and are
				// dropped.
				queryBuilder.setTables("personToPurchase INNER JOIN trip"
						+ " ON " + qualify("trip", "trip_guid") + " = "
						+ qualify("personToPurchase", "item_guid")
				);
				// user_guid needs no table prefix because only personToPurchase has that column in
				// this join. Rows are also limited to status_id 2.
				queryBuilder.appendWhere("user_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2))
						+ " AND personToPurchase.status_id = 2"
				);
				if (sortOrder == null) {
					sortOrder = qualify("personToPurchase", "_id");
				}
				break;
			case PERSON_TO_PURCHASE_USER_GUID:
				queryBuilder.setTables("personToPurchase");
				queryBuilder.appendWhere("user_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				sortOrder = null;
				break;

			case PLACE:
				queryBuilder.setTables("place");
				if (sortOrder == null) {
					sortOrder = qualify("place", "_id");
				}
				break;

			case PREVIEW_MEDIA:
				// The not-deleted test is part of the ON clause, so preview media without a live
				// preview track still appear, with null track columns.
				queryBuilder.setTables("previewMedia"
						+ " LEFT OUTER JOIN previewTracks"
						+ " ON " + qualify("previewTracks", "preview_track_guid") + " = "
						+ qualify("previewMedia", "preview_track_guid")
						+ " AND " + qualify("previewTracks", "preview_track_deleted") + " = 0 "
				);
				if (sortOrder == null) {
					sortOrder = qualify("previewMedia", "_id");
				}
				break;
			case PREVIEW_MEDIA_TRIP:
				queryBuilder.setTables("previewMedia"
						+ " LEFT OUTER JOIN previewTracks"
						+ " ON " + qualify("previewTracks", "preview_track_guid") + " = "
						+ qualify("previewMedia", "preview_track_guid")
						+ " AND " + qualify("previewTracks", "preview_track_deleted") + " = 0 "
				);
				// The table prefix on preview_trip_guid is required because both previewMedia and
				// previewTracks define that column.
				queryBuilder.appendWhere(qualify("previewMedia", "preview_trip_guid") + " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2))
						+ " AND preview_media_deleted = 0 "
				);
				if (sortOrder == null) {
					sortOrder = qualify("previewMedia", "_id");
				}
				break;

			case PREVIEW_TRACK:
				queryBuilder.setTables("previewTracks");
				if (sortOrder == null) {
					sortOrder = qualify("previewTracks", "_id");
				}
				break;
			case PREVIEW_TRACK_TRIP:
				// The join runs the other way from PREVIEW_MEDIA: each preview track pulls in the
				// preview media named by preview_track_media_guid, or nulls when none is live.
				queryBuilder.setTables("previewTracks"
						+ " LEFT OUTER JOIN previewMedia"
						+ " ON " + qualify("previewMedia", "preview_media_guid") + " = "
						+ qualify("previewTracks", "preview_track_media_guid")
						+ " AND " + qualify("previewMedia", "preview_media_deleted") + " = 0 "
				);
				queryBuilder.appendWhere(qualify("previewTracks", "preview_trip_guid") + " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2))
						+ " AND preview_track_deleted = 0 "
				);
				if (sortOrder == null) {
					sortOrder = qualify("previewTracks", "_id");
				}
				break;

			case PREVIEW_TRACK_POINT:
				queryBuilder.setTables("previewTrackpoints");
				if (sortOrder == null) {
					// Without a caller order, preview points are returned by preview_time rather
					// than _id, so they come back in time order.
					sortOrder = qualify("previewTrackpoints", "preview_time");
				}
				break;
			case PREVIEW_TRACK_POINT_TRACK:
				queryBuilder.setTables("previewTrackpoints");
				queryBuilder.appendWhere("preview_track_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				sortOrder = null;
				break;

			case PREVIEW_TRIP:
				// Each live preview trip gets its cover media's columns when that media exists and
				// is not deleted, otherwise nulls.
				queryBuilder.setTables("previewTrip"
						+ " LEFT OUTER JOIN previewMedia"
						+ " ON " + qualify("previewMedia", "preview_media_guid") + " = "
						+ qualify("previewTrip", "preview_media_guid")
						+ " AND " + qualify("previewMedia", "preview_media_deleted") + " = 0 "
				);
				queryBuilder.appendWhere("preview_trip_deleted = 0 ");
				if (sortOrder == null) {
					sortOrder = qualify("previewTrip", "_id");
				}
				break;

			case SEARCH:
				// search is an FTS3 virtual table. Each entry is left-joined to trip, tracks and
				// media on the same guid, so an entry gains columns from whichever table holds
				// that guid and nulls from the others.
				queryBuilder.setTables("search"
						+ " LEFT OUTER JOIN trip"
						+ " ON " + qualify("trip", "trip_guid") + " = "
						+ qualify("search", "search_guid")
						+ " LEFT OUTER JOIN tracks"
						+ " ON " + qualify("tracks", "track_guid") + " = "
						+ qualify("search", "search_guid")
						+ " LEFT OUTER JOIN media"
						+ " ON " + qualify("media", "media_guid") + " = "
						+ qualify("search", "search_guid")
				);
				if (sortOrder == null) {
					// Default order is search_order_by, then search_type_id to break ties between
					// entries with equal order values.
					sortOrder = qualify("search", "search_order_by")
							+ "," + qualify("search", "search_type_id");
				}
				break;
			case SEARCH_GUID:
				queryBuilder.setTables("search");
				queryBuilder.appendWhere("search_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				sortOrder = null;
				break;

			case SHARED_TRACK:
				queryBuilder.setTables("sharedTrack");
				if (sortOrder == null) {
					sortOrder = qualify("sharedTrack", "_id");
				}
				break;

			case SIMPLE_GEOFENCE:
				queryBuilder.setTables("simpleGeofence");
				if (sortOrder == null) {
					sortOrder = qualify("simpleGeofence", "_id");
				}
				break;
			case SIMPLE_GEOFENCE_TRIP_PERSON_GUID:
				queryBuilder.setTables("simpleGeofence");
				queryBuilder.appendWhere("trip_to_person_guid=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				sortOrder = null;
				break;

			case SYNC:
				queryBuilder.setTables("sync");
				if (sortOrder == null) {
					sortOrder = qualify("sync", "_id");
				}
				break;
			case SYNC_TABLE:
				queryBuilder.setTables("sync");
				// Example: sync/table/3 gives sync_table_id = '3'. SQLite applies the column's
				// INTEGER affinity to the quoted literal, so rows storing 3 match.
				queryBuilder.appendWhere("sync_table_id = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				sortOrder = null;
				break;

			case TRIP:
				queryBuilder.setTables("trip");
				if (sortOrder == null) {
					sortOrder = qualify("trip", "_id");
				}
				break;
			case TRIP_ID:
				queryBuilder.setTables("trip");
				queryBuilder.appendWhere("_id = " + uri.getPathSegments().get(1));
				sortOrder = null;
				break;
			case TRIP_LIST_USER_GUID:
				queryBuilder.setDistinct(true);
				// Lists live trips through their memberships. Joins add the membership type, the
				// trip owner (live persons only) and an optional localSync row for the same trip
				// and user. A derived table named media supplies trip-photo media columns per
				// membership. Memberships without such a photo keep null media columns, and
				// DISTINCT removes duplicate rows.
				queryBuilder.setTables("trip"
						+ " INNER JOIN tripToPerson"
						+ " ON " + qualify("trip", "trip_guid") + " = "
						+ qualify("tripToPerson", "trip_guid")
						+ " AND " + qualify("tripToPerson", "ttp_deleted") + " = 0"
						+ " INNER JOIN type"
						+ " ON " + qualify("tripToPerson", "type_id") + " = "
						+ qualify("type", "type_id")
						+ " INNER JOIN person"
						+ " ON " + qualify("trip", "owner_user_guid") + " = "
						+ qualify("person", "user_guid")
						+ " AND " + qualify("person", "person_deleted") + " = 0"
						+ " LEFT OUTER JOIN localSync"
						+ " ON " + qualify("localSync", "trip_guid") + " = "
						+ qualify("tripToPerson", "trip_guid")
						+ " AND " + qualify("localSync", "user_guid") + " = "
						+ qualify("tripToPerson", "user_guid")
						+ " AND " + qualify("localSync", "ls_deleted") + " = 0"
						+ " LEFT OUTER JOIN "
						+ " (SELECT " + qualify("mediaToTripPerson", "trip_to_person_guid")
						+ ", " + qualify("media", "path")
						+ ", " + qualify("media", "media_type_id")
						+ ", " + qualify("media", "media_palette_bg")
						+ ", " + qualify("media", "media_palette_text")
						+ ", " + qualify("media", "duration")
						+ ", " + qualify("media", "date_taken")
						+ ", " + qualify("media", "date_taken_time_zone")
						+ ", " + qualify("media", "media_updated_date")
						+ ", " + qualify("media", "media_guid")
						+ " FROM mediaToTripPerson"
						+ " INNER JOIN media"
						+ " ON " + qualify("media", "media_guid") + " = " + qualify("mediaToTripPerson", "media_guid")
						+ " AND " + qualify("media", "media_type_id") + " = " + AppConstants.ResourceType.TRIP_PHOTO.getValue()
						+ " AND " + qualify("media", "media_deleted") + " = 0 "
						+ " AND " + qualify("mediaToTripPerson", "mttp_deleted") + " = 0 "
						+ " AND " + qualify("media", "path") + " <> '' "
						+ " ORDER BY " + qualify("mediaToTripPerson", "mttp_entered_date") + " DESC"
						+ " ) media"
						+ " ON " + qualify("tripToPerson", "trip_to_person_guid") + " = "
						+ qualify("media", "trip_to_person_guid")
				);
				// Only the trip's own deleted flag is checked here. Membership, person, localSync
				// and media deletion are already handled inside the join conditions.
				queryBuilder.appendWhere(qualify("trip", "trip_deleted") + " = 0");
				if (sortOrder == null) {
					sortOrder = qualify("tripToPerson", "_id");
				}
				break;
			case TRIP_GUID:
				queryBuilder.setTables("trip");
				queryBuilder.appendWhere("trip_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				sortOrder = null;
				break;

			case TRIP_TO_PERSON:
				queryBuilder.setTables("tripToPerson");
				if (sortOrder == null) {
					sortOrder = qualify("tripToPerson", "_id");
				}
				break;
			case TRIP_TO_PERSON_ID:
				queryBuilder.setTables("tripToPerson");
				// Both the numeric id and a zero ttp_deleted are required, so soft-deleted
				// memberships are not returned by id.
				queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1) + " AND ttp_deleted = 0");
				sortOrder = null;
				break;
			case TRIP_TO_PERSON_GUID:
				queryBuilder.setTables("tripToPerson");
				queryBuilder.appendWhere("trip_to_person_guid=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				sortOrder = null;
				break;
			// No path value is read; every live membership is joined with its person and type. The
			// caller's selection, typically on trip_guid, picks the travellers of interest.
			case TRIP_TO_PERSON_TRAVELERS:
				queryBuilder.setTables("tripToPerson"
						+ " INNER JOIN person"
						+ " ON " + qualify("tripToPerson", "user_guid") + " = " + qualify("person", "user_guid")
						+ " INNER JOIN type"
						+ " ON " + qualify("tripToPerson", "type_id") + " = " + qualify("type", "type_id")
				);
				queryBuilder.appendWhere(qualify("tripToPerson", "ttp_deleted") + " = 0 ");
				if (sortOrder == null) {
					sortOrder = qualify("tripToPerson", "_id");
				}
				// DISTINCT is set after the tables but before the query runs, so it still applies.
				queryBuilder.setDistinct(true);
				break;
			case TRIP_TO_PERSON_USER_GUID:
				// Same joins and trip-photo subquery as TRIP_LIST_USER_GUID, without the localSync
				// join and without any deletion filter in the WHERE part.
				queryBuilder.setTables("trip"
						+ " INNER JOIN tripToPerson"
						+ " ON " + qualify("trip", "trip_guid") + " = "
						+ qualify("tripToPerson", "trip_guid")
						+ " INNER JOIN type"
						+ " ON " + qualify("tripToPerson", "type_id") + " = "
						+ qualify("type", "type_id")
						+ " INNER JOIN person"
						+ " ON " + qualify("trip", "owner_user_guid") + " = "
						+ qualify("person", "user_guid")
						+ " LEFT OUTER JOIN "
						+ " (SELECT " + qualify("mediaToTripPerson", "trip_to_person_guid")
						+ ", " + qualify("media", "path")
						+ ", " + qualify("media", "media_type_id")
						+ ", " + qualify("media", "media_palette_bg")
						+ ", " + qualify("media", "media_palette_text")
						+ ", " + qualify("media", "duration")
						+ ", " + qualify("media", "date_taken")
						+ ", " + qualify("media", "date_taken_time_zone")
						+ ", " + qualify("media", "media_updated_date")
						+ ", " + qualify("media", "media_guid")
						+ " FROM mediaToTripPerson"
						+ " INNER JOIN media"
						+ " ON " + qualify("media", "media_guid") + " = " + qualify("mediaToTripPerson", "media_guid")
						+ " AND " + qualify("media", "media_type_id") + " = " + AppConstants.ResourceType.TRIP_PHOTO.getValue()
						+ " AND " + qualify("media", "media_deleted") + " = 0 "
						+ " AND " + qualify("mediaToTripPerson", "mttp_deleted") + " = 0 "
						+ " AND " + qualify("media", "path") + " <> '' "
						+ " ORDER BY " + qualify("mediaToTripPerson", "mttp_entered_date") + " DESC"
						+ " )media"
						+ " ON " + qualify("tripToPerson", "trip_to_person_guid") + " = "
						+ qualify("media", "trip_to_person_guid")
				);
				if (sortOrder == null) {
					sortOrder = qualify("tripToPerson", "_id");
				}
				break;
			case TRIP_TO_PERSON_MEDIA_GUID:
				// The media guid from segment 2 is placed in the LEFT OUTER JOIN's ON clause, not
				// in WHERE. Every live membership of every live trip is therefore returned, and
				// the mediaToTripPerson columns are non-null only where that media is already
				// linked to the membership.
				queryBuilder.setTables("trip"
						+ " INNER JOIN tripToPerson"
						+ " ON " + qualify("trip", "trip_guid") + " = "
						+ qualify("tripToPerson", "trip_guid")
						+ " AND " + qualify("tripToPerson", "ttp_deleted") + " = 0"
						+ " INNER JOIN type"
						+ " ON " + qualify("tripToPerson", "type_id") + " = "
						+ qualify("type", "type_id")
						+ " INNER JOIN person"
						+ " ON " + qualify("tripToPerson", "user_guid") + " = "
						+ qualify("person", "user_guid")
						+ " LEFT OUTER JOIN mediaToTripPerson"
						+ " ON " + qualify("mediaToTripPerson", "trip_to_person_guid") + " = "
						+ qualify("tripToPerson", "trip_to_person_guid")
						+ " AND " + qualify("mediaToTripPerson", "mttp_deleted") + " = 0"
						+ " AND " + qualify("mediaToTripPerson", "media_guid") + " = "
						+ DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2))
				);
				// The membership deleted check repeats the one in the inner join's ON clause; the
				// result is the same either way.
				queryBuilder.appendWhere(qualify("trip", "trip_deleted") + " = 0  AND "
						+ qualify("tripToPerson", "ttp_deleted") + " = 0 "
				);
				if (sortOrder == null) {
					sortOrder = qualify("tripToPerson", "_id");
				}
				break;

			// Both types read the plain trackActivity table. TRACK_ACTIVITY_GROUP_BY differs only
			// in the second switch, where it is grouped by activity_id.
			case TRACK_ACTIVITY:
			case TRACK_ACTIVITY_GROUP_BY:
				queryBuilder.setTables("trackActivity");
				if (sortOrder == null) {
					sortOrder = qualify("trackActivity", "_id");
				}
				break;
			case TRACK_ACTIVITY_ID:
				queryBuilder.setTables("trackActivity");
				queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
				sortOrder = null;
				break;
			case TRACK_ACTIVITY_STATS_GROUP_BY:
				// Inner joins keep only activities whose track, membership and trip are all live.
				// The trip and track names are thus available for the grouping done in the second
				// switch.
				queryBuilder.setTables("trackActivity"
						+ " INNER JOIN tracks"
						+ " ON " + qualify("tracks", "track_guid") + " = "
						+ qualify("trackActivity", "track_guid")
						+ " AND " + qualify("tracks", "track_deleted") + " = 0 "
						+ " INNER JOIN tripToPerson"
						+ " ON " + qualify("tripToPerson", "trip_to_person_guid") + " = "
						+ qualify("tracks", "trip_to_person_guid")
						+ " AND "
						+ qualify("tripToPerson", "ttp_deleted")
						+ " = 0 "
						+ " INNER JOIN trip"
						+ " ON " + qualify("trip", "trip_guid") + " = "
						+ qualify("tripToPerson", "trip_guid")
						+ " AND " + qualify("trip", "trip_deleted") + " = 0 "
				);
				// The track guid comes from segment 2, and the trackActivity prefix is needed
				// because tracks also has a track_guid column.
				queryBuilder.appendWhere("ta_deleted = 0 "
						+ " AND trackActivity.track_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2))
				);
				if (sortOrder == null) {
					sortOrder = qualify("trackActivity", "_id");
				}
				break;

			// Only the table is set and sortOrder is cleared, so the caller's selection alone
			// decides which activities are returned.
			case TRACK_ACTIVITY_TRACK_ID:
				queryBuilder.setTables("trackActivity");
				sortOrder = null;
				break;
			case TRACK_ACTIVITY_TRACK_GROUP_BY:
				// Filtered by the membership's user guid from segment 2, and grouped per track in
				// the second switch, so aggregates come out one row per track of that user.
				queryBuilder.setTables("trackActivity"
						+ " INNER JOIN tracks"
						+ " ON " + qualify("tracks", "track_guid") + " = "
						+ qualify("trackActivity", "track_guid")
						+ " AND " + qualify("tracks", "track_deleted") + " = 0 "
						+ " INNER JOIN tripToPerson"
						+ " ON " + qualify("tripToPerson", "trip_to_person_guid") + " = "
						+ qualify("tracks", "trip_to_person_guid")
						+ " AND " + qualify("tripToPerson", "ttp_deleted") + " = 0 "
				);
				queryBuilder.appendWhere("ta_deleted = 0 "
						+ " AND tripToPerson.user_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2))
				);
				if (sortOrder == null) {
					sortOrder = qualify("trackActivity", "_id");
				}
				break;
			// Same joins as the user variant but with no path filter. The second switch groups by
			// activity_id, so aggregates span every live track the caller's selection admits.
			case TRACK_ACTIVITY_TRIP_GROUP_BY:
				queryBuilder.setTables("trackActivity"
						+ " INNER JOIN tracks"
						+ " ON " + qualify("tracks", "track_guid") + " = "
						+ qualify("trackActivity", "track_guid")
						+ " AND " + qualify("tracks", "track_deleted") + " = 0"
						+ " INNER JOIN tripToPerson"
						+ " ON " + qualify("tripToPerson", "trip_to_person_guid") + " = "
						+ qualify("tracks", "trip_to_person_guid")
						+ " AND " + qualify("tripToPerson", "ttp_deleted") + " = 0"
				);
				queryBuilder.appendWhere("ta_deleted = 0");
				if (sortOrder == null) {
					sortOrder = qualify("trackActivity", "_id");
				}
				break;

			case TRACKPOINTS:
				queryBuilder.setTables("trackpoints");
				if (sortOrder == null) {
					sortOrder = qualify("trackpoints", "_id");
				}
				break;
			case TRACKPOINTS_ID:
				queryBuilder.setTables("trackpoints");
				queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
				sortOrder = null;
				break;

			case TRACK_WEATHER:
				queryBuilder.setTables("trackWeather");
				if (sortOrder == null) {
					sortOrder = qualify("trackWeather", "_id");
				}
				break;
			case TRACK_WEATHER_GUID:
				queryBuilder.setTables("trackWeather");
				queryBuilder.appendWhere("track_weather_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				sortOrder = null;
				break;
			case TRACK_WEATHER_TRACK_GUID:
				queryBuilder.setTables("trackWeather");
				queryBuilder.appendWhere("track_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));
				sortOrder = null;
				break;

			case TRACKPOINTS_COUNT:
				// tracks is inner-joined with its membership and left-joined with trackpoints, so
				// a track with no points still yields a row. Grouping by track_guid and numpoints
				// in the second switch lets an aggregate projection count stored points per track.
				queryBuilder.setTables("tracks"
						+ " INNER JOIN tripToPerson"
						+ " ON " + qualify("tracks", "trip_to_person_guid") + " = "
						+ qualify("tripToPerson", "trip_to_person_guid")
						+ " LEFT OUTER JOIN trackpoints"
						+ " ON " + qualify("tracks", "track_guid") + " = "
						+ qualify("trackpoints", "track_guid")
				);
				sortOrder = null;
				break;
			case TRACKS:
				queryBuilder.setTables("tracks");
				if (sortOrder == null) {
					sortOrder = qualify("tracks", "_id");
				}
				break;
			case TRACKS_ID:
				// Each track row gains the columns of its linked media, or nulls when
				// track_media_guid names no media row.
				queryBuilder.setTables("tracks"
						+ " LEFT OUTER JOIN media"
						+ " ON " + qualify("tracks", "track_media_guid") + " = "
						+ qualify("media", "media_guid")
				);
				// The tracks prefix is required because media also has an _id column; a bare "_id"
				// would be ambiguous in this join.
				queryBuilder.appendWhere("tracks._id = " + uri.getPathSegments().get(1));
				sortOrder = null;
				break;
			case TRACKS_TRIP_GUID:
				// Returns live tracks of live memberships with their live owner from person and
				// optional live media. Memberships whose person is deleted drop out through the
				// inner join.
				queryBuilder.setTables("tracks"
						+ " INNER JOIN tripToPerson"
						+ " ON " + qualify("tracks", "trip_to_person_guid") + " = "
						+ qualify("tripToPerson", "trip_to_person_guid")
						+ " INNER JOIN person"
						+ " ON " + qualify("person", "user_guid") + " = "
						+ qualify("tripToPerson", "user_guid")
						+ " AND " + qualify("person", "person_deleted") + " = 0 "
						+ " LEFT OUTER JOIN media"
						+ " ON " + qualify("media", "media_guid") + " = "
						+ qualify("tracks", "track_media_guid")
						+ " AND " + qualify("media", "media_deleted") + " = 0"
				);
				queryBuilder.appendWhere("track_deleted = 0"
						+ " AND ttp_deleted = 0"
				);
				if (sortOrder == null) {
					sortOrder = qualify("tracks", "_id");
				}
				break;

			case TRACKS_TRIP_USER_GUID:
				// The user guid is compared on tripToPerson because tracks has no user_guid
				// column.
				queryBuilder.setTables("tracks"
						+ " INNER JOIN tripToPerson"
						+ " ON " + qualify("tracks", "trip_to_person_guid") + " = "
						+ qualify("tripToPerson", "trip_to_person_guid")
				);
				queryBuilder.appendWhere("tripToPerson.user_guid = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2))
						+ " AND track_deleted = 0"
						+ " AND ttp_deleted = 0"
				);
				// No default sort is set here, so a null caller order leaves row order to SQLite.
				break;

			case TRACKS_USER_GUID:
				// Joins each live track to its live membership and its trip. The trip's deleted
				// flag is not checked, so tracks of deleted trips can appear unless the caller's
				// selection excludes them.
				queryBuilder.setTables("tracks"
						+ " INNER JOIN tripToPerson"
						+ " ON " + qualify("tracks", "trip_to_person_guid") + " = "
						+ qualify("tripToPerson", "trip_to_person_guid")
						+ " INNER JOIN trip"
						+ " ON " + qualify("tripToPerson", "trip_guid") + " = "
						+ qualify("trip", "trip_guid")
				);
				queryBuilder.appendWhere("track_deleted = 0"
						+ " AND ttp_deleted = 0"
				);
				if (sortOrder == null) {
					sortOrder = qualify("tracks", "_id");
				}
				break;

			case TYPE:
				queryBuilder.setTables("type");
				if (sortOrder == null) {
					sortOrder = qualify("type", "order_by");
				}
				break;
			// Example: type/category/2 yields "category_id=2" and rows ordered by order_by. With
			// the seeded types, that is the trip media types from Photos (order 1) to Audio note
			// (order 7).
			case TYPE_CATEGORY_ID:
				queryBuilder.setTables("type");
				queryBuilder.appendWhere("category_id=" + uri.getPathSegments().get(2));
				if (sortOrder == null) {
					sortOrder = qualify("type", "order_by");
				}
				break;

			case WAYPOINTS:
				queryBuilder.setTables("waypoints");
				if (sortOrder == null) {
					sortOrder = qualify("waypoints", "_id");
				}
				break;
			case WAYPOINTS_ID:
				queryBuilder.setTables("waypoints");
				queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
				sortOrder = null;
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}

		// The URI is matched a second time to choose GROUP BY; the HAVING argument is null in
		// every branch.
		Cursor cursor = null;
		switch (getUriType(uri)) {
			case MEDIA_LIST_USER_GUID:
				cursor = queryBuilder.query(database, projection, selection,
						selectionArgs, null, null, sortOrder
				);
				break;
			case MEDIA_TO_TRIP_PERSON_GROUP_BY:
				// One row per media type id and type name; projected columns that are neither
				// grouped nor aggregated take values from an arbitrary row of each group in
				// SQLite.
				cursor = queryBuilder.query(database, projection, selection,
						selectionArgs, "media.media_type_id, type.type_name", null, sortOrder
				);
				break;
			case TRACK_ACTIVITY_GROUP_BY:
			case TRACK_ACTIVITY_TRIP_GROUP_BY:
				cursor = queryBuilder.query(database, projection, selection,
						selectionArgs, "trackActivity.activity_id", null, sortOrder
				);
				break;
			case TRACK_ACTIVITY_TRACK_GROUP_BY:
				cursor = queryBuilder.query(database, projection, selection,
						selectionArgs, "trackActivity.track_guid", null, sortOrder
				);
				break;
			case TRACK_ACTIVITY_STATS_GROUP_BY:
				// The last key turns start_time milliseconds into a UTC calendar day. For example,
				// start_time 86400000 becomes DATE(86400, 'unixepoch') = '1970-01-02', so
				// activities are grouped per day as well as per track, activity, trip name and
				// track name.
				cursor = queryBuilder.query(database, projection, selection,
						selectionArgs, "trackActivity.track_guid"
								+ ", " + "trackActivity.activity_id"
								+ ", " + "trip.trip_name"
								+ ", " + "tracks.name"
								+ ", " + "DATE(trackActivity.start_time / 1000, 'unixepoch') ",
						null, sortOrder
				);
				break;
			case TRACKPOINTS_COUNT:
				// Grouping by numpoints as well as track_guid keeps the stored count selectable
				// beside the aggregated trackpoint columns.
				cursor = queryBuilder.query(database, projection, selection,
						selectionArgs, "tracks.track_guid"
								+ ", " + "tracks.numpoints",
						null, sortOrder
				);
				break;
			default:
				cursor = queryBuilder.query(database, projection, selection,
						selectionArgs, null, null, sortOrder
				);
				break;
		}
		// Registers the cursor for the request URI, so a later notifyChange on that URI from
		// insert, update or delete tells loaders to requery.
		cursor.setNotificationUri(context.getContentResolver(), uri);
		return cursor;
	}

	/**
	 * Item URIs prepend their id or guid filter to the caller's selection; collection URIs use the
	 * selection as given. Types not listed, such as TRIP_GUID, throw IllegalArgumentException. The
	 * return value is the SQLite row count, or 0 on refusal or failure.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (!isAccessAllowed()) {
			return 0;
		}

		String tableName;
		String idSelection;
		// Example: media/5 with selection "media_deleted = 0" becomes "_id=5 AND (media_deleted =
		// 0)". The parentheses stop an OR in the caller's text from widening the id filter.
		switch (getUriType(uri)) {
			case EXIF:
				tableName = "exif";
				break;
			case EXIF_GUID:
				tableName = "exif";
				// EXIF_GUID reads segment 1, matching its exif/X pattern, and quotes the value
				// because guids are text.
				idSelection = "exif_guid=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
				if (!TextUtils.isEmpty(selection)) {
					selection = idSelection + " AND (" + selection + ")";
				} else {
					selection = idSelection;
				}
				break;

			case LOGIN:
				tableName = "login";
				break;
			case LOGIN_ID:
				tableName = "login";
				// login/N, like the other '#' patterns, admits only digits, so the id is
				// concatenated without quoting.
				idSelection = "_id=" + uri.getPathSegments().get(1);
				if (!TextUtils.isEmpty(selection)) {
					selection = idSelection + " AND (" + selection + ")";
				} else {
					selection = idSelection;
				}
				break;

			case LOCAL_SYNC:
				tableName = "localSync";
				break;

			case MEDIA:
				tableName = "media";
				break;
			case MEDIA_ID:
				tableName = "media";
				idSelection = "_id=" + uri.getPathSegments().get(1);
				if (!TextUtils.isEmpty(selection)) {
					selection = idSelection + " AND (" + selection + ")";
				} else {
					selection = idSelection;
				}
				break;

			case MEDIA_TO_TRIP_PERSON:
				tableName = "mediaToTripPerson";
				break;
			case MEDIA_TO_TRIP_PERSON_ID:
				tableName = "mediaToTripPerson";
				idSelection = "_id=" + uri.getPathSegments().get(1);
				if (!TextUtils.isEmpty(selection)) {
					selection = idSelection + " AND (" + selection + ")";
				} else {
					selection = idSelection;
				}
				break;

			case NOTIFICATION:
				tableName = "notification";
				break;
			case NOTIFICATION_ID:
				tableName = "notification";
				idSelection = "_id=" + uri.getPathSegments().get(1);
				if (!TextUtils.isEmpty(selection)) {
					selection = idSelection + " AND (" + selection + ")";
				} else {
					selection = idSelection;
				}
				break;

			case PERSON:
				tableName = "person";
				break;

			case PERSON_DEVICE:
				tableName = "personDevice";
				break;

			case PERSON_TO_PURCHASE:
				tableName = "personToPurchase";
				break;

			case PLACE:
				tableName = "place";
				break;

			case PREVIEW_MEDIA:
				tableName = "previewMedia";
				break;

			case PREVIEW_TRACK:
				tableName = "previewTracks";
				break;

			case PREVIEW_TRACK_POINT:
				tableName = "previewTrackpoints";
				break;

			case PREVIEW_TRIP:
				tableName = "previewTrip";
				break;

			case SHARED_TRACK:
				tableName = "sharedTrack";
				break;

			case SIMPLE_GEOFENCE:
				tableName = "simpleGeofence";
				break;

			case SEARCH:
				tableName = "search";
				break;

			case SYNC:
				tableName = "sync";
				break;

			case TRIP:
				tableName = "trip";
				break;
			case TRIP_ID:
				tableName = "trip";
				idSelection = "_id=" + uri.getPathSegments().get(1);
				if (!TextUtils.isEmpty(selection)) {
					selection = idSelection + " AND (" + selection + ")";
				} else {
					selection = idSelection;
				}
				break;

			case TRIP_TO_PERSON:
				tableName = "tripToPerson";
				break;
			case TRIP_TO_PERSON_ID:
				tableName = "tripToPerson";
				idSelection = "_id=" + uri.getPathSegments().get(1);
				if (!TextUtils.isEmpty(selection)) {
					selection = idSelection + " AND (" + selection + ")";
				} else {
					selection = idSelection;
				}
				break;

			case TRACK_ACTIVITY:
				tableName = "trackActivity";
				break;
			case TRACK_ACTIVITY_ID:
				tableName = "trackActivity";
				idSelection = "_id=" + uri.getPathSegments().get(1);
				if (!TextUtils.isEmpty(selection)) {
					selection = idSelection + " AND (" + selection + ")";
				} else {
					selection = idSelection;
				}
				break;

			case TRACKPOINTS:
				tableName = "trackpoints";
				break;
			case TRACKPOINTS_ID:
				tableName = "trackpoints";
				idSelection = "_id=" + uri.getPathSegments().get(1);
				if (!TextUtils.isEmpty(selection)) {
					selection = idSelection + " AND (" + selection + ")";
				} else {
					selection = idSelection;
				}
				break;

			case TRACK_WEATHER:
				tableName = "trackWeather";
				break;

			case TRACKS:
				tableName = "tracks";
				break;
			case TRACKS_ID:
				tableName = "tracks";
				idSelection = "_id=" + uri.getPathSegments().get(1);
				if (!TextUtils.isEmpty(selection)) {
					selection = idSelection + " AND (" + selection + ")";
				} else {
					selection = idSelection;
				}
				break;

			case WAYPOINTS:
				tableName = "waypoints";
				break;
			case WAYPOINTS_ID:
				tableName = "waypoints";
				idSelection = "_id=" + uri.getPathSegments().get(1);
				if (!TextUtils.isEmpty(selection)) {
					selection = idSelection + " AND (" + selection + ")";
				} else {
					selection = idSelection;
				}
				break;

			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}

		// rows stays 0 when update throws, because the assignment never completes.
		int rows = 0;
		try{
			// An exception is printed and swallowed, and without setTransactionSuccessful,
			// endTransaction rolls the change back.
			database.beginTransaction();
			rows = database.update(tableName, values, selection, selectionArgs);
			database.setTransactionSuccessful();
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

		// Observers are notified even if nothing changed; the third argument requests a network
		// sync as in delete.
		context.getContentResolver().notifyChange(uri, null, true);

		return rows;
	}

	/**
	 * Opens the file whose filesystem path is the URI's path, read-only whatever mode is
	 * requested. The finally block runs on success and on FileNotFoundException alike, so each
	 * call clears the cache's temp directory and revokes read grants on the URI.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try{
			File file = new File(uri.getPath());

			if (!file.exists()) {
				throw new FileNotFoundException(uri.getPath());
			}

			// The descriptor is opened before the finally block deletes temp files. POSIX keeps an
			// open file readable after unlinking, so a file served from cache/temp stays readable
			// through the returned descriptor.
			ParcelFileDescriptor parcel = ParcelFileDescriptor.open(file,
					ParcelFileDescriptor.MODE_READ_ONLY);

			return parcel;
		} finally {
			// The directory is resolved anew on each call under the provider's cache directory.
			File cacheDir = new File(context.getCacheDir(), "temp");
			// Only direct entries are removed; File.delete fails on a non-empty subdirectory,
			// which is then just logged.
			for (final File tempFile : cacheDir.isDirectory() ? cacheDir.listFiles() : new File[0]) {
				if (!tempFile.delete()) {
					Logger.debug("**> TravelerContentProvider", "file delete error");
				}
			}
			// Revokes temporary read grants on this URI, so a grant cannot be reused for a second
			// openFile after this one returns.
			context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}

	/**
	 * Produces a table-qualified column such as "trip.trip_guid", needed wherever joined tables
	 * share a column name like _id or user_guid.
	 */
	private static String qualify(String tableName, String columnName) {
		return tableName + "." + columnName;
	}

	/**
	 * Calls from inside the app's own process always pass. Calls from other processes pass only
	 * while the allow-access setting is on, and it defaults to true when unset.
	 */
	private boolean isAccessAllowed() {
		// Outside a binder transaction Binder.getCallingPid returns the current process id, so
		// local calls compare equal to Process.myPid.
		return Binder.getCallingPid() == Process.myPid()
				|| SettingsPrefs.getBooleanSetting(getContext(), R.string.allow_access_key, true);
	}

	/**
	 * Throws instead of returning a sentinel, so every switch on the result can rely on a real
	 * constant.
	 */
	private UriType getUriType(Uri uri) {
		int match = uriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		// Valid because every registered code is an ordinal of this same enum; values() returns a
		// new array on each call.
		return UriType.values()[match];
	}

	/**
	 * Only collection URIs can be inserted into; filtered or item URIs reach the default branch
	 * and throw, which insert and bulkInsert catch and log. The isBulk flag is not read by any
	 * branch.
	 */
	private Uri insertValues(Uri uri, UriType uriType, ContentValues values, boolean isBulk) {
		switch (uriType) {
			case EXIF:
				return insertExif(uri, values);
			case LOGIN:
				return insertLogin(uri, values);
			case LOCAL_SYNC:
				return insertLocalSync(uri, values);
			case MEDIA:
				return insertMedia(uri, values);
			case MEDIA_TO_TRIP_PERSON:
				return insertMediaToTripPerson(uri, values);
			case NOTIFICATION:
				return insertNotification(uri, values);
			case PERSON:
				return insertPerson(uri, values);
			case PERSON_DEVICE:
				return insertPersonDevice(uri, values);
			case PERSON_TO_PURCHASE:
				return insertPersonToPurchase(uri, values);
			case PLACE:
				return insertPlace(uri, values);
			case PREVIEW_MEDIA:
				return insertPreviewMedia(uri, values);
			case PREVIEW_TRACK:
				return insertPreviewTrack(uri, values);
			case PREVIEW_TRACK_POINT:
				return insertPreviewTrackpoint(uri, values);
			case PREVIEW_TRIP:
				return insertPreviewTrip(uri, values);
			case SEARCH:
				return insertSearch(uri, values);
			case SHARED_TRACK:
				return insertSharedTrack(uri, values);
			case SIMPLE_GEOFENCE:
				return insertSimpleGeofence(uri, values);
			case SYNC:
				return insertSync(uri, values);
			case TRACK_ACTIVITY:
				return insertTrackActivity(uri, values);
			case TRACKPOINTS:
				return insertTrackpoint(uri, values);
			case TRACK_WEATHER:
				return insertTrackWeather(uri, values);
			case TRACKS:
				return insertTracks(uri, values);
			case TRIP:
				return insertTrip(uri, values);
			case TRIP_TO_PERSON:
				return insertTripToPerson(uri, values);
			case WAYPOINTS:
				return insertWaypoint(uri, values);
			default:
				throw new IllegalArgumentException("Unknown url " + uri);
		}
	}

	/**
	 * Needs only a media_guid key; the value itself may be null. Passing "_id" as the null-column
	 * hack lets an otherwise empty row still be inserted.
	 */
	private Uri insertExif(Uri uri, ContentValues values) {
		if (!values.containsKey("media_guid")) {
			throw new IllegalArgumentException("MediaGuid is required.");
		}

		// SQLiteDatabase.insert returns -1 on failure instead of throwing, so the check below
		// converts that into an exception that rolls back the caller's transaction.
		long rowId = database.insert("exif", "_id", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		// The returned URI is the contract's base URI with the new row id appended. For example,
		// row 42 gives .../exif/42.
		Uri exifUri = ContentUris.appendId(ExifColumns.contentUri.buildUpon(), rowId).build();

		// Notifies the URI the caller used, not the new item URI built above.
		context.getContentResolver().notifyChange(uri, null, true);
		return exifUri;
	}

	/**
	 * Requires both keys to be present and, separately, a non-empty user_guid. A present but null
	 * or empty user_guid passes the first check and fails the second with SQLiteException.
	 */
	private Uri insertLogin(Uri uri, ContentValues values) {
		boolean hasUserGuid = values.containsKey("user_guid");
		boolean hasLoginGuid = values.containsKey("login_guid");

		// Missing keys raise IllegalArgumentException, while empty values raise SQLiteException;
		// insert and bulkInsert catch both alike.
		if (!hasUserGuid || !hasLoginGuid) {
			throw new IllegalArgumentException("UserGuid and LoginGuid values are required.");
		}

		// getAsString returns null for a null value, and TextUtils.isEmpty treats null and "" the
		// same.
		String targetValue = values.getAsString("user_guid");
		if (TextUtils.isEmpty(targetValue)) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}

		long rowId = database.insert("login", "_id", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		Uri loginUri = ContentUris.appendId(LoginColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return loginUri;
	}

	/**
	 * Three keys must be present, and local_sync_guid must be non-empty even though it is not
	 * among the required keys. Leaving it out yields null and fails the emptiness check.
	 */
	private Uri insertLocalSync(Uri uri, ContentValues values) {
		boolean hasTripGuid = values.containsKey("trip_guid");
		boolean hasUserGuid = values.containsKey("user_guid");
		boolean hasPersonDeviceGuid = values.containsKey("person_device_guid");

		if (!hasTripGuid || !hasUserGuid || !hasPersonDeviceGuid) {
			throw new IllegalArgumentException("TripGuid, UserGuid and PersonDeviceGuid values are required.");
		}

		// local_sync_guid is the key that LOCAL_SYNC_GUID lookups filter on.
		String targetValue = values.getAsString("local_sync_guid");
		if (TextUtils.isEmpty(targetValue)) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}

		long rowId = database.insert("localSync", "_id", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		Uri localSyncUri = ContentUris.appendId(LocalSyncColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return localSyncUri;
	}

	/**
	 * Requires the guid, type id, owner and title keys, and a non-empty media_guid. Other media
	 * columns may be missing and stay null.
	 */
	private Uri insertMedia(Uri uri, ContentValues values) {
		boolean hasMediaGuid = values.containsKey("media_guid");
		boolean hasMediaTypeId = values.containsKey("media_type_id");
		boolean hasOwnerUserGuid = values.containsKey("owner_user_guid");
		boolean hasMediaTitle = values.containsKey("media_title");

		if (!hasMediaGuid || !hasMediaTypeId || !hasOwnerUserGuid || !hasMediaTitle) {
			throw new IllegalArgumentException("MediaGuid, MediaTypeID, OwnerUserGuid and MediaTitle values are required.");
		}

		// media_guid is the value that joins elsewhere in query match against, so it is checked
		// for emptiness, not just presence.
		String targetValue = values.getAsString("media_guid");
		if (TextUtils.isEmpty(targetValue)) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}

		long rowId = database.insert("media", "_id", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		Uri mediaUri = ContentUris.appendId(MediaColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return mediaUri;
	}

	/**
	 * A link row needs a membership guid, media guid and type id, and the membership guid must be
	 * non-empty.
	 */
	private Uri insertMediaToTripPerson(Uri uri, ContentValues values) {
		boolean hasTripToPersonGuid = values.containsKey("trip_to_person_guid");
		boolean hasMediaGuid = values.containsKey("media_guid");
		boolean hasTypeId = values.containsKey("type_id");

		if (!hasTripToPersonGuid || !hasMediaGuid || !hasTypeId) {
			throw new IllegalArgumentException("TripToPersonGuid, MediaGuid, and TypeID values are required.");
		}

		String targetValue = values.getAsString("trip_to_person_guid");
		if (TextUtils.isEmpty(targetValue)) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}

		long rowId = database.insert("mediaToTripPerson", "_id", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		Uri mediaToTripPersonUri = ContentUris.appendId(MediaToTripPersonColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return mediaToTripPersonUri;
	}

	/**
	 * Requires notification, user and trip guid keys, and a non-empty notification_guid.
	 */
	private Uri insertNotification(Uri uri, ContentValues values) {
		boolean hasNotificationGuid = values.containsKey("notification_guid");
		boolean hasTripGuid = values.containsKey("trip_guid");
		boolean hasUserGuid = values.containsKey("user_guid");


		if (!hasNotificationGuid || !hasUserGuid || !hasTripGuid) {
			throw new IllegalArgumentException("NotificationGuid, UserGuid and TripGuid values are required.");
		}

		String targetValue = values.getAsString("notification_guid");
		if (TextUtils.isEmpty(targetValue)) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}

		long rowId = database.insert("notification", "_id", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		Uri notificationUri = ContentUris.appendId(NotificationColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return notificationUri;
	}

	/**
	 * Only a non-empty user_guid is required; every other person column is optional.
	 */
	private Uri insertPerson(Uri uri, ContentValues values) {
		String targetValue = values.getAsString("user_guid");
		if (TextUtils.isEmpty(targetValue)) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}

		long rowId = database.insert("person", "_id", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		Uri personUri = ContentUris.appendId(PersonColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return personUri;
	}

	/**
	 * Same rule as insertPerson: a device row must carry a non-empty user_guid.
	 */
	private Uri insertPersonDevice(Uri uri, ContentValues values) {
		String targetValue = values.getAsString("user_guid");
		if (TextUtils.isEmpty(targetValue)) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}

		long rowId = database.insert("personDevice", "_id", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		Uri personDeviceUri = ContentUris.appendId(PersonDeviceColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return personDeviceUri;
	}

	/**
	 * A purchase row must carry a non-empty person_to_purchase_guid; other columns are optional.
	 */
	private Uri insertPersonToPurchase(Uri uri, ContentValues values) {
		String targetValue = values.getAsString("person_to_purchase_guid");
		if (TextUtils.isEmpty(targetValue)) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}

		long rowId = database.insert("personToPurchase", "_id", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		Uri personToPurchaseUri = ContentUris.appendId(PersonToPurchaseColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return personToPurchaseUri;
	}

	/**
	 * No validation at all, so empty values insert a row of nulls through the "_id" null-column
	 * hack.
	 */
	private Uri insertPlace(Uri uri, ContentValues values) {
		long rowId = database.insert("place", "_id", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		Uri placeUri = ContentUris.appendId(PlaceColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return placeUri;
	}

	private Uri insertPreviewMedia(Uri uri, ContentValues values) {
		long rowId = database.insert("previewMedia", "_id", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		Uri previewMediaUri = ContentUris.appendId(PreviewMediaColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return previewMediaUri;
	}

	private Uri insertPreviewTrack(Uri uri, ContentValues values) {
		long rowId = database.insert("previewTracks", "_id", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		Uri previewTrackUri = ContentUris.appendId(PreviewTracksColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return previewTrackUri;
	}

	private Uri insertPreviewTrackpoint(Uri uri, ContentValues values) {
		long rowId = database.insert("previewTrackpoints", "_id", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		Uri previewTrackpointUri = ContentUris.appendId(PreviewTrackpointsColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return previewTrackpointUri;
	}

	private Uri insertPreviewTrip(Uri uri, ContentValues values) {
		long rowId = database.insert("previewTrip", "_id", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		Uri previewTripUri = ContentUris.appendId(PreviewTripColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return previewTripUri;
	}

	/**
	 * search_type_id is converted with getAsString, so an Integer 3 becomes "3" and passes the
	 * emptiness check.
	 */
	private Uri insertSearch(Uri uri, ContentValues values) {
		String targetValue = values.getAsString("search_type_id");
		if (TextUtils.isEmpty(targetValue)) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}

		// The FTS3 table has no _id column, so search_guid serves as the null-column hack. The
		// returned id is the entry's rowid.
		long rowId = database.insert("search", "search_guid", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		Uri searchUri = ContentUris.appendId(SearchColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return searchUri;
	}

	private Uri insertSharedTrack(Uri uri, ContentValues values) {
		long rowId = database.insert("sharedTrack", "_id", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		Uri sharedTrackUri = ContentUris.appendId(SharedTrackColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return sharedTrackUri;
	}

	private Uri insertSimpleGeofence(Uri uri, ContentValues values) {
		long rowId = database.insert("simpleGeofence", "_id", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		Uri simpleGeofenceUri = ContentUris.appendId(SimpleGeofenceColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return simpleGeofenceUri;
	}

	/**
	 * A sync row needs sync_date and sync_table_id present; their values are not checked.
	 */
	private Uri insertSync(Uri uri, ContentValues values) {
		boolean hasSyncDate = values.containsKey("sync_date");
		boolean hasSyncTableId = values.containsKey("sync_table_id");

		if (!hasSyncDate || !hasSyncTableId) {
			throw new IllegalArgumentException("SyncDate and SyncTableId are required.");
		}

		long rowId = database.insert("sync", "_id", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		Uri syncUri = ContentUris.appendId(SyncColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return syncUri;
	}

	/**
	 * A trackpoint needs latitude, longitude and time keys before it is inserted.
	 */
	private Uri insertTrackpoint(Uri uri, ContentValues values) {
		boolean hasLatitude = values.containsKey("latitude");
		boolean hasLongitude = values.containsKey("longitude");
		boolean hasTime = values.containsKey("time");

		if (!hasLatitude || !hasLongitude || !hasTime) {
			throw new IllegalArgumentException("Latitude, longitude, and time values are required.");
		}

		long rowId = database.insert("trackpoints", "_id", values);
		if (rowId < 0) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}
		Uri trackpointUri = ContentUris.appendId(TrackpointsColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return trackpointUri;
	}

	/**
	 * A weather row needs track_guid and track_time keys.
	 */
	private Uri insertTrackWeather(Uri uri, ContentValues values) {
		boolean hasTrackGuid = values.containsKey("track_guid");
		boolean hasTrackTime = values.containsKey("track_time");

		if (!hasTrackGuid || !hasTrackTime) {
			throw new IllegalArgumentException("Both trackGuid and trackTime values are required.");
		}

		long rowId = database.insert("trackWeather", "_id", values);
		// AUTOINCREMENT ids start at 1, so testing <= 0 here behaves like the < 0 test used by the
		// other helpers.
		if (rowId <= 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		Uri trackWeatherUri = ContentUris.appendId(TrackWeatherColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return trackWeatherUri;
	}

	/**
	 * A track row needs starttime and startid keys before insertion.
	 */
	private Uri insertTracks(Uri uri, ContentValues values) {
		boolean hasStartTime = values.containsKey("starttime");
		boolean hasStartId = values.containsKey("startid");

		if (!hasStartTime || !hasStartId) {
			throw new IllegalArgumentException("Both start time and start id values are required.");
		}

		long rowId = database.insert("tracks", "_id", values);
		if (rowId <= 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		Uri tracksUri = ContentUris.appendId(TracksColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return tracksUri;
	}

	/**
	 * An activity row needs track_guid and activity_id keys before insertion.
	 */
	private Uri insertTrackActivity(Uri uri, ContentValues values) {
		boolean hasTrackGuid = values.containsKey("track_guid");
		boolean hasActivityId = values.containsKey("activity_id");

		if (!hasTrackGuid || !hasActivityId) {
			throw new IllegalArgumentException("Both track id and activity id values are required.");
		}

		long rowId = database.insert("trackActivity", "_id", values);
		if (rowId <= 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		Uri trackActivityUri = ContentUris.appendId(TrackActivityColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return trackActivityUri;
	}

	/**
	 * Four keys must be present and trip_guid must be non-empty, because the trip queries join on
	 * that guid.
	 */
	private Uri insertTrip(Uri uri, ContentValues values) {
		boolean hasTripGuid = values.containsKey("trip_guid");
		boolean hasTripName = values.containsKey("trip_name");
		boolean hasTripDesc = values.containsKey("trip_desc");
		boolean hasOwnerUserGuid = values.containsKey("owner_user_guid");

		if (!hasTripGuid || !hasTripName || !hasTripDesc || !hasOwnerUserGuid) {
			throw new IllegalArgumentException("TripGuid, TripName, TripDesc and hasOwnerUserGuid values are required.");
		}

		String targetValue = values.getAsString("trip_guid");
		if (TextUtils.isEmpty(targetValue)) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}

		long rowId = database.insert("trip", "_id", values);
		if (rowId <= 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		Uri tripUri = ContentUris.appendId(TripColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return tripUri;
	}

	/**
	 * Requires trip_guid, user_guid and type_id keys, and a non-empty trip_to_person_guid even
	 * though that key is not in the presence check.
	 */
	private Uri insertTripToPerson(Uri uri, ContentValues values) {
		boolean hasTripGuid = values.containsKey("trip_guid");
		boolean hasUserGuid = values.containsKey("user_guid");
		boolean hasTypeId = values.containsKey("type_id");

		if (!hasTripGuid || !hasUserGuid || !hasTypeId) {
			throw new IllegalArgumentException("TripGuid, PersonGuid, and TypeID values are required.");
		}

		// trip_to_person_guid is what tracks, mediaToTripPerson and simpleGeofence rows use to
		// point back to this membership.
		String targetValue = values.getAsString("trip_to_person_guid");
		if (TextUtils.isEmpty(targetValue)) {
			throw new SQLiteException("Failed to insert row into " + uri);
		}

		long rowId = database.insert("tripToPerson", "_id", values);
		if (rowId <= 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		Uri tripToPersonUri = ContentUris.appendId(TripToPersonColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return tripToPersonUri;
	}

	/**
	 * No validation: empty values produce a row of nulls, and only a non-positive row id is
	 * treated as failure.
	 */
	private Uri insertWaypoint(Uri uri, ContentValues values) {
		long rowId = database.insert("waypoints", "_id", values);
		if (rowId <= 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		Uri waypointUri = ContentUris.appendId(WaypointsColumns.contentUri.buildUpon(), rowId).build();

		context.getContentResolver().notifyChange(uri, null, true);
		return waypointUri;
	}

	/** Runs the statement and returns true if it failed. */
	public static boolean tryExecSql(String sql) {
		// Uses the static handle from onCreate. Before it is opened, database is null, so the call
		// throws inside the other overload's try and reports failure.
		return tryExecSql(database, sql);
	}

	/** Runs the statement and returns true if it failed. */
	public static boolean tryExecSql(SQLiteDatabase db, String sql) {
		// Starts as "failed", and is cleared only once execSQL returns without throwing.
		boolean result = true;
		try {
			// Any exception, including SQL errors and a null db, is swallowed. This lets
			// migrations repeat ALTER or CREATE statements that may already have been applied.
			db.execSQL(sql);
			result = false;
		} catch (Exception ex) {
		}
		return result;
	}


	/**
	 * Names the database file and its schema version. onCreate builds the current schema directly,
	 * and onUpgrade brings older files forward block by block. SQLiteOpenHelper runs both inside a
	 * transaction when the database is opened.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Held so onUpgrade can read and write preferences and settings while migrating.
		 */
		private Context context;

		DatabaseHelper(Context c) {
			// Version 133 is what getWritableDatabase compares with the stored version. Raising it
			// makes onUpgrade run with the old value, so each schema change needs both a matching
			// block in onUpgrade and the new column in onCreate.
			super(c, "traveler.db", null, 133);
			this.context = c;
		}

		/**
		 * Runs only for a brand-new file, so the final schema is created directly and none of the
		 * upgrade blocks apply. The FTS3 search table has no IF NOT EXISTS, which is safe only
		 * because this runs once. The type table is seeded last.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Logger.debug("******> onCreate", "here");

			// Build TABLE_EXIF table
			db.execSQL("CREATE TABLE IF NOT EXISTS exif (_id INTEGER PRIMARY KEY AUTOINCREMENT, exif_guid TEXT,date_time INTEGER,elevation INTEGER,gps_location_provider TEXT,exif_latitude INTEGER,exif_longitude INTEGER,media_guid TEXT,camera_make TEXT,camera_model TEXT,exif_height INTEGER,exif_width INTEGER,orientation INTEGER,exif_upload_to_sql INTEGER, exif_deleted INTEGER, exif_entered_date INTEGER, exif_updated_date INTEGER );");


			// Build TABLE_LOGIN table
			db.execSQL("CREATE TABLE IF NOT EXISTS login (_id INTEGER PRIMARY KEY AUTOINCREMENT, login_guid TEXT,user_guid TEXT,gcm_reg_id TEXT );");


			// Build TABLE_LOCAL_SYNC table
			db.execSQL("CREATE TABLE IF NOT EXISTS localSync (_id INTEGER PRIMARY KEY AUTOINCREMENT, local_sync_guid TEXT,person_device_guid TEXT,trip_guid TEXT,user_guid TEXT,local_sync_enabled INTEGER, ls_deleted INTEGER, ls_upload_to_sql INTEGER, ls_entered_date INTEGER, ls_updated_date INTEGER );");


			// Build TABLE_MEDIA table
			db.execSQL("CREATE TABLE IF NOT EXISTS media (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_guid TEXT,media_type_id INTEGER, owner_user_guid TEXT,media_title TEXT,media_desc TEXT,latitude INTEGER,longitude INTEGER,date_taken INTEGER, date_taken_time_zone INTEGER, path TEXT,thumbnail_path TEXT,placename TEXT,track_guid TEXT,save_history INTEGER, related_media_guid TEXT,media_palette_bg INTEGER, media_palette_text INTEGER, duration INTEGER, file_size INTEGER, thumbnail_file_size INTEGER, media_upload_to_sql INTEGER, media_deleted INTEGER, media_entered_date INTEGER, media_updated_date INTEGER );");


			// Build TABLE_MEDIA_TO_TRIP_PERSON table
			db.execSQL("CREATE TABLE IF NOT EXISTS mediaToTripPerson (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_to_trip_person_guid TEXT,trip_to_person_guid TEXT,media_guid TEXT,mttp_simple_geofence_guid TEXT,type_id INTEGER, share_with_public INTEGER, mttp_upload_to_sql INTEGER, mttp_deleted INTEGER, mttp_entered_date INTEGER, mttp_updated_date INTEGER );");


			// Build TABLE_NOTIFICATION table
			db.execSQL("CREATE TABLE IF NOT EXISTS notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, notification_guid TEXT,user_guid TEXT,notification_group_guid TEXT,notification_count TEXT,notification_type_id INTEGER, message_body TEXT,trip_guid TEXT,trip_to_person_guid TEXT,media_guid TEXT,media_type_id INTEGER, sent_date INTEGER, sent_date_time_zone INTEGER, read_date INTEGER, read_date_time_zone INTEGER, notification_upload_to_sql INTEGER, notification_deleted INTEGER, notification_entered_date INTEGER, notification_updated_date INTEGER );");


			// Build TABLE_PERSON table
			db.execSQL("CREATE TABLE IF NOT EXISTS person (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,email TEXT,first_name TEXT,last_name TEXT,user_guid TEXT,sync_user_guid TEXT,google_account_id TEXT,google_account_name TEXT,plus_profile_cover_url TEXT,plus_profile_id TEXT,plus_profile_image_url TEXT,is_bsu_user INTEGER, is_person_public INTEGER, person_upload_to_sql INTEGER, person_deleted INTEGER, person_entered_date INTEGER, person_updated_date INTEGER );");


			// Build TABLE_PERSON_DEVICE table
			db.execSQL("CREATE TABLE IF NOT EXISTS personDevice (_id INTEGER PRIMARY KEY AUTOINCREMENT, person_device_guid TEXT,user_guid TEXT,model_name TEXT,serial_number TEXT,storage_location TEXT, pd_upload_to_sql INTEGER, pd_deleted INTEGER, pd_entered_date INTEGER, pd_updated_date INTEGER );");


			// Build TABLE_PERSON_TO_PURCHASE table
			db.execSQL("CREATE TABLE IF NOT EXISTS personToPurchase (_id INTEGER PRIMARY KEY AUTOINCREMENT, person_to_purchase_guid TEXT,user_guid TEXT,item_guid TEXT,order_id TEXT,status_id INTEGER, purchase_token TEXT,sku_guid TEXT,sync_user_guid TEXT,ptp_upload_to_sql INTEGER, ptp_deleted INTEGER, ptp_entered_date INTEGER, ptp_updated_date INTEGER );");


			// Build TABLE_PLACE table
			db.execSQL("CREATE TABLE IF NOT EXISTS place (_id INTEGER PRIMARY KEY AUTOINCREMENT, place_id TEXT,address TEXT,icon TEXT,latitude INTEGER,longitude INTEGER,name TEXT,phone TEXT,photo_url TEXT,reference TEXT,photo_reference TEXT,place_simple_geofence_guid TEXT,vicinity TEXT,website TEXT,base_latitude INTEGER, base_longitude INTEGER );");


			// Build TABLE_SEARCH virtual table
			db.execSQL("CREATE VIRTUAL TABLE search USING fts3 (search_guid, search_name, search_desc, search_order_by, search_type_id, tokenize=porter)");


			// Build TABLE_SHARED_TRACK table
			db.execSQL("CREATE TABLE IF NOT EXISTS sharedTrack (_id INTEGER PRIMARY KEY AUTOINCREMENT, shared_track_guid TEXT,track_guid TEXT,trip_to_person_guid TEXT,st_upload_to_sql INTEGER, st_deleted INTEGER, st_entered_date INTEGER, st_updated_date INTEGER );");


			// Build TABLE_SIMPLE_GEOFENCE table
			db.execSQL("CREATE TABLE IF NOT EXISTS simpleGeofence (_id INTEGER PRIMARY KEY AUTOINCREMENT, simple_geofence_guid TEXT,latitude INTEGER,longitude INTEGER,name TEXT,radius INTEGER,trip_to_person_guid TEXT,place_reference TEXT,expiration_duration INTEGER,transition_type INTEGER, type_id INTEGER, sg_upload_to_sql INTEGER, sg_deleted INTEGER, sg_entered_date INTEGER, sg_updated_date INTEGER );");


			// Build TABLE_SYNC table
			db.execSQL("CREATE TABLE IF NOT EXISTS sync (_id INTEGER PRIMARY KEY AUTOINCREMENT, sync_table_id INTEGER,count INTEGER,sync_date INTEGER, user_guid TEXT );");


			// Build TABLE_TRACK_ACTIVITY table
			db.execSQL("CREATE TABLE IF NOT EXISTS trackActivity (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_activity_guid TEXT,activity_id INTEGER,confidence INTEGER,distance FLOAT,track_guid TEXT,start_time INTEGER,start_time_time_zone INTEGER,end_time INTEGER, end_time_time_zone INTEGER, steps LONG,sync_to_fit INTEGER,ta_upload_to_sql INTEGER, ta_deleted INTEGER, ta_entered_date INTEGER, ta_updated_date INTEGER );");


			// Build TABLE_TRACKPOINTS table
			db.execSQL("CREATE TABLE IF NOT EXISTS trackpoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_points_guid TEXT,track_guid TEXT,trackid INTEGER, longitude INTEGER, latitude INTEGER, time INTEGER, time_zone INTEGER, elevation FLOAT, accuracy FLOAT, speed FLOAT, bearing FLOAT, sensor BLOB, trackpoints_updated_date INTEGER, trackpoints_upload_to_sql INTEGER, trackpoints_deleted INTEGER );");


			// Build TABLE_TRACK_WEATHER table
			db.execSQL("CREATE TABLE IF NOT EXISTS trackWeather (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_weather_guid TEXT,track_guid TEXT,track_time INTEGER,track_time_time_zone TEXT,weather_time INTEGER,weather_time_time_zone TEXT,icon TEXT,summary TEXT,humidity INTEGER,temperature INTEGER,apparent_temperature INTEGER,precip_type TEXT, wind_bearing INTEGER,visibility INTEGER,wind_speed INTEGER,cloud_cover INTEGER,hourly_icon TEXT,hourly_summary TEXT,tw_upload_to_sql INTEGER, tw_deleted INTEGER, tw_entered_date INTEGER, tw_updated_date INTEGER );");


			// Build TABLE_TRACKS table
			db.execSQL("CREATE TABLE IF NOT EXISTS tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_to_person_guid TEXT,track_guid TEXT,name TEXT,description TEXT,category TEXT,startid INTEGER, stopid INTEGER, starttime INTEGER, starttime_time_zone INTEGER, stoptime INTEGER, stoptime_time_zone INTEGER, numpoints INTEGER, totaldistance FLOAT, totaltime INTEGER, movingtime INTEGER, minlat INTEGER, maxlat INTEGER, minlon INTEGER, maxlon INTEGER, avgspeed FLOAT, avgmovingspeed FLOAT, maxspeed FLOAT, minelevation FLOAT, maxelevation FLOAT, elevationgain FLOAT, mingrade FLOAT, maxgrade FLOAT, track_steps INTEGER, track_sync_to_fit INTEGER, type_id INTEGER,track_media_guid TEXT, track_upload_to_sql INTEGER, track_deleted INTEGER, track_entered_date INTEGER, track_updated_date INTEGER );");


			// Build TABLE_TRIP table
			db.execSQL("CREATE TABLE IF NOT EXISTS trip (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_guid TEXT,trip_name TEXT,trip_desc TEXT,start_date INTEGER, start_date_time_zone INTEGER, end_date INTEGER, end_date_time_zone INTEGER, location TEXT,owner_user_guid TEXT,is_trip_public INTEGER, trip_upload_to_sql INTEGER, trip_deleted INTEGER, trip_entered_date INTEGER, trip_updated_date INTEGER );");


			// Build TABLE_TRIP_TO_PERSON table
			db.execSQL("CREATE TABLE IF NOT EXISTS tripToPerson (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_to_person_guid TEXT,trip_guid TEXT,user_guid TEXT,type_id INTEGER, trip_pass_start_date INTEGER, share_with_public INTEGER, ttp_upload_to_sql INTEGER, ttp_deleted INTEGER, ttp_entered_date INTEGER, ttp_updated_date INTEGER );");


			// Build TABLE_TYPE table
			db.execSQL("CREATE TABLE IF NOT EXISTS type (_id INTEGER PRIMARY KEY AUTOINCREMENT, category_id INTEGER, type_id INTEGER, type_name TEXT,order_by INTEGER );");


			// Build TABLE_WAYPOINTS table
			db.execSQL("CREATE TABLE IF NOT EXISTS waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,description TEXT,track_guid TEXT,media_guid TEXT,waypoint_guid TEXT,type INTEGER, length FLOAT, duration INTEGER, starttime INTEGER, startid INTEGER, stopid INTEGER, longitude INTEGER, latitude INTEGER, time INTEGER, elevation FLOAT, accuracy FLOAT, speed FLOAT, bearing FLOAT, totaldistance FLOAT, totaltime INTEGER, movingtime INTEGER, avgspeed FLOAT, avgmovingspeed FLOAT, maxspeed FLOAT, minelevation FLOAT, maxelevation FLOAT, elevationgain FLOAT, mingrade FLOAT, maxgrade FLOAT, waypoint_updated_date INTEGER, waypoint_upload_to_sql INTEGER, waypoint_deleted INTEGER);");


			// Build TABLE_PREVIEW_MEDIA table
			db.execSQL("CREATE TABLE IF NOT EXISTS previewMedia (_id INTEGER PRIMARY KEY AUTOINCREMENT, preview_media_guid TEXT,preview_trip_guid TEXT,preview_track_guid TEXT,preview_media_type_id INTEGER, preview_media_title TEXT,preview_media_desc TEXT,preview_latitude INTEGER,preview_longitude INTEGER,preview_date_taken INTEGER, preview_palette_background TEXT,preview_palette_text TEXT,preview_path TEXT,preview_placename TEXT,preview_media_deleted INTEGER, preview_media_entered_date INTEGER, preview_media_updated_date INTEGER );");


			// Build TABLE_PREVIEW_TRACKPOINTS table
			db.execSQL("CREATE TABLE IF NOT EXISTS previewTrackpoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, preview_track_points_guid TEXT,preview_track_guid TEXT,preview_longitude INTEGER, preview_latitude INTEGER, preview_time INTEGER, preview_trackpoints_updated_date INTEGER, preview_trackpoints_deleted INTEGER );");


			// Build TABLE_PREVIEW_TRACKS table
			db.execSQL("CREATE TABLE IF NOT EXISTS previewTracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, preview_track_guid TEXT,preview_trip_guid TEXT,preview_name TEXT,preview_description TEXT,preview_minlat INTEGER, preview_maxlat INTEGER, preview_minlon INTEGER, preview_maxlon INTEGER, preview_track_media_guid TEXT, preview_track_deleted INTEGER, preview_track_entered_date INTEGER, preview_track_updated_date INTEGER );");


			// Build TABLE_PREVIEW_TRIP table
			db.execSQL("CREATE TABLE IF NOT EXISTS previewTrip (_id INTEGER PRIMARY KEY AUTOINCREMENT, preview_trip_guid TEXT,preview_media_guid TEXT,preview_trip_name TEXT,preview_trip_desc TEXT,preview_start_date LONG, preview_end_date LONG, preview_location TEXT,preview_trip_deleted INTEGER, preview_trip_entered_date INTEGER, preview_trip_updated_date INTEGER );");


			// Build default type table
			insertTypes(db);
		}

		/**
		 * Each block runs when the stored version is below its threshold, so blocks accumulate.
		 * For example, oldVersion 120 runs the blocks for 122, 124, 126, 127, 128, 129, 132 and
		 * 133 in order. Most statements go through tryExecSql, so an ALTER adding a column that
		 * already exists fails silently and the migration continues.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.debug("***> Database upgrade", "old version: " + oldVersion + ", new version: " + newVersion);

			// Every upgrade empties the type table and reseeds it from insertTypes, so the stored
			// type list tracks the code whatever the previous version was.
			tryExecSql(db, "delete from type");
			insertTypes(db);

			// Columns added here also appear in onCreate's CREATE TABLE, so fresh and upgraded
			// databases end with the same columns.
			if (oldVersion < 33) {
				tryExecSql(db, "ALTER TABLE media ADD save_history INTEGER");
			}

			if (oldVersion < 36) {
				tryExecSql(db, "ALTER TABLE person ADD google_account_id TEXT");
			}

			if (oldVersion < 56) {
				tryExecSql(db, "ALTER TABLE person ADD sync_user_guid TEXT");
			}

			// This block adds columns to several tables and recreates simpleGeofence and
			// sharedTrack from scratch, discarding their existing rows. It then moves path-photo
			// media to a new type. google_account_id is added again here; on databases that
			// already have it, the ALTER fails quietly.
			if (oldVersion < 74) {
				tryExecSql(db, "ALTER TABLE mediaToTripPerson ADD share_with_public INTEGER");
				tryExecSql(db, "ALTER TABLE mediaToTripPerson ADD mttp_simple_geofence_guid TEXT");

				tryExecSql(db, "ALTER TABLE notification ADD notification_type_id INTEGER");

				tryExecSql(db, "ALTER TABLE person ADD google_account_id TEXT");

				// Build TABLE_PLACE table
				tryExecSql(db, "CREATE TABLE IF NOT EXISTS place (_id INTEGER PRIMARY KEY AUTOINCREMENT, place_id TEXT,address TEXT,icon TEXT,latitude INTEGER,longitude INTEGER,name TEXT,phone TEXT,photo_url TEXT,reference TEXT,photo_reference TEXT,place_simple_geofence_guid TEXT,vicinity TEXT,website TEXT,base_latitude INTEGER, base_longitude INTEGER );");


				// Build TABLE_SIMPLE_GEOFENCE table
				tryExecSql(db, "drop table IF EXISTS simpleGeofence");
				tryExecSql(db, "CREATE TABLE IF NOT EXISTS simpleGeofence (_id INTEGER PRIMARY KEY AUTOINCREMENT, simple_geofence_guid TEXT,latitude INTEGER,longitude INTEGER,name TEXT,radius INTEGER,trip_to_person_guid TEXT,place_reference TEXT,expiration_duration INTEGER,transition_type INTEGER, type_id INTEGER, sg_upload_to_sql INTEGER, sg_deleted INTEGER, sg_entered_date INTEGER, sg_updated_date INTEGER );");


				// Build TABLE_SHARED_TRACK table
				tryExecSql(db, "drop table IF EXISTS sharedTrack");
				tryExecSql(db, "CREATE TABLE IF NOT EXISTS sharedTrack (_id INTEGER PRIMARY KEY AUTOINCREMENT, shared_track_guid TEXT,track_guid TEXT,trip_to_person_guid TEXT,st_upload_to_sql INTEGER, st_deleted INTEGER, st_entered_date INTEGER, st_updated_date INTEGER );");

				// Add track media guid and type id to tracks and update media type ids
				tryExecSql(db, "ALTER TABLE tracks ADD track_media_guid TEXT");
				tryExecSql(db, "ALTER TABLE tracks ADD type_id INTEGER");

				// Tracks that had no type before the column existed receive the OWNER resource
				// type value.
				tryExecSql(db, "update tracks set type_id = " + AppConstants.ResourceType.OWNER.getValue() + " where type_id is null");
				// This must run before the next statement: it copies each track's type-9 media
				// guid into track_media_guid. Once the media type changes to 8, the subquery would
				// find nothing. Tracks with no such media get NULL.
				tryExecSql(db, "update tracks set track_media_guid = (select media_guid from media where media_type_id = 9 and media.track_guid = tracks.track_guid)");

				// After the copy above, the former type-9 media rows become type 8, matching the
				// rest of their group.
				tryExecSql(db, "update media set media_type_id = 8 where media_type_id = 9");
				// replace changes every occurrence in the path; for example "x/resources/a.jpg"
				// becomes "x/photos/a.jpg". The WHERE clause limits it to type 8, which now
				// includes the rows just converted.
				tryExecSql(db, "update media set path = replace(path, 'resources', 'photos') where media_type_id = 8");
			}

			// CREATE IF NOT EXISTS makes this a no-op if the table already exists.
			if (oldVersion < 77) {
				// Build TABLE_SYNC table
				tryExecSql(db, "CREATE TABLE IF NOT EXISTS sync (_id INTEGER PRIMARY KEY AUTOINCREMENT, sync_table_id INTEGER,count INTEGER,sync_date INTEGER, user_guid TEXT );");
			}

			// Sets the login_done preference directly, alongside the new profile columns on
			// person.
			if (oldVersion < 78) {
				PreferenceUtils.setBooleanPreference(context, "login_done", true);
				tryExecSql(db, "ALTER TABLE person ADD google_account_name TEXT");
				tryExecSql(db, "ALTER TABLE person ADD plus_profile_cover_url TEXT");
				tryExecSql(db, "ALTER TABLE person ADD plus_profile_id TEXT");
				tryExecSql(db, "ALTER TABLE person ADD plus_profile_image_url TEXT");
			}

			if (oldVersion < 79) {
				tryExecSql(db, "ALTER TABLE person ADD is_bsu_user INTEGER");
			}

			if (oldVersion < 80) {
				tryExecSql(db, "ALTER TABLE media ADD related_media_guid TEXT");

				tryExecSql(db, "ALTER TABLE notification ADD read_date INTEGER");

				tryExecSql(db, "ALTER TABLE sync ADD user_guid TEXT");

				// Add join trip type
				ContentValues cv = new ContentValues();
				cv.put("type_id", 17);
				cv.put("type_name", "Join trip");
				cv.put("category_id", 4);
				cv.put("order_by", 1);
				db.insert("type", null, cv);

				cv = new ContentValues();
				cv.put("type_id", 18);
				cv.put("type_name", "Rate app");
				cv.put("category_id", 4);
				cv.put("order_by", 1);
				db.insert("type", null, cv);

				cv = new ContentValues();
				cv.put("type_id", 19);
				cv.put("type_name", "Audio note");
				cv.put("category_id", 2);
				cv.put("order_by", 7);
				db.insert("type", null, cv);

				// Reset
				SettingsPrefs.setIntSetting(context, R.string.s_pen_supported_device_key, -1);
			}

			if (oldVersion < 84) {
				tryExecSql(db, "ALTER TABLE media ADD media_palette_bg INTEGER");
				tryExecSql(db, "ALTER TABLE media ADD media_palette_text INTEGER");
			}

			if (oldVersion < 85) {
				// Add path photo type
				ContentValues cv = new ContentValues();
				cv.put("type_id", 9);
				cv.put("type_name", "Path photo");
				cv.put("category_id", 3);

				cv.put("order_by", 1);
				db.insert("type", null, cv);

			}

			if (oldVersion < 87) {
				// Build TABLE_TRACK_ACTIVITY table
				tryExecSql(db, "CREATE TABLE IF NOT EXISTS trackActivity (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_activity_guid TEXT,activity_id INTEGER,confidence INTEGER,distance FLOAT,track_guid TEXT,start_time INTEGER,start_time_time_zone INTEGER,end_time INTEGER, end_time_time_zone INTEGER, steps LONG,sync_to_fit INTEGER,ta_upload_to_sql INTEGER, ta_deleted INTEGER, ta_entered_date INTEGER, ta_updated_date INTEGER );");
			}


			// trackActivity was created with steps already declared, so this ALTER fails inside
			// tryExecSql on such databases and changes nothing.
			if (oldVersion < 90) {
				tryExecSql(db, "ALTER TABLE trackActivity ADD steps INTEGER");
			}


			if (oldVersion < 93) {
				// Without IF NOT EXISTS this statement fails when the virtual table exists, and
				// tryExecSql absorbs the error.
				tryExecSql(db, "CREATE VIRTUAL TABLE search USING fts3 (search_guid, search_name, search_desc, search_order_by, search_type_id, tokenize=porter)");
			}


			if (oldVersion < 94) {
				// Build TABLE_EXIF table
				tryExecSql(db, "CREATE TABLE IF NOT EXISTS exif (_id INTEGER PRIMARY KEY AUTOINCREMENT, exif_guid TEXT,date_time INTEGER,elevation INTEGER,gps_location_provider TEXT,exif_latitude INTEGER,exif_longitude INTEGER,media_guid TEXT,camera_make TEXT,camera_model TEXT,exif_height INTEGER,exif_width INTEGER,orientation INTEGER,exif_upload_to_sql INTEGER, exif_deleted INTEGER, exif_entered_date INTEGER, exif_updated_date INTEGER );");
			}

			if (oldVersion < 97) {
				tryExecSql(db, "ALTER TABLE tracks ADD track_steps INTEGER");
			}

			if (oldVersion < 98) {
				tryExecSql(db, "ALTER TABLE tracks ADD track_sync_to_fit INTEGER");
			}

			// Plain execSQL is used here; IF NOT EXISTS keeps it from throwing when the table is
			// already there, as it may be once the block for 112 runs too.
			if (oldVersion < 104) {
				// Build TABLE_PERSON_TO_PURCHASE table
				db.execSQL("CREATE TABLE IF NOT EXISTS personToPurchase (_id INTEGER PRIMARY KEY AUTOINCREMENT, person_to_purchase_guid TEXT,user_guid TEXT,item_guid TEXT,order_id TEXT,status_id INTEGER, purchase_token TEXT,sku_guid TEXT,sync_user_guid TEXT,ptp_upload_to_sql INTEGER, ptp_deleted INTEGER, ptp_entered_date INTEGER, ptp_updated_date INTEGER );");
			}

			// The column is added first and then filled from the existing names, so later code can
			// read a single display name.
			if (oldVersion < 106) {
				tryExecSql(db, "ALTER TABLE person ADD display_name TEXT");
				// SQLite's || yields NULL when either part is NULL. So "Ana" and "Ruiz" give "Ana
				// Ruiz", but a missing last name leaves display_name NULL.
				tryExecSql(db, "update person set display_name = first_name || ' ' || last_name");
			}

			// Two tables are created with plain execSQL; an error would abort the upgrade
			// transaction instead of being ignored.
			if (oldVersion < 107) {
				// Build TABLE_PERSON_DEVICE table
				db.execSQL("CREATE TABLE IF NOT EXISTS personDevice (_id INTEGER PRIMARY KEY AUTOINCREMENT, person_device_guid TEXT,user_guid TEXT,model_name TEXT,serial_number TEXT,storage_location TEXT, pd_upload_to_sql INTEGER, pd_deleted INTEGER, pd_entered_date INTEGER, pd_updated_date INTEGER );");

				// Build TABLE_LOCAL_SYNC table
				db.execSQL("CREATE TABLE IF NOT EXISTS localSync (_id INTEGER PRIMARY KEY AUTOINCREMENT, local_sync_guid TEXT,person_device_guid TEXT,trip_guid TEXT,user_guid TEXT,local_sync_enabled INTEGER, ls_deleted INTEGER, ls_upload_to_sql INTEGER, ls_entered_date INTEGER, ls_updated_date INTEGER );");
			}

			if (oldVersion < 112) {
				// Build TABLE_PERSON_TO_PURCHASE table
				db.execSQL("CREATE TABLE IF NOT EXISTS personToPurchase (_id INTEGER PRIMARY KEY AUTOINCREMENT, person_to_purchase_guid TEXT,user_guid TEXT,item_guid TEXT,order_id TEXT,status_id INTEGER, purchase_token TEXT,sku_guid TEXT,sync_user_guid TEXT,ptp_upload_to_sql INTEGER, ptp_deleted INTEGER, ptp_entered_date INTEGER, ptp_updated_date INTEGER );");
			}

			if (oldVersion < 113) {
				tryExecSql(db, "ALTER TABLE media ADD file_size INTEGER");
				tryExecSql(db, "ALTER TABLE media ADD thumbnail_file_size INTEGER");
			}

			if (oldVersion < 114) {
				tryExecSql(db, "ALTER TABLE tripToPerson ADD trip_pass_start_date INTEGER");
			}

			// The try guards the preference read; the SQL statements themselves already swallow
			// their own errors through tryExecSql.
			try {
				// Runs only when the stored sync user guid preference is empty, and then flags
				// every row of eight tables for upload.
				if (oldVersion < 115 && TextUtils.isEmpty(PreferenceUtils.getStringPreference(context, "pref_sync_user_guid", ""))) {
					tryExecSql(db, "UPDATE media SET media_upload_to_sql = 1 ");
					tryExecSql(db, "UPDATE mediaToTripPerson SET mttp_upload_to_sql = 1 ");
					tryExecSql(db, "UPDATE trackActivity SET ta_upload_to_sql = 1 ");
					tryExecSql(db, "UPDATE trackpoints SET trackpoints_upload_to_sql = 1 ");
					tryExecSql(db, "UPDATE tracks SET track_upload_to_sql = 1 ");
					tryExecSql(db, "UPDATE trip SET trip_upload_to_sql = 1 ");
					tryExecSql(db, "UPDATE tripToPerson SET ttp_upload_to_sql = 1 ");
					tryExecSql(db, "UPDATE waypoints SET waypoint_upload_to_sql = 1 ");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The timestamp is taken once, so every membership row receives the same updated date.
			if (oldVersion < 116) {
				long now = DateTimeUtils.currentUtcMillis();
				// No WHERE clause, so every tripToPerson row, including deleted ones, is marked
				// for upload with the new date.
				tryExecSql(db, "UPDATE tripToPerson SET ttp_upload_to_sql = 1, ttp_updated_date = " + now);
			}

			// date_taken is added and then filled from media_entered_date, so existing media get
			// the entry time as their taken time.
			if (oldVersion < 119) {
				tryExecSql(db, "ALTER TABLE media ADD date_taken INTEGER");
				tryExecSql(db, "UPDATE media SET date_taken = media_entered_date");
			}

			if (oldVersion < 120) {
				// Build TABLE_TRACK_WEATHER table
				tryExecSql(db, "CREATE TABLE IF NOT EXISTS trackWeather (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_weather_guid TEXT,track_guid TEXT,track_time INTEGER,track_time_time_zone TEXT,weather_time INTEGER,weather_time_time_zone TEXT,icon TEXT,summary TEXT,humidity INTEGER,temperature INTEGER,apparent_temperature INTEGER,precip_type TEXT, wind_bearing INTEGER,visibility INTEGER,wind_speed INTEGER,cloud_cover INTEGER,hourly_icon TEXT,hourly_summary TEXT,tw_upload_to_sql INTEGER, tw_deleted INTEGER, tw_entered_date INTEGER, tw_updated_date INTEGER );");
			}

			if (oldVersion < 122) {
				tryExecSql(db, "ALTER TABLE exif ADD orientation INTEGER");
			}

			if (oldVersion < 124) {
				// Build TABLE_PREVIEW_MEDIA table
				tryExecSql(db, "CREATE TABLE IF NOT EXISTS previewMedia (_id INTEGER PRIMARY KEY AUTOINCREMENT, preview_media_guid TEXT,preview_trip_guid TEXT,preview_track_guid TEXT,preview_media_type_id INTEGER, preview_media_title TEXT,preview_media_desc TEXT,preview_latitude INTEGER,preview_longitude INTEGER,preview_date_taken INTEGER, preview_palette_background TEXT,preview_palette_text TEXT,preview_path TEXT,preview_placename TEXT,preview_media_deleted INTEGER, preview_media_entered_date INTEGER, preview_media_updated_date INTEGER );");

				// Build TABLE_PREVIEW_TRACKPOINTS table
				tryExecSql(db, "CREATE TABLE IF NOT EXISTS previewTrackpoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, preview_track_points_guid TEXT,preview_track_guid TEXT,preview_longitude INTEGER, preview_latitude INTEGER, preview_time INTEGER, preview_trackpoints_updated_date INTEGER, preview_trackpoints_deleted INTEGER );");

				// Build TABLE_PREVIEW_TRACKS table
				tryExecSql(db, "CREATE TABLE IF NOT EXISTS previewTracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, preview_track_guid TEXT,preview_trip_guid TEXT,preview_name TEXT,preview_description TEXT,preview_minlat INTEGER, preview_maxlat INTEGER, preview_minlon INTEGER, preview_maxlon INTEGER, preview_track_media_guid TEXT, preview_track_deleted INTEGER, preview_track_entered_date INTEGER, preview_track_updated_date INTEGER );");

				// Build TABLE_PREVIEW_TRIP table
				tryExecSql(db, "CREATE TABLE IF NOT EXISTS previewTrip (_id INTEGER PRIMARY KEY AUTOINCREMENT, preview_trip_guid TEXT,preview_media_guid TEXT,preview_trip_name TEXT,preview_trip_desc TEXT,preview_start_date LONG, preview_end_date LONG, preview_location TEXT,preview_trip_deleted INTEGER, preview_trip_entered_date INTEGER, preview_trip_updated_date INTEGER );");

				// Sets the initial-trip-preview setting to true once the four preview tables
				// exist.
				SettingsPrefs.setBooleanSetting(context, R.string.initial_trip_preview_key, true);
			}

			// Besides adding duration, this stores the current UTC milliseconds under
			// pref_import_camera_last_date_taken.
			if (oldVersion < 126) {
				tryExecSql(db, "ALTER TABLE media ADD duration INTEGER");
				// The value comes from DateTimeUtils.currentUtcMillis, so it is a UTC epoch
				// millisecond count.
				PreferenceUtils.setLongPreference(context, "pref_import_camera_last_date_taken", DateTimeUtils.currentUtcMillis());
			}

			// Repeats the ALTER from the previous block. Upgrades from below 126 hit an existing
			// column here, which tryExecSql ignores.
			if (oldVersion < 127) {
				tryExecSql(db, "ALTER TABLE media ADD duration INTEGER");
			}

			if (oldVersion < 128) {
				tryExecSql(db, "ALTER TABLE personDevice ADD storage_location TEXT");
			}

			if (oldVersion < 129) {
				tryExecSql(db, "ALTER TABLE person ADD is_person_public TEXT");
			}

			// Adds the time-zone companion columns beside existing time values in six tables, plus
			// is_trip_public on trip. These are the same columns onCreate declares for fresh
			// databases.
			if (oldVersion < 132) {
				tryExecSql(db, "ALTER TABLE media ADD date_taken_time_zone INTEGER");
				tryExecSql(db, "ALTER TABLE notification ADD read_date_time_zone INTEGER");
				tryExecSql(db, "ALTER TABLE notification ADD sent_date_time_zone INTEGER");
				tryExecSql(db, "ALTER TABLE trackActivity ADD end_time_time_zone INTEGER");
				tryExecSql(db, "ALTER TABLE trackActivity ADD start_time_time_zone INTEGER");
				tryExecSql(db, "ALTER TABLE tracks ADD starttime_time_zone INTEGER");
				tryExecSql(db, "ALTER TABLE tracks ADD stoptime_time_zone INTEGER");
				tryExecSql(db, "ALTER TABLE trackpoints ADD time_zone INTEGER");
				tryExecSql(db, "ALTER TABLE trackWeather ADD track_time_time_zone INTEGER");
				tryExecSql(db, "ALTER TABLE trackWeather ADD weather_time_time_zone INTEGER");
				tryExecSql(db, "ALTER TABLE trip ADD end_date_time_zone INTEGER");
				tryExecSql(db, "ALTER TABLE trip ADD is_trip_public INTEGER");
				tryExecSql(db, "ALTER TABLE trip ADD start_date_time_zone INTEGER");
			}

			// Adds the two preview palette columns that onCreate already includes in previewMedia.
			if (oldVersion < 133) {
				tryExecSql(db, "ALTER TABLE previewMedia ADD preview_palette_background TEXT");
				tryExecSql(db, "ALTER TABLE previewMedia ADD preview_palette_text TEXT");
			}
		}

		/**
		 * Writes the fixed list of types without clearing the table first. onCreate calls it on an
		 * empty table, and onUpgrade deletes all rows before calling it. category_id groups types
		 * (TYPE_CATEGORY_ID filters on it), and order_by sets their order within a category.
		 */
		private void insertTypes(SQLiteDatabase db) {
			// Add default media type values
			ContentValues cv = new ContentValues();
			cv.put("type_id", 1);
			cv.put("type_name", "Owner");
			cv.put("category_id", 1);
			cv.put("order_by", 1);
			db.insert("type", null, cv);

			cv = new ContentValues();
			cv.put("type_id", 2);
			cv.put("type_name", "Traveler");
			cv.put("category_id", 1);
			cv.put("order_by", 2);
			db.insert("type", null, cv);

			cv = new ContentValues();
			cv.put("type_id", 3);
			cv.put("type_name", "Trip photo");
			cv.put("category_id", 3);
			cv.put("order_by", 1);
			db.insert("type", null, cv);

			// Trip media types
			cv = new ContentValues();
			cv.put("type_id", 4);
			cv.put("type_name", "Audio");
			cv.put("category_id", 2);
			cv.put("order_by", 4);
			db.insert("type", null, cv);

			cv = new ContentValues();
			cv.put("type_id", 5);
			cv.put("type_name", "Videos");
			cv.put("category_id", 2);
			cv.put("order_by", 3);
			db.insert("type", null, cv);

			cv = new ContentValues();
			cv.put("type_id", 6);
			cv.put("type_name", "Notes");
			cv.put("category_id", 2);
			cv.put("order_by", 5);
			db.insert("type", null, cv);

			cv = new ContentValues();
			cv.put("type_id", 7);
			cv.put("type_name", "Sketches");
			cv.put("category_id", 2);
			cv.put("order_by", 2);
			db.insert("type", null, cv);

			cv = new ContentValues();
			cv.put("type_id", 8);
			cv.put("type_name", "Photos");
			cv.put("category_id", 2);
			cv.put("order_by", 1);
			db.insert("type", null, cv);

			cv = new ContentValues();
			cv.put("type_id", 9);
			cv.put("type_name", "Path photo");
			cv.put("category_id", 3);
			cv.put("order_by", 1);
			db.insert("type", null, cv);

			cv = new ContentValues();
			cv.put("type_id", 10);
			cv.put("type_name", "Markers");
			cv.put("category_id", 2);
			cv.put("order_by", 6);
			db.insert("type", null, cv);

			cv = new ContentValues();
			cv.put("type_id", 11);
			cv.put("type_name", "Shared media");
			cv.put("category_id", 4);
			cv.put("order_by", 1);
			db.insert("type", null, cv);

			cv = new ContentValues();
			cv.put("type_id", 13);
			cv.put("type_name", "Media");
			cv.put("category_id", 5);
			cv.put("order_by", 1);
			db.insert("type", null, cv);

			cv = new ContentValues();
			cv.put("type_id", 14);
			cv.put("type_name", "Place");
			cv.put("category_id", 5);
			cv.put("order_by", 2);
			db.insert("type", null, cv);

			cv = new ContentValues();
			cv.put("type_id", 15);
			cv.put("type_name", "Path preview");
			cv.put("category_id", 3);
			cv.put("order_by", 1);
			db.insert("type", null, cv);

			cv = new ContentValues();
			cv.put("type_id", 17);
			cv.put("type_name", "Join trip");
			cv.put("category_id", 4);
			cv.put("order_by", 1);
			db.insert("type", null, cv);

			cv = new ContentValues();
			cv.put("type_id", 18);
			cv.put("type_name", "Rate app");
			cv.put("category_id", 4);
			cv.put("order_by", 1);
			db.insert("type", null, cv);

			cv = new ContentValues();
			cv.put("type_id", 19);
			cv.put("type_name", "Audio note");
			cv.put("category_id", 2);
			cv.put("order_by", 7);
			db.insert("type", null, cv);
		}
	}

	/**
	 * The declaration order defines the match codes, because the constructor registers ordinal()
	 * values and getUriType maps a code back through values(). A constant with no registered
	 * pattern is never returned by getUriType, so any switch branch handling only such a constant
	 * is never reached.
	 */
	private enum UriType {
		EXIF,
		EXIF_GUID,
		EXIF_MEDIA_GUID,
		LOCAL_SYNC,
		LOCAL_SYNC_GUID,
		LOCAL_SYNC_TRIP,
		LOCAL_SYNC_USER,
		LOGIN,
		LOGIN_ID,
		LOGIN_USER_GUID,
		MEDIA,
		MEDIA_ID,
		MEDIA_LIST_USER_GUID,
		MEDIA_TO_TRIP_PERSON,
		MEDIA_TO_TRIP_PERSON_ID,
		MEDIA_TO_TRIP_PERSON_GROUP_BY,
		NOTIFICATION,
		NOTIFICATION_ID,
		NOTIFICATION_GUID,
		NOTIFICATION_USER_GUID,
		NOTIFICATION_MEDIA_USER_GUID,
		PERSON,
		PERSON_ID,
		PERSON_GUID,
		PERSON_GOOGLE_ACCOUNT_ID,
		PERSON_DEVICE,
		PERSON_DEVICE_GUID,
		PERSON_DEVICE_USER_GUID,
		PERSON_TO_PURCHASE,
		PERSON_TO_PURCHASE_ID,
		PERSON_TO_PURCHASE_GUID,
		PERSON_TO_PURCHASE_TRIP,
		PERSON_TO_PURCHASE_USER_GUID,
		PLACE,
		PLACE_ID,
		PREVIEW_MEDIA,
		PREVIEW_MEDIA_TRIP,
		PREVIEW_TRACK,
		PREVIEW_TRACK_TRIP,
		PREVIEW_TRACK_POINT,
		PREVIEW_TRACK_POINT_TRACK,
		PREVIEW_TRIP,
		SEARCH,
		SEARCH_GUID,
		SHARED_TRACK,
		SIMPLE_GEOFENCE,
		SIMPLE_GEOFENCE_ID,
		SIMPLE_GEOFENCE_TRIP_PERSON_GUID,
		SYNC,
		SYNC_TABLE,
		TRACK_ACTIVITY,
		TRACK_ACTIVITY_ID,
		TRACK_ACTIVITY_TRACK_ID,
		TRACK_ACTIVITY_GROUP_BY,
		TRACK_ACTIVITY_STATS_GROUP_BY,
		TRACK_ACTIVITY_TRACK_GROUP_BY,
		TRACK_ACTIVITY_TRIP_GROUP_BY,
		TRACKPOINTS,
		TRACKPOINTS_COUNT,
		TRACKPOINTS_ID,
		TRACK_WEATHER,
		TRACK_WEATHER_GUID,
		TRACK_WEATHER_TRACK_GUID,
		TRACKS,
		TRACKS_ID,
		TRACKS_TRIP_GUID,
		TRACKS_TRIP_USER_GUID,
		TRACKS_USER_GUID,
		TRIP,
		TRIP_ID,
		TRIP_LIST_USER_GUID,
		TRIP_GUID,
		TRIP_TO_PERSON,
		TRIP_TO_PERSON_GUID,
		TRIP_TO_PERSON_ID,
		TRIP_TO_PERSON_USER_GUID,
		TRIP_TO_PERSON_MEDIA_GUID,
		TRIP_TO_PERSON_TRAVELERS,
		TYPE,
		TYPE_CATEGORY_ID,
		TYPE_ID,
		WAYPOINTS,
		WAYPOINTS_ID
	}
}
