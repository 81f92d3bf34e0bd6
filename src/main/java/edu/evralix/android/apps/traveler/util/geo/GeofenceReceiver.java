/*
 * Shows toasts for geofence broadcasts. An error action displays the status string carried in an
 * intent extra, and a transition action displays the transition code with the triggering
 * geofences. Any other action is ignored.
 */
package edu.evralix.android.apps.traveler.util.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.location.GeofencingEvent;

public class GeofenceReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    // Parsed for every intent, before the action is checked, though only the transition branch
    // reads it.
    final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
    if (TextUtils.equals(action, "edu.evralix.android.apps.traveler.ACTION_GEOFENCES_ERROR")) {
      showGeofenceError(context, intent);
    } else if (TextUtils.equals(action, "edu.evralix.android.apps.traveler.ACTION_GEOFENCE_TRANSITION")) {
      showGeofenceTransition(context, event);
    }
  }

  private void showGeofenceTransition(Context context, GeofencingEvent event) {
    int transition = event.getGeofenceTransition();
    // The triggering geofence list is appended through string concatenation, so the toast shows
    // the list's default string form.
    Toast.makeText(context, "geofence transition: " + transition + "|"
          + event.getTriggeringGeofences(), Toast.LENGTH_LONG).show();
  }

  private void showGeofenceError(Context context, Intent intent) {
    // Shows the status text that GeofenceManager.broadcastError puts under this key, read as given
    // with no fallback.
    Toast.makeText(context, intent.getStringExtra("edu.evralix.android.apps.traveler.EXTRA_GEOFENCE_STATUS"), Toast.LENGTH_LONG).show();
  }
}
