// Stand-in for Google Play services location (not served here): keeps the geofences it is given (per
// process, with the PendingIntent they report to); adding needs the fine-location permission.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    private static final class Registration {
        final Geofence geofence;
        final PendingIntent pendingIntent;

        Registration(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }

    private static final Map<String, Registration> REGISTERED = new LinkedHashMap<>();

    private final Context context;

    public GeofencingClient(Context context) {
        this.context = context;
    }

    /**
     * Nothing here ever sends the PendingIntent, so the app gets no transition from these fences,
     * unlike Play services, which sends it when the device enters, leaves or dwells in one.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException("ACCESS_FINE_LOCATION is needed to add geofences"));
        }
        synchronized (REGISTERED) {
            for (Geofence geofence : request.getGeofences()) {
                REGISTERED.put(geofence.getRequestId(), new Registration(geofence, pendingIntent));
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (REGISTERED) {
            for (Iterator<Registration> it = REGISTERED.values().iterator(); it.hasNext(); ) {
                if (it.next().pendingIntent.equals(pendingIntent)) it.remove();
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> geofenceRequestIds) {
        synchronized (REGISTERED) {
            for (String id : geofenceRequestIds) REGISTERED.remove(id);
        }
        return Tasks.forResult(null);
    }
}
