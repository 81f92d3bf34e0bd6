/*
 * Finds the device's last known location, turns it plus a user-chosen search radius into a
 * latitude/longitude span, and loads the tour organizations in that area through a loader into a
 * sectioned list, or shows an empty state when there are none. Control runs from onStart through
 * checkLocationPermission, possibly a runtime permission request and onRequestPermissionsResult,
 * then loadLastLocation, loadOrganizations and restartLoader, ending in onLoadFinished. The shared
 * refreshing flag tells these steps whether the load came from pull-to-refresh, which shows no
 * modal loading dialog. Tapping an organization writes its details to preferences and opens one of
 * two activities, depending on whether it filters by location.
 */
package edu.evralix.android.apps.traveler.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.tonicartos.superslim.LayoutManager;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TourOrganizationLoaders;
import edu.evralix.android.apps.traveler.objects.TourOrganization;
import edu.evralix.android.apps.traveler.ui.base.BaseSearchActivity;
import edu.evralix.android.apps.traveler.util.Analytics;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.OrganizationAdapter;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;

import java.util.List;

/**
 * Displays tour organizations that match the specified criteria
 */
public class TourOrganizationListActivity extends BaseSearchActivity implements AppBarLayout.OnOffsetChangedListener {
    /**
     * True while the radius dialog is open; it is saved in onSaveInstanceState and read in
     * restoreState so the dialog reopens after the activity is recreated, and is cleared when the
     * user picks an option or presses the dialog's button.
     */
    private boolean distanceDialogShown;
    /**
     * Set only by pull-to-refresh; while true, no modal loading dialog is created or dismissed. It
     * is reset to false when a load finishes or when no location could be obtained.
     */
    private boolean refreshing = false;
    private MaterialDialog radiusDialog;
    private MaterialDialog loadingDialog = null;
    /**
     * Passed as the distance to LocationUtils.metersToDegrees when the loader is built; it stays
     * at NEARBY until the user picks another option.
     */
    private long searchRadius = AppConstants.SearchRadius.NEARBY.getValue();

    private AppBarLayout appBarLayout;
    private OrganizationAdapter organizationAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Assigned only from a successful, non-null last-location result; onCreateLoader reads it
     * without a null check, so the loader must only be started after it is set.
     */
    private Location location;
    private String locationName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // floatingWindow is also read by setupToolbar to pick the navigation icon, so it has to be
        // computed before setupToolbar runs.
        floatingWindow = isFloatingWindow();

        if (floatingWindow) {
            setDialogSize(R.dimen.floating_window_width);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tour_organization_list);
        setupToolbar();

        initViews();
        // Runs after initViews, so a radius dialog reopened here works with the adapter and views
        // already in place.
        restoreState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The location is checked again on every start, so coming back to the activity reloads
        // organizations for the current position.
        checkLocationPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered only while resumed and removed in onPause, so offset changes never reach a
        // paused activity.
        appBarLayout.addOnOffsetChangedListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        appBarLayout.removeOnOffsetChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before the activity is torn down so none outlives its window.
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (null != radiusDialog && radiusDialog.isShowing()) {
            radiusDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    protected void returnToTripList() {
        // Stores the trip list as the default section before navigating; item clicks write a
        // different view mode to the same setting.
        SettingsPrefs.setIntSetting(activity, R.string.default_section, AppConstants.ViewMode.TRIP_LIST.getValue());
        startActivity(TravelerIntents.createActivityIntent(activity, TripListActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.tour_organization_list, menu);
        initSearchView(menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Pull-to-refresh is allowed only when the app bar is fully expanded (offset 0); any
        // collapse disables it.
        if (verticalOffset == 0) {
            swipeRefreshLayout.setEnabled(true);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 140 is the request code used in checkLocationPermission; on a grant the flow restarts,
        // and on a denial nothing reloads.
        if (requestCode == 140) {
            if (Permissions.allGranted(grantResults)) {
                checkLocationPermission();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This key must match the one read in restoreState.
        outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_DISTANCE", distanceDialogShown);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        // A floating window gets a close icon, otherwise an up arrow; on a 10-inch tablet the
        // click only finishes, elsewhere it returns to the trip list.
        toolbar.setNavigationIcon((floatingWindow) ? R.drawable.ic_action_close : R.drawable.ic_action_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device.getIs10InchTablet()) {
                    finish();
                } else {
                    returnToTripList();
                }
            }
        });

        // Posted so it runs after setupToolbar returns; the toolbar's own title is blanked and the
        // custom titleView shows the heading instead.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle("");
                titleView.setText(activity.getString(R.string.title_explore));
            }
        });
    }

