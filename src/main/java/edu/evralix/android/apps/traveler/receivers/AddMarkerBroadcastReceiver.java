/*
 * Passes each received broadcast intent, with its extras, straight to AddMarkerJobIntentService,
 * whose queued work fetches a location and stores a marker for the current path.
 */
package edu.evralix.android.apps.traveler.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import edu.evralix.android.apps.traveler.services.AddMarkerJobIntentService;

/**
 * Hands the received intent over to the AddMarkerJobIntentService.
 *
 */
public class AddMarkerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AddMarkerJobIntentService.enqueueAddMarker(context, intent);
	}

}
