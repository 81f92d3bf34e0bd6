/*
 * Fetches a person by Google account id and PUTs a person record as JSON to v1/person.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import com.google.gson.JsonObject;

import edu.evralix.android.apps.traveler.objects.JsonUtils;
import edu.evralix.android.apps.traveler.objects.Person;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants.HttpMethod;

import okhttp3.OkHttpClient;

public class PersonService
{
	/**
	 * The account id is stored under the key "{googleAccountId}", which matches the placeholder in
	 * the path. No login guid is passed, and any exception gives null without being printed.
	 */
	public static Person getPerson(OkHttpClient oHttpClient,String googleAccountId){
		ContentValues params = new ContentValues();
		params.put("{googleAccountId}", googleAccountId);
		ApiClient oApiClient = new ApiClient(oHttpClient, "v1/person/{googleAccountId}", params,null);
		try {
			return oApiClient.getPerson();
	    } catch(Exception e) {
	        return null;
	    }
	}


	/**
	 * Returns true on any exception from serializing or sending, and false once the PUT returns.
	 */
	public static boolean putPerson(OkHttpClient oHttpClient,String loginGuid,Person person){
        try {
            JsonObject obj = JsonUtils.toJson(person);
             ApiClient oApiClient = new ApiClient(oHttpClient, "v1/person", loginGuid, obj);
            oApiClient.execute(HttpMethod.PUT);
        } catch(Exception e) {
        	e.printStackTrace();
            return true;
        }
        return false;
  	}
}
