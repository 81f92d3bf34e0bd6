/*
 * Shows one trip media item as a marker on a Google Map, and lets the marker be dragged to a new
 * spot and saved. onCreateView sets up the MapView and asks for the map asynchronously, while
 * onViewCreated reads the media guid and type id from the arguments. onMapReady configures the
 * map, handles location permission and starts a loader that fetches the media, after which
 * showMediaLocation places the marker and moves the camera. Dropping a dragged marker opens a
 * confirm dialog: OK writes the new coordinates on a background thread and reports the outcome
 * with a toast, while Cancel redraws the marker at the loaded position. The MapView lifecycle is
 * forwarded by hand from the fragment's own callbacks.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders2;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;

/**
 * A fragment that displays a Google Map at a particular location
 */
public class MapMediaFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * Set only by onLoadFinished with a non-null result; addMarker, the cancel path and
     * saveLocation dereference it, so they assume the load has finished.
     */
    private MediaToTripPerson mediaTripPerson;
    /**
     * Read from the arguments in onViewCreated and passed to the loader in onCreateLoader.
     */
    private String mediaGuid;
    /**
     * Used only for the wording of the location-change dialog; stays -1 without arguments, and
     * becomes 0 if the arguments lack the type key, since Bundle.getLong defaults to 0.
     */
    private long mediaTypeId = -1;
    private GoogleMap map;
    private MapView mapView;
    /**
     * Holds the position as loaded, not as saved: saveLocation never updates these fields, so
     * Cancel in the dialog returns the marker to the loaded position even after an earlier save.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Written by the save thread before it posts statusToastRunnable, and read by that runnable on
     * the UI thread to pick the message.
     */
    private boolean updateFailed = false;

    private final Runnable statusToastRunnable = new Runnable() {
        @Override
        public void run() {
            if (updateFailed) {
                Toast.makeText(activity, activity.getString(R.string.toast_error_updating_location), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, activity.getString(R.string.toast_status_update_location), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Only the end of a drag matters; drag start and drag movement are ignored.
     */
    private GoogleMap.OnMarkerDragListener markerDragListener = new GoogleMap.OnMarkerDragListener() {
        @Override
        public void onMarkerDragStart(Marker marker) {

        }

        @Override
        public void onMarkerDrag(Marker marker) {

        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            // The dialog gets the dropped coordinates, while the stored latitude and longitude
            // fields stay untouched so Cancel can restore them.
            showLocationChangeDialog(marker.getPosition().latitude, marker.getPosition().longitude);

            LatLng location = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
            // Zoom 17 matches the zoom used on cancel and the minimum zoom in showMediaLocation.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
        }
    };

    private LoaderManager.LoaderCallbacks<MediaToTripPerson> loaderCallbacks = new LoaderManager.LoaderCallbacks<MediaToTripPerson>() {
        @Override
        public Loader<MediaToTripPerson> onCreateLoader(int id, Bundle args) {
            // Relies on mediaGuid already set by readArguments, which runs in onViewCreated before
            // onMapReady starts this loader.
            return new MediaLoaders2.MediaByIdLoader(activity, contentStore, login.getUserGuid(), mediaGuid);
        }

        @Override
        public void onLoadFinished(Loader<MediaToTripPerson> loader, MediaToTripPerson person) {
            // A null result leaves the map empty and the fields unchanged.
            if (person != null) {
                mediaTripPerson = person;
                latitude = person.media.getLatitude();
                longitude = person.media.getLongitude();
                showMediaLocation();
            }
        }

        @Override
        public void onLoaderReset(Loader<MediaToTripPerson> loader) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_map, container, false);
        mapView = (MapView) view.findViewById(R.id.map);

        Bundle mapBundle = null;
        if (savedInstanceState != null) {
            // The map's state lives as a nested bundle under this key, written by
            // onSaveInstanceState; a null bundle on first creation lets MapView start fresh.
            mapBundle = savedInstanceState.getBundle("mapViewSaveState");
        }
        mapView.onCreate(mapBundle);
        // Resumed at once so the map renders; onResume forwards later resumes.
        mapView.onResume();

        try {
            // When getActivity() is null, getMapAsync is never called, so onMapReady and the
            // loader never run; any exception is only logged.
            if (getActivity() != null) {
                MapsInitializer.initialize(getActivity().getApplicationContext());
                mapView.getMapAsync(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing map makes showMediaLocation and the permission result skip map work if a load
        // or a permission answer arrives after the view is gone.
        map = null;
        mapView.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null) {
            // The copy constructor seeds the map's bundle with outState's existing entries; the
            // result is stored under one key so MapView's own keys stay separate.
            Bundle mapViewSaveState = new Bundle(outState);
            mapView.onSaveInstanceState(mapViewSaveState);
            outState.putBundle("mapViewSaveState", mapViewSaveState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            map = googleMap;

            // From API 23 fine location is granted at runtime, so checkServerPurchase may prompt;
            // older versions grant it at install time and enable the my-location layer directly.
            if (SystemUtils.isSdkAtLeast23()) {
                checkServerPurchase();
            } else {
                map.setMyLocationEnabled(true);
            }
            map.setOnMarkerDragListener(markerDragListener);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.setIndoorEnabled(true);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.getUiSettings().setMapToolbarEnabled(false);

            int actionBarSize = ViewUtils.getActionBarSize(activity);

            // Reads the keyline dimension in pixels, which is the unit setPadding expects.
            float dp = activity.getResources().getDimension(R.dimen.keyline_1);
            int padding = (int) dp;
            // Top padding equals the action bar height, so the map's centre and controls stay
            // clear of that strip at the top; bottom padding is zero.
            map.setPadding(padding, actionBarSize, padding, 0);
            // The media is loaded only once the map exists, so onLoadFinished can normally draw at
            // once; showMediaLocation still checks map for null.
            verifyPurchase();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readArguments(getArguments());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 140 is the request code that checkServerPurchase uses when asking for fine location.
        if (requestCode == 140) {
            // Rechecks the live permission state instead of reading grantResults, so an empty
            // result from a cancelled request is handled like a denial.
            int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);

            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                // The map may be null if the view was destroyed while the prompt was open.
                if (map != null) {
                    map.setMyLocationEnabled(true);
                }
            } else {
                Toast.makeText(activity, R.string.toast_error_permission_location, Toast.LENGTH_LONG).show();
            }
        }
    }

    //region Helpers

    /**
     * Adds a marker to the map
     *
     * @param clickedLatitude  The latitude of the marker
     * @param clickedLongitude The longitude of the marker
     */
    private void addMarker(double clickedLatitude, double clickedLongitude) {
        LatLng markerLocation = new LatLng(clickedLatitude, clickedLongitude);
        int markerImageResource;
        // The icon follows the loaded media's own type id; any type not listed gets the empty
        // marker.
        if (mediaTripPerson.media.getMediaTypeId() == AppConstants.ResourceType.AUDIO.getValue()) {
            markerImageResource = R.drawable.ic_marker_audio;
        } else if (mediaTripPerson.media.getMediaTypeId() == AppConstants.ResourceType.MAP_MARKER.getValue()) {
            markerImageResource = R.drawable.ic_marker_marker;
        } else if (mediaTripPerson.media.getMediaTypeId() == AppConstants.ResourceType.PHOTO.getValue()) {
            markerImageResource = R.drawable.ic_marker_photo;
        } else if (mediaTripPerson.media.getMediaTypeId() == AppConstants.ResourceType.SKETCH.getValue()) {
            markerImageResource = R.drawable.ic_marker_sketch;
        } else if (mediaTripPerson.media.getMediaTypeId() == AppConstants.ResourceType.TEXT_NOTE.getValue()) {
            markerImageResource = R.drawable.ic_marker_note;
        } else if (mediaTripPerson.media.getMediaTypeId() == AppConstants.ResourceType.VIDEO.getValue()) {
            markerImageResource = R.drawable.ic_marker_video;
        } else {
            markerImageResource = R.drawable.ic_marker_empty;
        }

        // Anchor values are fractions of the icon's width and height, and that point of the image
        // sits on the coordinate. Dragging is allowed only when the person's type id equals the
        // OWNER value, so only then can the save dialog appear.
        MarkerOptions marker = new MarkerOptions()
                .position(markerLocation)
                .anchor(.27083333333333333333f, .8958333333333333f)
                .draggable(mediaTripPerson.getTypeId() == AppConstants.ResourceType.OWNER.getValue())
                .visible(true)
                .icon(BitmapDescriptorFactory.fromResource(markerImageResource))
                .title(mediaTripPerson.media.getMediaTitle());
        map.addMarker(marker);
    }

    private void checkServerPurchase() {
        // A grant already held enables the location layer at once; otherwise the answer arrives in
        // onRequestPermissionsResult with code 140.
        int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        } else {
            Permissions.requestFragmentPermission(this, 140, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * The parameters are the dropped position, while the fields of the same name hold the loaded
     * position and are reached through MapMediaFragment.this in the cancel callback.
     */
    private void showLocationChangeDialog(final double latitude, final double longitude) {
        MaterialDialog.SingleButtonCallback positiveCallback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                saveLocation(latitude, longitude);
            }
        };
        MaterialDialog.SingleButtonCallback negativeCallback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // clear removes the dragged marker before it is redrawn at the loaded position.
                map.clear();
                addMarker(MapMediaFragment.this.latitude, MapMediaFragment.this.longitude);

                LatLng location = new LatLng(MapMediaFragment.this.latitude, MapMediaFragment.this.longitude);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 17));
            }
        };
        // The dialog is built here but shown only after its message text is filled in below.
        MaterialDialog messageDialog = DialogHelper.showDialog(activity, -1, -1, R.layout.dialog_location_change, R.string.dialog_ok, R.string.dialog_cancel, -1, true, positiveCallback, negativeCallback, null);

        // Uses mediaTypeId from the arguments, not the loaded media's type; stays empty when the
        // id matches none of these, such as the default -1.
        String mediaType = "";
        if (mediaTypeId == AppConstants.ResourceType.AUDIO.getValue()) {
            mediaType = activity.getString(R.string.content_audio);
        } else if (mediaTypeId == AppConstants.ResourceType.PHOTO.getValue()) {
            mediaType = activity.getString(R.string.content_photo);
        } else if (mediaTypeId == AppConstants.ResourceType.SKETCH.getValue()) {
            mediaType = activity.getString(R.string.content_sketch);
        } else if (mediaTypeId == AppConstants.ResourceType.TEXT_NOTE.getValue()) {
            mediaType = activity.getString(R.string.content_note);
        } else if (mediaTypeId == AppConstants.ResourceType.MAP_MARKER.getValue()) {
            mediaType = activity.getString(R.string.content_marker);
        } else if (mediaTypeId == AppConstants.ResourceType.VIDEO.getValue()) {
            mediaType = activity.getString(R.string.content_video);
        }

        View view = messageDialog.getCustomView();
        // If there is no custom view, the dialog shows without the formatted message.
        if (view != null) {
            ViewUtils.setTextById(view, R.id.location_change_message, activity.getString(R.string.dialog_location_change_message, mediaType));
        }
        messageDialog.show();
    }

    private void showMediaLocation() {
        if (map != null) {
            addMarker(mediaTripPerson.media.getLatitude(), mediaTripPerson.media.getLongitude());

            // Zoom and tilt are only raised to their floors: a current zoom of 12 becomes 17 while
            // 19 stays 19, and a tilt of 30 becomes 45 while 60 stays 60.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(mediaTripPerson.media.getLatitude(), mediaTripPerson.media.getLongitude()))
                    .zoom(map.getCameraPosition().zoom > 17 ? map.getCameraPosition().zoom : 17)
                    .tilt(map.getCameraPosition().tilt > 45 ? map.getCameraPosition().tilt : 45)
                    .build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void verifyPurchase() {
        // Loader id 2; if a loader with that id already exists, as after a configuration change,
        // initLoader reuses it and redelivers its last result instead of loading again.
        getLoaderManager().initLoader(2, null, loaderCallbacks);
    }

    private void readArguments(Bundle args) {
        // The arguments are unwrapped as an intent's extras; when there are none, mediaGuid stays
        // null and mediaTypeId stays -1.
        Bundle arguments = BaseActivity.intentFromBundle(args).getExtras();

        if (arguments != null) {
            mediaGuid = arguments.getString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID");
            mediaTypeId = arguments.getLong("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID");
        }
    }

    private void saveLocation(final double latitude, final double longitude) {
        // The media update runs off the UI thread, so the toast must be posted back with
        // runOnUiThread.
        Runnable saveRunnable = new Runnable() {
            @Override
            public void run() {
                // Reset on each save so a failure from an earlier save does not change this save's
                // message.
                updateFailed = false;
                try {
                    // Save the new location
                    mediaTripPerson.media.setLatitude(latitude);
                    mediaTripPerson.media.setLongitude(longitude);
                    mediaTripPerson.media.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                    // Marks the changed media for later upload.
                    mediaTripPerson.media.setUploadToSQL(true);
                    contentStore.updateMedia(mediaTripPerson.media, false);
                } catch (Exception e) {
                    updateFailed = true;
                    e.printStackTrace();
                } finally {
                    // Runs in finally, so a toast appears on success and on failure alike;
                    // updateFailed is already set when this is posted.
                    activity.runOnUiThread(statusToastRunnable);
                }
            }
        };
        new Thread(null, saveRunnable, "saveMediaInfo").start();
    }

    //endregion
}
