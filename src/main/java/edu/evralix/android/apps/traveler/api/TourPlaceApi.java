/*
 * Fetches tour places. One method asks for a single place by guid, and seven others ask for lists
 * filtered by organization, event, category and type, bounding box, or tour. Each builds its
 * request values in a ContentValues set, hands them with an endpoint path and loginGuid to a fresh
 * ApiClient, and reads the reply with getTourPlace or getTourPlaces. Exceptions are printed and
 * swallowed. The list methods replace a null reply with an empty list so they never return null,
 * while the single-place method can return null.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.TourPlace;
import edu.evralix.android.apps.traveler.parser.ApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * all api logic for the TourPlace object is stored here
 */
public class TourPlaceApi {
    /**
     * get details about a tour place
     * @param loginGuid
     * @param placeGuid
     */
    public static TourPlace getPlace(String loginGuid, String placeGuid) {
        // data stays null if the client throws, so callers must null-check it; unlike the list
        // methods, there is no fallback object.
        TourPlace data = null;

        ContentValues uriContentValues = new ContentValues();
        // The key is written with braces to match the "{placeGuid}" token in the path string, so
        // the two must stay identical.
        uriContentValues.put("{placeGuid}", placeGuid);

        // This set is left empty because the request carries only the placeholder value, but the
        // four-argument constructor still takes a second ContentValues.
        ContentValues contentValues = new ContentValues();

        ApiClient apiClient = new ApiClient("v1/tour/place/{placeGuid}",
                loginGuid, uriContentValues, contentValues);

        try {
            data = apiClient.getTourPlace();

        }  catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * get places within an organization
     * @param loginGuid
     * @param tourOrganizationGuid
     */
    public static List<TourPlace> getPlacesByOrganization(String loginGuid,
            String tourOrganizationGuid) {
        // data starts empty so that if getTourPlaces throws, the method still returns an empty
        // list.
        List<TourPlace> data = new ArrayList<TourPlace>();

        ContentValues contentValues = new ContentValues();
        contentValues.put("organizationguid", tourOrganizationGuid);

        ApiClient apiClient = new ApiClient("v1/tour/place/list",
                loginGuid, contentValues);

        try {
            data = apiClient.getTourPlaces();

        }  catch (Exception e) {
            e.printStackTrace();
        }

        // This turns a null reply into an empty list; an empty reply is replaced by another empty
        // list, which changes nothing for callers.
        if (data == null || data.isEmpty())
            data = new ArrayList<TourPlace>();

        return data;
    }

    /**
     * get event places within an organization
     * @param loginGuid
     * @param tourOrganizationGuid
     */
    public static List<TourPlace> getEventPlaces(String loginGuid,
            String tourOrganizationGuid) {
        List<TourPlace> data = new ArrayList<TourPlace>();

        ContentValues contentValues = new ContentValues();
        // This is the same single value as getPlacesByOrganization; the "/event" path is the only
        // difference between the two requests.
        contentValues.put("organizationguid", tourOrganizationGuid);

        ApiClient apiClient = new ApiClient("v1/tour/place/list/event",
                loginGuid, contentValues);

        try {
            data = apiClient.getTourPlaces();

        }  catch (Exception e) {
            e.printStackTrace();
        }

        if (data == null || data.isEmpty())
            data = new ArrayList<TourPlace>();

        return data;
    }

    /**
     * get places of a certain category and type.
     * @param loginGuid
     * @param tourOrganizationGuid
     * @param tourCategoryGuid
     * @param itemTypeGuid
     */
    public static List<TourPlace> getPlacesByCategoryType(String loginGuid,
            String tourOrganizationGuid, String tourCategoryGuid, String itemTypeGuid) {
        List<TourPlace> data = new ArrayList<TourPlace>();

        ContentValues contentValues = new ContentValues();
        contentValues.put("organizationguid", tourOrganizationGuid);
        // The three filters are sent together; a null guid is stored as a null entry in
        // ContentValues rather than left out.
        contentValues.put("categoryguid", tourCategoryGuid);
        contentValues.put("itemtypeguid", itemTypeGuid);

        ApiClient apiClient = new ApiClient("v1/tour/place/list/category/type",
                loginGuid, contentValues);

        try {
            data = apiClient.getTourPlaces();

        }  catch (Exception e) {
            e.printStackTrace();
        }

        if (data == null || data.isEmpty())
            data = new ArrayList<TourPlace>();

        return data;
    }

    /**
     * get places with a bounding box
     * @param loginGuid
     * @param tourOrganizationGuid
     * @param latitudeBottom
     * @param latitudeTop
     * @param longitudeBottom
     * @param longitudeTop
     * @param tourPlaceGuid
     */
    public static List<TourPlace> getNearbyPlaces(String loginGuid, String tourOrganizationGuid,
            double latitudeBottom, double latitudeTop,
            double longitudeBottom, double longitudeTop, String tourPlaceGuid) {
        List<TourPlace> data = new ArrayList<TourPlace>();

        ContentValues contentValues = new ContentValues();
        // loginGuid goes in twice: as the "loginguid" value here and as the constructor argument
        // below.
        contentValues.put("loginguid", loginGuid);
        contentValues.put("organizationguid",
                tourOrganizationGuid);
        // The coordinate keys are camelCase while the guid keys are lower case; each spelling is
        // sent as written, so match it exactly when adding values.
        contentValues.put("latitudeBottom", latitudeBottom);
        contentValues.put("latitudeTop", latitudeTop);
        contentValues.put("longitudeBottom", longitudeBottom);
        contentValues.put("longitudeTop", longitudeTop);
        // The place guid is sent alongside the box, and nothing here requires it to be non-null.
        contentValues.put("placeguid", tourPlaceGuid);

        ApiClient apiClient = new ApiClient("v1/tour/place/list/nearby",
                loginGuid, contentValues);

        try {
            data = apiClient.getTourPlaces();

        }  catch (Exception e) {
            e.printStackTrace();
        }

        if (data == null || data.isEmpty())
            data = new ArrayList<TourPlace>();

        return data;
    }

    /**
     * get places of a tour within a bounding box
     * @param loginGuid
     * @param tourGuid
     * @param latitudeBottom
     * @param latitudeTop
     * @param longitudeBottom
     * @param longitudeTop
     * @param tourPlaceGuid
     */
    public static List<TourPlace> getNearbyPlacesInTour(String loginGuid, String tourGuid,
            double latitudeBottom, double latitudeTop,
            double longitudeBottom, double longitudeTop, String tourPlaceGuid) {
        List<TourPlace> data = new ArrayList<TourPlace>();

        ContentValues contentValues = new ContentValues();
        contentValues.put("loginguid", loginGuid);
        // This has the same shape as getNearbyPlaces, except a tour guid under "tourguid" replaces
        // the organization guid and the path ends in "/tour".
        contentValues.put("tourguid", tourGuid);
        contentValues.put("latitudeBottom", latitudeBottom);
        contentValues.put("latitudeTop", latitudeTop);
        contentValues.put("longitudeBottom", longitudeBottom);
        contentValues.put("longitudeTop", longitudeTop);
        contentValues.put("placeguid", tourPlaceGuid);

        ApiClient apiClient = new ApiClient("v1/tour/place/list/nearby/tour",
                loginGuid, contentValues);

        try {
            data = apiClient.getTourPlaces();

        }  catch (Exception e) {
            e.printStackTrace();
        }

        if (data == null || data.isEmpty())
            data = new ArrayList<TourPlace>();


        return data;
    }

    /**
     * get places within a tour
     * @param loginGuid
     * @param tourGuid
     */
    public static List<TourPlace> getPlacesByTour(String loginGuid, String tourGuid) {
        List<TourPlace> data = new ArrayList<TourPlace>();

        ContentValues contentValues = new ContentValues();
        // Only the tour guid is sent; no organization guid goes with this list request.
        contentValues.put("tourguid", tourGuid);

        ApiClient apiClient = new ApiClient("v1/tour/place/list/tour",
                loginGuid, contentValues);

        try {
            data = apiClient.getTourPlaces();

        }  catch (Exception e) {
            e.printStackTrace();
        }

        if (data == null || data.isEmpty())
            data = new ArrayList<TourPlace>();

        return data;
    }

    /**
     * get places within and organization with a certain type
     * @param loginGuid
     * @param tourOrganizationGuid
     * @param itemTypeGuid
     */
    public static List<TourPlace> getPlacesByType(String loginGuid,
            String tourOrganizationGuid, String itemTypeGuid) {
        List<TourPlace> data = new ArrayList<TourPlace>();

        ContentValues contentValues = new ContentValues();
        contentValues.put("organizationguid", tourOrganizationGuid);
        // This sends the organization plus item type, the same pair TourApi.getToursByType sends,
        // but to the place list path.
        contentValues.put("itemtypeguid", itemTypeGuid);

        ApiClient apiClient = new ApiClient("v1/tour/place/list/type",
                loginGuid, contentValues);

        try {
            data = apiClient.getTourPlaces();

        }  catch (Exception e) {
            e.printStackTrace();
        }

        if (data == null || data.isEmpty())
            data = new ArrayList<TourPlace>();

        return data;
    }
}
