/*
 * Reads and writes the person's purchases on the server. Two lookups GET v2/purchase, one by
 * payload and one for an active purchase in a date range, and a list call reads v1/purchase/list
 * since a sync date. A put sends one purchase to v1/purchase and returns the server's version. The
 * lookups and the put give null on failure, and the list gives an empty list.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.JsonUtils;
import edu.evralix.android.apps.traveler.objects.PersonToPurchase;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class PurchaseService
{
    /**
     * Uses the ApiClient constructor without an OkHttpClient; any exception is printed and gives
     * null.
     */
    public static PersonToPurchase getPurchaseByPayload(String a_sLoginGuid,String a_sPayload){
        ContentValues params = new ContentValues();
        params.put("payload", a_sPayload);
        ApiClient oApiClient = new ApiClient("v2/purchase", a_sLoginGuid, params);
        try {
            return oApiClient.requestPersonToPurchase(AppConstants.HttpMethod.GET);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static PersonToPurchase getActivePurchase(String a_sLoginGuid,long a_nStartDate,long a_nEndDate){
        ContentValues params = new ContentValues();
        // Unlike syncdate elsewhere, the flag and both dates are stored as their own types rather
        // than as text.
        params.put("isactive", true);
        params.put("startdate", a_nStartDate);
        params.put("enddate", a_nEndDate);
        ApiClient oApiClient = new ApiClient("v2/purchase", a_sLoginGuid, params);
        try {
            return oApiClient.requestPersonToPurchase(AppConstants.HttpMethod.GET);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

	public static List<PersonToPurchase> listPurchases(OkHttpClient oHttpClient,String loginGuid,long a_nSyncDate){
        List<PersonToPurchase> rslt = new ArrayList<PersonToPurchase>();
        ContentValues params = new ContentValues();
        params.put("syncdate", Long.toString(a_nSyncDate));
        ApiClient oApiClient = new ApiClient(oHttpClient,"v1/purchase/list", loginGuid, params);
        try {
            rslt = oApiClient.getPersonToPurchases();
        } catch(Exception e) {
            e.printStackTrace();
        }
        // A failed request, a null result and an empty result all become a new empty list.
        if(rslt==null || rslt.isEmpty())
            return new ArrayList<PersonToPurchase>();
        else
            return rslt;
    }


    public static PersonToPurchase putPurchase(OkHttpClient oHttpClient,String loginGuid,PersonToPurchase personToPurchase){
        // Serializing runs before the try, so an exception from JsonUtils.toJson reaches the
        // caller instead of becoming null.
        ApiClient oApiClient = new ApiClient(oHttpClient,"v1/purchase", loginGuid, JsonUtils.toJson(personToPurchase));
        try {
            return oApiClient.requestPersonToPurchase(AppConstants.HttpMethod.PUT);
        } catch(Exception e) {
        	e.printStackTrace();
            return null;
        }
  	}

}
