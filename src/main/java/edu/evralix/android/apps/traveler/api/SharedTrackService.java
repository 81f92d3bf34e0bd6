/*
 * putSharedTrack returns false on every call without reading its arguments or sending any request.
 */
package edu.evralix.android.apps.traveler.api;

import edu.evralix.android.apps.traveler.objects.SharedTrack;

public class SharedTrackService {
    public static boolean putSharedTrack(String a_sLoginGuid, String a_sSyncUserGuid, SharedTrack a_oSyncRequest, boolean a_bIsMobile) {
        return false;
    }
}
