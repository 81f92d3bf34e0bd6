package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.JsonUtils;
import edu.evralix.android.apps.traveler.objects.Waypoint;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants.HttpMethod;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

/**
 * Map markers (waypoints) of tracks and trips. Lists never return null; uploads return false on
 * success and true on failure.
 */
public class WaypointService {
    /**
     * Waypoints changed since syncDate: syncUserGuid as a header, persondeviceguid and syncdate as
     * query parameters. The reader takes every int field as a JSON boolean (true gives 1).
     */
    public static List<Waypoint> getWaypoints(OkHttpClient client, String loginGuid, long syncDate, boolean isBsuUser, String deviceGuid, String syncUserGuid) {
        ContentValues headers = new ContentValues();
        headers.put("syncUserGuid", syncUserGuid);
        ContentValues query = new ContentValues();
        query.put("persondeviceguid", deviceGuid);
        query.put("syncdate", Long.toString(syncDate));
        List<Waypoint> data = null;
        try {
            data = new ApiClient(client, "v1/waypoint/list", loginGuid, headers, new ContentValues(), query).getWaypoints();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data == null ? new ArrayList<Waypoint>() : data;
    }

    public static boolean uploadWaypoint(OkHttpClient client, String loginGuid, Waypoint waypoint, boolean isBsuUser) {
        try {
            new ApiClient(client, "v1/waypoint", loginGuid, JsonUtils.toJson(waypoint)).execute(HttpMethod.PUT);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }
}
