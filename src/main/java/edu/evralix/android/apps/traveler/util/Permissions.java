package edu.evralix.android.apps.traveler.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-feature lists of runtime permissions, plus helpers to request and check them. Each list
 * method builds a new list, so callers may modify the result.
 */
public abstract class Permissions {
    /**
     * Returns a list of android permission strings for recording.
     *
     * @return List of android permission strings
     */
    public static List<String> getRecordingPermissions() {
        List<String> permissions = new ArrayList<>();

        permissions.add("android.permission.ACCESS_FINE_LOCATION");
        permissions.add("android.permission.ACCESS_COARSE_LOCATION");
        permissions.add("android.permission.RECORD_AUDIO");
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");

        // READ_EXTERNAL_STORAGE exists only from API 16, so it is added only there.
        if (SystemUtils.isSdkAtLeast16()) {
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        }

        return permissions;
    }

    /***
     * Returns a list of android permission strings for using the camera.
     *
     * @return List of android permission strings
     */
    public static List<String> getCameraPermissions() {
        List<String> permissions = new ArrayList<>();

        permissions.add("android.permission.ACCESS_FINE_LOCATION");
        permissions.add("android.permission.ACCESS_COARSE_LOCATION");
        permissions.add("android.permission.CAMERA");
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");

        if (SystemUtils.isSdkAtLeast16()) {
            // Same API 16 rule as for recording.
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        }

        return permissions;
    }

    /**
     * Returns a list of android permission strings for using location.
     *
     * @return List of permission strings
     */
    public static List<String> getLocationPermissions() {
        List<String> permissions = new ArrayList<>();

        permissions.add("android.permission.ACCESS_FINE_LOCATION");
        permissions.add("android.permission.ACCESS_COARSE_LOCATION");

        return permissions;
    }

    /**
     * Returns a list of android permission strings for using location and device storage.
     *
     * @return List of permission strings
     */
    public static List<String> getLocationAndStoragePermissions() {
        List<String> permissions = new ArrayList<>();

        permissions.add("android.permission.ACCESS_FINE_LOCATION");
        permissions.add("android.permission.ACCESS_COARSE_LOCATION");
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");

        if (SystemUtils.isSdkAtLeast16()) {
            // Same API 16 rule as for recording.
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        }

        return permissions;
    }

    /**
     * Returns a list of permissions to access device storage.
     *
     * @return List of permission strings
     */
    public static List<String> getStoragePermissions() {
        List<String> permissions = new ArrayList<>();

        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");

        if (SystemUtils.isSdkAtLeast16()) {
            // Same API 16 rule as for recording.
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        }

        return permissions;
    }

    /**
     * Requests permissions from the supplied activity caller.
     *
     * @param activity The calling activity
     * @param code The request code to use in permissions results
     * @param permissions The permissions to request
     */
    public static void requestActivityPermissions(AppCompatActivity activity, int code, String[] permissions) {
        // Results arrive in the activity's onRequestPermissionsResult with this code.
        ActivityCompat.requestPermissions(activity, permissions, code);
    }

    /**
     * Request permissions from the supplied fragment caller.
     *
     * @param fragment The calling fragment
     * @param code The request code to use in permissions results
     * @param permissions The permissions to request
     */
    public static void requestFragmentPermissions(Fragment fragment, int code, String[] permissions) {
        // Results arrive in this fragment's own onRequestPermissionsResult.
        fragment.requestPermissions(permissions, code);
    }

    /**
     * Request a single permission with the supplied permission.
     *
     * @param fragment The calling fragment
     * @param code The request code to use in permissions results
     * @param permission The permission to request
     */
    public static void requestFragmentPermission(Fragment fragment, int code, String permission) {
        fragment.requestPermissions(new String[]{permission}, code);
    }

    /**
     * Utility method to validate an array of permission results.
     *
     * @param results The permission results
     * @return True if there are results and all of them were granted
     */
    public static boolean allGranted(int[] results) {
        // There is no permission result so we can't assume it was granted
        if (results.length < 1) return false;

        // See if any permissions were denied
        for (int result : results) {
            // 0 is PackageManager.PERMISSION_GRANTED. Any other value fails the whole check, such
            // as -1 for a denial.
            if (result != 0) return false;
        }

        return true;
    }

    /**
     * Checks whether the calling app has required permissions.
     *
     * @param context The current context
     * @param permissions The permissions to check
     * @return True if all permissions are granted
     */
    public static boolean hasPermissions(Context context, List<String> permissions) {
        // An empty list returns true, since nothing is checked.
        String[] array = new String[permissions.size()];
        array = permissions.toArray(array);

        for (String permission : array) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                // If permission was not granted we can exit the method
                return false;
            }
        }

        // If all of the permissions were granted we are ok to proceed
        return true;
    }
}
