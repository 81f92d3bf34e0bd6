/*
 * Wraps the two tour-list endpoints. Each method builds a ContentValues set of request values and
 * hands it, with the endpoint path and loginGuid, to a fresh ApiClient, then asks it for a list of
 * Tour objects. Any exception is printed and swallowed, and a null reply is swapped for an empty
 * list, so callers always get a non-null list they can iterate.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.Tour;
import edu.evralix.android.apps.traveler.parser.ApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * all api logic for the Tour object is stored here.
 */
public class TourApi {
    /**
     * get tours within an organization
     * @param loginGuid
     * @param tourOrganizationGuid
     */
    public static List<Tour> getTours(String loginGuid, String tourOrganizationGuid) {
        List<Tour> data = new ArrayList<Tour>();

        ContentValues contentValues = new ContentValues();
        contentValues.put("organizationguid",
                tourOrganizationGuid);

        ApiClient apiClient = new ApiClient("v1/tour/list",
                loginGuid, contentValues);

        try {
            // If getTours throws, data keeps the empty list it started with.
            data = apiClient.getTours();

        }  catch (Exception e) {
            e.printStackTrace();
        }

        if (data == null || data.isEmpty())
            data = new ArrayList<Tour>();

        return data;
    }

    /**
     * get tours within an organization of a certain type
     * @param loginGuid
     * @param tourOrganizationGuid
     * @param itemTypeGuid
     */
    public static List<Tour> getToursByType(String loginGuid, String tourOrganizationGuid,
            String itemTypeGuid) {
        List<Tour> data = new ArrayList<Tour>();

        ContentValues contentValues = new ContentValues();
        contentValues.put("organizationguid",
                tourOrganizationGuid);
        // This is the same request as getTours plus "itemtypeguid", sent to the "/type" variant of
        // the path.
        contentValues.put("itemtypeguid", itemTypeGuid);

        ApiClient apiClient = new ApiClient("v1/tour/list/type",
                loginGuid, contentValues);

        try {
            data = apiClient.getTours();

        }  catch (Exception e) {
            e.printStackTrace();
        }

        if (data == null || data.isEmpty())
            data = new ArrayList<Tour>();

        return data;
    }
}
