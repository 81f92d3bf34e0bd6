package edu.evralix.android.apps.traveler.services;

/**
 * Backoff policy.
 */
public interface BackoffPolicy {
  /**
   * Gets the wait delay in milliseconds.
   */
  long getDelay();

  /**
   * Gets the maximum number of retries.
   */
  int getMaxRetries();

  /**
   * Sets the wait delay in milliseconds.
   * This doesn't always do anything, but e.g. exponential backoff uses this.
   *
   * @param delay the last delay in milliseconds
   */
  void setDelay(long delay);
}
