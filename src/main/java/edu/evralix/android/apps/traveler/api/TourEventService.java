/*
 * Fetches tour events for an organization, either all of them from v1/tour/event/list or those of
 * one category from v1/tour/event/list/category. Each call builds its parameters, asks ApiClient
 * for events and turns a failure, a null result or an empty result into a new empty list.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.TourEvent;
import edu.evralix.android.apps.traveler.parser.ApiClient;

import java.util.ArrayList;
import java.util.List;

public class TourEventService
{
	/**
	 * Sends only the organization guid. Exceptions are printed rather than thrown, so callers see
	 * an empty list.
	 */
	public static List<TourEvent> listTourEventsForOrganization(String a_sLoginGuid,String a_sOrganizationGuid){
		List<TourEvent> rslt = new ArrayList<TourEvent>();
		ContentValues params = new ContentValues();
		params.put("organizationguid", a_sOrganizationGuid);
	    ApiClient oApiClient = new ApiClient("v1/tour/event/list", a_sLoginGuid, params);
		try {
			rslt = oApiClient.getTourEvents();
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    if(rslt==null || rslt.isEmpty())
	    	return new ArrayList<TourEvent>();
	    else
	    	return rslt;
	}

	/**
	 * Adds the category guid next to the organization guid and otherwise behaves like the call
	 * above.
	 */
	public static List<TourEvent> listTourEventsForCategory(String a_sLoginGuid,String a_sOrganizationGuid,String a_sTourCategoryGuid){
		List<TourEvent> rslt = new ArrayList<TourEvent>();
		ContentValues params = new ContentValues();
		params.put("organizationguid", a_sOrganizationGuid);
		params.put("categoryguid", a_sTourCategoryGuid);
		ApiClient oApiClient = new ApiClient("v1/tour/event/list/category", a_sLoginGuid, params);
		try {
			rslt = oApiClient.getTourEvents();
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    if(rslt==null || rslt.isEmpty())
	    	return new ArrayList<TourEvent>();
	    else
	    	return rslt;
	}
}
