/*
 * Removes registered geofences through the GeofencingClient, either by a list of ids or by the
 * PendingIntent they were added with, and announces the outcome as a local broadcast. Each public
 * remove method stores its mode and argument in fields, and performRemoval then reads them to pick
 * the client call and attach listeners to the returned task. On success or failure the matching
 * broadcast method sends an intent through LocalBroadcastManager and then calls reset.
 */
package edu.evralix.android.apps.traveler.util.geo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import edu.evralix.android.apps.traveler.util.geo.GeofenceModes.RemovalMode;

import java.util.List;

public class GeofenceManager {

  /**
   * Bound to the activity passed in, which also scopes the task listeners in performRemoval.
   */
  private GeofencingClient client;
  private Activity activity;

  /**
   * Stays set after a removal by intent finishes, so reset can still cancel it later.
   */
  private PendingIntent pendingIntent;
  private List<String> geofenceIds;
  private boolean removalInProgress;
  /**
   * Chooses the branch in performRemoval and keeps its last value after a removal completes.
   */
  private RemovalMode removalMode;

  public GeofenceManager(Activity activity) {
    this.activity = activity;
    this.client = LocationServices.getGeofencingClient(this.activity);
    this.geofenceIds = null;
    this.removalInProgress = false;
  }

  /**
   * Keeps the caller's list by reference and removes those geofence ids. A null or empty list
   * throws IllegalArgumentException before any field changes.
   */
  public void removeByIds(List<String> ids) {
    if (ids == null || ids.size() == 0) throw new IllegalArgumentException();
    if (removalInProgress) throw new UnsupportedOperationException();
    this.removalMode = RemovalMode.LIST;
    this.geofenceIds = ids;
    performRemoval();
  }

  /**
   * A null intent is not checked here and is passed straight to the client.
   */
  public void removeByIntent(PendingIntent intent) {
    if (removalInProgress) throw new UnsupportedOperationException();
    this.removalMode = RemovalMode.INTENT;
    this.pendingIntent = intent;
    performRemoval();
  }

  /**
   * Needs removalMode and its matching field set first, as both public methods do. Exactly one
   * branch runs, and it attaches success and failure listeners to the returned task.
   */
  private void performRemoval() {
    switch (removalMode) {
      case INTENT: {
        client.removeGeofences(this.pendingIntent)
                .addOnSuccessListener(activity, new OnSuccessListener<Void>() {
                  @Override
                  public void onSuccess(Void aVoid) {
                    broadcastSuccess();
                  }
                }).addOnFailureListener(activity, new OnFailureListener() {
                  @Override
                  public void onFailure(Exception e) {
                    broadcastError();
                  }
                });
        break;
      }
      case LIST: {
        client.removeGeofences(this.geofenceIds)
                .addOnSuccessListener(activity, new OnSuccessListener<Void>() {
                  @Override
                  public void onSuccess(Void aVoid) {
                    broadcastSuccess();
                  }
                }).addOnFailureListener(activity, new OnFailureListener() {
                  @Override
                  public void onFailure(Exception e) {
                    broadcastError();
                  }
                });
        break;
      }
    }
  }

  /**
   * The action, category and status extra key match what GeofenceReceiver checks for errors. The
   * status text is fixed and carries no exception detail.
   */
  private void broadcastError() {
    final Intent broadcast = new Intent();
    broadcast.setAction("edu.evralix.android.apps.traveler.ACTION_GEOFENCES_ERROR");
    broadcast.addCategory("edu.evralix.android.apps.traveler.CATEGORY_LOCATION_SERVICES");
    broadcast.putExtra("edu.evralix.android.apps.traveler.EXTRA_GEOFENCE_STATUS", "remove geofence failure");
    LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcast);
    reset();
  }

  /**
   * Same shape as broadcastError but with the deleted action, so a listener can tell success from
   * failure by the action alone.
   */
  private void broadcastSuccess() {
    final Intent broadcast = new Intent();
    broadcast.setAction("edu.evralix.android.apps.traveler.ACTION_GEOFENCES_DELETED");
    broadcast.addCategory("edu.evralix.android.apps.traveler.CATEGORY_LOCATION_SERVICES");
    broadcast.putExtra("edu.evralix.android.apps.traveler.EXTRA_GEOFENCE_STATUS", "remove geofence success");
    LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcast);
    reset();
  }

  /**
   * Cancels the PendingIntent stored by removeByIntent, even when a list removal started since,
   * and the intent can't be sent again afterwards.
   */
  public void reset() {
    removalInProgress = false;
    if (pendingIntent != null) pendingIntent.cancel();
  }
}
