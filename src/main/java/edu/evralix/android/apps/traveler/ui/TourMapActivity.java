package edu.evralix.android.apps.traveler.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.provider.FontsContractCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.data.geojson.GeoJsonLayer;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.maps.MapDefaults;
import edu.evralix.android.apps.traveler.content.loaders.TourCategoryLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TourPathLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TourPlaceLoaders;
import edu.evralix.android.apps.traveler.objects.Tour;
import edu.evralix.android.apps.traveler.objects.TourCategory;
import edu.evralix.android.apps.traveler.objects.TourPlace;
import edu.evralix.android.apps.traveler.services.LocationProvider;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.fragment.TourInfoFragment;
import edu.evralix.android.apps.traveler.ui.fragment.TourMapPlaceListFragment;
import edu.evralix.android.apps.traveler.ui.view.ZoomOutPageTransformer;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.Analytics;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TourPlaceholderUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.TourCategoryFilterAdapter;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Class responsible for displaying tour GeoJSON overlay
 * and associated places.
 */
public class TourMapActivity extends BaseActivity
        implements GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback,
        TourMapPlaceListFragment.TourMapPlaceCallbacks {

    private Toolbar toolbar;
    private Tour tour;
    private TourPlace selectedPlace;
    private List<TourCategory> categories;
    private List<TourPlace> places;

    private int palette;

    private GoogleMap map;
    private MaterialDialog dialog;
    private List<Marker> markers;
    private Marker selectedMarker;

    private AppBarLayout appBarLayout;
    private View infoWindowView;
    private ProgressBar progressBar;
    private ImageView thumbnailView;
    private ThumbnailTask thumbnailTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        floatingWindow = isFloatingWindow();
        if (floatingWindow) {
            setDialogSize(R.dimen.floating_window_width);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour_map);

        verifyPurchase();
        setupToolbar();
        setupViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        requestLocationAccess(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.tour_map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_current_location:
                requestLocationAccess(true);
                return true;
            case R.id.menu_filter:
                showCategoryFilter();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 140:
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (map != null) {
                        map.setMyLocationEnabled(true);
                    }
                    requestLocationAccess(true);
                } else {
                    Toast.makeText(activity, R.string.toast_error_permission_location, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (marker == null) {
            return;
        }

        Intent intent = TravelerIntents.createActivityIntent(activity, TourPlaceInfoActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_PLACE", (Parcelable) selectedPlace);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_PLACE_GUID", selectedPlace.getPlaceGuid());
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_TITLE", selectedPlace.getPlaceName());
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_GUID", tour.getTourGuid());
        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", AppConstants.ScreenId.TourMapActivity);
        activity.startActivity(intent);
    }

    public void showThumbnail(Bitmap bitmap) {

        if (bitmap != null) {
            thumbnailView.setImageBitmap(bitmap);
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            thumbnailView.setImageResource(R.drawable.ic_placeholder_place);
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        progressBar.setVisibility(View.GONE);
        thumbnailView.setVisibility(View.VISIBLE);

        float bubbleOffset = (float) (getResources().getDimension(R.dimen.bubble_min_height) +
                (getResources().getDimension(R.dimen.bubble_min_height) * 0.15));
        Projection projection = map.getProjection();
        Point markerPoint = projection.toScreenLocation(selectedMarker.getPosition());
        Point targetPoint = new Point(markerPoint.x, (int) (markerPoint.y - bubbleOffset / 2));
        LatLng targetPos = projection.fromScreenLocation(targetPoint);

        selectedMarker.showInfoWindow();

        if (targetPos != null) {
            CameraUpdate center = CameraUpdateFactory.newLatLng(targetPos);
            map.animateCamera(center);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        selectedMarker = marker;
        showSelectedPlaceThumbnail();
        return false;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onMapReady(GoogleMap googleMap) {

        if (googleMap != null) {
            map = googleMap;
            UiSettings settings = map.getUiSettings();
            settings.setMyLocationButtonEnabled(false);
            settings.setZoomControlsEnabled(false);
            settings.setMapToolbarEnabled(true);

            map.setIndoorEnabled(true);
            map.setBuildingsEnabled(true);

            int actionBarSize = ViewUtils.getActionBarSize(activity);
            int keyline = (int) activity.getResources().getDimension(R.dimen.keyline_1);
            map.setPadding(keyline, actionBarSize, keyline, actionBarSize);
            map.setInfoWindowAdapter(new BubbleInfoWindowAdapter());
            map.setOnMarkerClickListener(this);
            map.setOnInfoWindowClickListener(this);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(MapDefaults.defaultCenter(activity),
                    map.getMinZoomLevel()));

            map.setMapType((int) PreferenceUtils.getLongPreference(activity,
                    "pref_google_map_layer", 1L));

            infoWindowView = activity.getLayoutInflater().inflate(R.layout.container_tour_map_info_window, null);

            loadCategories();
            checkGpsAvailability();
            zoomToTourBounds();
        }
    }

    @Override
    public void onPlaceSelected(String placeGuid) {
        CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        params.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.65);
        appBarLayout.setLayoutParams(params);
        appBarLayout.setExpanded(true);

        for (Marker marker : markers) {
            if (marker.getSnippet().equals(placeGuid)) {
                selectedMarker = marker;
                break;
            }
        }

        if (selectedMarker != null) {
            try {
                showSelectedPlaceThumbnail();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public List<TourPlace> getCategoryPlaces(String categoryGuid) {
        List<TourPlace> results = new ArrayList<>();

        if (places != null && !places.isEmpty()) {
            for (TourPlace place : places) {
                if (place.category.getCategoryGuid().equals(categoryGuid)) {
                    results.add(place);
                }
            }
        }
        return results;
    }

    public TourCategory getCategory(String categoryGuid) {
        TourCategory category = null;
        if (places != null && !places.isEmpty()) {
            for (TourPlace place : places) {
                if (place.category.getCategoryGuid().equals(categoryGuid)) {
                    category = place.category;
                    break;
                }
            }
        }
        return category;

    }

    private void checkServerPurchase() {
        markers = new ArrayList<>();
        for (TourPlace place : places) {
            LatLng pos = new LatLng(place.getLatitude(), place.getLongitude());
            int markerIcon = getMarkerIcon(place.category.getCategoryGuid());

            MarkerOptions markerOptions = new MarkerOptions().position(pos)
                    .anchor(0.27083333f, 0.89583333f)
                    .visible(true)
                    .snippet(place.getPlaceGuid())
                    .icon(BitmapDescriptorFactory.fromResource(markerIcon))
                    .title(place.getPlaceName());

            Marker marker = map.addMarker(markerOptions);
            markers.add(marker);
        }
    }

    @SuppressLint("NewApi")
    private void showSelectedPlaceThumbnail() {

        if (!TextUtils.isEmpty(selectedMarker.getSnippet())) {
            progressBar = infoWindowView.findViewById(R.id.progress);
            thumbnailView = infoWindowView.findViewById(R.id.thumbnail);
            thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            progressBar.setVisibility(View.VISIBLE);
            if (thumbnailTask != null) {
                thumbnailTask.cancel(true);
                thumbnailTask = null;
            }

            selectedPlace = null;
            for (TourPlace place : places) {
                if (selectedMarker.getSnippet().equals(place.getPlaceGuid())) {
                    selectedPlace = place;
                    break;
                }
            }

            if (selectedPlace != null && selectedPlace.media != null) {
                thumbnailView.setImageResource(TourPlaceholderUtils
                        .getPlaceholderResource(selectedPlace.category.getCategoryGuid()));
                thumbnailTask = new ThumbnailTask(this, selectedPlace.media.getUrl());
                thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                thumbnailView.setImageResource(R.drawable.ic_placeholder_place);
                progressBar.setVisibility(View.GONE);
                thumbnailView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void verifyPurchase() {

        palette = (int) PreferenceUtils.getLongPreference(activity,
                "pref_organization_palette", 0L);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            tour = extras.getParcelable("edu.evralix.android.apps.traveler.extra.TOUR");
        }
    }

    private void moveToCurrentLocation(final boolean animate) {

        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(activity);
        locationClient.getLastLocation()
                .addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {

                        if (task.isSuccessful() && task.getResult() != null) {
                            Location location = task.getResult();
                            if (map != null) {
                                map.setMyLocationEnabled(true);
                            }

                            if (location != null && animate) {
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(new LatLng(location.getLatitude(), location.getLongitude()))
                                        .zoom(map.getCameraPosition().zoom > 17 ? map.getCameraPosition().zoom : 17)
                                        .tilt(map.getCameraPosition().tilt > 45 ? map.getCameraPosition().tilt : 45)
                                        .build();
                                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            }
                        }
                    }
                });
    }

    private void requestLocationAccess(boolean animate) {
        if (SystemUtils.isSdkAtLeast23()) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                moveToCurrentLocation(animate);
            } else {
                List<String> permissions = Permissions.getLocationPermissions();
                Permissions.requestActivityPermissions(activity,
                        140,
                        permissions.toArray(new String[permissions.size()]));
            }
        } else {
            moveToCurrentLocation(animate);
        }
    }

    private void checkGpsAvailability() {
        LocationProvider locProvider = new LocationProvider(activity, Looper.myLooper(), false);

        if (!locProvider.isAvailable()) {
            if (LocationUtils.hasLocationSettingsActivity(activity)) {
                LocationUtils.setLocationEnabled(activity, true);
            } else {
                String location = activity.getString(R.string.content_gps_location_access);
                Toast.makeText(activity, getString(R.string.content_no_gps, location), Toast.LENGTH_LONG).show();
            }
        }

        locProvider.stop();
    }

    private int getMarkerIcon(String categoryGuid) {
        int marker = R.drawable.ic_marker_empty;
        if (categoryGuid.equals(AppConstants.TourCategory2.ART.getValue())) {
            marker = R.drawable.ic_tour_marker_art;
        } else if (categoryGuid.equals(AppConstants.TourCategory2.BANK.getValue())) {
            marker = R.drawable.ic_tour_marker_bank;
        } else if (categoryGuid.equals(AppConstants.TourCategory2.EDUCATION.getValue())) {
            marker = R.drawable.ic_tour_marker_education;
        } else if (categoryGuid.equals(AppConstants.TourCategory2.GYM.getValue())) {
            marker = R.drawable.ic_tour_marker_gym;
        } else if (categoryGuid.equals(AppConstants.TourCategory2.HOTEL.getValue())) {
            marker = R.drawable.ic_tour_marker_hotel;
        } else if (categoryGuid.equals(AppConstants.TourCategory2.JEWELER.getValue())) {
            marker = R.drawable.ic_tour_marker_jeweler;
        } else if (categoryGuid.equals(AppConstants.TourCategory2.MUSEUM.getValue())) {
            marker = R.drawable.ic_tour_marker_museum;
        } else if (categoryGuid.equals(AppConstants.TourCategory2.MUSIC.getValue())) {
            marker = R.drawable.ic_tour_marker_music;
        } else if (categoryGuid.equals(AppConstants.TourCategory2.PARK.getValue())) {
            marker = R.drawable.ic_tour_marker_park;
        } else if (categoryGuid.equals(AppConstants.TourCategory2.PARKING.getValue())) {
            marker = R.drawable.ic_tour_marker_parking;
        } else if (categoryGuid.equals(AppConstants.TourCategory2.PROFESSIONAL.getValue())) {
            marker = R.drawable.ic_tour_marker_pro;
        } else if (categoryGuid.equals(AppConstants.TourCategory2.PUB.getValue())) {
            marker = R.drawable.ic_tour_marker_pubs;
        } else if (categoryGuid.equals(AppConstants.TourCategory2.SHOPPING.getValue())) {
            marker = R.drawable.ic_tour_marker_shopping;
        } else if (categoryGuid.equals(AppConstants.TourCategory2.SOUP.getValue())) {
            marker = R.drawable.ic_tour_marker_soup;
        } else if (categoryGuid.equals(AppConstants.TourCategory2.THEATER.getValue())) {
            marker = R.drawable.ic_tour_marker_theater;
        }
        return marker;
    }

    /**
     * LoaderCallbacks used to load the categories of the tour,
     * then start loading its places and GeoJSON path.
     */
    private LoaderManager.LoaderCallbacks<List<TourCategory>> categoriesCallbacks
            = new LoaderManager.LoaderCallbacks<List<TourCategory>>() {
        @Override
        public Loader<List<TourCategory>> onCreateLoader(int id, Bundle args) {
            return new TourCategoryLoaders.TourCategoryListLoader(activity,
                    login.getLoginGuid(), tour.getTourGuid());
        }

        @Override
        public void onLoadFinished(Loader<List<TourCategory>> loader, List<TourCategory> data) {
            if (data != null && !data.isEmpty()) {
                categories = data;
            }

            getSupportLoaderManager().initLoader(28,
                    null, placesCallbacks);
            getSupportLoaderManager().initLoader(32,
                    null, geoJsonCallbacks);

        }

        @Override
        public void onLoaderReset(Loader<List<TourCategory>> loader) {
            // Do nothing.
        }
    };

    /**
     * LoaderCallbacks used to load the places associated with
     * the tour.
     */
    private LoaderManager.LoaderCallbacks<List<TourPlace>> placesCallbacks
            = new LoaderManager.LoaderCallbacks<List<TourPlace>>() {
        @Override
        public Loader<List<TourPlace>> onCreateLoader(int id, Bundle args) {
            return new TourPlaceLoaders.TourPlaceTourLoader(activity, login.getLoginGuid(),
                    tour.getTourGuid());
        }

        @Override
        public void onLoadFinished(Loader<List<TourPlace>> loader, List<TourPlace> data) {
            if (data != null && !data.isEmpty()) {
                places = data;
                if (map != null) {
                    checkServerPurchase();
                }
                setupTabs();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<TourPlace>> loader) {
            // Do nothing.
        }
    };

    /**
     * LoaderCallbacks used to load the tour path's GeoJSON layer.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> geoJsonCallbacks
            = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            String organizationGuid = PreferenceUtils.getStringPreference(
                    activity, "pref_organization_guid", "");

            return new TourPathLoaders.TourPathLoader(activity, login.getLoginGuid(),
                    tour.path.getPathGuid(), organizationGuid);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            if (data != null && map != null) {
                GeoJsonLayer layer = new GeoJsonLayer(map, data);
                layer.addLayerToMap();
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {
            // Do nothing.
        }
    };

    private void loadCategories() {
        getSupportLoaderManager().initLoader(30,
                null, categoriesCallbacks);
    }

    private void zoomToTourBounds() {

        if (map == null || tour == null || tour.path == null) {
            return;
        }

        LatLng sw = new LatLng(tour.path.getMinLatitude(), tour.path.getMinLongitude());
        LatLng ne = new LatLng(tour.path.getMaxLatitude(), tour.path.getMaxLongitude());
        LatLngBounds bounds = LatLngBounds.builder().include(sw).include(ne).build();

        int mapWidth = getResources().getDisplayMetrics().widthPixels;
        double mapHeight = (getResources().getDisplayMetrics().heightPixels * 0.65);
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, mapWidth, (int) mapHeight, 0);

        map.animateCamera(cu, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                float tilt = map.getCameraPosition().tilt > 45 ? map.getCameraPosition().tilt : 45;
                CameraPosition position = new CameraPosition.Builder(map.getCameraPosition()).tilt(tilt).build();
                map.animateCamera(CameraUpdateFactory.newCameraPosition(position));
            }

            @Override
            public void onCancel() {
                //Do nothing
            }
        });
    }

    private void setupToolbar() {
        toolbar = initToolbar();

        if (toolbar != null) {
            toolbar.setNavigationIcon(floatingWindow ? R.drawable.ic_action_close : R.drawable.ic_action_up);
            toolbar.setTitleTextColor(ContextCompat.getColor(activity, R.color.text_light));
            toolbar.setBackgroundResource(R.drawable.bg_toolbar_gradient);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    toolbar.setTitle("");
                    TextView titleView = toolbar.findViewById(R.id.toolbar_title);
                    ViewUtils.setTextOrHide(titleView, tour.getTourName());
                }
            });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {

        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        appBarLayout = findViewById(R.id.appbar);
        double mapHeight = (getResources().getDisplayMetrics().heightPixels * 0.65);
        ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).height = (int) mapHeight;

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return false;
            }
        });
        params.setBehavior(behavior);

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setBackgroundColor(palette);

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setContentScrimColor(palette);
        collapsingToolbarLayout.setStatusBarScrimColor(palette);

        FloatingActionButton fab = findViewById(R.id.fab_book_now);
        if (fab != null && !TextUtils.isEmpty(tour.getBookNowUrl())) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.logEvent(analytics, "web",
                            tour.getTourGuid(), tour.getTourName(),
                            "Tour");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(tour.getBookNowUrl()));
                    startActivity(intent);
                }
            });

            int rippleColor = ViewUtils.darkenColor(palette, 0.6f);
            int selectedColor = ViewUtils.darkenColor(palette, 0.4f);

            fab.setBackgroundTintList(ColorStateList.valueOf(rippleColor));
            fab.setRippleColor(selectedColor);
            if (SystemUtils.isSdkAtLeast21()) {
                fab.setOnTouchListener(ViewUtils.createFabTouchListener(activity, fab));
            }
        }
    }

    private void setupTabs() {
        ViewPager pager = findViewById(R.id.pager);
        final TabLayout tabLayout = findViewById(R.id.tabs);

        if (pager == null || tabLayout == null) {
            return;
        }

        pager.setAdapter(new TourPagerAdapter(getSupportFragmentManager()));
        pager.setPageTransformer(true, new ZoomOutPageTransformer());
        pager.setOffscreenPageLimit(1);

        if (categories != null && !categories.isEmpty()) {
            pager.setCurrentItem(1, true);
        }

        tabLayout.setupWithViewPager(pager);
        tabLayout.setSmoothScrollingEnabled(true);
        requestFont("Montserrat", 400, new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                ViewUtils.setTabTypeface(tabLayout, typeface);
            }

            @Override
            public void onTypefaceRequestFailed(int reason) {
                // Fall back to the bundled font
                Typeface typeface = ResourcesCompat.getFont(activity, R.font.local_montserrat);
                ViewUtils.setTabTypeface(tabLayout, typeface);
            }
        });
    }

    private void showCategoryFilter() {

        final TourCategoryFilterAdapter adapterCategory = new TourCategoryFilterAdapter(categories);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.dialog_select_category)
                .typeface(typeface, typeface)
                .alwaysCallSingleChoiceCallback()
                .negativeText(R.string.dialog_cancel)
                .neutralText(R.string.dialog_show_all)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction which) {
                        showMarkersForCategory(null);
                        dialog.dismiss();
                    }
                });

        if (categories != null && !categories.isEmpty()) {
            adapterCategory.setOnCategoryClickListener(new TourCategoryFilterAdapter.OnCategoryClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    TourCategory category = adapterCategory.getCategory(position);
                    if (category != null) {
                        showMarkersForCategory(category.getCategoryGuid());
                        dialog.dismiss();
                    }
                }
            });

            builder.adapter(adapterCategory, new LinearLayoutManager(activity));
            dialog = builder.build();
            dialog.show();
        }
    }

    private void showMarkersForCategory(String categoryGuid) {
        if (map != null) {
            // Only the place markers are replaced; the tour path stays, and markers holds the
            // markers now on the map, for onPlaceSelected.
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
            for (TourPlace place : places) {
                if (place.category.getCategoryGuid().equals(categoryGuid) || TextUtils.isEmpty(categoryGuid)) {
                    LatLng pos = new LatLng(place.getLatitude(), place.getLongitude());
                    int markerIcon = getMarkerIcon(place.category.getCategoryGuid());

                    MarkerOptions markerOptions = new MarkerOptions().position(pos)
                            .anchor(0.27083333f, 0.89583333f)
                            .visible(true)
                            .snippet(place.getPlaceGuid())
                            .icon(BitmapDescriptorFactory.fromResource(markerIcon))
                            .title(place.getPlaceName());

                    markers.add(map.addMarker(markerOptions));

                }
            }
        }
    }

    private class BubbleInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        BubbleInfoWindowAdapter() {
            //Default constructor
        }

        @Override
        public View getInfoWindow(Marker marker) {
            if (TextUtils.isEmpty(marker.getSnippet())) return null;
            selectedMarker = marker;
            fillBubble(infoWindowView);
            return infoWindowView;
        }

        private void fillBubble(View layout) {
            try {
                if (selectedPlace != null) {
                    ViewUtils.setTextById(layout, R.id.bubble_title, selectedPlace.getPlaceName());
                    ViewUtils.hideView(layout, R.id.bubble_path);

                    if (TextUtils.isEmpty(selectedPlace.getPlaceSummary()) ||
                            selectedPlace.getPlaceSummary().equals("null")) {
                        ViewUtils.hideView(layout, R.id.bubble_date);
                    } else {
                        ViewUtils.setTextById(layout, R.id.bubble_date, selectedPlace.getPlaceSummary());
                    }

                    if (TextUtils.isEmpty(selectedPlace.getAddress()) ||
                            selectedPlace.getAddress().equals("null")) {
                        ViewUtils.hideView(layout, R.id.bubble_placename);
                    } else {
                        ViewUtils.setTextById(layout, R.id.bubble_placename, selectedPlace.getAddress());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    private static class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

        private WeakReference<TourMapActivity> activityRef;
        private String url;

        ThumbnailTask(TourMapActivity activity, String url) {
            this.activityRef = new WeakReference<>(activity);
            this.url = url;
        }

        protected Bitmap loadBitmap(Void... voids) {
            String currentUrl;
            try {
                if (!TextUtils.isEmpty(url)) {
                    currentUrl = url;
                    return MediaUtils.downloadBitmap(currentUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void showBitmap(Bitmap result) {

            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().showThumbnail(result);
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            return loadBitmap(voids);
        }
    }

    private class TourPagerAdapter extends FragmentStatePagerAdapter {

        TourPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            if (position == 0) {
                return activity.getString(R.string.content_about);
            }

            String name = "";
            if (categories != null && !categories.isEmpty()) {
                name = categories.get(position - 1).getCategoryName();
            }

            return name;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return TourInfoFragment.newInstance(tour);
            } else {
                return TourMapPlaceListFragment.newInstance(categories.get(position - 1).getCategoryGuid());
            }
        }

        @Override
        public int getCount() {
            return categories != null ? (1 + categories.size()) : 1;
        }
    }
}
