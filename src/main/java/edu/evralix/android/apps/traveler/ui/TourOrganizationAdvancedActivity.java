/*
 * Displays the organization whose guid, palette, title and header image are stored in preferences,
 * and starts three loaders keyed by that guid. Top-level tour types fill a grid whose clicks open
 * event or place lists. Organization tabs build a pager of TourListFragment pages, and the first
 * onToursLoaded callback closes the loading dialog shown in onCreate. Tour places become stored
 * SimpleGeofence rows on a background thread and are then registered with the GeofencingClient,
 * asking for location permission first on newer SDKs and trying again once it is granted. The
 * geofenceRegistering flag keeps two registrations from overlapping.
 */
package edu.evralix.android.apps.traveler.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.provider.FontsContractCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TourPlaceLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TourTypeLoaders;
import edu.evralix.android.apps.traveler.objects.SimpleGeofence;
import edu.evralix.android.apps.traveler.objects.Tour;
import edu.evralix.android.apps.traveler.objects.TourPlace;
import edu.evralix.android.apps.traveler.objects.TourType;
import edu.evralix.android.apps.traveler.receivers.GeofenceTransitionsBroadcastReceiver;
import edu.evralix.android.apps.traveler.ui.base.BaseSearchActivity;
import edu.evralix.android.apps.traveler.ui.fragment.TourListFragment;
import edu.evralix.android.apps.traveler.ui.view.ZoomOutPageTransformer;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.TourCategoryAdapter;
import edu.evralix.android.apps.traveler.util.geo.GeofenceManager;
import edu.evralix.android.apps.traveler.util.geo.GeofenceReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Shows one organization: its top-level tour types in a grid, its tab types in a pager, and
 * geofences around its tour places. The loading dialog stays up until the first tour list reports
 * in, or until the organization turns out to have no tabs.
 */
public class TourOrganizationAdvancedActivity extends BaseSearchActivity implements TourListFragment.TourListCallbacks {

    /**
     * Created and shown in onCreate before any loader starts; onToursLoaded dismisses it, and
     * onDestroy dismisses it if it is still showing.
     */
    private MaterialDialog loadingDialog = null;
    /**
     * Stays null until the tab loader returns a non-empty list. The pager adapter reads it for
     * titles, pages and count, so setupViewPager is only called after it is set.
     */
    private List<TourType> organizationTabs;
    /**
     * Position of the current tab. onPrepareOptionsMenu uses it to decide whether the map item
     * shows.
     */
    private int selectedTabIndex = 0;
    private TabLayout tabLayout;
    /**
     * Color int narrowed from a long preference. When it is 0 (the default), the tab bar falls
     * back to the toolbar background color, but the collapsing toolbar scrims and the grid adapter
     * still receive 0.
     */
    private int palette;
    /**
     * Read in loadPreferences. The guid keys every loader, and the title is written into the
     * custom toolbar title view.
     */
    private String organizationGuid, organizationTitle;

    private TourCategoryAdapter tourGridAdapter;

    //geofencing
    private GeofencingClient geofencingClient;
    /**
     * Built on the first registration and reused afterwards, because getGeofencePendingIntent
     * returns this cached instance once it is set.
     */
    private PendingIntent geofencePendingIntent;
    /**
     * Assigned only after a background build has finished. While it is null, registerGeofences
     * returns at once.
     */
    private List<Geofence> geofences;
    /**
     * True while a registration is in flight, so startGeofenceRegistration refuses to begin
     * another. It is written both from the build thread and from task callbacks.
     */
    private boolean geofenceRegistering;
    private GeofenceReceiver geofenceReceiver;
    /**
     * Matches the added, deleted and error actions under the location-services category. It is
     * used only when registerGeofences registers geofenceReceiver with the local broadcast
     * manager.
     */
    private IntentFilter geofenceIntentFilter;
    /**
     * Reset in onDestroy.
     */
    private GeofenceManager geofenceRegistry;

