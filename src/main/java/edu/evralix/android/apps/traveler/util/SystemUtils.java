package edu.evralix.android.apps.traveler.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

/**
 * Static helpers for wake locks, package lookups, SDK level checks and network state.
 */
public class SystemUtils {

  /**
   * Acquires the passed in wake lock if it is not held yet. If the passed in wake lock is null,
   * this method creates a new wake lock and returns it without acquiring it.
   *
   * @param context  the context to access the power manager
   * @param wakeLock the wake lock to acquire
   * @return the wake lock
   */
  @SuppressLint("Wakelock")
  public static PowerManager.WakeLock acquireWakeLock(Context context, PowerManager.WakeLock wakeLock) {
    // A RuntimeException is logged and swallowed, and the caller gets back the lock it passed in.
    try {
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      if (powerManager == null) {
        Log.e("traveler", "LocationUtils: Power manager not found!");
        return wakeLock;
      }

      // A fresh lock is returned unacquired, so the caller has to pass it back in a second call to
      // acquire it.
      if (wakeLock == null) {

        // A partial wake lock lets the screen turn off.
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "traveler");
      }

      if (!wakeLock.isHeld()) {
        // The timeout is 10 × 60 × 1000 = 600000 ms, so the lock releases itself after ten
        // minutes. A lock that is already held is left alone, so the timeout is not extended.
        wakeLock.acquire(10L * 60L * 1000L /* 10 minutes */);

        if (!wakeLock.isHeld()) {
          Log.e("traveler", "LocationUtils: Could not acquire wake lock.");
        }
      }

    } catch (RuntimeException e) {
      Log.e("traveler", "LocationUtils: Caught unexpected exception: " + e.getMessage(), e);
    }
    return wakeLock;
  }

  /**
   * Gets the current application version.
   *
   * @param context the context
   */
  public static String getAppVersion(Context context) {
    // Returns an empty string when the package cannot be found.
    String version = "";
    try {
      PackageManager packageManager = context.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo("edu.evralix.android.apps.traveler", PackageManager.GET_META_DATA);
      version = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.w("traveler", "Failed to get version info.", e);
    }
    return version;
  }

  /**
   * Gets whether a package is installed.
   *
   * @param context     the context
   * @param packageName the package name
   */
  public static boolean isPackageInstalled(Context context, String packageName) {
    PackageManager packageManager = context.getPackageManager();
    boolean found = true;
    try {
      // Only a NameNotFoundException counts as not installed. Any other exception reaches the
      // caller.
      packageManager.getPackageInfo(packageName, 1);
    } catch (PackageManager.NameNotFoundException e) {
      found = false;
    }
    return found;
  }

  /**
   * Can we use Build.VERSION_CODES.JELLY_BEAN?
   */
  public static boolean isSdkAtLeast16() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
  }

  /**
   * Can we use Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2?
   */
  public static boolean isSdkAtLeast18() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
  }

  /**
   * Can we use Build.VERSION_CODES.LOLLIPOP ?
   */
  public static boolean isSdkAtLeast21() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  /**
   * Are we on Build.VERSION_CODES.LOLLIPOP or older?
   */
  public static boolean isSdkAtMost21() {
    // Unlike the isSdkAtLeast checks, this one also includes level 21 itself.
    return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP;
  }

  /**
   * Can we use Build.VERSION_CODES.LOLLIPOP_MR1 ?
   */
  public static boolean isSdkAtLeast22() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
  }

  /**
   * Can we use Build.VERSION_CODES.M ?
   */
  public static boolean isSdkAtLeast23() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  /**
   * Can we use Build.VERSION_CODES.O ?
   */
  public static boolean isSdkAtLeast26() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  public static boolean isNexus5() {
    // Exact, case-sensitive match on the model string.
    return Build.MODEL.equals("Nexus 5");
  }

  public static boolean isNetworkConnected(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing connectivity service counts as not connected.
    NetworkInfo netInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
    return (netInfo != null) && netInfo.isConnected() && netInfo.getState() == NetworkInfo.State.CONNECTED;
  }
}
