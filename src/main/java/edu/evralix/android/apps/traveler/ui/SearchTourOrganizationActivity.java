/*
 * Searches tour organizations by the query from an incoming intent, giving the loader the device's
 * last known location along with it. performSearch records the query, logs an analytics event and
 * restarts loader 31 behind a loading dialog. The callbacks fill the adapter or show an empty
 * message, and re-enable intent handling. The last location is fetched separately; when it arrives
 * after a query has been set, it restarts the same loader so the results use it. Choosing an
 * organization stores its details in preferences and settings, then opens the organization screen.
 */
package edu.evralix.android.apps.traveler.ui;

import android.Manifest;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.tonicartos.superslim.LayoutManager;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TourOrganizationLoaders;
import edu.evralix.android.apps.traveler.objects.TourOrganization;
import edu.evralix.android.apps.traveler.ui.base.BaseSearchActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.Analytics;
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

import java.util.ArrayList;
import java.util.List;

public class SearchTourOrganizationActivity extends BaseSearchActivity implements SearchView.OnQueryTextListener {
    private OrganizationAdapter organizationAdapter;
    private GoogleApiClient googleApiClient;
    /**
     * Null until the fused client reports a location. The shown code only ever assigns it a
     * non-null value.
     */
    private Location lastLocation;
    /**
     * Null until the first search; location updates rerun the search only once this is set.
     */
    private String queryText;
    private MaterialDialog progressDialog;

    /**
     * Starts true so the launch intent is searched. performSearch clears it, and onLoadFinished
     * sets it again.
     */
    private boolean acceptIntents = true;


    //--- Callbacks --
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        // Each time the client connects, the last location is requested again.
        @Override public void onConnected(Bundle bundle) { requestLastLocation(); }

