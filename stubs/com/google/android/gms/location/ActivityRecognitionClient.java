// Stand-in for Google Play services location (not served here): keeps the activity-update requests it is
// given (per process: the PendingIntent and its detection interval); no activity is detected here, so a
// result reaches the app only as an ActivityRecognitionResult extra sent to such a PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityRecognitionClient {

    private static final Map<PendingIntent, Long> REQUESTS = new LinkedHashMap<>();

    public ActivityRecognitionClient(Context context) {
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        synchronized (REQUESTS) {
            REQUESTS.put(callbackIntent, detectionIntervalMillis);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        synchronized (REQUESTS) {
            REQUESTS.remove(callbackIntent);
        }
        return Tasks.forResult(null);
    }
}
