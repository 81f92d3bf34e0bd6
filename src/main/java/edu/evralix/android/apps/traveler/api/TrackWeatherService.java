/*
 * Talks to the server about weather readings and builds a new ApiClient for each call.
 * getTrackWeather sends its filters and parses the reply into a list. uploadTrackWeather sends one
 * reading as a JSON body with PUT. Both print any exception and swallow it.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.JsonUtils;
import edu.evralix.android.apps.traveler.objects.TrackWeather;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants.HttpMethod;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

/**
 * Weather readings stored with tracks. Lists never return null; uploads return false on success
 * and true on failure.
 */
public class TrackWeatherService {
    /**
     * Readings changed since syncDate: syncUserGuid as a header, persondeviceguid and syncdate as
     * query parameters.
     */
    public static List<TrackWeather> getTrackWeather(OkHttpClient client, String loginGuid, long syncDate, boolean isBsuUser, String deviceGuid, String syncUserGuid) {
        ContentValues headers = new ContentValues();
        headers.put("syncUserGuid", syncUserGuid);
        ContentValues query = new ContentValues();
        query.put("persondeviceguid", deviceGuid);
        // The sync date is sent as its decimal string; for example, 1500 becomes "1500".
        query.put("syncdate", Long.toString(syncDate));
        List<TrackWeather> data = null;
        try {
            // The empty ContentValues fills the path-value slot, which TrackUploader uses for
            // "{trackGuid}" values; this endpoint has no such placeholder.
            data = new ApiClient(client, "v1/trackweather/list", loginGuid, headers, new ContentValues(), query).getTrackWeathers();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A thrown exception leaves data null, and so does a null result from the parser; either
        // way the caller gets a fresh empty list.
        return data == null ? new ArrayList<TrackWeather>() : data;
    }

    public static boolean uploadTrackWeather(OkHttpClient client, String loginGuid, TrackWeather weather, boolean isBsuUser) {
        try {
            // An exception from serialising the reading or from the call itself makes the method
            // return true.
            new ApiClient(client, "v1/trackweather", loginGuid, JsonUtils.toJson(weather)).execute(HttpMethod.PUT);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }
}
