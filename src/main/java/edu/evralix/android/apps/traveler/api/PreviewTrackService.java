/*
 * Fetches tracks changed since a sync date from v1/preview/track/list under the login guid.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.parser.ApiClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class PreviewTrackService {
    /**
     * The sync date is sent as decimal text. Any exception is printed, and a failure, a null
     * result or an empty result each return a new empty list instead of an error.
     */
    public static List<Track> listPreviewTracks(OkHttpClient a_oHttpClient, String a_sLoginGuid, long a_nSyncDate) {
        List<Track> rslt = new ArrayList<Track>();
        ContentValues params = new ContentValues();
        params.put("syncdate", Long.toString(a_nSyncDate));
        ApiClient oApiClient = new ApiClient(a_oHttpClient, "v1/preview/track/list", a_sLoginGuid, params);
        try {
            rslt = oApiClient.getTracks();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rslt == null || rslt.isEmpty()) {
            return new ArrayList<Track>();
        } else {
            return rslt;
        }
    }

}