    private void checkLocationPermission() {
        // Below API 23 location permission is granted at install time, so the location is read
        // directly.
        if (SystemUtils.isSdkAtLeast23()) {
            // Only fine location decides the branch, while the request asks for every permission
            // in Permissions.getLocationPermissions.
            if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                loadLastLocation();
            } else {
                List<String> perms = Permissions.getLocationPermissions();
                Permissions.requestActivityPermissions(activity, 140, perms.toArray(new String[perms.size()]));
            }
        } else {
            loadLastLocation();
        }
    }

    private void loadLastLocation() {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);

        // The last location can be missing when no fix is cached; a null result is treated like a
        // failure and shows the empty state.
        fusedLocationClient.getLastLocation()
                .addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful() && null != task.getResult()) {
                            location = task.getResult();
                            loadOrganizations();
                        } else {
                            showEmptyState(true);

                            // Without a location no loader runs, so the loading dialog has to be
                            // closed here; during a refresh none was shown.
                            if (!refreshing && null != loadingDialog && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }

                            refreshing = false;
                        }
                    }
                });
    }

    private void loadOrganizations() {
        // The modal dialog is used only for loads not started by pull-to-refresh; an existing one
        // is dismissed first so two never stack.
        if (!refreshing) {
            if (null != loadingDialog && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            loadingDialog = DialogHelper.showConfirmDialog(this, -1, R.string.dialog_loading, true);
            loadingDialog.show();
        }

        // Every ", " is stripped from the city text, for example "Springfield, " becomes
        // "Springfield".
        locationName = LocationUtils.getCityText(activity, location)
                .replace(", ", "");

        // restartLoader discards any loader with id 25 and calls onCreateLoader again, so the
        // current location, searchRadius and locationName are read afresh each time.
        getSupportLoaderManager().restartLoader(25, null, loaderCallbacks);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            distanceDialogShown = savedInstanceState.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_DISTANCE");

            // Reopens the radius dialog that was open when the activity was recreated.
            if (distanceDialogShown) {
                showRadiusDialog();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        // Without a stored setting, distances are not shown in kilometers.
        boolean isPreferredUnitKilometers = SettingsPrefs.getBooleanSetting(activity, R.string.settings_preferred_units_key, false);

        organizationAdapter = new OrganizationAdapter(
                activity,
                activity.getResources().getInteger(R.integer.tour_organizations_per_row),
                isPreferredUnitKilometers
        );

        organizationAdapter.setOnItemClickListener(itemClickListener);

        RecyclerView organizationList = (RecyclerView) findViewById(R.id.organization_list);

        // Views looked up here are null-checked where a layout may lack them, though the swipe
        // container is not.
        if (null != organizationList) {
            organizationList.setHasFixedSize(true);
            organizationList.setLayoutManager(new LayoutManager(activity));
            organizationList.setAdapter(organizationAdapter);
        }

        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_layout);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is hidden at once, and the refresh then runs the same
                // permission and location path as a normal start.
                swipeRefreshLayout.setRefreshing(false);
                refreshing = true;
                checkLocationPermission();
            }
        });

        FloatingActionButton fabHeadless = (FloatingActionButton) findViewById(R.id.fab_nearby);

        if (null != fabHeadless) {
            fabHeadless.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRadiusDialog();
                }
            });

            // The custom touch feedback is attached only on API 21 and later.
            if (SystemUtils.isSdkAtLeast21()) {
                View.OnTouchListener touchListener = ViewUtils.createFabTouchListener(activity, fabHeadless);
                fabHeadless.setOnTouchListener(touchListener);
            }
        }
    }

    private void showRadiusDialog() {
        radiusDialog = DialogHelper.showChoiceDialog(this, R.string.dialog_select_radius, R.array.nearby_radius_options, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                // which is the position in R.array.nearby_radius_options; any other index keeps
                // the previous radius.
                switch (which) {
                    case 0:
                        searchRadius = AppConstants.SearchRadius.NEARBY.getValue();
                        break;

                    case 1:
                        searchRadius = AppConstants.SearchRadius.ONE_HOUR.getValue();
                        break;

                    case 2:
                        searchRadius = AppConstants.SearchRadius.TWO_HOURS.getValue();
                        break;

                    case 3:
                        searchRadius = AppConstants.SearchRadius.MORE.getValue();
                        break;

                    default:
                        break;
                }

                // With a valid location the list reloads at the new radius; otherwise the
                // permission and location path runs, and its load reads the updated searchRadius
                // field.
                if (LocationUtils.isValidLocation(location)) {
                    loadOrganizations();
                } else {
                    Logger.log("***> location", "invalid location");
                    checkLocationPermission();
                }

                // Cleared so a later recreation does not reopen a dialog the user already
                // answered.
                distanceDialogShown = false;
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                distanceDialogShown = false;
            }
        });

        radiusDialog.show();

        // Set after show so that saving state while the dialog is up records it as open.
        distanceDialogShown = true;
    }

    private void showEmptyState(boolean showContainer) {
        TextView emptyOrganizationMessage = (TextView) findViewById(R.id.empty_organization_list_message);
        ViewUtils.setTextOrHide(emptyOrganizationMessage, activity.getString(R.string.empty_explore));

        View emptyContainer = findViewById(R.id.empty_container);

        if (null != emptyContainer) {
            emptyContainer.setVisibility((showContainer) ? View.VISIBLE : View.GONE);
        }

        ImageView emptyImage = (ImageView) findViewById(R.id.empty_organization);
        // The image is looked up without a null check, and Glide loads the preview into it even
        // when it is being hidden.
        emptyImage.setVisibility((showContainer) ? View.VISIBLE : View.GONE);
        Glide.with(this).load(R.drawable.preview_explore).crossFade().dontAnimate().centerCrop().into(emptyImage);
    }

    private OrganizationAdapter.OnItemClickListener itemClickListener = new OrganizationAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Section header rows are ignored; only organization rows react to clicks.
            if (!organizationAdapter.isHeader(position)) {
                TourOrganization org = organizationAdapter.getOrganization(position);

                if (null != org) {
                    Analytics.logEvent(
                            analytics,
                            "select_content",
                            org.getOrganizationGuid(),
                            org.getOrganizationName(),
                            "TourOrganization"
                    );

                    // Title, id and palette of the chosen organization are saved to preferences
                    // before the next activity starts.
                    PreferenceUtils.setStringPreference(activity, "pref_title", org.getOrganizationName());
                    PreferenceUtils.setStringPreference(activity, "pref_organization_guid", org.getOrganizationGuid());
                    PreferenceUtils.setLongPreference(activity, "pref_organization_palette", org.media.getPaletteBackground());

                    // getFilterByLocation picks both the saved view mode and the activity class
                    // below; the two choices must stay in step.
                    AppConstants.ViewMode mode = (org.getFilterByLocation()) ?
                            AppConstants.ViewMode.TOUR_EXPLORE_ORGANIZATION :
                            AppConstants.ViewMode.TOUR_EXPLORE_ORGANIZATION_ADVANCED;

                    SettingsPrefs.setIntSetting(
                            activity,
                            R.string.default_section,
                            mode.getValue()
                    );

                    // Coordinates are narrowed from double to float to be stored as float
                    // preferences.
                    PreferenceUtils.setFloatPreference(activity, "pref_organization_latitude", (float) org.getLatitude());
                    PreferenceUtils.setFloatPreference(activity, "pref_organization_longitude", (float) org.getLongitude());
                    PreferenceUtils.setStringPreference(activity, "pref_organization_media_url", org.media.getUrl());

                    Class cls = (org.getFilterByLocation()) ?
                            TourOrganizationActivity.class :
                            TourOrganizationAdvancedActivity.class;

                    Intent intent = TravelerIntents.createActivityIntent(activity, cls);
                    activity.startActivity(intent);
                } else {
                    Toast.makeText(activity, R.string.toast_error_loading_tour_organization, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    private LoaderManager.LoaderCallbacks<List<TourOrganization>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<TourOrganization>>() {
        @Override
        public Loader<List<TourOrganization>> onCreateLoader(int id, Bundle args) {
            // location is assumed non-null here; loadOrganizations runs only after it has been
            // set.
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // A degree of latitude is the same length everywhere; a degree of longitude shrinks
            // with cos(latitude), so only the longitude span is adjusted.
            double latitudeMinimum = LocationUtils.metersToDegrees(false, latitude, searchRadius);
            double longitudeMinimum = LocationUtils.metersToDegrees(true, latitude, searchRadius);

            // login comes from the base activity; the loader gets both the center point and the
            // computed spans, plus the raw location and city name.
            return new TourOrganizationLoaders.TourOrganizationLoader(
                    activity,
                    login.getLoginGuid(),
                    latitude,
                    latitudeMinimum,
                    longitude,
                    longitudeMinimum,
                    location,
                    locationName
            );
        }

        @Override
        public void onLoadFinished(Loader<List<TourOrganization>> loader, List<TourOrganization> datum) {
            // A null list and an empty list both show the empty state.
            if (null != datum && !datum.isEmpty()) {
                organizationAdapter.setItems(datum);
                showEmptyState(false);
            } else {
                showEmptyState(true);
            }

            // no loading dialog is shown when the user pulled down to refresh
            if (!refreshing && null != loadingDialog && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            // The swipe spinner is stopped and the flag reset, so the next load is treated as a
            // normal one and shows the dialog again.
            swipeRefreshLayout.setRefreshing(false);
            refreshing = false;
        }

        @Override
        public void onLoaderReset(Loader<List<TourOrganization>> loader) {
            // The adapter is emptied when the loader's data is released, so the list shows no rows
            // from a discarded result.
            organizationAdapter.clearItems();
        }
    };
}
