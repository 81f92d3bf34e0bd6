package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.TourOrganizationToItem;
import edu.evralix.android.apps.traveler.parser.ApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * all api logic for the TourOrganizationToItem object is stored here
 */
public class TourOrganizationItemApi {
    /**
     * get items within an organization of a certain type
     * @param loginGuid
     * @param tourOrganizationGuid
     * @param itemTypeGuid
     * @return data
     */
    public static List<TourOrganizationToItem> getOrganizationItems(String loginGuid,
            String tourOrganizationGuid, String itemTypeGuid) {
        List<TourOrganizationToItem> data = new ArrayList<TourOrganizationToItem>();

        ContentValues contentValues = new ContentValues();
        // The login guid is sent both as a parameter here and to the client constructor below.
        contentValues.put("loginguid", loginGuid);
        contentValues.put("organizationguid", tourOrganizationGuid);
        contentValues.put("itemtypeguid", itemTypeGuid);

        ApiClient apiClient = new ApiClient("v1/tour/organization/items",
                loginGuid, contentValues);

        try {
            data = apiClient.getTourOrganizationToItems();

        }  catch (Exception e) {
            e.printStackTrace();
        }

        // The result is never null; a failed call yields an empty list, the same as no items.
        if (data == null || data.isEmpty())
            data = new ArrayList<TourOrganizationToItem>();

        return data;
    }
}
