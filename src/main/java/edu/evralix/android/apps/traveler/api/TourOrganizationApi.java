/*
 * Fetches tour organizations from two endpoints: one by a latitude/longitude box and one by a text
 * query. Both build a ContentValues set, pass it with the path and loginGuid to a new ApiClient,
 * and read the reply through getTourOrganizations. Errors are printed and dropped, and a null
 * reply becomes an empty list, so the result is never null.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.TourOrganization;
import edu.evralix.android.apps.traveler.parser.ApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * all api logic for tour organizations are stored here.
 */
public class TourOrganizationApi {
    /**
     * get organizations within given bounding box
     * @param loginGuid
     * @param latitudeBottom
     * @param latitudeTop
     * @param longitudeBottom
     * @param longitudeTop
     */
    public static List<TourOrganization> getOrganizationsInBounds(String loginGuid,
            double latitudeBottom, double latitudeTop, double longitudeBottom,
            double longitudeTop) {
        List<TourOrganization> data = new ArrayList<TourOrganization>();

        ContentValues contentValues = new ContentValues();
        // The four bounds are stored as Double values in the order given, and nothing here
        // reorders them. Callers must pass bottom no greater than top themselves; for example,
        // latitudeBottom 51.6 with latitudeTop 51.4 is passed on unchanged.
        contentValues.put("latitudeBottom", latitudeBottom);
        contentValues.put("latitudeTop", latitudeTop);
        contentValues.put("longitudeBottom", longitudeBottom);
        contentValues.put("longitudeTop", longitudeTop);

        ApiClient apiClient = new ApiClient("v1/tour/organization/list",
                loginGuid, contentValues);

        try {
            data = apiClient.getTourOrganizations();

        }  catch (Exception e) {
            e.printStackTrace();
        }

        // This covers both a thrown exception, where data is still the initial empty list, and a
        // null reply from the client.
        if (data == null || data.isEmpty())
            data = new ArrayList<TourOrganization>();

        return data;
    }

    /**
     * search for tour organizations
     * @param loginGuid
     * @param query
     */
    public static List<TourOrganization> searchOrganizations(String loginGuid, String query) {
        List<TourOrganization> data = new ArrayList<TourOrganization>();

        ContentValues contentValues = new ContentValues();
        // The query is passed as given; a null or empty query is not filtered out here.
        contentValues.put("query", query);

        ApiClient apiClient = new ApiClient("v1/tour/organization/search",
                loginGuid, contentValues);

        try {
            data = apiClient.getTourOrganizations();

        }  catch (Exception e) {
            e.printStackTrace();
        }

        if (data == null || data.isEmpty())
            data = new ArrayList<TourOrganization>();

        return data;
    }
}