        @Override
        public void onConnectionSuspended(int i) {
            // A suspended connection is reconnected straight away.
            googleApiClient.connect();
        }
    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        // Connection failures are ignored, and searches keep using whatever location is already
        // held.
        @Override public void onConnectionFailed(ConnectionResult connectionResult) { }
    };

    private LoaderManager.LoaderCallbacks<List<TourOrganization>> organizationsCallbacks = new LoaderManager.LoaderCallbacks<List<TourOrganization>>() {
        @Override public Loader<List<TourOrganization>> onCreateLoader(int i, Bundle bundle) {
            // The location lookup is asynchronous, so lastLocation can still be null when this
            // loader is created; the search is then run again once the location arrives.
            return new TourOrganizationLoaders.TourOrganizationLoader(activity
                    , login.getLoginGuid(), queryText, lastLocation);
        }

        @Override public void onLoadFinished(Loader<List<TourOrganization>> arrayLoader, List<TourOrganization> results) {
            if(progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();

            // This also runs for reloads triggered by a location update, which do not clear the
            // flag first.
            acceptIntents=true;

            if(results == null || results.isEmpty()) {
                organizationAdapter.setItems(new ArrayList<TourOrganization>());
                showEmptyResults();
            } else {
                organizationAdapter.setItems(results);
                // Hides an empty message left visible by an earlier search with no matches.
                View emptyMessageView = findViewById(R.id.empty_search_result_container);
                if(emptyMessageView != null)
                    emptyMessageView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<TourOrganization>> arrayLoader) { }
    };




    @Override public void onCreate(Bundle savedInstanceState) {
        // floatingWindow is set first because setupToolbar reads it to choose the navigation icon.
        floatingWindow = isFloatingWindow();

        if(floatingWindow)
            setDialogSize(R.dimen.floating_window_width);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // The client carries only the connection callbacks; the location itself is read through
        // the fused provider client in requestLastLocation.
        buildGoogleApiClient();
        setupToolbar();
        setupResultList();

        // Starts the location lookup early. A search started before it arrives is run again
        // with it.
        if(!LocationUtils.isValidLocation(lastLocation)) {
            Logger.debug("***> location", "invalid location");
            requestLastLocation();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sends the launch intent through the same path as later search intents, while
        // acceptIntents is still true.
        onNewIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Dismissing an open dialog here keeps it from outliving the activity's window during a
        // load.
        if(progressDialog!=null&&progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // While a load is running the intent is dropped, not queued.
        if (acceptIntents) {
            performSearch(intent);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 140 is the request code used in requestLastLocation. The lookup is retried only when every
        // permission is granted. On denial, searches continue without a location.
        if(requestCode == 140)
            if(Permissions.allGranted(grantResults))
                requestLastLocation();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.search, menu);
        searchMenuItem = menu.findItem(R.id.menu_search);
        if(searchMenuItem != null)
            searchView = (SearchView) searchMenuItem.getActionView();

        if(searchView != null) {
            SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
            // The SearchView is configured only when the search service is available; otherwise it
            // gets no searchable info and no query listener.
            if(searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(activity.getComponentName());
                searchView.setSearchableInfo(info);
                searchView.setIconified(true);
                searchView.setIconifiedByDefault(true);
                searchView.setQueryRefinementEnabled(true);
                searchView.setOnQueryTextListener(this);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onQueryTextSubmit(String query) {
        // The field is collapsed here, and returning false leaves the SearchView to carry out its
        // default submit action.
        collapseSearch();
        return false;
    }

    @Override public boolean onQueryTextChange(String query) { return false; }

    @Override protected void setupToolbar() {
        super.setupToolbar();
        toolbar.setNavigationIcon( (floatingWindow)?R.drawable.ic_action_clear:R.drawable.ic_action_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // On a 10-inch tablet this screen just closes. Elsewhere the organization list is
                // started and this screen is finished, so going back does not return to the
                // search.
                if(device.getIs10InchTablet())
                    finish();
                else {
                    activity.startActivity(
                            TravelerIntents.createActivityIntent(activity, TourOrganizationListActivity.class));
                    activity.finish();
                }
            }
        });
    }



    // --- Convenience Methods ---
    private void requestLastLocation() {
        // The fused provider client is used on its own, independently of googleApiClient.
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);

        // From API 23 the location permission is checked at run time. On older versions it is
        // granted at install, so the lookup runs straight away.
        if(SystemUtils.isSdkAtLeast23()) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The listener is bound to this activity, so it is removed when the activity
                // stops.
                client.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override public void onSuccess(Location location) {
                        updateLastLocation(location);
                    }

                    public void updateLastLocation(Location location) {
                        // A null location, which the provider returns when none is known, is
                        // ignored and lastLocation keeps its earlier value.
                        if(location != null) {
                            lastLocation = location;
                            // Only a search that has already started is rerun. Before
                            // performSearch, the location is just stored for the first load to
                            // use.
                            if(queryText != null)
                                getSupportLoaderManager().restartLoader(31, null, organizationsCallbacks);
                        }
                    }
                });
            }
            else {
                List<String> permissions = Permissions.getLocationPermissions();
                // The outcome comes back to onRequestPermissionsResult under request code 140.
                Permissions.requestActivityPermissions(activity, 140
                        , permissions.toArray(new String[permissions.size()]));
            }
        } else {
            // Handles the location the same way as the permission-checked branch.
            client.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override public void onSuccess(Location location) {
                    updateLastLocation(location);
                }

                public void updateLastLocation(Location location) {
                    if(location != null) {
                        lastLocation = location;
                        if(queryText != null)
                            getSupportLoaderManager().restartLoader(31, null, organizationsCallbacks);
                    }
                }
            });
        }
    }

    private void performSearch(Intent intent) {
        // Cleared first so that intents arriving during the load are dropped until onLoadFinished
        // re-enables it.
        acceptIntents=false;
        setIntent(intent);

        queryText = intent.getStringExtra(SearchManager.QUERY);
        // The analytics event carries the query, which may be null, under the TourOrganization
        // label.
        Analytics.logEvent(analytics, "search", "",
                queryText, "TourOrganization");

        // Posted to run after the current pass: the toolbar's own title is blanked, and titleView
        // shows the query, or the app name when the query is empty.
        toolbar.post(new Runnable() {
            @Override public void run() {
                toolbar.setTitle("");
                titleView.setText((TextUtils.isEmpty(queryText)) ? activity.getString(R.string.app_name)
                        : queryText);
            }
        });

        if(searchView != null)
            collapseSearch();

        // The load itself starts in showResultsLoading, which also raises the loading dialog.
        showResultsLoading();
    }

    private void openOrganization(TourOrganization to) {
        // A null organization shows the empty message and opens nothing.
        if(to == null) showEmptyResults();
        else {
            // The title, guid and palette background go to preferences, and the default section
            // setting is switched to the organization explore mode before the screen opens.
            PreferenceUtils.setStringPreference(activity, "pref_title", to.getOrganizationName());
            PreferenceUtils.setStringPreference(activity, "pref_organization_guid", to.getOrganizationGuid());
            PreferenceUtils.setLongPreference(activity, "pref_organization_palette", to.media.getPaletteBackground());

            SettingsPrefs.setIntSetting(activity, R.string.default_section, AppConstants.ViewMode.TOUR_EXPLORE_ORGANIZATION.getValue());

            // The preferences keep float copies of the coordinates. The intent extras carry the
            // values as returned, together with the distance and the source screen id.
            PreferenceUtils.setFloatPreference(activity, "pref_organization_latitude", (float) to.getLatitude());
            PreferenceUtils.setFloatPreference(activity, "pref_organization_longitude", (float) to.getLongitude());

            Intent intent = TravelerIntents.createActivityIntent(activity, TourOrganizationActivity.class);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.LATITUDE", to.getLatitude());
            intent.putExtra("edu.evralix.android.apps.traveler.extra.LONGITUDE", to.getLongitude());
            intent.putExtra("edu.evralix.android.apps.traveler.extra.DISTANCE", to.getDistanceTo());
            intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", AppConstants.ScreenId.TourOrganizationListActivity);
            activity.startActivity(intent);
        }
    }

    private void showResultsLoading() {
        // Each search creates a new dialog. The restart replaces any load still running under id
        // 31, including one started by a location update.
        progressDialog = DialogHelper.showConfirmDialog(this, -1, R.string.dialog_loading, true);
        progressDialog.show();
        getSupportLoaderManager().restartLoader(31, null, organizationsCallbacks);
    }

    private void buildGoogleApiClient() {
        // Registers the connection callbacks, the failure listener and the location API; building
        // the client does not connect it.
        googleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .addApi(LocationServices.API)
                .build();
    }

    private void setupResultList() {
        RecyclerView organizationList = (RecyclerView) findViewById(R.id.search_result_list);
        organizationList.setLayoutManager(new LayoutManager(activity));
        // The unit choice is read once, when the list is built, and defaults to false when the
        // setting is absent.
        boolean useKilometers = SettingsPrefs.getBooleanSetting(activity
                , R.string.settings_preferred_units_key, false);

        organizationAdapter = new OrganizationAdapter(activity,
                activity.getResources().getInteger(R.integer.tour_organizations_per_row), useKilometers);
        organizationAdapter.setOnItemClickListener(new OrganizationAdapter.OnItemClickListener() {
            @Override public void onItemClick(View itemView, int position) {
                // Header positions hold no organization, so clicks on them are ignored.
                if(!organizationAdapter.isHeader(position))
                    openOrganization(organizationAdapter.getOrganization(position));
            }
        });

        organizationList.setAdapter(organizationAdapter);
    }

    private void showEmptyResults() {
        // Shows the empty container and formats its message with queryText, which may be null,
        // then collapses the search field.
        View emptyMessageView = findViewById(R.id.empty_search_result_container);
        if(emptyMessageView != null)
            emptyMessageView.setVisibility(View.VISIBLE);

        TextView emptyMessage = (TextView) findViewById(R.id.empty_search_result_list_message);
        ViewUtils.setTextOrHide(
                emptyMessage
                , activity.getString(R.string.empty_search_result_list_message, queryText)
        );
        collapseSearch();
    }
}
