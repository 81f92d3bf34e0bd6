// Stand-in for Google Play services job dispatcher (Firebase JobDispatcher, not served here):
// the back-off of a job that asks to be retried (times in seconds).
package com.firebase.jobdispatcher;

public final class RetryStrategy {

    public static final int RETRY_POLICY_EXPONENTIAL = 1;
    public static final int RETRY_POLICY_LINEAR = 2;

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(RETRY_POLICY_EXPONENTIAL, 30, 3600);
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy(RETRY_POLICY_LINEAR, 30, 3600);

    private final int policy;
    private final int initialBackoff;
    private final int maximumBackoff;

    RetryStrategy(int policy, int initialBackoff, int maximumBackoff) {
        this.policy = policy;
        this.initialBackoff = initialBackoff;
        this.maximumBackoff = maximumBackoff;
    }

    int getPolicy() {
        return policy;
    }

    int getInitialBackoff() {
        return initialBackoff;
    }

    int getMaximumBackoff() {
        return maximumBackoff;
    }
}
