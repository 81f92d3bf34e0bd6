// Stand-in for Google Play services job dispatcher (Firebase JobDispatcher, not served here):
// builds jobs and hands them to its driver.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {

    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int SCHEDULE_RESULT_UNKNOWN_ERROR = 1;
    public static final int SCHEDULE_RESULT_NO_DRIVER_AVAILABLE = 2;
    public static final int SCHEDULE_RESULT_UNSUPPORTED_TRIGGER = 3;
    public static final int SCHEDULE_RESULT_BAD_SERVICE = 4;

    public static final int CANCEL_RESULT_SUCCESS = 0;
    public static final int CANCEL_RESULT_UNKNOWN_ERROR = 1;

    public static final class ScheduleFailedException extends RuntimeException {
        public ScheduleFailedException(String message, int resultCode) {
            super(message + " (result " + resultCode + ")");
        }
    }

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        if (driver == null) throw new NullPointerException("driver");
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * The job goes straight to the driver. The library first asks the driver whether it is
     * available and, if not, returns SCHEDULE_RESULT_NO_DRIVER_AVAILABLE without scheduling.
     */
    public int schedule(Job job) {
        return driver.schedule(job);
    }

    public void mustSchedule(Job job) {
        int result = schedule(job);
        if (result != SCHEDULE_RESULT_SUCCESS) throw new ScheduleFailedException("Failed to schedule job", result);
    }

    public int cancel(String tag) {
        return driver.cancel(tag);
    }

    public int cancelAll() {
        return driver.cancelAll();
    }
}
