package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;

import edu.evralix.android.apps.traveler.objects.Device;
import edu.evralix.android.apps.traveler.parser.ApiClient;

/**
 * Asks the server what it knows of a device model, without a login.
 */
public class DeviceLookup {
    /**
     * GET v1/device for a Build.DEVICE name and a stylus type (AppConstants.StylusType). Returns
     * null when the call fails or the device is unknown.
     */
    public static Device getDevice(String device, int stylusType) {
        ContentValues query = new ContentValues();
        query.put("device", device);
        query.put("stylustype", stylusType);
        try {
            return new ApiClient("v1/device", query).getDevice();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
