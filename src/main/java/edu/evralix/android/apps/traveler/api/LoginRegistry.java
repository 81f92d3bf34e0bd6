package edu.evralix.android.apps.traveler.api;

import edu.evralix.android.apps.traveler.objects.JsonUtils;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants.HttpMethod;

/**
 * Signs a login in to and out of the server. Both return false on success and true on failure.
 */
public class LoginRegistry {
    /**
     * POSTs the login (its loginGuid is also the bearer token).
     */
    public static boolean postLogin(Login login) {
        try {
            new ApiClient("v1/login", login.getLoginGuid(), JsonUtils.toJson(login)).execute(HttpMethod.POST);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * DELETE v1/login: the server drops the login of the bearer token.
     */
    public static boolean deleteLogin(String loginGuid) {
        try {
            new ApiClient("v1/login", loginGuid).execute(HttpMethod.DELETE);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }
}
