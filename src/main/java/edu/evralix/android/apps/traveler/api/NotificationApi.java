/*
 * Fetches notifications changed since a sync date from v1/notification/list and PUTs a single
 * notification as JSON to v1/notification, both under the login guid.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import com.google.gson.JsonObject;

import edu.evralix.android.apps.traveler.objects.JsonUtils;
import edu.evralix.android.apps.traveler.objects.Notification;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants.HttpMethod;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class NotificationApi {
    /**
     * The sync date is sent as the decimal text of the long. Any exception is printed and, like a
     * null or empty result, yields a new empty list rather than an error.
     */
    public static List<Notification> listNotifications(OkHttpClient a_oHttpClient, String a_sLoginGuid, long a_nSyncDate, boolean a_bIsMobile) {
        List<Notification> rslt = new ArrayList<Notification>();
        ContentValues params = new ContentValues();
        params.put("syncdate", Long.toString(a_nSyncDate));
        ApiClient oApiClient = new ApiClient(a_oHttpClient, "v1/notification/list", a_sLoginGuid, params);
        try {
            rslt = oApiClient.getNotifications();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rslt == null || rslt.isEmpty()) {
            return new ArrayList<Notification>();
        } else {
            return rslt;
        }
    }

    /**
     * Returns true when serializing or the PUT throws and false otherwise; the response is not
     * read.
     */
    public static boolean putNotification(OkHttpClient oHttpClient, String loginGuid, Notification a_oNotification, boolean a_bIsMobile) {
        try {
            JsonObject obj = JsonUtils.toJson(a_oNotification);
            ApiClient oApiClient = new ApiClient(oHttpClient, "v1/notification", loginGuid, obj);
            oApiClient.execute(HttpMethod.PUT);
        } catch(Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }
}
