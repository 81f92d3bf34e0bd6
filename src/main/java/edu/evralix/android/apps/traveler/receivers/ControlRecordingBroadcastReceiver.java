/*
 * Forwards each recording control broadcast, with its action and extras, to
 * ControlRecordingJobIntentService, which applies it to the track recording service as queued
 * work.
 */
package edu.evralix.android.apps.traveler.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import edu.evralix.android.apps.traveler.services.ControlRecordingJobIntentService;

public class ControlRecordingBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ControlRecordingJobIntentService.enqueueControlRecording(context, intent);
    }
}
