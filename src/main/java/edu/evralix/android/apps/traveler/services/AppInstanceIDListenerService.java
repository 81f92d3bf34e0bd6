package edu.evralix.android.apps.traveler.services;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import edu.evralix.android.apps.traveler.api.GcmRegistrar;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.util.Logger;

public class AppInstanceIDListenerService extends FirebaseInstanceIdService {

    private final static String TAG = Logger.makeLogTag(AppInstanceIDListenerService.class);

    /**
     * Called if InstanceID token is updated. Registers the new token with
     * the app server when a login exists.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.debug(TAG, "Refreshed token");

        Context context = getApplicationContext();
        ContentQueries contentProvider = ContentQueries.ContentStoreProvider.get(context);

        Login login = contentProvider.getLastLogin();

        // With no stored login or an empty token, nothing is sent, and this method does not store
        // the token.
        if (login == null || TextUtils.isEmpty(refreshedToken)) return;

        // Register the new token with the app server
        try {
            // Registration failures are only printed; this method makes no retry.
            GcmRegistrar.registerGcm(context, refreshedToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
