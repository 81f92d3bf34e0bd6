/*
 * Reads and writes the server's links between media and trip persons through ApiClient. The list
 * call asks v1/media/list for links changed since a sync date for one person device and sync user.
 * The put call sends one link as JSON to v1/media/tripperson. Failures are printed rather than
 * thrown.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import com.google.gson.JsonObject;

import edu.evralix.android.apps.traveler.objects.JsonUtils;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants.HttpMethod;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class MediaTripPersonService {
    /**
     * The sync user guid goes in the URL parameters and the device guid and sync date in the data
     * parameters, with an empty set passed between them. A failed request, a null result and an
     * empty result all give a new empty list, so callers cannot tell a failure from having no
     * changes.
     */
    public static List<MediaToTripPerson> listMediaTripPersons(OkHttpClient a_oHttpClient, String a_sLoginGuid, long a_nSyncDate, boolean a_bIsMobile, String a_sDeviceGuid, String a_sSyncUserGuid) {
        List<MediaToTripPerson> rslt = new ArrayList<MediaToTripPerson>();
        ContentValues urlparams = new ContentValues();
        urlparams.put("syncUserGuid", a_sSyncUserGuid);
        ContentValues params = new ContentValues();
        params.put("persondeviceguid", a_sDeviceGuid);
        params.put("syncdate", Long.toString(a_nSyncDate));
        ApiClient oApiClient = new ApiClient(a_oHttpClient, "v1/media/list", a_sLoginGuid, urlparams, new ContentValues(), params);
        try {
            rslt = oApiClient.getMediaToTripPersons();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rslt == null || rslt.isEmpty()) {
            return new ArrayList<MediaToTripPerson>();
        } else {
            return rslt;
        }
    }

    public static boolean putMediaTripPerson(OkHttpClient oHttpClient, String loginGuid, MediaToTripPerson a_sSync, boolean a_bIsMobile) {
        try {
            JsonObject obj = JsonUtils.toJson(a_sSync);
            // A link that serializes to null returns true without sending a request.
            if (obj != null) {
                ApiClient oApiClient = new ApiClient(oHttpClient, "v1/media/tripperson", loginGuid, obj);
                oApiClient.execute(HttpMethod.PUT);
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }
}
