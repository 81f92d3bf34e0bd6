/*
 * Shows tour places as markers on a Google map and opens a detail screen from a marker's info
 * window. Once the map is ready it is configured, and a loader fetches the places: by tour type
 * when one is set, otherwise the organization's whole list. checkServerPurchase then adds one
 * marker per place and frames the camera around all of them. A marker click finds its place
 * through the GUID held in the marker snippet, fills the shared info window view and starts a
 * background thumbnail download. When the download ends, onThumbnailLoaded redraws the window and
 * shifts the camera, using the map, selected marker, selected place and info window view kept in
 * fields.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TourPlaceLoaders;
import edu.evralix.android.apps.traveler.objects.TourPlace;
import edu.evralix.android.apps.traveler.ui.TourPlaceInfoActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TourPlaceholderUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A map that displays any tour place that has latitude and longitude
 */
public class TourPlaceMapFragment extends BaseFragment
        implements GoogleMap.OnInfoWindowClickListener,
                   GoogleMap.OnMarkerClickListener,
                   OnMapReadyCallback {

    /**
     * Read from preferences in loadArguments. The organization GUID scopes both loaders, and a
     * non-empty tourTypeGuid switches to the per-type loader.
     */
    private String organizationGuid, tourTypeGuid;
    /**
     * Filled from float preferences in loadArguments, defaulting to 0 when the preference is
     * unset.
     */
    private double organizationLatitude, organizationLongitude;

    private GoogleMap googleMap;
    /**
     * Set only by a non-empty loader result, so it stays null until the first non-empty load.
     * checkServerPurchase, addMarkersForCategory and verifyPurchase iterate it and need that load
     * to have happened.
     */
    private List<TourPlace> places;

    private MapView mapView;
    /**
     * The place matched to the last clicked marker by GUID; the info window and the detail intent
     * both read it.
     */
    private TourPlace selectedPlace;
    private ImageView thumbnailView;
    private ProgressBar progressBar;
    private Marker selectedMarker;
    /**
     * One inflated view reused for every marker's info window, so its thumbnail and text reflect
     * the latest selection.
     */
    private View infoWindowView;
    /**
     * The running download, kept so that a newer marker click can cancel it.
     */
    private ThumbnailLoadTask thumbnailTask;

    private LoaderManager.LoaderCallbacks<List<TourPlace>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<TourPlace>>() {
        @Override
        public Loader<List<TourPlace>> onCreateLoader(
                final int id, final Bundle args) {
            // A non-empty tour type GUID selects the loader filtered by that type; otherwise all
            // places of the organization are loaded. Both loaders also receive the login GUID.
            if (!TextUtils.isEmpty(tourTypeGuid)) {
                return new TourPlaceLoaders.TourPlaceTypeLoader(activity, login.getLoginGuid(),
                        organizationGuid, tourTypeGuid);
            } else {
                return new TourPlaceLoaders.TourPlaceListLoader(activity, login.getLoginGuid(),
                        organizationGuid);
            }
        }

        @Override
        public void onLoadFinished(Loader<List<TourPlace>> loader,
                      List<TourPlace> data) {
            // Null or empty results are ignored, so places keeps its earlier value and no markers
            // are drawn. This also keeps LatLngBounds.Builder.build in checkServerPurchase from
            // being called with zero points, which throws.
            if (data != null && !data.isEmpty()) {
                places = data;
                checkServerPurchase();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<TourPlace>> loader) {

            // unused for tour place map
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater layoutInflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_tour_map, container, false);
        mapView = (MapView) rootView.findViewById(R.id.map);
        // Restores the map's own state, saved under the key written in onSaveInstanceState; it is
        // null on first creation.
        Bundle mapViewSaveState =
                (savedInstanceState != null ? savedInstanceState.getBundle("mapViewSaveState") : null);
        mapView.onCreate(mapViewSaveState);
        mapView.onResume();
        try {
            // Initializes the Maps API before asking for the map; onMapReady runs later and does
            // the rest of the setup. Any failure here is only logged and the map stays blank.
            MapsInitializer.initialize(getActivity().getApplicationContext());
            mapView.getMapAsync(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
        // Dropping the reference makes later callbacks, such as onThumbnailLoaded and the
        // permission result, skip map work once the view is gone.
        googleMap = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle mapViewSaveState;
        if (mapView != null) {
            // The copy starts with outState's entries. The map then writes its state into it, and
            // the copy is stored under the key that onCreateView reads back.
            mapViewSaveState = new Bundle(outState);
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

    @SuppressLint("InflateParams")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            this.googleMap = googleMap;
            // From API 23 location permission is granted at run time, so it is checked or
            // requested first. Below that it is granted at install, and the location layer is
            // enabled directly.
            if (SystemUtils.isSdkAtLeast23()) {
                enableMyLocation();
            } else {
                this.googleMap.setMyLocationEnabled(true);
            }
            // The location dot is shown but its button and the zoom buttons are hidden; the map
            // toolbar shown after a marker click stays on.
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            this.googleMap.getUiSettings().setZoomControlsEnabled(false);
            this.googleMap.setIndoorEnabled(true);
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            this.googleMap.getUiSettings().setMapToolbarEnabled(true);
            this.googleMap.setInfoWindowAdapter(new
                    TourPlaceInfoWindowAdapter());
            // Marker clicks go to onMarkerClick and info window taps go to onInfoWindowClick,
            // while the adapter supplies the window view for each marker.
            this.googleMap.setOnMarkerClickListener(this);
            this.googleMap.setOnInfoWindowClickListener(this);
            // Inflated without a parent because the map renders it itself; the same instance
            // serves every marker.
            infoWindowView = activity.getLayoutInflater().inflate(
                    R.layout.container_tour_map_info_window, null);
            int actionBarSize = ViewUtils.getActionBarSize(activity);

            // This sets the padding to position the camera correctly while leaving space at the
            // top of the screen for the toolbar and the far edges for the map UI
            int accessibilityKeyline = (int) (activity.getResources()
                    .getDimension(R.dimen.keyline_1));
            // The top padding equals the action bar height so the camera centers below the
            // toolbar. The keyline dimension is passed in pixels.
            this.googleMap.setPadding(accessibilityKeyline, actionBarSize,
                    accessibilityKeyline, 0);
            // Places are loaded only after the map exists, since checkServerPurchase adds markers
            // to googleMap without a null check.
            loadTourPlaces();
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (marker == null) {
            return;
        }
        // The intent passes the selected place itself, its GUID and its name, and marks the map
        // screen as the source.
        Intent intent = TravelerIntents
                .createActivityIntent(activity, TourPlaceInfoActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_PLACE", (Parcelable) selectedPlace);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_PLACE_GUID", selectedPlace.getPlaceGuid());
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_TITLE", selectedPlace.getPlaceName());
        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", AppConstants.ScreenId.TourPlaceMapFragment);
        activity.startActivity(intent);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default click handling, which centers on the marker and
        // opens its info window through TourPlaceInfoWindowAdapter. verifyPurchase runs first, so
        // selectedPlace is already set when the window is built.
        selectedMarker = marker;
        verifyPurchase();
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets tourTypeGuid, which onCreateLoader uses to choose the loader type.
        loadArguments(getArguments());
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // The request code 140 must match the one passed in enableMyLocation. The permission is
        // checked again instead of reading grantResults.
        if (requestCode == 140) {
            // Denial only shows a toast, and the map keeps working without the location layer.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                if (googleMap != null) {
                    googleMap.setMyLocationEnabled(true);
                }
            } else {
                Toast.makeText(activity, R.string.toast_error_permission_location, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Add a tour place markers to the map
     */
    public void addMarkersForCategory(String guid) {
        // Clears the map, then adds a marker, built as in checkServerPurchase, for each place
        // whose category GUID equals guid. An empty or null guid matches every place, so passing
        // "" redraws all markers. The camera is not moved, and nothing happens before the map is
        // ready.
        if (googleMap != null) {
            googleMap.clear();
            int resourceId;
            for (TourPlace place : places) {
                if (place.category.getCategoryGuid().equals(guid) || TextUtils.isEmpty(guid)) {
                    LatLng latLng = new LatLng(place.getLatitude(), place.getLongitude());
                    resourceId = getMarkerIcon(place.category.getCategoryGuid());
                    // The snippet carries the place GUID, which verifyPurchase and the info window
                    // adapter use to find the place. The anchor sets which point of the icon sits
                    // on the coordinate.
                    MarkerOptions options = new MarkerOptions()
                            .position(latLng)
                            .anchor(0.27083334f, 0.8958333f)
                            .visible(true)
                            .snippet(place.getPlaceGuid())
                            .icon(BitmapDescriptorFactory.fromResource(resourceId))
                            .title(place.getPlaceName());
                    googleMap.addMarker(options);
                }
            }
        }
    }

    /**
     * Adds a marker for each loaded place and feeds each position into a bounds builder. The
     * camera then animates to the bounds center with a 45 degree tilt, at a zoom that
     * LocationUtils.getZoomLevel computes from the bounds and the screen size. Requires a
     * non-empty places list and a ready map.
     */
    private void checkServerPurchase() {
        LatLng lastLatLng = null;
        // The full display size in pixels is used, not the size of the map view.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
        int resourceId;
        for (TourPlace place : places) {
            lastLatLng = new LatLng(place.getLatitude(), place.getLongitude());
            resourceId = getMarkerIcon(place.category.getCategoryGuid());
            MarkerOptions options = new MarkerOptions()
                    .position(lastLatLng)
                    .anchor(0.27083334f, 0.8958333f)
                    .visible(true)
                    .snippet(place.getPlaceGuid())
                    .icon(BitmapDescriptorFactory.fromResource(resourceId))
                    .title(place.getPlaceName());
            googleMap.addMarker(options);
            latLngBoundsBuilder.include(lastLatLng);
        }
        LatLngBounds latLngBounds = latLngBoundsBuilder.build();
        CameraPosition position = new CameraPosition.Builder()
                .tilt(45f)
                .target(latLngBounds.getCenter())
                .zoom(LocationUtils.getZoomLevel(latLngBounds, width, height))
                .build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(position);
        googleMap.animateCamera(cameraUpdate);
    }

    /**
     * Called only on API 23 and above, from onMapReady. When the permission is missing, the answer
     * comes back through onRequestPermissionsResult with code 140.
     */
    private void enableMyLocation() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        } else {
            Permissions.requestFragmentPermission(
                    TourPlaceMapFragment.this, 140,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Supplies the whole info window. Markers with an empty snippet get null, which lets the map
     * fall back to its default rendering, and every other marker gets the shared view filled from
     * selectedPlace.
     */
    private class TourPlaceInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        TourPlaceInfoWindowAdapter() { }

        @Override
        public View getInfoWindow(Marker marker) {
            if (TextUtils.isEmpty(marker.getSnippet())) {
                return null;
            }
            // Records the marker so that onThumbnailLoaded can show the window again and recenter
            // on it.
            selectedMarker = marker;
            populateInfoWindow(infoWindowView);
            return infoWindowView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here as well means an empty-snippet marker gets the map's default
            // window with its title.
            return null;
        }

        private void populateInfoWindow(View infoWindowView) {
            try {
                // With no selected place the view keeps whatever text it last held.
                if (selectedPlace != null) {
                    ViewUtils.setTextById(infoWindowView, R.id.bubble_title, selectedPlace.getPlaceName());
                    ViewUtils.hideView(infoWindowView, R.id.bubble_path);
                    // An address that is empty or the literal string "null" hides its row;
                    // otherwise it goes into the bubble_date view. The phone below follows the
                    // same rule with bubble_placename.
                    if (!TextUtils.isEmpty(selectedPlace.getAddress()) && !selectedPlace.getAddress().equals("null")) {
                        ViewUtils.setTextById(infoWindowView, R.id.bubble_date, selectedPlace.getAddress());
                    } else {
                        ViewUtils.hideView(infoWindowView, R.id.bubble_date);
                    }

                    if (!TextUtils.isEmpty(selectedPlace.getPhone()) && !selectedPlace.getPhone().equals("null")) {
                        ViewUtils.setTextById(infoWindowView, R.id.bubble_placename, selectedPlace.getPhone());
                    } else {
                        ViewUtils.hideView(infoWindowView, R.id.bubble_placename);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds the clicked marker's place by comparing the marker snippet with each place GUID. It
     * then shows the category placeholder and starts a thumbnail download for that place's media
     * URL. A marker with an empty snippet changes nothing here.
     */
    private void verifyPurchase() {
        // The spinner and placeholder are set on the shared info window before the download
        // starts. The spinner is hidden again in onThumbnailLoaded, or at once when there is
        // nothing to download.
        if (!TextUtils.isEmpty(selectedMarker.getSnippet())) {
            progressBar = (ProgressBar) infoWindowView.findViewById(R.id.progress);
            thumbnailView = (ImageView) infoWindowView.findViewById(R.id.thumbnail);
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            progressBar.setVisibility(View.VISIBLE);

            selectedPlace = null;
            for (TourPlace place : places) {
                if (selectedMarker.getSnippet().equals(place.getPlaceGuid())) {
                    selectedPlace = place;
                    break;
                }
            }
            if (selectedPlace != null) {
                // Cancelling the earlier download keeps its onPostExecute from running, so a slow
                // image for a previous marker cannot replace this one.
                if (thumbnailTask != null) {
                    thumbnailTask.cancel(true);
                }
                thumbnailView.setImageResource(TourPlaceholderUtils
                        .getPlaceholderResource(selectedPlace.category.getCategoryGuid()));
                if (selectedPlace.media != null) {
                    thumbnailTask = new ThumbnailLoadTask(this,
                            selectedPlace.media.getUrl());
                    // The thread pool executor lets downloads run alongside other tasks instead of
                    // queueing on the default serial executor.
                    thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    private void loadTourPlaces() {
        // initLoader with id 28 reuses an existing loader with that id and redelivers its last
        // result instead of querying again.
        getLoaderManager().initLoader(
                28,
                null,
                loaderCallbacks);
    }

    private int getMarkerIcon(String placeCategoryGuid) {
        // The fallback icon when the category GUID matches none of the known categories.
        int resourceId = R.drawable.ic_marker_empty;
        if (placeCategoryGuid.equals(AppConstants.TourCategory2.BANK.getValue())) {
            resourceId = R.drawable.ic_tour_marker_bank;
        } else if (placeCategoryGuid.equals(AppConstants.TourCategory2.EDUCATION.getValue())) {
            resourceId = R.drawable.ic_tour_marker_education;
        } else if (placeCategoryGuid.equals(AppConstants.TourCategory2.GYM.getValue())) {
            resourceId = R.drawable.ic_tour_marker_gym;
        } else if (placeCategoryGuid.equals(AppConstants.TourCategory2.HOTEL.getValue())) {
            resourceId = R.drawable.ic_tour_marker_hotel;
        } else if (placeCategoryGuid.equals(AppConstants.TourCategory2.MUSEUM.getValue())) {
            resourceId = R.drawable.ic_tour_marker_museum;
        } else if (placeCategoryGuid.equals(AppConstants.TourCategory2.JEWELER.getValue())) {
            resourceId = R.drawable.ic_tour_marker_jeweler;
        } else if (placeCategoryGuid.equals(AppConstants.TourCategory2.SHOPPING.getValue())) {
            resourceId = R.drawable.ic_tour_marker_shopping;
        } else if (placeCategoryGuid.equals(AppConstants.TourCategory2.THEATER.getValue())) {
            resourceId = R.drawable.ic_tour_marker_theater;
        } else if (placeCategoryGuid.equals(AppConstants.TourCategory2.PARK.getValue())) {
            resourceId = R.drawable.ic_tour_marker_park;
        } else if (placeCategoryGuid.equals(AppConstants.TourCategory2.PARKING.getValue())) {
            resourceId = R.drawable.ic_tour_marker_parking;
        } else if (placeCategoryGuid.equals(AppConstants.TourCategory2.PROFESSIONAL.getValue())) {
            resourceId = R.drawable.ic_tour_marker_pro;
        } else if (placeCategoryGuid.equals(AppConstants.TourCategory2.PUB.getValue())) {
            resourceId = R.drawable.ic_tour_marker_pubs;
        }
        return resourceId;
    }

    private void loadArguments(Bundle savedState) {
        organizationGuid = PreferenceUtils.getStringPreference(
                activity, "pref_organization_guid", "");
        organizationLatitude = PreferenceUtils.getFloatPreference(
                activity, "pref_organization_latitude", 0);
        organizationLongitude = PreferenceUtils.getFloatPreference(
                activity, "pref_organization_longitude", 0);

        // The fragment arguments are read as an Intent's extras. tourTypeGuid stays null when
        // there are no extras, which makes onCreateLoader use the list loader.
        Intent intent = BaseActivity.intentFromBundle(savedState);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            tourTypeGuid = extras.getString("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID");
        }
    }

    /**
     * Called on the main thread by the download task. A null bitmap keeps the placeholder; in both
     * cases the spinner is hidden and the window is shown again.
     */
    private void onThumbnailLoaded(Bitmap bitmap) {
        if (bitmap != null) {
            thumbnailView.setImageBitmap(bitmap);
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        progressBar.setVisibility(View.GONE);
        thumbnailView.setVisibility(View.VISIBLE);

        // Compute the amount of the bubble that's below the map,
        // this is how much we need to move the map to center it
        float bubbleMinHeight = (float) (getResources()
                .getDimension(R.dimen.bubble_min_height) +
                (getResources()
                        .getDimension(R.dimen.bubble_min_height) * 0.15));
        if (googleMap == null) {
            return;
        }
        // Converts the marker to a screen point, moves it up by half the bubble height, and
        // converts it back to map coordinates. Info windows are drawn as snapshots, so showing the
        // window again is what makes the new thumbnail appear.
        Projection projection = googleMap.getProjection();
        Point p = projection.toScreenLocation(selectedMarker.getPosition());
        LatLng nuLatLng = projection.fromScreenLocation(new Point(p.x, (int) (p.y - bubbleMinHeight / 2f)));

        // Show the info window for this marker before we animate, that way both animations happen together
        selectedMarker.showInfoWindow();
        if (nuLatLng != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(nuLatLng);
            googleMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Downloads one image off the main thread. It holds the fragment weakly, so a download that
     * finishes after the fragment is gone is dropped and does not keep the fragment alive.
     */
    private static class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private WeakReference<TourPlaceMapFragment> fragmentRef;
        private String imageUrl;

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onBitmapLoaded(bitmap);
        }

        ThumbnailLoadTask(TourPlaceMapFragment fragment, String imageUrl) {
            fragmentRef = new WeakReference<>(fragment);
            this.imageUrl = imageUrl;
        }

        protected Bitmap loadBitmap(final Void... params) {
            try {
                // An empty URL or any download error yields null, which onThumbnailLoaded treats
                // as having no image.
                if (!TextUtils.isEmpty(imageUrl)) {
                    return MediaUtils.downloadBitmap(imageUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onBitmapLoaded(final Bitmap bitmap) {
            if (fragmentRef != null) {
                TourPlaceMapFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    fragment.onThumbnailLoaded(bitmap);
                }
            }
        }
    }
}
