/*
 * Receives Firebase data messages, converts the data map to JSON and reads its
 * notification_type_id; nothing further is done with it.
 */
package edu.evralix.android.apps.traveler.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class AppFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null) return;
        try {

            Map<String, String> data = message.getData();
            JSONObject json = new JSONObject(data);

            // the notification type is read but not acted upon
            json.getInt("notification_type_id");
        } catch (Exception e) {
            // A missing or non-integer type id raises JSONException, which is only printed here.
            e.printStackTrace();
        }
    }


}