    /**
     * Lets onToursLoaded dismiss the dialog only once, so tour lists that report in later change
     * nothing.
     */
    private boolean dialogPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Checked before super.onCreate. setupToolbar later uses the same flag to choose the close
        // icon over the up icon.
        floatingWindow = isFloatingWindow();
        if (floatingWindow) {
            setDialogSize(R.dimen.floating_window_width);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour_organization_advanced);
        // Shown before any setup so that it covers the loaders' work. Setting dialogPending arms
        // onToursLoaded to dismiss it.
        loadingDialog = DialogHelper.showConfirmDialog(this, -1, R.string.dialog_loading, true);
        loadingDialog.show();
        dialogPending = true;

        // Preferences are read first because setupViews needs the palette, and the toolbar and
        // loaders need the title and guid.
        loadPreferences();
        setupToolbar();
        setupViews();
        initLoaders();

        // The client, receiver and registry are shared by geofence registration and by the
        // teardown in onDestroy.
        geofencingClient = new GeofencingClient(TourOrganizationAdvancedActivity.this.activity);
        geofenceReceiver = new GeofenceReceiver();
        geofenceRegistry = new GeofenceManager(TourOrganizationAdvancedActivity.this.activity);

        // Built here but used only when registerGeofences registers the receiver, so no geofence
        // broadcast reaches it before then.
        geofenceIntentFilter = new IntentFilter();
        geofenceIntentFilter.addAction("edu.evralix.android.apps.traveler.ACTION_GEOFENCES_DELETED");
        geofenceIntentFilter.addAction("edu.evralix.android.apps.traveler.ACTION_GEOFENCES_ADDED");
        geofenceIntentFilter.addAction("edu.evralix.android.apps.traveler.ACTION_GEOFENCES_ERROR");
        geofenceIntentFilter.addCategory("edu.evralix.android.apps.traveler.CATEGORY_LOCATION_SERVICES");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the case where no tour list ever reported in and the dialog is still up when the
        // activity ends.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        geofenceRegistry.reset();
        // The receiver is unregistered here whether or not registerGeofences ever registered it.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(geofenceReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back always opens the organization list before this screen finishes, the same target the
        // toolbar navigation click uses.
        activity.startActivity(TravelerIntents.createActivityIntent(activity, TourOrganizationListActivity.class));
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.tour_organization, menu);
        // The search view is set up from the freshly inflated menu before the superclass handles
        // it.
        initSearchView(menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_map:
                // Reachable only while the map item is visible, that is, while the selected tab's
                // title is places.
                activity.startActivity(TravelerIntents.createActivityIntent(activity, TourPlaceMapActivity.class));
                return true;
            default:
                // If we got this far, something else must have been clicked.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The selected tab's title is lowercased and compared with "places". For example, a tab
        // titled "Places" shows and enables the map item, while any other title or a missing tab
        // hides it. invalidateOptionsMenu brings this back on each tab selection.
        TabLayout.Tab tab = tabLayout.getTabAt(selectedTabIndex);
        boolean showMapButton = false;
        if (tab != null && tab.getText() != null && tab.getText().toString().toLowerCase().equals("places")) {
            showMapButton = true;
        }

        // Visibility and enabled state follow the same flag, so a hidden map item cannot be
        // triggered.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.menu_map) {
                menu.getItem(i).setVisible(showMapButton);
                menu.getItem(i).setEnabled(showMapButton);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 147 is the request code that registerGeofences passes when asking for location
        // permissions.
        switch (requestCode) {
            case 147: {
                // The grant results are not read; the permission is checked again instead. A grant
                // leads straight back into registerGeofences, while a refusal clears the in-flight
                // flag so that a later build can register.
                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    registerGeofences();
                } else {
                    geofenceRegistering = false;
                    Toast.makeText(activity, R.string.toast_error_permission_location, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    public void onToursLoaded() {
        // Called by each TourListFragment, and called directly when there are no tabs. The
        // dialogPending check lets only the first call dismiss.
        if (dialogPending && loadingDialog != null && loadingDialog.isShowing()) {
            dialogPending = false;
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onTourSelected(int position, Tour tour, AppConstants.ScreenId sourceScreen) {
        Intent intent = TravelerIntents.createActivityIntent(activity, TourMapActivity.class);
        // The category guid is added only when the tour has a category. The tour itself is sent as
        // a Parcelable, so the cast needs Tour to implement that interface.
        if (tour.category != null) {
            intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_CATEGORY_GUID", tour.category.getCategoryGuid());
        }
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR", (Parcelable) tour);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_TITLE", tour.getTourName());
        // A null source screen falls back to this organization screen's id.
        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", sourceScreen == null ? AppConstants.ScreenId.TourOrganizationActivity : sourceScreen);
        activity.startActivity(intent);
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // The toolbar is made transparent, and the collapsing toolbar's scrim supplies the palette
        // color once it collapses.
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
        toolbar.setNavigationIcon(floatingWindow ? R.drawable.ic_action_close : R.drawable.ic_action_up);
        // Navigation starts the organization list without finishing this activity, unlike back,
        // which also calls super.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(TravelerIntents.createActivityIntent(activity, TourOrganizationListActivity.class));
            }
        });
        // Posted to run after the current setup pass. The built-in title is blanked, and the
        // organization title goes into the custom toolbar_title view.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle("");
                ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(organizationTitle);
            }
        });
    }

    /**
     * Gives one TourListFragment page per organization tab, built from that tab's type guid. As a
     * state pager adapter, it can destroy pages away from the current one and recreate them later
     * through getItem.
     */
    private class TourTypePagerAdapter extends FragmentStatePagerAdapter {

        TourTypePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns an empty string when no tabs are loaded; otherwise it returns the tab type's
            // name, which TabLayout shows and onPrepareOptionsMenu matches against places.
            return organizationTabs != null && !organizationTabs.isEmpty() ? organizationTabs.get(position).getTypeName() : "";
        }

        @Override
        public Fragment getItem(int position) {
            return TourListFragment.newInstance(organizationTabs.get(position).getTypeGuid());
        }

        @Override
        public int getCount() {
            return organizationTabs.size();
        }

    }

    /**
     * Throws if a registration is already running; buildGeofences catches and logs this. The flag
     * is cleared in onGeofencesAdded, or when adding completes or permission is refused.
     */
    private void startGeofenceRegistration() {
        if (geofenceRegistering) {
            throw new UnsupportedOperationException();
        }

        geofenceRegistering = true;
        registerGeofences();
    }

    /**
     * For each place, builds a SimpleGeofence centred on it, then either inserts it as a new row
     * or takes the id of the row already stored for that place guid, and finally converts it. For
     * example, three places with one already stored give one insert, two reused ids and a list of
     * three geofences.
     */
    private void buildGeofences(final List<TourPlace> places) {
        // Filled on the background thread and published to geofences only once complete, so
        // registerGeofences never sees a list that is still being filled.
        final List<Geofence> built = new ArrayList<>();

        Runnable thread = new Runnable() {
            @Override
            public void run() {
                try {
                    // Build geofences
                    for (TourPlace place : places) {
                        SimpleGeofence geofence = new SimpleGeofence();

                        geofence.setPlaceReference(place.getPlaceGuid());
                        geofence.setTypeId(AppConstants.ResourceType.TOUR_PLACE.getValue());
                        // A new random guid and entry time are set even for a place already
                        // stored, but in that case only the stored id is taken, and nothing new is
                        // written back.
                        geofence.setSimpleGeofenceGuid(UUID.randomUUID().toString());
                        geofence.setLatitude(place.getLatitude());
                        geofence.setLoiteringDelay(300000);
                        geofence.setLongitude(place.getLongitude());
                        // Each fence reports both dwell and enter transitions. Every place gets
                        // the same loitering delay, expiry and radius of 100.
                        geofence.setTransitionType(Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_ENTER);
                        geofence.setExpirationDuration(86400000L);
                        geofence.setName(place.getPlaceName());
                        geofence.setRadius(100f);
                        geofence.setEnteredDate(System.currentTimeMillis());

                        SimpleGeofence existingGeofence = contentStore.findGeofenceByPlace(place.getPlaceGuid());
                        if (existingGeofence == null) {
                            // create a fence, and put it in db
                            Uri uri = contentStore.insertGeofence(geofence);
                            // The insert returns a content Uri whose last path segment is parsed
                            // as the row id. A non-numeric segment throws NumberFormatException,
                            // which the outer catch logs, and the whole batch is then dropped
                            // before geofences is assigned.
                            geofence.setId(Long.parseLong(uri.getLastPathSegment()));
                        } else {
                            // already stored; reuse its id
                            geofence.setId(existingGeofence.getId());
                        }

                        built.add(geofence.toGeofence());
                    }

                    // Replaces any list left by an earlier places load.
                    geofences = built;

                    try {
                        // If a registration is already running, this batch is stored in geofences
                        // but not registered now; the exception is only logged. A later
                        // registerGeofences call, such as one after a permission grant, picks up
                        // the new list.
                        startGeofenceRegistration();
                    } catch (UnsupportedOperationException uoe) {
                        uoe.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        // The loop runs on its own thread, and nothing waits for it, so the only sign that it is
        // done is that registration starts.
        new Thread(null, thread, "buildGeofence").start();
    }

    /**
     * Returns early until a build has published geofences. On SDK 23 and up, it registers only
     * when fine location is granted; otherwise it requests location permissions with code 147, and
     * onRequestPermissionsResult calls back into this method. Below 23, it adds the fences
     * directly.
     */
    private void registerGeofences() {
        if (geofences == null) {
            return;
        }
        geofencePendingIntent = getGeofencePendingIntent();

        if (SystemUtils.isSdkAtLeast23()) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Unregistering first keeps the receiver from being added twice to the local
                // broadcast manager when this method runs again, for example after a permission
                // grant.
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(geofenceReceiver);
                LocalBroadcastManager.getInstance(activity).registerReceiver(geofenceReceiver, geofenceIntentFilter);
                geofencingClient
                        .addGeofences(buildGeofencingRequest(), geofencePendingIntent)
                        .addOnSuccessListener(this, new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void o) {
                                TourOrganizationAdvancedActivity.this.onGeofencesAdded();
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                geofenceRegistering = false;
                            }
                        });
            } else {
                // While the user is answering, geofenceRegistering stays true, so other builds
                // cannot start a registration until the result arrives.
                List<String> permissions = Permissions.getLocationPermissions();
                Permissions.requestActivityPermissions(activity, 147,
                        permissions.toArray(new String[permissions.size()]));
            }
        } else {
            // Below SDK 23, location permission is granted at install time, so the add goes
            // straight to the client, and the local receiver is not registered on this path.
            geofencingClient
                    .addGeofences(buildGeofencingRequest(), geofencePendingIntent)
                    .addOnSuccessListener(this, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void o) {
                            TourOrganizationAdvancedActivity.this.onGeofencesAdded();
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            geofenceRegistering = false;
                        }
                    });
        }
    }

    private PendingIntent getGeofencePendingIntent() {
        // Request code 0 with FLAG_UPDATE_CURRENT targets the same broadcast to
        // GeofenceTransitionsBroadcastReceiver each time one is built.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }

        Intent intent = new Intent(activity, GeofenceTransitionsBroadcastReceiver.class);
        return PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void loadPreferences() {
        // Load organization preferences
        organizationGuid = PreferenceUtils.getStringPreference(activity, "pref_organization_guid", "");
        palette = (int) PreferenceUtils.getLongPreference(activity, "pref_organization_palette", 0L);
        // Falls back to the explore title when no title preference is stored.
        organizationTitle = PreferenceUtils.getStringPreference(activity, "pref_title", activity.getString(R.string.title_explore));
        String mediaUrl = PreferenceUtils.getStringPreference(activity, "pref_organization_media_url", "");

        if (!TextUtils.isEmpty(mediaUrl)) {
            // An empty media url loads nothing into the photo view.
            Glide.with(this)
                    .load(mediaUrl)
                    .placeholder(R.drawable.ic_placeholder_organization)
                    .crossFade()
                    .dontAnimate()
                    .centerCrop()
                    .into((ImageView) findViewById(R.id.photo));
        }

        // With no organization chosen, the default section becomes the trip list and that screen
        // is started. Setup here still goes on with an empty guid; the screen finishes, so its
        // loaders never start.
        if (TextUtils.isEmpty(organizationGuid)) {
            SettingsPrefs.setIntSetting(activity, R.string.default_section, AppConstants.ViewMode.TRIP_LIST.getValue());
            activity.startActivity(TravelerIntents.createActivityIntent(activity, TripListActivity.class));
            finish();
        }
    }

    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // The enter and exit initial triggers make the fences report, at registration time,
        // whether the device is already inside or outside them.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
        // geofences is non-null here, because registerGeofences returns before calling this method
        // when it is null.
        builder.addGeofences(geofences);
        return builder.build();
    }

    private void onGeofencesAdded() {
        // Sends the added action under the location-services category, which matches the filter
        // geofenceReceiver was registered with in registerGeofences.
        Intent intent = new Intent();
        intent.setAction("edu.evralix.android.apps.traveler.ACTION_GEOFENCES_ADDED");
        intent.addCategory("edu.evralix.android.apps.traveler.CATEGORY_LOCATION_SERVICES");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        // Cleared here on success, and also when the add completes or permission is refused,
        // which allows the next registration.
        geofenceRegistering = false;
    }

    // Start the tour type, organization tab and tour place loaders.
    private void initLoaders() {
        // The ids only have to differ within this activity's loader manager. Each callback object
        // reads the login guid and organizationGuid when its loader is created.
        getSupportLoaderManager().initLoader(29, null, tourTypesCallbacks);
        getSupportLoaderManager().initLoader(33, null, organizationTabsCallbacks);
        getSupportLoaderManager().initLoader(28, null, placesCallbacks);
    }

    private void setupViews() {
        // The adapter starts empty and the tour type loader fills it. It takes the palette, so
        // setupViews has to run after loadPreferences.
        tourGridAdapter = new TourCategoryAdapter(getApplicationContext(), new ArrayList<TourType>(), palette);
        tourGridAdapter.setClickListener(tourClickListener);

        GridView tourGridView = (GridView) findViewById(R.id.primary_tour_grid);
        tourGridView.setAdapter(tourGridAdapter);
        tourGridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // The scrims use the palette directly, even when it is 0.
        collapsingToolbarLayout.setContentScrimColor(palette);
        collapsingToolbarLayout.setStatusBarScrimColor(palette);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        if (tabLayout != null) {
            tabLayout.setBackgroundColor(palette != 0 ? palette : ContextCompat.getColor(activity, R.color.background_toolbar));
        }
    }

    private void setupViewPager() {
        // Returns early if the layout has no pager, in which case no fragment will call
        // onToursLoaded.
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        if (pager == null) {
            return;
        }

        // Always starts on the first tab; the saved-tab setting written by the listener below is
        // not read here.
        selectedTabIndex = 0;
        TourTypePagerAdapter pagerAdapter = new TourTypePagerAdapter(getSupportFragmentManager());

        pager.setAdapter(pagerAdapter);
        pager.setPageTransformer(true, new ZoomOutPageTransformer());
        pager.setCurrentItem(0, true);
        // Keeps two pages on each side of the current one alive.
        pager.setOffscreenPageLimit(2);

        tabLayout.setSmoothScrollingEnabled(true);
        // Creates one tab per adapter page, each titled by getPageTitle.
        tabLayout.setupWithViewPager(pager);

        if (selectedTabIndex > tabLayout.getTabCount()) {
            selectedTabIndex = 0;
        }
        // Selecting a tab stores its position, moves the pager, and rebuilds the menu so the map
        // item follows the new tab. Reselecting does the same without moving the pager.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTabIndex = tab.getPosition();
                SettingsPrefs.setIntSetting(activity, R.string.tour_organization_list_selected_tab_key, tab.getPosition());
                pager.setCurrentItem(tab.getPosition(), true);
                invalidateOptionsMenu();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                selectedTabIndex = tab.getPosition();
                SettingsPrefs.setIntSetting(activity, R.string.tour_organization_list_selected_tab_key, tab.getPosition());
                invalidateOptionsMenu();
            }
        });

        // After setupWithViewPager, tab 0 is already selected, so this select call reaches
        // onTabReselected, which stores 0 and rebuilds the menu for the first tab's title.
        TabLayout.Tab savedTab = tabLayout.getTabAt(selectedTabIndex);
        if (savedTab != null) {
            savedTab.select();
        }

        // Asks for Montserrat at weight 400 through requestFont. If the request fails, the bundled
        // font resource is applied instead, so the tabs get a typeface either way.
        requestFont("Montserrat", 400, new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                ViewUtils.setTabTypeface(tabLayout, typeface);
            }

            @Override
            public void onTypefaceRequestFailed(int reason) {
                Typeface typeface = ResourcesCompat.getFont(activity, R.font.local_montserrat);
                ViewUtils.setTabTypeface(tabLayout, typeface);
            }
        });
    }

    /**
     * The places result feeds geofence building. A null or empty list builds nothing, so geofences
     * keeps its previous value.
     */
    private LoaderManager.LoaderCallbacks<List<TourPlace>> placesCallbacks = new LoaderManager.LoaderCallbacks<List<TourPlace>>() {
        @Override
        public Loader<List<TourPlace>> onCreateLoader(int id, Bundle args) {
            return new TourPlaceLoaders.TourPlaceListLoader(activity, login.getLoginGuid(), organizationGuid);
        }

        @Override
        public void onLoadFinished(Loader<List<TourPlace>> loader, List<TourPlace> places) {
            if (places != null && !places.isEmpty()) {
                buildGeofences(places);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<TourPlace>> loader) {
        }
    };

    private LoaderManager.LoaderCallbacks<List<TourType>> tourTypesCallbacks = new LoaderManager.LoaderCallbacks<List<TourType>>() {
        @Override
        public Loader<List<TourType>> onCreateLoader(int id, Bundle args) {
            return new TourTypeLoaders.TourTypeLoader(activity, login.getLoginGuid(), organizationGuid, AppConstants.TourType2.TOP_LEVEL_CATEGORIES.getValue());
        }

        @Override
        public void onLoadFinished(Loader<List<TourType>> loader, List<TourType> types) {
            // A non-empty list replaces the grid's types; otherwise the photo overlay view is
            // hidden.
            if (types != null && !types.isEmpty()) {
                tourGridAdapter.setTourTypes(types);
            } else {
                ViewUtils.hideView(findViewById(android.R.id.content), R.id.photo_overlay);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<TourType>> loader) {
        }
    };

    private LoaderManager.LoaderCallbacks<List<TourType>> organizationTabsCallbacks = new LoaderManager.LoaderCallbacks<List<TourType>>() {
        @Override
        public Loader<List<TourType>> onCreateLoader(int id, Bundle args) {
            return new TourTypeLoaders.TourTypeLoader(activity, login.getLoginGuid(), organizationGuid, AppConstants.TourType2.ORGANIZATION_TABS.getValue());
        }

        @Override
        public void onLoadFinished(Loader<List<TourType>> loader, List<TourType> types) {
            // With no tabs, the pager is never built, organizationTabs stays null, and the loading
            // dialog is dismissed here.
            if (types != null && !types.isEmpty()) {
                organizationTabs = types;
                setupViewPager();
            } else {
                onToursLoaded();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<TourType>> loader) {
        }
    };

    private View.OnClickListener tourClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view's tag carries its TourType, and a view without a tag is ignored.
            TourType tourType = (TourType) v.getTag();

            if (tourType != null) {
                // Only the events and things-to-do type guids open a screen. Events go to the
                // event list and things to do go to the place list, each with the type guid and
                // the media url; every other type does nothing.
                if (tourType.getTypeGuid().equals(AppConstants.TourType2.EVENTS.getValue())) {
                    Intent eventIntent = TravelerIntents.createActivityIntent(activity,
                            TourEventListActivity.class);
                    eventIntent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID", tourType.getTypeGuid());
                    eventIntent.putExtra("edu.evralix.android.apps.traveler.extra.URL", tourType.media.getUrl());
                    activity.startActivity(eventIntent);
                } else if (tourType.getTypeGuid().equals(AppConstants.TourType2.THINGS_TO_DO.getValue())) {
                    Intent eventIntent = TravelerIntents.createActivityIntent(activity,
                            TourPlaceListActivity.class);
                    eventIntent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID", tourType.getTypeGuid());
                    eventIntent.putExtra("edu.evralix.android.apps.traveler.extra.URL", tourType.media.getUrl());
                    activity.startActivity(eventIntent);
                }
            }
        }
    };

}
