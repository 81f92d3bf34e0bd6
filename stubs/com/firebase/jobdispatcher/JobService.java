// Stand-in for Google Play services job dispatcher (Firebase JobDispatcher, not served here):
// an android.app.job.JobService whose onStartJob/onStopJob hand the scheduler's parameters on as the
// dispatcher's JobParameters (tag and extras), and whose jobFinished hands them back by tag.
package com.firebase.jobdispatcher;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public abstract class JobService extends android.app.job.JobService {

    /** The scheduler's parameters of the jobs still going on after onStartJob, by tag. */
    private final Map<String, android.app.job.JobParameters> running = new HashMap<>();

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        JobParameters job = translate(params);
        running.put(job.getTag(), params);
        if (onStartJob(job)) return true;
        running.remove(job.getTag());
        return false;
    }

    /** Ends a job that onStartJob left going on; a job not going on is ignored. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        android.app.job.JobParameters params = running.remove(job.getTag());
        if (params != null) jobFinished(params, needsReschedule);
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(translate(params));
    }

    private static JobParameters translate(android.app.job.JobParameters params) {
        final Bundle extras = new Bundle();
        if (params.getExtras() != null) extras.putAll(params.getExtras());
        final String tag = extras.getString(GooglePlayDriver.EXTRA_TAG);
        extras.remove(GooglePlayDriver.EXTRA_TAG);
        return new JobParameters() {
            @Override
            public String getTag() {
                return tag;
            }

            @Override
            public Bundle getExtras() {
                return extras;
            }
        };
    }
}
