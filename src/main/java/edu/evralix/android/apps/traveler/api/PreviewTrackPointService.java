/*
 * Fetches track points changed since a sync date from v1/preview/trackpoint/list under the login
 * guid.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.TrackPoint;
import edu.evralix.android.apps.traveler.parser.ApiClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class PreviewTrackPointService {
    /**
     * The sync date is sent as decimal text. Exceptions are printed, and a failure, a null result
     * or an empty result all come back as a new empty list, so callers cannot tell them apart.
     */
    public static List<TrackPoint> listPreviewTrackPoints(OkHttpClient a_oHttpClient, String a_sLoginGuid, long a_nSyncDate) {
        List<TrackPoint> rslt = new ArrayList<TrackPoint>();
        ContentValues params = new ContentValues();
        params.put("syncdate", Long.toString(a_nSyncDate));
        ApiClient oApiClient = new ApiClient(a_oHttpClient, "v1/preview/trackpoint/list", a_sLoginGuid, params);
        try {
            rslt = oApiClient.getTrackPoints();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rslt == null || rslt.isEmpty()) {
            return new ArrayList<TrackPoint>();
        } else {
            return rslt;
        }
    }

}
