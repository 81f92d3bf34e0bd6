/*
 * Looks up the person-device record for a serial number and PUTs one back, both at
 * v1/device/person under the login guid.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import com.google.gson.JsonObject;

import edu.evralix.android.apps.traveler.objects.JsonUtils;
import edu.evralix.android.apps.traveler.objects.PersonDevice;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants.HttpMethod;

import okhttp3.OkHttpClient;

public class PersonDeviceService {
    /**
     * Uses the ApiClient constructor that takes no OkHttpClient, unlike the put below. Returns
     * null both when the request fails and when the client yields no device, so a null result does
     * not show which happened.
     */
    public static PersonDevice getPersonDevice(String a_sLoginGuid, boolean a_bIsMobile, String a_sSerialNumber) {
        ContentValues params = new ContentValues();
        params.put("serialnumber", a_sSerialNumber);
        PersonDevice rslt = null;
        ApiClient oApiClient = new ApiClient("v1/device/person", a_sLoginGuid, params);
        try {
            rslt = oApiClient.getPersonDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * Serializes the device with JsonUtils and PUTs it; returns true if either step throws and
     * false otherwise.
     */
    public static boolean putPersonDevice(OkHttpClient oHttpClient, String a_sLoginGuid, boolean a_bIsMobile, PersonDevice a_oPersonDevice) {
        try {
            JsonObject obj = JsonUtils.toJson(a_oPersonDevice);
            ApiClient oApiClient = new ApiClient(oHttpClient, "v1/device/person", a_sLoginGuid, obj);
            oApiClient.execute(HttpMethod.PUT);
        } catch(Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

}
