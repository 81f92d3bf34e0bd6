/*
 * Queries the places web API and maps its JSON onto Place objects. searchPlaces builds the
 * nearby-search URL from the point, the radius and the optional filters, then runs it as a
 * blocking OkHttp call on the calling thread. Each entry of the reply's "results" array is renamed
 * into Place's field names by toPlace, then bound by Gson. buildPhotoUrl is reused there for each
 * place's first photo. Failures are printed and swallowed, so callers get a list rather than an
 * exception.
 */
package edu.evralix.android.apps.traveler.util.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import edu.evralix.android.apps.traveler.objects.Place;

import java.util.ArrayList;
import java.util.List;

import edu.evralix.android.apps.traveler.parser.ApiClient;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The places web API: a nearby search around a point, and the address of a place's photo.
 */
public class PlacesApi {
    private static final String apiUrl = "places.tripservice.example";
    private static final String apiKey = "YOUR_API_KEY";
    /**
     * Search radius in metres, sent as the radius query parameter.
     */
    private static final int searchRadius = 10000;
    /**
     * Sent as the maxwidth parameter of each photo URL.
     */
    private static final int photoMaxWidth = 400;

    /**
     * The URL of a place photo, for MediaUtils.downloadBitmap.
     */
    public static String buildPhotoUrl(String photoReference) {
        return url("maps/api/place/photo").addQueryParameter("maxwidth", Integer.toString(photoMaxWidth))
                .addQueryParameter("photoreference", photoReference).addQueryParameter("key", apiKey).build().toString();
    }

    /**
     * Places within searchRadius metres of the point, matching keyword and of any of types
     * ("|"-separated); empty ones are left out of the request. An empty list when the request
     * fails or nothing is found.
     */
    public List<Place> searchPlaces(double latitude, double longitude, String keyword, String types) {
        List<Place> places = new ArrayList<>();
        // The point is sent as "latitude,longitude" in decimal form.
        HttpUrl.Builder url = url("maps/api/place/nearbysearch/json")
                .addQueryParameter("location", latitude + "," + longitude)
                .addQueryParameter("radius", Integer.toString(searchRadius));
        if (!TextUtils.isEmpty(keyword)) url.addQueryParameter("keyword", keyword);
        if (!TextUtils.isEmpty(types)) url.addQueryParameter("types", types);
        url.addQueryParameter("key", apiKey);
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url.build()).build()).execute()) {
            // A non-2xx reply yields an empty list.
            if (!response.isSuccessful()) return places;
            Gson gson = new Gson();
            JsonObject reply = gson.fromJson(response.body().string(), JsonObject.class);
            JsonArray results = reply == null ? null : reply.getAsJsonArray("results");
            if (results == null) return places;
            for (JsonElement result : results) {
                // If an exception hits partway through this loop, the catch below keeps the places
                // already added, so the list can be partial.
                places.add(gson.fromJson(toPlace(result.getAsJsonObject()), Place.class));
            }
        } catch (Exception e) {
            // Covers network, parse and cast errors alike; nothing is rethrown.
            e.printStackTrace();
        }
        return places;
    }

    private static HttpUrl.Builder url(String path) {
        return ApiClient.newUrl(apiUrl).addPathSegments(path);
    }

    /**
     * A result's keys under Place's field names; the first photo also gives photoUrl.
     */
    private static JsonObject toPlace(JsonObject result) {
        JsonObject place = new JsonObject();
        copy(result, "place_id", place, "placeId");
        copy(result, "name", place, "name");
        // formatted_address is preferred when the result has it, and vicinity is used otherwise.
        copy(result, result.has("formatted_address") ? "formatted_address" : "vicinity", place, "address");
        copy(result, "formatted_phone_number", place, "phone");
        copy(result, "website", place, "website");
        copy(result, "icon", place, "icon");
        copy(result, "reference", place, "reference");
        // Latitude and longitude come from geometry.location; if either object is absent, both
        // fields are left unset.
        JsonObject geometry = result.getAsJsonObject("geometry");
        JsonObject location = geometry == null ? null : geometry.getAsJsonObject("location");
        if (location != null) {
            copy(location, "lat", place, "latitude");
            copy(location, "lng", place, "longitude");
        }
        JsonArray photos = result.getAsJsonArray("photos");
        if (photos != null && photos.size() > 0) {
            copy(photos.get(0).getAsJsonObject(), "photo_reference", place, "photoReference");
            // A photo URL is built only when the first photo had a usable reference.
            if (place.has("photoReference")) place.addProperty("photoUrl", buildPhotoUrl(place.get("photoReference").getAsString()));
        }
        return place;
    }

    private static void copy(JsonObject from, String key, JsonObject to, String field) {
        JsonElement value = from.get(key);
        // Keys that are missing or JSON null are skipped, so Gson leaves the matching Place field
        // at its default.
        if (value != null && !value.isJsonNull()) to.add(field, value);
    }
}
