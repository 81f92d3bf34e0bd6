/*
 * Fetches trips changed since a sync date from v1/preview/trip/list under the login guid.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.parser.ApiClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class PreviewTripService {
    /**
     * The sync date is sent as decimal text. Exceptions are printed, and failure, a null result or
     * an empty result each give a new empty list, so no error reaches the caller.
     */
    public static List<Trip> listPreviewTrips(OkHttpClient a_oHttpClient, String a_sLoginGuid, long a_nSyncDate) {
        List<Trip> rslt = new ArrayList<Trip>();
        ContentValues params = new ContentValues();
        params.put("syncdate", Long.toString(a_nSyncDate));
        ApiClient oApiClient = new ApiClient(a_oHttpClient, "v1/preview/trip/list", a_sLoginGuid, params);
        try {
            rslt = oApiClient.getTrips();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rslt == null || rslt.isEmpty()) {
            return new ArrayList<Trip>();
        } else {
            return rslt;
        }
    }

}
