// Stand-in for Google Play services job dispatcher (Firebase JobDispatcher, not served here):
// hands each job to android.app.job.JobScheduler. The JobInfo's service is the job's JobService class, its
// id comes from the tag, its extras (with the tag) become a PersistableBundle, and the trigger, constraints,
// lifetime and retry strategy are mapped to JobInfo settings.
package com.firebase.jobdispatcher;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

/**
 * Jobs are scheduled through the platform's JobScheduler on the device itself. The library's
 * GooglePlayDriver instead sends them to Google Play services, which holds and runs them.
 */
public final class GooglePlayDriver implements Driver {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    private static final String TAG = "GooglePlayDriver";

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static int jobId(String tag) {
        return tag.hashCode();
    }

    private JobScheduler scheduler() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Override
    public int schedule(Job job) {
        JobScheduler scheduler = scheduler();
        if (scheduler == null) return FirebaseJobDispatcher.SCHEDULE_RESULT_NO_DRIVER_AVAILABLE;
        int id = jobId(job.getTag());
        if (!job.shouldReplaceCurrent()) {
            for (JobInfo pending : scheduler.getAllPendingJobs()) {
                if (pending.getId() == id) return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
            }
        }
        JobInfo info;
        try {
            info = toJobInfo(job, id);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "job " + job.getTag() + " not schedulable: " + e.getMessage());
            return FirebaseJobDispatcher.SCHEDULE_RESULT_UNSUPPORTED_TRIGGER;
        }
        try {
            return scheduler.schedule(info) == JobScheduler.RESULT_SUCCESS
                    ? FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS : FirebaseJobDispatcher.SCHEDULE_RESULT_UNKNOWN_ERROR;
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "job " + job.getTag() + " refused: " + e.getMessage());
            return FirebaseJobDispatcher.SCHEDULE_RESULT_BAD_SERVICE;
        }
    }

    @Override
    public int cancel(String tag) {
        JobScheduler scheduler = scheduler();
        if (scheduler == null) return FirebaseJobDispatcher.CANCEL_RESULT_UNKNOWN_ERROR;
        scheduler.cancel(jobId(tag));
        return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS;
    }

    @Override
    public int cancelAll() {
        JobScheduler scheduler = scheduler();
        if (scheduler == null) return FirebaseJobDispatcher.CANCEL_RESULT_UNKNOWN_ERROR;
        scheduler.cancelAll();
        return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS;
    }

    private JobInfo toJobInfo(Job job, int id) {
        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, job.getService()));
        int constraints = job.getConstraintBits();
        if ((constraints & Constraint.ON_UNMETERED_NETWORK) != 0) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        } else if ((constraints & Constraint.ON_ANY_NETWORK) != 0) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        boolean idle = (constraints & Constraint.DEVICE_IDLE) != 0;
        builder.setRequiresCharging((constraints & Constraint.DEVICE_CHARGING) != 0);
        builder.setRequiresDeviceIdle(idle);

        JobTrigger trigger = job.getTrigger();
        if (trigger instanceof JobTrigger.ExecutionWindowTrigger) {
            JobTrigger.ExecutionWindowTrigger window = (JobTrigger.ExecutionWindowTrigger) trigger;
            long start = window.getWindowStart() * 1000L;
            long end = window.getWindowEnd() * 1000L;
            if (job.isRecurring()) {
                if (Build.VERSION.SDK_INT >= 24) builder.setPeriodic(end, end - start); else builder.setPeriodic(end);
            } else {
                builder.setMinimumLatency(start);
                builder.setOverrideDeadline(end);
            }
        } else if (constraints == 0) {
            builder.setOverrideDeadline(0);
        }

        if (!idle) {
            RetryStrategy retry = job.getRetryStrategy();
            builder.setBackoffCriteria(retry.getInitialBackoff() * 1000L,
                    retry.getPolicy() == RetryStrategy.RETRY_POLICY_LINEAR
                            ? JobInfo.BACKOFF_POLICY_LINEAR : JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        }
        if (job.getLifetime() == Lifetime.FOREVER && context.getPackageManager().checkPermission(
                Manifest.permission.RECEIVE_BOOT_COMPLETED, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            builder.setPersisted(true);
        }
        builder.setExtras(toPersistable(job.getExtras(), job.getTag()));
        return builder.build();
    }

    private static PersistableBundle toPersistable(Bundle extras, String tag) {
        PersistableBundle out = new PersistableBundle();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) out.putString(key, (String) value);
                else if (value instanceof Integer) out.putInt(key, (Integer) value);
                else if (value instanceof Long) out.putLong(key, (Long) value);
                else if (value instanceof Double) out.putDouble(key, (Double) value);
                else if (value instanceof Boolean && Build.VERSION.SDK_INT >= 22) out.putBoolean(key, (Boolean) value);
                else if (value instanceof String[]) out.putStringArray(key, (String[]) value);
                else if (value instanceof int[]) out.putIntArray(key, (int[]) value);
                else if (value instanceof long[]) out.putLongArray(key, (long[]) value);
                else if (value != null) Log.w(TAG, "extra " + key + " of job " + tag + " dropped: " + value.getClass().getName());
            }
        }
        out.putString(EXTRA_TAG, tag);
        return out;
    }
}
