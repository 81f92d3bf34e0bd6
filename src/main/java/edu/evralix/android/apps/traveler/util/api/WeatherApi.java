package edu.evralix.android.apps.traveler.util.api;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import edu.evralix.android.apps.traveler.objects.JsonUtils;
import edu.evralix.android.apps.traveler.objects.TrackWeather;

import java.util.Map;

import edu.evralix.android.apps.traveler.parser.ApiClient;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One request to the forecast web API: GET https://{apiUrl}/{path}?{query}, where each "{name}"
 * key of pathParams is replaced in path by its value.
 */
public class WeatherApi {
    private static final String apiUrl = "weather.tripservice.example";

    private final String path;
    private final ContentValues query;

    public WeatherApi(String path, ContentValues pathParams, ContentValues query) {
        for (Map.Entry<String, Object> param : pathParams.valueSet()) {
            path = path.replace(param.getKey(), param.getValue().toString());
        }
        this.path = path;
        this.query = query;
    }

    /**
     * The reading of the reply's "currently" block (its keys are TrackWeather's field names, time
     * in seconds), with hourlyIcon and hourlySummary from the "hourly" block. Null when the
     * request fails or the reply has no "currently" block.
     */
    public TrackWeather fetchWeather() throws Exception {
        HttpUrl.Builder url = ApiClient.newUrl(apiUrl).addPathSegments(path);
        for (Map.Entry<String, Object> param : query.valueSet()) {
            url.addQueryParameter(param.getKey(), param.getValue().toString());
        }
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url.build()).build()).execute()) {
            if (!response.isSuccessful()) return null;
            Gson gson = new Gson();
            JsonObject reply = gson.fromJson(response.body().string(), JsonObject.class);
            if (reply == null || !reply.has(JsonUtils.CURRENTLY)) return null;
            JsonObject reading = reply.getAsJsonObject(JsonUtils.CURRENTLY);
            JsonObject hourly = reply.getAsJsonObject(JsonUtils.HOURLY);
            if (hourly != null) {
                if (hourly.has("icon")) reading.add("hourlyIcon", hourly.get("icon"));
                if (hourly.has("summary")) reading.add("hourlySummary", hourly.get("summary"));
            }
            return gson.fromJson(reading, TrackWeather.class);
        }
    }
}
