package edu.evralix.android.apps.traveler.services;

/**
 * Backoff policy whose delay is half of the last delay, rounded down to whole seconds and
 * kept between the defined minimum and maximum values.
 */
public class ExponentialBackoff implements BackoffPolicy {

    private final long minDelay;
    private final long maxDelay;
    private final int maxRetries;
    private long lastDelay;

    /**
     * Creates backoff policy with bounded delays.
     *
     * @param minDelay   minimum wait delay in milliseconds
     * @param maxDelay   maximum wait delay in milliseconds
     * @param maxRetries maximum number of retries
     */
    public ExponentialBackoff(long minDelay, long maxDelay, int maxRetries) {
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        this.maxRetries = maxRetries;
    }

    @Override
    public long getDelay() {
        // Half the last delay, rounded down to whole seconds. For example, 7500 ms gives 3750,
        // which becomes 3000. Before any setDelay call the last delay is 0, so this yields 0 and
        // the minimum applies.
        long delay = (lastDelay / 2) / 1000 * 1000;
        // Clamped to the bounds. If minDelay exceeds maxDelay, minDelay wins.
        return Math.max(Math.min(maxDelay, delay), minDelay);
    }

    @Override
    public int getMaxRetries() {
        return maxRetries;
    }

    @Override
    public void setDelay(long delay) {
        lastDelay = delay;
    }
}
