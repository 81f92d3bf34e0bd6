/*
 * Builds and stores trip rows for the trip screen tests: a trip and a trip-person link, both
 * flagged for upload. ownTrip combines them with a sign-in so a test starts with a signed-in user
 * owning one trip.
 */
package edu.evralix.android.apps.traveler.ui.trip;

import android.content.Context;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.util.AppConstants;

/**
 * Rows of a trip for the trip screens' tests, stored through the app's ContentQueries as the app
 * stores new rows (not yet uploaded).
 */
public final class TripData {

    /**
     * Static helpers only; never instantiated.
     */
    private TripData() {
    }

    public static Trip trip(String tripGuid, String owner, String name) {
        Trip trip = new Trip();
        trip.setTripGuid(tripGuid);
        trip.setTripName(name);
        trip.setTripDesc("About " + name);
        trip.setOwnerUserGuid(owner);
        // Starts one day (86,400,000 ms) before now and ends one day after, so the trip is under
        // way whenever the test runs.
        trip.setStartDate(System.currentTimeMillis() - 86_400_000L);
        trip.setEndDate(System.currentTimeMillis() + 86_400_000L);
        trip.setEnteredDate(System.currentTimeMillis());
        // The upload flag marks the row as not yet uploaded. The invite test later checks that the
        // upload clears it.
        trip.setUploadToSQL(true);
        PathFixture.store().insertTrip(trip);
        return trip;
    }

    public static TripToPerson member(String guid, String tripGuid, String user, AppConstants.ResourceType type) {
        TripToPerson ttp = new TripToPerson();
        ttp.setTripToPersonGuid(guid);
        ttp.setTripGuid(tripGuid);
        ttp.setUserGuid(user);
        ttp.setTypeId(type.getValue());
        ttp.setEnteredDate(System.currentTimeMillis());
        // Same upload flag as trip(), so the membership also waits to be uploaded before it can
        // appear on the backend.
        ttp.setUploadToSQL(true);
        PathFixture.store().insertTripToPerson(ttp);
        return ttp;
    }

    /** The user signed in, with a new trip of the user's own. */
    static Trip ownTrip(Context app, String user, String tripGuid, String tripToPersonGuid, String name) {
        // Signs in before storing, and uses the same user for the trip's owner and its OWNER
        // membership, so the rows belong to whoever is signed in.
        TestApp.signIn(app, user);
        Trip trip = trip(tripGuid, user, name);
        member(tripToPersonGuid, tripGuid, user, AppConstants.ResourceType.OWNER);
        return trip;
    }
}
