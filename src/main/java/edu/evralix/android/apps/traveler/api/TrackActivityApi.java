/*
 * Moves track activities between the app and the server. One method downloads a list, sending a
 * sync time with the request, and the other uploads a single activity as JSON with a PUT. Both
 * take a caller-supplied OkHttpClient that is passed on to ApiClient. Neither lets an exception
 * escape; failures are printed and reported only through the return value.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.JsonUtils;
import edu.evralix.android.apps.traveler.objects.TrackActivity;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

/**
 * all of the api logic involving the TrackActivity object is stored here
 */
public class TrackActivityApi {
    /**
     * get TrackActivities
     * @param client
     * @param loginGuid
     * @param syncDate
     * @param isResync
     * @param syncUserGuid
     */
    public static List<TrackActivity> getTrackActivities(OkHttpClient client,
            String loginGuid, long syncDate, boolean isResync, String syncUserGuid) {
        List<TrackActivity> data = new ArrayList<TrackActivity>();

        ContentValues contentValues = new ContentValues();
        contentValues.put("syncUserGuid", syncUserGuid);

        ContentValues headerContentValues = new ContentValues();
        // The time goes out as decimal text; for example, syncDate 42 becomes "42".
        headerContentValues.put("syncdate",
                Long.toString(syncDate));

        // Three value sets are passed in this order: the user guid, an empty set, and the
        // sync-date set, as the six-argument constructor takes them.
        ApiClient apiClient = new ApiClient(client, "v1/trackactivity/list",
                loginGuid, contentValues, new ContentValues(), headerContentValues);

        try {
            data = apiClient.getTrackActivities();

        }  catch (Exception e) {
            e.printStackTrace();
        }

        // This swaps a null reply, or the untouched initial list left after an exception, for an
        // empty list.
        if (data == null || data.isEmpty())
            data = new ArrayList<TrackActivity>();

        return data;
    }

    /**
     * upload new track activity
     * @param client
     * @param loginGuid
     * @param trackActivity
     * @param isResync
     * @return true if the upload failed
     */
    public static boolean uploadTrackActivity(OkHttpClient client,
            String loginGuid, TrackActivity trackActivity, boolean isResync) {
        // shouldSLog starts true so that any exception below leaves it signalling failure.
        boolean shouldSLog = true;

        try {
            ApiClient apiClient = new ApiClient(client, "v1/trackactivity",
                    loginGuid, JsonUtils.toJson(trackActivity));
            apiClient.execute(AppConstants.HttpMethod.PUT);
            // This is reached only when serialization, client setup and the PUT all finish without
            // throwing, so true comes back exactly when one of them failed.
            shouldSLog = false;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return shouldSLog;
    }
}
