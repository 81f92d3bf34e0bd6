package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.TourType;
import edu.evralix.android.apps.traveler.parser.ApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * all api logic for the TourType object is stored here
 */
public class TourTypeApi {
    /**
     * get tour types within an organization under a parent type
     * @param loginGuid
     * @param tourOrganizationGuid
     * @param organizationCategoryGuid
     */
    public static List<TourType> getTourTypes(String loginGuid, String tourOrganizationGuid,
            String organizationCategoryGuid) {
        List<TourType> data = new ArrayList<TourType>();

        ContentValues contentValues = new ContentValues();
        contentValues.put("organizationguid",
                tourOrganizationGuid);
        // The organization category guid is sent under the parent type key.
        contentValues.put("parenttypeguid", organizationCategoryGuid);

        ApiClient apiClient = new ApiClient("v1/tour/type/list",
                loginGuid, contentValues);

        try {
            data = apiClient.getTourTypes();

        }  catch (Exception e) {
            e.printStackTrace();
        }

        // Returns an empty list, never null, when the call fails or finds nothing.
        if (data == null || data.isEmpty())
            data = new ArrayList<TourType>();

        return data;
    }
}
