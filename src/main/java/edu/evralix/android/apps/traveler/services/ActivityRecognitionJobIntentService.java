/*
 * Turns activity recognition results into activity segments of the track being recorded. Each
 * queued result is filtered by confidence and type, and an on-foot result is narrowed to walking
 * or running when the result's list allows it. The result is then compared with the last type kept
 * in settings. Only on a change is the open segment closed at the current time and a new open
 * segment inserted, after which the new type is stored, so repeated results of the same type add
 * nothing.
 */
package edu.evralix.android.apps.traveler.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackActivity;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;

import java.util.List;
import java.util.UUID;

public class ActivityRecognitionJobIntentService extends JobIntentService {

    public static void enqueueActivityRecognition(Context context, Intent intent) {
        // Job id 5 is tied to this class; JobIntentService expects the same id on every enqueue
        // for one service class.
        ActivityRecognitionJobIntentService.enqueueWork(context, ActivityRecognitionJobIntentService.class, 5, intent);
    }

    /**
     * Determine the most probable activity and check the last activity
     * recognition result to see if the activity has changed
     */
    @Override
    protected void onHandleWork(Intent intent) {
        try {
            // The threshold works out to 74, so a confidence of 74 passes the check below and 73
            // is dropped.
            int confidenceThreshold = 75 - 1;
            if (ActivityRecognitionResult.hasResult(intent)) {
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                DetectedActivity mostProbableActivity = result.getMostProbableActivity();
                if (mostProbableActivity != null) {
                    Logger.debug("***> activity service", "confidence=" + mostProbableActivity.getConfidence());
                    Logger.debug("***> activity service", "type=" + mostProbableActivity.getType());
                    if (mostProbableActivity.getConfidence() < confidenceThreshold) return;
                    // Tilting and unknown results never start a segment, so the current segment
                    // keeps running through them.
                    if (mostProbableActivity.getType() == DetectedActivity.TILTING ||
                            mostProbableActivity.getType() == DetectedActivity.UNKNOWN)
                        return;
                    // A stored id of -1 means no path is being recorded; the result is ignored and
                    // the stored type is left untouched.
                    long trackId = SettingsPrefs.getLongSetting(this, R.string.recording_path_id_key);
                    if (trackId == -1) return;
                    int probableActivityType = mostProbableActivity.getType();
                    Logger.debug("***> activity service", "activityType=" + probableActivityType);
                    // On foot says nothing about pace, so the generic type is swapped for a
                    // walking or running entry from the full list; if none has a positive
                    // confidence, on foot itself is kept.
                    if (probableActivityType == DetectedActivity.ON_FOOT) {
                        List<DetectedActivity> activityList = result.getProbableActivities();
                        DetectedActivity preferredActivity = findPreferredActivity(activityList);
                        if (preferredActivity != null) {
                            mostProbableActivity = preferredActivity;
                        }
                    }
                    // Defaults to UNKNOWN before any type has been stored, and no accepted result
                    // can equal UNKNOWN, so the first accepted result always opens a segment.
                    int lastActivityRecognitionType = SettingsPrefs.getIntSetting(this, R.string.activity_recognition_type_key, DetectedActivity.UNKNOWN);
                    if (mostProbableActivity.getType() != lastActivityRecognitionType) {
                        ContentQueries contentProvider = ContentQueries.ContentStoreProvider.get(this);

                        long startTime;
                        String startTimeZone;
                        Track track = contentProvider.findTrackById(trackId);
                        // A recording id with no matching track ends the item before the type is
                        // stored, so the next result of this type tries the change again.
                        if (track == null) return;

                        TrackActivity trackActivity = contentProvider.getLastTrackActivity(track.getTrackGuid());
                        // With an earlier segment, that segment is closed and flagged for fit and
                        // SQL sync, and the new one starts at the same moment; the start and end
                        // times are each read from the clock separately.
                        if (trackActivity != null) {
                            startTime = DateTimeUtils.currentUtcMillis();
                            startTimeZone = DateTimeUtils.getDefaultZone().getID();
                            trackActivity.setEndTime(DateTimeUtils.currentUtcMillis());
                            trackActivity.setEndTimeTimeZone(DateTimeUtils.getDefaultZone().getID());
                            trackActivity.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                            trackActivity.setSyncToFit(true);
                            trackActivity.setUploadToSQL(true);
                            contentProvider.updateTrackActivity(trackActivity, false);
                        } else {
                            // The first segment of a track is backdated to the trip statistics'
                            // start time and zone.
                            startTime = track.getTripStatistics().getStartTime();
                            startTimeZone = track.getTripStatistics().getStartTimeTimeZone();
                        }


                        TrackActivity activity = new TrackActivity();
                        // An end time of -1 marks the segment as still open; it is closed when the
                        // next type change is recognised.
                        activity.setEndTime(-1);
                        activity.setStartTime(startTime);
                        activity.setStartTimeTimeZone(startTimeZone);
                        activity.setTrackGuid(track.getTrackGuid());
                        activity.setActivityId(mostProbableActivity.getType());
                        activity.setConfidence(mostProbableActivity.getConfidence());
                        activity.setTrackActivityGuid(UUID.randomUUID().toString());
                        activity.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        // New segments follow the fit setting, which counts as enabled when it was
                        // never set, while a closed segment above is always flagged for fit sync.
                        activity.setSyncToFit(SettingsPrefs.getBooleanSetting(this, R.string.settings_fit_enabled_key, true));

                        contentProvider.insertTrackActivity(activity);

                        // remember the last recognized activity type
                        SettingsPrefs.setIntSetting(this, R.string.activity_recognition_type_key, mostProbableActivity.getType());
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so the job finishes normally and the result
            // is not retried.
            e.printStackTrace();
        }

    }

    /**
     * Finds the last running or walking activity in the list whose
     * confidence is greater than zero
     *
     * @param activityList A list of probable activities.
     * @return The running or walking activity, or null if there is none.
     */
    private DetectedActivity findPreferredActivity(List<DetectedActivity> activityList) {
        DetectedActivity preferredActivity = null;
        // The candidate is overwritten on each match, so the last matching entry in list order
        // wins, not the most confident one: for WALKING at 60 followed by RUNNING at 10 it returns
        // RUNNING.
        for (DetectedActivity activity : activityList) {
            if (activity.getType() == DetectedActivity.RUNNING || activity.getType() == DetectedActivity.WALKING) {
                // Entries at zero confidence are skipped; an empty list, or one with no walking or
                // running entry, returns null.
                if (activity.getConfidence() > 0) {
                    preferredActivity = activity;
                }
            }
        }
        return preferredActivity;
    }

}
