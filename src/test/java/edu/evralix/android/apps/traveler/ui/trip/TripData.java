package edu.evralix.android.apps.traveler.ui.trip;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.Robolectric;

import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.ui.TripListActivity;
import edu.evralix.android.apps.traveler.ui.TripListActivityTest;
import edu.evralix.android.apps.traveler.ui.fragment.TripListFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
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

    /**
     * Opens the trip as the traveler does: taps its row on the trip list (TripListActivity); the
     * screen the list starts.
     */
    static Intent openTrip(Context context, String tripName) {
        TripListActivity list = Robolectric.buildActivity(TripListActivity.class,
                TravelerIntents.createActivityIntent(context, TripListActivity.class)).setup().get();
        TripListActivityTest.click(list, TripListFragment.class, tripName);
        return shadowOf(list).getNextStartedActivity();
    }
}
