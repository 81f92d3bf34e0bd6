package edu.evralix.android.apps.traveler.ui.trip;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

/**
 * Rows of a trip for the trip screens' tests, stored through the app's ContentQueries as the app
 * stores new rows (not yet uploaded).
 */
final class TripData {

    private TripData() {
    }

    static ContentQueries store(Context context) {
        return ContentQueries.ContentStoreProvider.get(context);
    }

    static Trip trip(Context context, String tripGuid, String owner, String name) {
        Trip trip = new Trip();
        trip.setTripGuid(tripGuid);
        trip.setTripName(name);
        trip.setTripDesc("About " + name);
        trip.setOwnerUserGuid(owner);
        trip.setStartDate(System.currentTimeMillis() - 86_400_000L);
        trip.setEndDate(System.currentTimeMillis() + 86_400_000L);
        trip.setEnteredDate(System.currentTimeMillis());
        trip.setUploadToSQL(true);
        store(context).insertTrip(trip);
        return trip;
    }

    static TripToPerson member(Context context, String guid, String tripGuid, String user, AppConstants.ResourceType type) {
        TripToPerson ttp = new TripToPerson();
        ttp.setTripToPersonGuid(guid);
        ttp.setTripGuid(tripGuid);
        ttp.setUserGuid(user);
        ttp.setTypeId(type.getValue());
        ttp.setEnteredDate(System.currentTimeMillis());
        ttp.setUploadToSQL(true);
        store(context).insertTripToPerson(ttp);
        return ttp;
    }

    /** A path of the membership with the given distance (metres) and time (ms). */
    static Track track(Context context, String guid, String tripToPersonGuid, double metres, long millis) {
        Track t = new Track();
        t.setTrackGuid(guid);
        t.setTripToPersonGuid(tripToPersonGuid);
        t.setTrackName("Path " + guid);
        t.setMinLatitude(40000000);
        t.setMaxLatitude(40010000);
        t.setMinLongitude(-105010000);
        t.setMaxLongitude(-105000000);
        t.getTripStatistics().setStartTime(1000);
        t.getTripStatistics().setStopTime(1000 + millis);
        t.getTripStatistics().setTotalTime(millis);
        t.getTripStatistics().addTotalDistance(metres);
        t.setEnteredDate(System.currentTimeMillis());
        Uri uri = store(context).insertTrack(t);
        t.setId(Long.parseLong(uri.getLastPathSegment()));
        return t;
    }

    static Media media(Context context, String guid, String owner, String tripToPersonGuid, String trackGuid,
            AppConstants.ResourceType type) {
        Media m = new Media();
        m.setMediaGuid(guid);
        m.setMediaTypeId(type.getValue());
        m.setOwnerUserGuid(owner);
        m.setMediaTitle("Media " + guid);
        m.setLatitude(40.005);
        m.setLongitude(-105.005);
        m.setTrackGuid(trackGuid);
        m.setEnteredDate(System.currentTimeMillis());
        m.setDateTaken(System.currentTimeMillis());
        store(context).insertMedia(m);
        MediaToTripPerson l = new MediaToTripPerson();
        l.setMediaToTripPersonGuid(guid + "-link");
        l.setTripToPersonGuid(tripToPersonGuid);
        l.setMediaGuid(guid);
        l.setTypeId(AppConstants.ResourceType.OWNER.getValue());
        l.setEnteredDate(System.currentTimeMillis());
        store(context).insertMediaToTripPerson(l);
        return m;
    }

    /**
     * Runs the main looper until the condition holds: the app's loaders and tasks work on threads
     * of their own and hand their results to the main thread.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                ShadowLooper.idleMainLooper();
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** What the trip list does to open one of the user's trips (TripListActivity.onTripSelected). */
    static Intent openTrip(Context context, Class<?> screen, TripToPerson ttp, String title) {
        PreferenceUtils.setStringPreference(context, "pref_trip_guid", ttp.getTripGuid());
        PreferenceUtils.setStringPreference(context, "pref_trip_to_person_guid", ttp.getTripToPersonGuid());
        PreferenceUtils.setStringPreference(context, "pref_title", title);
        PreferenceUtils.setBooleanPreference(context, "pref_is_preview", false);
        Intent intent = TravelerIntents.createActivityIntent(context, screen);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", ttp.getTripGuid());
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID", ttp.getTripToPersonGuid());
        return intent;
    }
}
