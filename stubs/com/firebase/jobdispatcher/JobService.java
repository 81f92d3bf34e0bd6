// Stand-in for Google Play services job dispatcher (Firebase JobDispatcher, not served here):
// an android.app.job.JobService whose onStartJob/onStopJob hand the scheduler's parameters on as the
// dispatcher's JobParameters (tag and extras), and whose jobFinished hands them back.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public abstract class JobService extends android.app.job.JobService {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(translate(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(translate(params));
    }

    /** Tells the scheduler that the job whose onStartJob returned true has ended. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        jobFinished(((Translated) job).params, needsReschedule);
    }

    private static JobParameters translate(android.app.job.JobParameters params) {
        final Bundle extras = new Bundle();
        if (params.getExtras() != null) extras.putAll(params.getExtras());
        final String tag = extras.getString(GooglePlayDriver.EXTRA_TAG);
        extras.remove(GooglePlayDriver.EXTRA_TAG);
        return new Translated(params, tag, extras);
    }

    private static final class Translated implements JobParameters {
        final android.app.job.JobParameters params;
        private final String tag;
        private final Bundle extras;

        Translated(android.app.job.JobParameters params, String tag, Bundle extras) {
            this.params = params;
            this.tag = tag;
            this.extras = extras;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public Bundle getExtras() {
            return extras;
        }
    }
}
