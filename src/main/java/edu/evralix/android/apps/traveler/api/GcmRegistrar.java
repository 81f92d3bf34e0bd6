/*
 * Sends this device's push registration token to the server for the most recent stored login,
 * retrying with a growing delay. It reads the last login from the content store and builds a JSON
 * body with the token, a fixed device type, the user guid and an application guid. It PUTs that
 * body to v1/registration under the login guid. On success it stores the token on the login,
 * writes the login back, sets a shared-preference flag and returns false. It returns true once
 * every attempt has failed or a wait is interrupted.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants.HttpMethod;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;

import java.util.Random;

public class GcmRegistrar {
	
	// max retry times for server registration
	private static final int MAX_RETRY = 5;
    
    /**
     * Shared across calls and used only to pick the random start of the retry delay.
     */
    private static final Random random = new Random();
    
    public static boolean registerGcm(Context a_oContext, String a_sRegisrationId) {
		ContentQueries oSyncDb = ContentQueries.ContentStoreProvider.get(a_oContext);
		Login oLogin = oSyncDb.getLastLogin();
		// With no stored login or an empty token it returns false at once, sending no request and
		// saving nothing.
		if(oLogin == null || TextUtils.isEmpty(a_sRegisrationId)) return false;
		
		JsonObject obj = new JsonObject();
		obj.addProperty("deviceToken", a_sRegisrationId);
		obj.addProperty("deviceTypeID", Integer.toString(1));
		obj.addProperty("userGuid", oLogin.getUserGuid());
		obj.addProperty("applicationGuid", "YOUR_APPLICATION_GUID");
		
		// wait time before a retry, doubled after each failed attempt
		long nWaitTime = random.nextInt(1000) + 2000;
		// Allows up to MAX_RETRY attempts, so there are at most four sleeps. A start of 2500 ms
		// gives waits of 2500, 5000, 10000 and 20000 ms, about 37.5 s in all.
		for (int i = 1; i <= MAX_RETRY; i++) {
	        Logger.log("***> Registration", "Attempt #" + i + " to register");
	        try {
	        	new ApiClient("v1/registration", oLogin.getLoginGuid(), obj).execute(HttpMethod.PUT);
	            oLogin.setGCMRegistrationId(a_sRegisrationId);
	            // The login is updated only after the PUT returns without throwing, so a failed
	            // send leaves the stored token unchanged.
	            oSyncDb.updateLogin(oLogin);
	            // save to shared prefs
	            SettingsPrefs.setBooleanSetting(a_oContext, R.string.gcm_sent_to_server_key, true);
	            return false;
	        } catch (Exception e) {
	            // retry on any error
	        	Logger.log("***> Registration", "Failed to register on attempt " + i + ": " + e);
	            if (i == MAX_RETRY) {
	                return true;
	            }
	            try {
	            	Logger.log("***> Registration", "Sleeping for " + nWaitTime + " ms before retry");
	                Thread.sleep(nWaitTime);
	                nWaitTime=2*nWaitTime;
	            } catch (InterruptedException e1) {
	                // interrupted - stop retrying
	            	Logger.log("***> Registration", "Thread interrupted: abort remaining retries!");
	                // Restores the interrupt flag that the catch cleared, so the caller's thread
	                // still sees the interruption.
	                Thread.currentThread().interrupt();
	                return true;
	            }
	        }
		}

		return true;
	}
    
}
