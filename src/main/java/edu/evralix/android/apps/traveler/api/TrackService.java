package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.JsonUtils;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants.HttpMethod;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

/**
 * Track (path) records; their points travel as files through TrackUploader. Lists never return
 * null; uploads return false on success and true on failure.
 */
public class TrackService {
    /**
     * Tracks changed since syncDate: syncUserGuid as a header, persondeviceguid and syncdate as
     * query parameters.
     */
    public static List<Track> getTracks(OkHttpClient client, String loginGuid, long syncDate, boolean isBsuUser, String deviceGuid, String syncUserGuid) {
        ContentValues headers = new ContentValues();
        headers.put("syncUserGuid", syncUserGuid);
        ContentValues query = new ContentValues();
        query.put("persondeviceguid", deviceGuid);
        query.put("syncdate", Long.toString(syncDate));
        List<Track> data = null;
        try {
            data = new ApiClient(client, "v1/track/list", loginGuid, headers, new ContentValues(), query).getTracks();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data == null ? new ArrayList<Track>() : data;
    }

    public static boolean uploadTrack(OkHttpClient client, String loginGuid, Track track, boolean isBsuUser) {
        try {
            new ApiClient(client, "v1/track", loginGuid, JsonUtils.toJson(track)).execute(HttpMethod.PUT);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }
}
