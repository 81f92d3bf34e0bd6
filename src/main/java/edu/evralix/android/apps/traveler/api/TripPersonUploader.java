package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.JsonUtils;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants.HttpMethod;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

/**
 * TripToPerson links (a person's membership in a trip), read with their nested trip and person.
 * Lists never return null; uploads return false on success and true on failure.
 */
public class TripPersonUploader {
    /**
     * The caller's own links whose trip changed since syncDate, one per trip, each with its trip.
     */
    public static List<TripToPerson> getTrips(OkHttpClient client, String loginGuid, long syncDate, boolean isBsuUser) {
        return list(client, "v1/trip/list", loginGuid, syncDate);
    }

    /**
     * Every link of the caller's trips (fellow travelers) changed since syncDate, each with its
     * person and trip.
     */
    public static List<TripToPerson> getTripToPersons(OkHttpClient client, String loginGuid, long syncDate, boolean isBsuUser) {
        return list(client, "v1/tripperson/list", loginGuid, syncDate);
    }

    private static List<TripToPerson> list(OkHttpClient client, String endpoint, String loginGuid, long syncDate) {
        ContentValues query = new ContentValues();
        query.put("syncdate", Long.toString(syncDate));
        List<TripToPerson> data = null;
        try {
            data = new ApiClient(client, endpoint, loginGuid, query).getTripToPersons();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data == null ? new ArrayList<TripToPerson>() : data;
    }

    /**
     * The owner's link of a trip, with trip and person, for joining it by invitation. Null when
     * the call fails.
     */
    public static TripToPerson fetchTripToPerson(String loginGuid, String tripGuid, boolean isBsuUser) {
        ContentValues path = new ContentValues();
        path.put("{tripGuid}", tripGuid);
        try {
            return new ApiClient("v1/tripperson/trip/{tripGuid}", loginGuid, path, new ContentValues()).getTripToPerson();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean uploadTripToPerson(OkHttpClient client, String loginGuid, TripToPerson tripToPerson, boolean isBsuUser) {
        try {
            new ApiClient(client, "v1/tripperson", loginGuid, JsonUtils.toJson(tripToPerson)).execute(HttpMethod.PUT);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }
}
