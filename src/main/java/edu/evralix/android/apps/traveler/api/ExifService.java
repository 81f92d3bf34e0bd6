package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.Exif;
import edu.evralix.android.apps.traveler.objects.JsonUtils;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants.HttpMethod;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

/**
 * The EXIF records of media. Lists never return null; uploads return false on success and true on
 * failure.
 */
public class ExifService {
    /**
     * EXIF records changed since syncDate, asked like the media list: syncUserGuid as a header,
     * persondeviceguid and syncdate as query parameters.
     */
    public static List<Exif> getExifs(OkHttpClient client, String loginGuid, long syncDate, boolean isBsuUser, String deviceGuid, String syncUserGuid) {
        ContentValues headers = new ContentValues();
        headers.put("syncUserGuid", syncUserGuid);
        ContentValues query = new ContentValues();
        query.put("persondeviceguid", deviceGuid);
        query.put("syncdate", Long.toString(syncDate));
        List<Exif> data = null;
        try {
            data = new ApiClient(client, "v1/exif/list", loginGuid, headers, new ContentValues(), query).getExifs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data == null ? new ArrayList<Exif>() : data;
    }

    public static boolean uploadExif(OkHttpClient client, String loginGuid, Exif exif, boolean isBsuUser) {
        try {
            new ApiClient(client, "v1/exif", loginGuid, JsonUtils.toJson(exif)).execute(HttpMethod.PUT);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }
}
