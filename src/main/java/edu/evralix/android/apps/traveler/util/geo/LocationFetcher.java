/*
 * Fetches the fused provider's last known location once and hands it to a LocationCallback.
 * requestLocation stores the context and callback in fields and checks the location permission
 * where needed. Only then does it call fetchLastLocation, whose completion listener reads those
 * fields.
 */
package edu.evralix.android.apps.traveler.util.geo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.SystemUtils;

public class LocationFetcher {

  private LocationCallback listener;
  private Context context;

  /**
   * When SystemUtils.isSdkAtLeast23 returns false, the fetch runs with no check. Otherwise it runs
   * only if fine location is granted; with no grant nothing happens and the callback is never
   * called.
   */
  public void requestLocation(Context context, LocationCallback listener) {
    // Replacing these fields means a fetch still pending from an earlier call reports to the
    // newest callback.
    this.listener = listener;
    this.context = context;
    if (!SystemUtils.isSdkAtLeast23()) {
      fetchLastLocation();
    } else if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED) {
      fetchLastLocation();
    }
  }

  //implies permission already granted
  private void fetchLastLocation() {
    LocationServices.getFusedLocationProviderClient(this.context).getLastLocation()
        .addOnCompleteListener(new OnCompleteListener<Location>() {
      @Override
      public void onComplete(Task<Location> task) {
        // A successful task can still hold null when no last location is cached. That case and
        // failure are only logged, so the callback only ever receives non-null locations.
        if (task.isSuccessful() && task.getResult() != null) {
          listener.onLocation(task.getResult());
        } else {
          Logger.log("***> location", "" + task.getException());
        }
      }
    });
  }

  public static abstract class LocationCallback {

    public abstract void onLocation(Location location);
  }
}
