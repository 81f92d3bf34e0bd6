package edu.evralix.android.apps.traveler.api;

import edu.evralix.android.apps.traveler.objects.JsonUtils;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants.HttpMethod;

import okhttp3.OkHttpClient;

/**
 * Trips are downloaded with their TripToPerson links (TripPersonUploader.getTrips).
 */
public class TripUploader {
    /**
     * PUTs the trip. Returns false on success and true on failure.
     */
    public static boolean uploadTrip(OkHttpClient client, String loginGuid, Trip trip, boolean isBsuUser) {
        try {
            new ApiClient(client, "v1/trip", loginGuid, JsonUtils.toJson(trip)).execute(HttpMethod.PUT);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }
}
