package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.JsonUtils;
import edu.evralix.android.apps.traveler.objects.LocalSync;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants.HttpMethod;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

/**
 * A device's per-trip local sync settings. Lists never return null; uploads return false on
 * success and true on failure.
 */
public class LocalSyncService {
    /**
     * The rows of one person device changed since syncDate.
     */
    public static List<LocalSync> getLocalSyncs(OkHttpClient client, String loginGuid, String personDeviceGuid, long syncDate, boolean isBsuUser) {
        ContentValues query = new ContentValues();
        query.put("persondeviceguid", personDeviceGuid);
        query.put("syncdate", Long.toString(syncDate));
        List<LocalSync> data = null;
        try {
            data = new ApiClient(client, "v1/localsync/list", loginGuid, query).getLocalSyncs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data == null ? new ArrayList<LocalSync>() : data;
    }

    /**
     * PUTs the row, with syncUserGuid as a header.
     */
    public static boolean uploadLocalSync(OkHttpClient client, String loginGuid, String syncUserGuid, LocalSync localSync, boolean isBsuUser) {
        try {
            ContentValues headers = new ContentValues();
            headers.put("syncUserGuid", syncUserGuid);
            new ApiClient(client, "v1/localsync", loginGuid, headers, JsonUtils.toJson(localSync)).execute(HttpMethod.PUT);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }
}
