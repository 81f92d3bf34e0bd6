/*
 * Gates camera, microphone, storage, location and combined location-and-storage actions behind
 * runtime permissions for the screens built on it. Each request method checks the grant first and,
 * if it is present, calls an empty hook at once; otherwise it asks Android with a request code
 * chosen from the menu id. onRequestPermissionsResult maps that code back to the same hook on
 * success, or shows a toast on refusal, so any code used in a request method needs a matching case
 * there. Subclasses override the hooks. Creation also starts a location fetch that fills
 * lastLocation.
 */
package edu.evralix.android.apps.traveler.ui.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.geo.LocationFetcher;

import java.util.List;

public abstract class BasePermissionActivity extends BaseSearchActivity {

    /**
     * Null until the callback from fetchLastLocation delivers a fix, and set only by that
     * callback, so subclasses must handle null early in the activity's life.
     */
    protected Location lastLocation;

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        // One fetch is started per creation, so a recreated activity begins again with
        // lastLocation null.
        fetchLastLocation();
    }

    /**
     * Utility to handle all permission grant requests.
     *
     * @param reqCode     Unique request identifier. Each type of permission request should use a unique
     *                    identifier in order for the correct actions to take place.
     * @param permissions The permissions requested.
     * @param results     The result of the permission requests.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, @NonNull String[] permissions, @NonNull int[] results) {
        // Codes group by permission: 140 to 146 for location or location with storage, 154 for
        // storage, 170 to 172 for camera and 180 for microphone. Each case reruns the action that
        // was waiting on the grant; for example, 171 calls onCameraItemSelected with
        // menu_add_media_photo.
        switch (reqCode) {
            case 154:
                // Permissions.allGranted judges the whole results array together; Android may
                // deliver an empty array when the dialog is dismissed.
                if (Permissions.allGranted(results)) {
                    onStorageGranted();
                } else {
                    Toast.makeText(activity, R.string.toast_error_permission_storage, Toast.LENGTH_LONG).show();
                }
                break;
            // 141 is raised only by requestRecordingAction for menu_record_path, so this grant
            // covers both location and storage.
            case 141:
                if (Permissions.allGranted(results)) {
                    onLocationItemSelected(R.id.menu_record_path);
                } else {
                    Toast.makeText(activity, R.string.toast_error_permission_location, Toast.LENGTH_LONG).show();
                }
                break;
            // 140 resumes the current-location action that requestLocationAction was holding back.
            case 140:
                if (Permissions.allGranted(results)) {
                    onCurrentLocationGranted();
                } else {
                    Toast.makeText(activity, R.string.toast_error_permission_location, Toast.LENGTH_LONG).show();
                }
                break;
            case 142:
                if (Permissions.allGranted(results)) {
                    onLocationItemSelected(R.id.menu_pause_path);
                } else {
                    Toast.makeText(activity, R.string.toast_error_permission_location, Toast.LENGTH_LONG).show();
                }
                break;
            case 143:
                if (Permissions.allGranted(results)) {
                    onLocationItemSelected(R.id.menu_stop_recording);
                } else {
                    Toast.makeText(activity, R.string.toast_error_permission_location, Toast.LENGTH_LONG).show();
                }
                break;
            // 144 comes from requestLocationAction, while 145 and 146 come from
            // requestRecordingAction; all three show the location toast on refusal.
            case 144:
                if (Permissions.allGranted(results)) {
                    onMediaItemSelected(R.id.menu_add_media_marker);
                } else {
                    Toast.makeText(activity, R.string.toast_error_permission_location, Toast.LENGTH_LONG).show();
                }
                break;
            case 145:
                if (Permissions.allGranted(results)) {
                    onMediaItemSelected(R.id.menu_add_media_note);
                } else {
                    Toast.makeText(activity, R.string.toast_error_permission_location, Toast.LENGTH_LONG).show();
                }
                break;
            case 146:
                if (Permissions.allGranted(results)) {
                    onSketchGranted();
                } else {
                    Toast.makeText(activity, R.string.toast_error_permission_location, Toast.LENGTH_LONG).show();
                }
                break;
            // The camera codes carry the menu item that was picked, so one hook serves the photo,
            // media photo and media video items.
            case 170:
                if (Permissions.allGranted(results)) {
                    onCameraItemSelected(R.id.menu_add_photo_camera);
                } else {
                    Toast.makeText(activity, R.string.toast_error_permission_camera, Toast.LENGTH_LONG).show();
                }
                break;
            case 171:
                if (Permissions.allGranted(results)) {
                    onCameraItemSelected(R.id.menu_add_media_photo);
                } else {
                    Toast.makeText(activity, R.string.toast_error_permission_camera, Toast.LENGTH_LONG).show();
                }
                break;
            case 172:
                if (Permissions.allGranted(results)) {
                    onCameraItemSelected(R.id.menu_add_media_video);
                } else {
                    Toast.makeText(activity, R.string.toast_error_permission_camera, Toast.LENGTH_LONG).show();
                }
                break;
            case 180:
                if (Permissions.allGranted(results)) {
                    onMicrophoneGranted();
                } else {
                    Toast.makeText(activity, R.string.toast_error_permission_microphone, Toast.LENGTH_LONG).show();
                }
                break;
            // Codes this class does not issue are passed on to the parent unchanged.
            default:
                super.onRequestPermissionsResult(reqCode, permissions, results);
                break;
        }
    }

    /**
     * Handles the camera permission.
     *
     * @param menuId current menu id
     */
    protected void requestCameraAction(int menuId) {
        List<String> cameraPermissions = Permissions.getCameraPermissions();
        // With the grant already held, the hook runs at once and no dialog appears.
        if (Permissions.hasPermissions(activity, cameraPermissions)) {
            onCameraItemSelected(menuId);
        } else {
            // Each camera item gets its own code so the result can resume the same item. Any other
            // menu id matches no case, so nothing is requested and no hook runs.
            switch (menuId) {
                case R.id.menu_add_media_photo:
                    Permissions.requestActivityPermissions(
                            activity, 171,
                            cameraPermissions.toArray(new String[cameraPermissions.size()]));
                    break;
                case R.id.menu_add_media_video:
                    Permissions.requestActivityPermissions(
                            activity, 172,
                            cameraPermissions.toArray(new String[cameraPermissions.size()]));
                    break;
                case R.id.menu_add_photo_camera:
                    Permissions.requestActivityPermissions(
                            activity, 170,
                            cameraPermissions.toArray(new String[cameraPermissions.size()]));
                    break;
            }
        }
    }

    /**
     * Handles the audio permission.
     */
    protected void requestMicrophoneAction() {
        List<String> permissions = Permissions.getRecordingPermissions();
        // Runs the hook directly when recording is allowed; otherwise code 180 brings the result
        // back to onMicrophoneGranted.
        if (Permissions.hasPermissions(activity, permissions)) {
            onMicrophoneGranted();
        } else {
            Permissions.requestActivityPermissions(
                    activity, 180,
                    permissions.toArray(new String[permissions.size()]));
        }
    }

    /**
     * Handles the location permission.
     *
     * @param menuId The id of the menu
     */
    protected void requestLocationAction(int menuId) {
        List<String> locationPermissions = Permissions.getLocationPermissions();
        // Only fine location is checked here, while a request below asks for every permission in
        // getLocationPermissions.
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // With the grant, the marker item goes to the media hook and current location goes to
            // its own hook. Every other id, such as menu_pause_path, goes to
            // onLocationItemSelected.
            switch (menuId) {
                case R.id.menu_add_media_marker:
                    onMediaItemSelected(menuId);
                    break;
                case R.id.menu_current_location:
                    onCurrentLocationGranted();
                    break;
                default:
                    onLocationItemSelected(menuId);
                    break;
            }
        } else {
            // Without the grant, only these four ids raise a request. Any other id, for example
            // menu_record_path, does nothing here; path recording is requested through
            // requestRecordingAction with code 141.
            switch (menuId) {
                case R.id.menu_add_media_marker:
                    Permissions.requestActivityPermissions(
                            activity, 144,
                            locationPermissions.toArray(new String[locationPermissions.size()]));
                    break;
                case R.id.menu_current_location:
                    Permissions.requestActivityPermissions(
                            activity, 140,
                            locationPermissions.toArray(new String[locationPermissions.size()]));
                    break;
                case R.id.menu_pause_path:
                    Permissions.requestActivityPermissions(
                            activity, 142,
                            locationPermissions.toArray(new String[locationPermissions.size()]));
                    break;
                case R.id.menu_stop_recording:
                    Permissions.requestActivityPermissions(
                            activity, 143,
                            locationPermissions.toArray(new String[locationPermissions.size()]));
                    break;
            }
        }
    }

    /**
     * Handles the storage write permission.
     */
    protected void requestStorageAction() {
        List<String> permissions = Permissions.getStoragePermissions();
        // Runs the hook directly when storage is granted; otherwise code 154 brings the result
        // back to onStorageGranted.
        if (Permissions.hasPermissions(activity, permissions)) {
            onStorageGranted();
        } else {
            Permissions.requestActivityPermissions(
                    activity, 154,
                    permissions.toArray(new String[permissions.size()]));
        }
    }

    /**
     * Handles the location permission and write storage permission.
     */
    protected void requestRecordingAction(int menuId) {
        // Location and storage are asked for together. Note, sketch and path recording each use
        // their own code, so the result can resume the right action.
        List<String> permissions = Permissions.getLocationAndStoragePermissions();
        if (Permissions.hasPermissions(activity, permissions)) {
            // menu_record_path and any other id take the default branch to onLocationItemSelected.
            switch (menuId) {
                case R.id.menu_add_media_note:
                    onMediaItemSelected(menuId);
                    break;
                case R.id.menu_add_media_sketch:
                    onSketchGranted();
                    break;
                default:
                    onLocationItemSelected(menuId);
                    break;
            }
        } else {
            // An id outside these three cases raises no request when the grant is missing.
            switch (menuId) {
                case R.id.menu_add_media_note:
                    Permissions.requestActivityPermissions(
                            activity, 145,
                            permissions.toArray(new String[permissions.size()]));
                    break;
                case R.id.menu_add_media_sketch:
                    Permissions.requestActivityPermissions(
                            activity, 146,
                            permissions.toArray(new String[permissions.size()]));
                    break;
                case R.id.menu_record_path:
                    Permissions.requestActivityPermissions(
                            activity, 141,
                            permissions.toArray(new String[permissions.size()]));
                    break;
            }
        }
    }

    /**
     * Provides callback for when camera actions have permission.
     *
     * @param menuId The id of the menu
     */
    protected void onCameraItemSelected(int menuId) {

    }

    /**
     * Provides callback for when media actions have permission.
     *
     * @param menuId The id of the menu
     */
    protected void onMediaItemSelected(int menuId) {

    }

    /**
     * Provides callback for when location actions have permission.
     *
     * @param menuId The id of the menu
     */
    protected void onLocationItemSelected(int menuId) {

    }


    /**
     * Provides callback for when sketches have permission.
     */
    protected void onSketchGranted() {

    }

    /**
     * Provides callback for when microphone has permission.
     */
    protected void onMicrophoneGranted() {

    }

    /**
     * Provides callback for when location has permission.
     */
    protected void onCurrentLocationGranted() {

    }

    /**
     * Provides callback for when storage has permission.
     */
    protected void onStorageGranted() {

    }

    /**
     * Requests the current location and stores it.
     */
    private void fetchLastLocation() {
        // The callback overwrites lastLocation with whatever LocationFetcher delivers.
        // LocationFetcher decides how often it calls back and on which thread.
        LocationFetcher.LocationCallback lastLocationCallback = new LocationFetcher.LocationCallback() {
            @Override
            public void onLocation(Location location) {
                lastLocation = location;
            }
        };

        LocationFetcher lastLocationFetcher = new LocationFetcher();
        // The result arrives later through the callback, not as a return value, so lastLocation is
        // still null right after onCreate returns.
        lastLocationFetcher.requestLocation(this, lastLocationCallback);
    }
}
