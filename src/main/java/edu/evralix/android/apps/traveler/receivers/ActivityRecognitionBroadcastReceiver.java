/*
 * Forwards each activity recognition broadcast unchanged to ActivityRecognitionJobIntentService,
 * so the result is handled as queued job work instead of inside onReceive.
 */
package edu.evralix.android.apps.traveler.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import edu.evralix.android.apps.traveler.services.ActivityRecognitionJobIntentService;

public class ActivityRecognitionBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ActivityRecognitionJobIntentService.enqueueActivityRecognition(context, intent);
    }
}
