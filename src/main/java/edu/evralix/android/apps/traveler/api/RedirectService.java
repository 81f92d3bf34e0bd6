/*
 * Sends one redirect record to the server as JSON with a PUT to v1/redirect under the login guid.
 */
package edu.evralix.android.apps.traveler.api;

import com.google.gson.JsonObject;

import edu.evralix.android.apps.traveler.objects.JsonUtils;
import edu.evralix.android.apps.traveler.objects.Redirect;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants.HttpMethod;

import okhttp3.OkHttpClient;

public class RedirectService {

    /**
     * Returns true, with the stack trace printed, if serializing or the request throws, and false
     * once the PUT returns; the response body is not read.
     */
    public static boolean putRedirect(OkHttpClient oHttpClient, String a_sLoginGuid, Redirect a_oRedirect) {
        try {
            JsonObject obj = JsonUtils.toJson(a_oRedirect);
            ApiClient oApiClient = new ApiClient(oHttpClient, "v1/redirect", a_sLoginGuid, obj);
            oApiClient.execute(HttpMethod.PUT);
        } catch(Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

}
