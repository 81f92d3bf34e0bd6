package edu.evralix.android.apps.traveler.services;

/**
 * Backoff policy with fixed delays.
 */
public class FixedBackoff implements BackoffPolicy {
  /**
   * The delay never changes, because setDelay ignores its argument.
   */
  private final long delay;

  /**
   * Creates backoff policy with fixed delays.
   *
   * @param delay wait delay in milliseconds
   */
  public FixedBackoff(long delay) {
    this.delay = delay;
  }

  @Override
  public long getDelay() {
    return delay;
  }

  @Override
  public int getMaxRetries() {
    // This policy always reports zero retries.
    return 0;
  }

  @Override
  public void setDelay(long delay) {
    // do nothing
  }
}
