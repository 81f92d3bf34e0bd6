// Stand-in for Google Play services location (not served here): the activities recognized at one time,
// carried as a Parcelable extra of the intent sent to the activity-updates PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityRecognitionResult implements Parcelable {

    private static final String EXTRA_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> probableActivities;
    private final long time;
    private final long elapsedRealtimeMillis;

    /**
     * Only the activity list is checked; Play services also requires both times to be positive.
     */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
        if (probableActivities == null || probableActivities.isEmpty()) {
            throw new IllegalArgumentException("Must have at least 1 detected activity");
        }
        this.probableActivities = Collections.unmodifiableList(new ArrayList<>(probableActivities));
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_RESULT);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        intent.setExtrasClassLoader(ActivityRecognitionResult.class.getClassLoader());
        return intent.getParcelableExtra(EXTRA_RESULT);
    }

    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = probableActivities.get(0);
        for (DetectedActivity activity : probableActivities) {
            if (activity.getConfidence() > best.getConfidence()) best = activity;
        }
        return best;
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This count-prefixed layout of type and confidence pairs and then the two times is read
        // back in the same order by CREATOR; Play services uses its own parcel layout, so the two
        // cannot read each other's parcels.
        dest.writeInt(probableActivities.size());
        for (DetectedActivity activity : probableActivities) {
            dest.writeInt(activity.getType());
            dest.writeInt(activity.getConfidence());
        }
        dest.writeLong(time);
        dest.writeLong(elapsedRealtimeMillis);
    }

    public static final Creator<ActivityRecognitionResult> CREATOR = new Creator<ActivityRecognitionResult>() {
        @Override
        public ActivityRecognitionResult createFromParcel(Parcel in) {
            int count = in.readInt();
            List<DetectedActivity> activities = new ArrayList<>(count);
            for (int i = 0; i < count; i++) activities.add(new DetectedActivity(in.readInt(), in.readInt()));
            return new ActivityRecognitionResult(activities, in.readLong(), in.readLong());
        }

        @Override
        public ActivityRecognitionResult[] newArray(int size) {
            return new ActivityRecognitionResult[size];
        }
    };
}
