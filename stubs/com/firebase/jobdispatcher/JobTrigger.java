// Stand-in for Google Play services job dispatcher (Firebase JobDispatcher, not served here):
// when a job may run.
package com.firebase.jobdispatcher;

public class JobTrigger {

    JobTrigger() {
    }

    /** Run as soon as the constraints allow. */
    public static final class ImmediateTrigger extends JobTrigger {
        ImmediateTrigger() {
        }
    }

    /** Run between windowStart and windowEnd seconds from now (or from the last run, if recurring). */
    public static final class ExecutionWindowTrigger extends JobTrigger {
        private final int windowStart;
        private final int windowEnd;

        ExecutionWindowTrigger(int windowStart, int windowEnd) {
            this.windowStart = windowStart;
            this.windowEnd = windowEnd;
        }

        int getWindowStart() {
            return windowStart;
        }

        int getWindowEnd() {
            return windowEnd;
        }
    }
}
