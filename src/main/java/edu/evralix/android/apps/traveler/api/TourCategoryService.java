/*
 * Fetches tour categories from the server in two ways: those of one tour from
 * v1/tour/category/list/tour, and those of an organization and item type from
 * v1/tour/category/list/organization/type. Both use the ApiClient constructor without an
 * OkHttpClient and pass the login guid.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.TourCategory;
import edu.evralix.android.apps.traveler.parser.ApiClient;

import java.util.ArrayList;
import java.util.List;

public class TourCategoryService
{
	/**
	 * A failed request, a null result and an empty result each give a new empty list; exceptions
	 * are printed rather than thrown.
	 */
	public static List<TourCategory> listTourCategoriesForTour(String a_sLoginGuid,String a_sTourGuid){
		List<TourCategory> rslt = new ArrayList<TourCategory>();
		ContentValues params = new ContentValues();
		params.put("tourguid", a_sTourGuid);

		ApiClient oApiClient = new ApiClient("v1/tour/category/list/tour", a_sLoginGuid, params);
		try {
			rslt = oApiClient.getTourCategories();
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    if(rslt==null || rslt.isEmpty())
	    	return new ArrayList<TourCategory>();
	    else
	    	return rslt;
	}

	/**
	 * Sends both the organization guid and the item type guid as parameters, and the same
	 * empty-list rule applies.
	 */
	public static List<TourCategory> listTourCategoriesForOrganizationType(String a_sLoginGuid,String a_sOrganizationGuid,String a_sItemTypeGuid){
		List<TourCategory> rslt = new ArrayList<TourCategory>();
		ContentValues params = new ContentValues();
		params.put("organizationguid", a_sOrganizationGuid);
		params.put("itemtypeguid", a_sItemTypeGuid);

		ApiClient oApiClient = new ApiClient("v1/tour/category/list/organization/type", a_sLoginGuid, params);
		try {
			rslt = oApiClient.getTourCategories();
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    if(rslt==null || rslt.isEmpty())
	    	return new ArrayList<TourCategory>();
	    else
	    	return rslt;
	}

}
