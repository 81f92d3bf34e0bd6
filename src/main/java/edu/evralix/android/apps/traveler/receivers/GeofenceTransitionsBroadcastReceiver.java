/*
 * Relays every geofence transition broadcast to GeofenceTransitionsJobIntentService through its
 * start method, so the transition intent is processed outside onReceive; nothing is filtered here.
 */
package edu.evralix.android.apps.traveler.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import edu.evralix.android.apps.traveler.services.GeofenceTransitionsJobIntentService;

/**
 * Receives geofence transitions and delivers them to GeofenceTransitionsJobIntentService
 * 
 * 
 */
public class GeofenceTransitionsBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		GeofenceTransitionsJobIntentService.start(context, intent);
	}
	
}
