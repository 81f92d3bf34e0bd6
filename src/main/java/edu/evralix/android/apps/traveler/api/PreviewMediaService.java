/*
 * Fetches media changed since a sync date from v1/preview/media/list under the login guid.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.parser.ApiClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class PreviewMediaService {
    /**
     * The sync date goes out as decimal text. A failed request, a null result and an empty result
     * each give a new empty list, so failure and no changes look the same to the caller.
     */
    public static List<Media> listPreviewMedia(OkHttpClient a_oHttpClient, String a_sLoginGuid, long a_nSyncDate) {
        List<Media> rslt = new ArrayList<Media>();
        ContentValues params = new ContentValues();
        params.put("syncdate", Long.toString(a_nSyncDate));
        ApiClient oApiClient = new ApiClient(a_oHttpClient, "v1/preview/media/list", a_sLoginGuid, params);
        try {
            rslt = oApiClient.getMedias();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rslt == null || rslt.isEmpty()) {
            return new ArrayList<Media>();
        } else {
            return rslt;
        }
    }

}
