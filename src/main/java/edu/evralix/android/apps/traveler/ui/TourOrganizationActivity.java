/*
 * Shows one organization, chosen through saved preferences, as a horizontal strip of featured
 * items above a tabbed pager whose tabs come from the organization's tour types. onCreate starts
 * three loaders. The tours loader records whether any tours exist and then starts the tour-type
 * loader, so the tabs are always built after hasTours is known. The places loader turns each place
 * into a stored geofence on a background thread and registers the list with location services,
 * asking for location permission first where it is needed. A loading dialog shown at creation is
 * dismissed once, by whichever of the fragment load callbacks or an empty tour-type result comes
 * first, and selections open detail screens with the item parceled into the intent.
 */
package edu.evralix.android.apps.traveler.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.provider.FontsContractCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TourLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TourOrganizationToItemLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TourPlaceLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TourTypeLoaders;
import edu.evralix.android.apps.traveler.objects.SimpleGeofence;
import edu.evralix.android.apps.traveler.objects.Tour;
import edu.evralix.android.apps.traveler.objects.TourEvent;
import edu.evralix.android.apps.traveler.objects.TourOrganizationToItem;
import edu.evralix.android.apps.traveler.objects.TourPlace;
import edu.evralix.android.apps.traveler.objects.TourType;
import edu.evralix.android.apps.traveler.receivers.GeofenceTransitionsBroadcastReceiver;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.fragment.TourCategoryListFragment;
import edu.evralix.android.apps.traveler.ui.fragment.TourEventListFragment;
import edu.evralix.android.apps.traveler.ui.fragment.TourPlaceListFragment;
import edu.evralix.android.apps.traveler.ui.view.ZoomOutPageTransformer;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.TourFeatureAdapter;
import edu.evralix.android.apps.traveler.util.geo.GeofenceManager;
import edu.evralix.android.apps.traveler.util.geo.GeofenceReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Shows an organization's featured items and its tabs of tours, places and events.
 */
public class TourOrganizationActivity extends BaseActivity
    implements TourCategoryListFragment.TourSelectionListener, TourEventListFragment.Callbacks,
    TourPlaceListFragment.TourPlaceListListener {
  // Request code for the location permission request.
  private static final int PERMISSIONS_REQUEST_LOCATION = 147;
  //A pending intent that associates the location services receiver with the geofences.
  private PendingIntent geofencePendingIntent;
  /**
   * Client that registers the built geofence list with location services in addGeofences.
   */
  private GeofencingClient geofencingClient;
  /**
   * Set to true by addGeofencesOnce and cleared on success, when the add task completes, or when
   * permission is denied. It is volatile because a builder thread sets it and main-thread
   * callbacks clear it.
   */
  private volatile boolean addingGeofences;
  /**
   * Registered with LocalBroadcastManager only in the runtime-permission branch of addGeofences,
   * and unregistered in onDestroy.
   */
  private GeofenceReceiver geofenceReceiver;
  /**
   * Matches the action and category that broadcastGeofencesAdded sends, plus two more actions
   * added in onCreate.
   */
  private IntentFilter geofenceIntentFilter;
  private GeofenceManager geofenceHelper;

  private TabLayout tabLayout;

  private Toolbar toolbar;
  /**
   * Shown in onCreate and dismissed by the first load callback or in onDestroy.
   */
  private MaterialDialog loadingDialog = null;

  /**
   * A value of 0 means no color was saved. The toolbar and tabs then fall back to the default
   * color, but the collapsing toolbar scrims still take 0 as it is.
   */
  private int paletteColor;

  /**
   * Empty when no organization is selected, which makes readPreferences leave this screen.
   * Otherwise it keys every loader.
   */
  private String organizationGuid;
  private String organizationTitle;

  /**
   * Written by the builder thread once all places are processed, and read on the main thread by
   * addGeofences. It stays null until a build succeeds, and addGeofences does nothing while it is
   * null.
   */
  private volatile List<Geofence> geofenceList;
  /**
   * Assigned only from a non-empty tour-type result, just before setupTabs, so the pager adapter
   * never sees it null or empty.
   */
  private List<TourType> tourTypes;
  private TourFeatureAdapter featureAdapter;

  /**
   * Index of the current tab. It is restored from settings in setupTabs, saved on every selection,
   * and read by onPrepareOptionsMenu to decide whether the map item shows.
   */
  private int selectedTab = 0;
  /**
   * True only if the tours loader returned at least one tour. When false, the pager adapter skips
   * the first tour type.
   */
  private boolean hasTours = false;
  /**
   * Makes the loading dialog dismissal happen once, whichever of the three load callbacks fires
   * first.
   */
  private boolean loadingDialogPending = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The floating-window check and dialog sizing run before super.onCreate and setContentView
    // inflate the layout.
    floatingWindow = isFloatingWindow();

    if (floatingWindow) {
      setDialogSize(R.dimen.floating_window_width);
    }

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tour_organization);

    // The dialog stays up until the first of onToursLoaded, onEventsLoaded or onListLoaded
    // dismisses it.
    loadingDialog = DialogHelper.showConfirmDialog(this, -1, R.string.dialog_loading, true);
    loadingDialog.show();

    loadingDialogPending = true;

    // Must run before the toolbar, feature list and loaders are set up, because they use the
    // organization guid, palette color and title read here.
    readPreferences();
    setupToolbar();
    setupFeatureList();
    initLoaders();

    geofencingClient = new GeofencingClient(activity);
    geofenceReceiver = new GeofenceReceiver();
    geofenceHelper = new GeofenceManager(activity);

    // Actions and category for the local geofence broadcasts. broadcastGeofencesAdded sends the
    // ADDED action with this same category.
    geofenceIntentFilter = new IntentFilter();
    geofenceIntentFilter.addAction("edu.evralix.android.apps.traveler.ACTION_GEOFENCES_DELETED");
    geofenceIntentFilter.addAction("edu.evralix.android.apps.traveler.ACTION_GEOFENCES_ADDED");
    geofenceIntentFilter.addAction("edu.evralix.android.apps.traveler.ACTION_GEOFENCES_ERROR");

    geofenceIntentFilter.addCategory("edu.evralix.android.apps.traveler.CATEGORY_LOCATION_SERVICES");
  }

  @Override
  public void onToursLoaded() {
    // Reached through the fragment callbacks and from the tour-type loader when it finds no types.
    // The pending flag stops a second dismissal after one of the other callbacks has already run.
    if (loadingDialogPending && loadingDialog != null && loadingDialog.isShowing()) {
      loadingDialogPending = false;
      loadingDialog.dismiss();
    }
  }

  /**
   * Loads the organization's items of the FEATURE type for the current login and fills the
   * horizontal feature strip.
   */
  private LoaderManager.LoaderCallbacks<List<TourOrganizationToItem>> organizationItemsCallback =
      new LoaderManager.LoaderCallbacks<List<TourOrganizationToItem>>() {
        @Override
        public Loader<List<TourOrganizationToItem>> onCreateLoader(int i, Bundle bundle) {
          return new TourOrganizationToItemLoaders.TourOrganizationToItemLoader(activity,
              login.getLoginGuid(), organizationGuid, AppConstants.TourType2.FEATURE.getValue());
        }

        @Override
        public void onLoadFinished(Loader<List<TourOrganizationToItem>> listLoader,
                      List<TourOrganizationToItem> tourOrganizationToItems) {
          // A null or empty result leaves the adapter as it was, so features already shown stay on
          // screen.
          if (tourOrganizationToItems == null || tourOrganizationToItems.isEmpty()) { return; }

          featureAdapter.setFeatures(tourOrganizationToItems);
        }

        @Override
        public void onLoaderReset(Loader<List<TourOrganizationToItem>> listLoader) {

        }
      };

  /**
   * Loads the organization's places and hands them to buildGeofences.
   */
  private LoaderManager.LoaderCallbacks<List<TourPlace>> placesCallback =
      new LoaderManager.LoaderCallbacks<List<TourPlace>>() {
        @Override
        public Loader<List<TourPlace>> onCreateLoader(int i, Bundle bundle) {
          return new TourPlaceLoaders.TourPlaceListLoader(activity, login.getLoginGuid(),
              organizationGuid);
        }

        @Override
        public void onLoadFinished(Loader<List<TourPlace>> listLoader,
                      List<TourPlace> tourPlaces) {
          // With no places, no build starts, so geofenceList stays null and nothing is registered.
          if (tourPlaces == null || tourPlaces.isEmpty()) { return; }

          buildGeofences(tourPlaces);
        }

        @Override
        public void onLoaderReset(Loader<List<TourPlace>> listLoader) {

        }
      };

  /**
   * Used only to find out whether the organization has tours. Its result sets hasTours and then
   * starts the tour-type loader.
   */
  private LoaderManager.LoaderCallbacks<List<Tour>> toursCallback =
      new LoaderManager.LoaderCallbacks<List<Tour>>() {
        @Override
        public Loader<List<Tour>> onCreateLoader(int i, Bundle bundle) {
          return new TourLoaders.TourLoader(activity, login.getLoginGuid(), organizationGuid);
        }

        @Override
        public void onLoadFinished(Loader<List<Tour>> listLoader, List<Tour> tours) {
          if (tours != null && !tours.isEmpty()) {
            hasTours = true;
          }

          // Started here, not in initLoaders, so hasTours is final before the pager adapter
          // computes its count and positions. If a loader with this id already exists, initLoader
          // reuses it and delivers its data again.
          getSupportLoaderManager().initLoader(33, null, tourTypesCallback);
        }

        @Override
        public void onLoaderReset(Loader<List<Tour>> listLoader) {

        }
      };

  private LoaderManager.LoaderCallbacks<List<TourType>> tourTypesCallback =
      new LoaderManager.LoaderCallbacks<List<TourType>>() {
        @Override
        public Loader<List<TourType>> onCreateLoader(int i, Bundle bundle) {
          // Requests the types of the ORGANIZATION_TABS kind, one per tab.
          return new TourTypeLoaders.TourTypeLoader(activity, login.getLoginGuid(), organizationGuid,
              AppConstants.TourType2.ORGANIZATION_TABS.getValue());
        }

        @Override
        public void onLoadFinished(Loader<List<TourType>> listLoader,
                      List<TourType> types) {
          // With no tour types, no tabs or pager adapter are set up, and the loading dialog is
          // dismissed here.
          if (types == null || types.isEmpty()) { onToursLoaded(); return; }

          tourTypes = types;

          // Builds the pager and tabs from the types just stored.
          setupTabs();
        }

        @Override
        public void onLoaderReset(Loader<List<TourType>> listLoader) {

        }
      };

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (loadingDialog != null && loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }

    // The receiver is unregistered whether or not addGeofences ever registered it.
    // LocalBroadcastManager ignores a receiver it does not hold.
    geofenceHelper.reset();

    LocalBroadcastManager.getInstance(activity).unregisterReceiver(geofenceReceiver);
  }

  @Override
  public void onEventClicked(int position, TourEvent event, AppConstants.ScreenId source,
                             String tourTypeGuid) {
    // Opens the event detail screen. The category guid is sent only when the event has a category,
    // and a null source is replaced by this screen's id.
    Intent intent = TravelerIntents.createActivityIntent(activity, TourEventInfoActivity.class);

    if (event.category != null) {
      intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_CATEGORY_GUID", event.getCategoryGuid());
    }

    intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_EVENT", (Parcelable) event);
    intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_EVENT_GUID", event.getEventGuid());
    intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_TITLE", event.getEventTitle());
    intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID", tourTypeGuid);
    intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE",
        source == null ? AppConstants.ScreenId.TourOrganizationActivity : source);

    activity.startActivity(intent);
  }

  @Override
  public void onBackPressed() {
    // Opens the organization list first, then lets the default back handling close this screen.
    activity.startActivity(TravelerIntents.createActivityIntent(activity, TourOrganizationListActivity
            .class));

    super.onBackPressed();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    activity.getMenuInflater().inflate(R.menu.tour_organization, menu);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_map:
        activity.startActivity(TravelerIntents.createActivityIntent(activity,
           TourPlaceMapActivity.class));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Shows and enables the map item only when the selected tab's title, lowercased, equals
   * "places". A tab titled "Places" shows it; one titled "Events" hides it.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean showMapOption = false;
    // Before the tabs are built, or for an index past the last tab, getTabAt returns null and the
    // map item stays hidden.
    TabLayout.Tab tab = tabLayout.getTabAt(selectedTab);

    if (tab != null && tab.getText() != null &&
       tab.getText().toString().toLowerCase().equals("places")) {
      showMapOption = true;
    }

    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getItemId() == R.id.menu_map) {
        menu.getItem(i).setVisible(showMapOption);
        menu.getItem(i).setEnabled(showMapOption);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // Checks the permission state again rather than reading grantResults.
    if (requestCode == PERMISSIONS_REQUEST_LOCATION) {
      if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
         == PackageManager.PERMISSION_GRANTED) {
        // Calls addGeofences directly because addingGeofences is still true from the run that
        // asked for permission. Going through addGeofencesOnce would throw.
        addGeofences();
      } else {
        // Clearing the flag lets a later places result register its geofences again.
        addingGeofences = false;

        Toast toast = Toast.makeText(activity, R.string.toast_error_permission_location,
           Toast.LENGTH_LONG);
        toast.show();
      }
    }
  }

  @Override
  public void onPlaceSelected(int position, TourPlace place, AppConstants.ScreenId source,
                              String tourTypeGuid) {
    Intent intent = TravelerIntents.createActivityIntent(activity, TourPlaceInfoActivity.class);

    if (place.category != null) {
      intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_CATEGORY_GUID", place.category.getCategoryGuid());
    }

    intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_PLACE", (Parcelable) place);
    intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_PLACE_GUID", place.getPlaceGuid());
    intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_TITLE", place.getPlaceName());
    intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID", tourTypeGuid);
    intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE",
        source == null ? AppConstants.ScreenId.TourOrganizationActivity : source);

    activity.startActivity(intent);
  }

  @Override
  public void onTourSelected(int position, Tour tour, AppConstants.ScreenId source) {
    Intent intent = TravelerIntents.createActivityIntent(activity, TourMapActivity.class);

    if (tour.category != null) {
      intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_CATEGORY_GUID", tour.category.getCategoryGuid());
    }

    intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR", (Parcelable) tour);
    intent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_TITLE", tour.getTourName());
    intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE",
        source == null ? AppConstants.ScreenId.TourOrganizationActivity : source);

    activity.startActivity(intent);
  }

  @Override
  public void onEventsLoaded() {
    if (loadingDialogPending && loadingDialog != null && loadingDialog.isShowing()) {
      loadingDialogPending = false;
      loadingDialog.dismiss();
    }
  }

  @Override
  public void onListLoaded() {
    if (loadingDialogPending && loadingDialog != null && loadingDialog.isShowing()) {
      loadingDialogPending = false;
      loadingDialog.dismiss();
    }
  }

  /**
   * Runs {@link #addGeofences()}, throwing if adding the geofences is already in progress.
   */
  private synchronized void addGeofencesOnce() {
    // The check and set both run while holding the activity's monitor, so two builder threads
    // cannot both pass it.
    if (addingGeofences) {
      throw new UnsupportedOperationException();
    }

    addingGeofences = true;

    addGeofences();
  }

  /**
   * Runs on a new thread because it queries and inserts records through contentStore. Each call
   * builds a fresh list from the given places only.
   */
  private void buildGeofences(List<TourPlace> places) {
    // Create a list of geofences to be monitored.
    final List<Geofence> geofences = new ArrayList<>();

    Runnable buildGeofence = new Runnable() {
      @Override
      public void run() {
        try {
          // Insert a geofence for each place.
          for (TourPlace place : places) {
            // Each place gets a fence of 100 meters radius that fires on enter and on a 300000 ms
            // (5 minute) dwell, and expires after 86400000 ms (24 hours).
            SimpleGeofence newGeofence = new SimpleGeofence();

            newGeofence.setPlaceReference(place.getPlaceGuid());
            newGeofence.setTypeId(AppConstants.ResourceType.TOUR_PLACE.getValue());
            // A new random guid is set on every build, even when an existing record's id is reused
            // below.
            newGeofence.setSimpleGeofenceGuid(UUID.randomUUID().toString());
            newGeofence.setLatitude(place.getLatitude());
            newGeofence.setLoiteringDelay(300000);
            newGeofence.setLongitude(place.getLongitude());
            newGeofence.setTransitionType(Geofence.GEOFENCE_TRANSITION_DWELL |
                                          Geofence.GEOFENCE_TRANSITION_ENTER);
            newGeofence.setExpirationDuration(86400000L);
            newGeofence.setName(place.getPlaceName());
            newGeofence.setRadius(100.0F);
            newGeofence.setEnteredDate(DateTimeUtils.currentUtcMillis());

            //look for the existing geofence.
            SimpleGeofence existingGeofence =
                contentStore.findGeofenceByPlace(place.getPlaceGuid());

            if (existingGeofence == null) {
              // Save the new geofence.
              long recordId = Long.parseLong(contentStore.insertGeofence(newGeofence).
                  getLastPathSegment());
              newGeofence.setId(recordId);
            } else {
              newGeofence.setId(existingGeofence.getId());
            }

            // Add the geofence.
            geofences.add(newGeofence.toGeofence());
          }

          // Published only after every place succeeds. A failure partway leaves the previous list,
          // or null, in place.
          geofenceList = geofences;

          // Register the geofences.
          try {
            // addGeofencesOnce throws while an earlier registration has not yet completed.
            // The throw is caught here, so this build skips registration.
            addGeofencesOnce();
          } catch (UnsupportedOperationException exception) {
            exception.printStackTrace();
          }
        } catch (Exception exception) {
          exception.printStackTrace();
        }
      }
    };

    new Thread(null, buildGeofence, "buildGeofence").start();
  }

  /**
   * Registers the geofences with location services. Where the location permission is needed and
   * not yet granted, it is requested instead.
   */
  @SuppressWarnings("MissingPermission")
  private void addGeofences() {
    // Nothing to register yet. For example, the permission result can arrive before any places
    // have been built.
    if (geofenceList == null) { return; }

    geofencePendingIntent = getGeofencePendingIntent();

    // Runtime permissions exist from API 23 on. Below that the add goes ahead without a check, and
    // the local receiver is not registered.
    if (SystemUtils.isSdkAtLeast23()) {
      if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED) {
        // Unregistering first keeps the receiver registered only once when adds repeat.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(geofenceReceiver);
        LocalBroadcastManager.getInstance(activity).registerReceiver(geofenceReceiver,
            geofenceIntentFilter);

        // The success listener is tied to the activity's lifecycle. The complete listener clears
        // the in-progress flag whether the add succeeded or failed.
        geofencingClient.addGeofences(buildGeofencingRequest(), geofencePendingIntent)
            .addOnSuccessListener(activity, new OnSuccessListener() {
              @Override
              public void onSuccess(Object o) {
                onGeofencesAdded((Void)o);
              }

              public void onGeofencesAdded(Void aVoid) {
                broadcastGeofencesAdded();
              }
            })
            .addOnCompleteListener(new OnCompleteListener<Void>() {
              @Override
              public void onComplete(Task<Void> task) {
                addingGeofences = false;
              }
            });
      } else {
        // The answer arrives in onRequestPermissionsResult under PERMISSIONS_REQUEST_LOCATION.
        // Until then addingGeofences stays true and later builds skip registration.
        List<String> permissions = Permissions.getLocationPermissions();

        Permissions.requestActivityPermissions(activity, PERMISSIONS_REQUEST_LOCATION,
            permissions.toArray(new String[permissions.size()]));
      }
    } else {
      geofencingClient.addGeofences(buildGeofencingRequest(), geofencePendingIntent)
          .addOnSuccessListener(activity, new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
              onGeofencesAdded((Void)o);
            }

            public void onGeofencesAdded(Void aVoid) {
              broadcastGeofencesAdded();
            }
          })
          .addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
              addingGeofences = false;
            }
          });
    }
  }

  /**
   * Gets a PendingIntent to send with the request to add geofences. Location Services issues the
   * Intent inside this PendingIntent whenever a geofence transition occurs.
   *
   * @return A PendingIntent for the broadcast receiver that handles geofence transitions.
   */
  private PendingIntent getGeofencePendingIntent() {
    // Reuse the PendingIntent if we already have it.
    if (geofencePendingIntent != null) {
      return geofencePendingIntent;
    }

    // Request code 0 and the same component intent give the same PendingIntent each time, and
    // FLAG_UPDATE_CURRENT replaces its extras.
    Intent intent = new Intent(activity, GeofenceTransitionsBroadcastReceiver.class);
    // FLAG_UPDATE_CURRENT keeps the same pending intent, updating its extras.
    return PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private void readPreferences() {
    organizationGuid =
        PreferenceUtils.getStringPreference(activity, "pref_organization_guid", "");

    // The palette is stored as a long and cast to an int color. The default of 0 means no palette.
    paletteColor = (int)PreferenceUtils.getLongPreference(activity,
        "pref_organization_palette", 0L);

    // Falls back to the Explore title string when no title is saved.
    organizationTitle = PreferenceUtils.getStringPreference(activity,
        "pref_title", activity.getString(R.string.title_explore));

    // With no organization selected, the default section becomes the trip list and that screen is
    // opened. This method then returns and onCreate carries on; the screen finishes, so its
    // loaders never start.
    if (TextUtils.isEmpty(organizationGuid)) {
      SettingsPrefs.setIntSetting(activity, R.string.default_section,
          AppConstants.ViewMode.TRIP_LIST.getValue());

      activity.startActivity(
          TravelerIntents.createActivityIntent(activity, TripListActivity.class));
      finish();
    }
  }

  /**
   * Builds and returns a GeofencingRequest, specifying the geofences to monitor.
   *
   * @return The GeofencingRequest.
   */
  private GeofencingRequest buildGeofencingRequest() {
    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

    // Trigger ENTER and EXIT notifications for geofences the device is already inside or
    // outside of when they are added.
    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER |
        GeofencingRequest.INITIAL_TRIGGER_EXIT);

    // Add the geofences to be monitored by geofencing service.
    builder.addGeofences(geofenceList);

    // Return a GeofencingRequest.
    return builder.build();
  }

  /**
   * Sends a local broadcast that geofenceIntentFilter matches, so it reaches geofenceReceiver only
   * when the permission branch registered it.
   */
  private void broadcastGeofencesAdded() {
    Intent geofencesAdded = new Intent();
    geofencesAdded.setAction("edu.evralix.android.apps.traveler.ACTION_GEOFENCES_ADDED");
    geofencesAdded.addCategory("edu.evralix.android.apps.traveler.CATEGORY_LOCATION_SERVICES");
    LocalBroadcastManager.getInstance(activity).sendBroadcast(geofencesAdded);

    // addingGeofences is also cleared when the add completes or the permission is denied.
    addingGeofences = false;
  }

  /**
   * Starts three loaders with distinct ids. The tour-type loader is started later from
   * toursCallback.
   */
  private void initLoaders() {
    getSupportLoaderManager().initLoader(29, null,
        organizationItemsCallback);
    getSupportLoaderManager().initLoader(26, null,
        toursCallback);
    getSupportLoaderManager().initLoader(28, null,
        placesCallback);
  }

  private void setupToolbar() {
    toolbar = initToolbar();
    // The up icon and its click listener open the organization list instead of only closing this
    // screen.
    toolbar.setNavigationIcon(R.drawable.ic_action_up);
    toolbar.setBackgroundColor(
        (paletteColor != 0) ? paletteColor : ContextCompat.getColor(activity,
            R.color.background_toolbar));

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        activity.startActivity(TravelerIntents.createActivityIntent(activity,
            TourOrganizationListActivity.class));
      }
    });

    // Runs after onCreate returns. It clears the toolbar's own title and shows the organization
    // title in the custom title view.
    toolbar.post(new Runnable() {
      @Override
      public void run() {
        toolbar.setTitle("");
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(organizationTitle);
      }
    });
  }

  private void setupFeatureList() {
    // Clicks on features go to featureClickListener, which opens the matching detail screen.
    featureAdapter = new TourFeatureAdapter(activity);
    featureAdapter.setOnFeatureClickListener(featureClickListener);

    final RecyclerView featureList = (RecyclerView)findViewById(R.id.feature_list);
    featureList.setHasFixedSize(true);

    LinearLayoutManager layoutManager = new LinearLayoutManager(activity,
        LinearLayoutManager.HORIZONTAL, false);

    featureList.setLayoutManager(layoutManager);
    featureList.setAdapter(featureAdapter);

    CollapsingToolbarLayout collapsingToolbarLayout =
        (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);

    // The scrims take the palette unchanged, unlike the toolbar and tabs, which replace 0 with the
    // default color.
    collapsingToolbarLayout.setContentScrimColor(paletteColor);
    collapsingToolbarLayout.setStatusBarScrimColor(paletteColor);
    tabLayout = (TabLayout)findViewById(R.id.tabs);

    // Tabs are colored only when the layout has a tab view.
    if (tabLayout != null) {
      tabLayout.setBackgroundColor(
          (paletteColor != 0) ? paletteColor : ContextCompat.getColor(activity,
              R.color.background_toolbar));
    }
  }

  private void setupTabs() {
    final ViewPager pager = (ViewPager)findViewById(R.id.pager);

    // Without a pager in the layout, no tabs are built and the map item stays hidden.
    if (pager == null) {return;}

    selectedTab =
        SettingsPrefs.getIntSetting(activity, R.string.tour_organization_list_selected_tab_key, 0);

    TourPagerAdapter adapter =
        new TourPagerAdapter(getSupportFragmentManager());

    pager.setAdapter(adapter);
    pager.setPageTransformer(true, new ZoomOutPageTransformer());

    // Starts at page 0. The restored tab is selected further down, and through setupWithViewPager
    // that moves the pager.
    pager.setCurrentItem(0, true);
    // Keeps up to two pages on each side alive, so with three tabs no page fragment is destroyed
    // while swiping.
    pager.setOffscreenPageLimit(2);
    tabLayout.setSmoothScrollingEnabled(true);
    tabLayout.setupWithViewPager(pager);

    // Clamps a saved index that no longer fits. A saved 3 with 3 tabs becomes 0.
    if (selectedTab >= tabLayout.getTabCount()) {
      selectedTab = 0;
    }

    // Saves the selection under the same key that was read above and refreshes the menu so the map
    // item follows the tab.
    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        selectedTab = tab.getPosition();

        SettingsPrefs.setIntSetting(activity, R.string.tour_organization_list_selected_tab_key,
            tab.getPosition());

        pager.setCurrentItem(tab.getPosition(), true);

        // Update the map menu item.
        invalidateOptionsMenu();
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
        selectedTab = tab.getPosition();

        SettingsPrefs.setIntSetting(activity, R.string.tour_organization_list_selected_tab_key,
            tab.getPosition());
        // Update the map menu item.
        invalidateOptionsMenu();
      }
    });

    // Selecting the restored tab fires the listener above, which saves it and refreshes the menu.
    TabLayout.Tab tab = tabLayout.getTabAt(selectedTab);

    if (tab != null) {
      tab.select();
    }

    // Uses the downloadable font when it arrives and the bundled font when the request fails.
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
   * Maps pager positions to tour types. Without tours, the first type is left out by shifting each
   * position up by one.
   */
  private class TourPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    TourPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // With 3 types and no tours, page 0 shows type 1 and page 1 shows type 2.
      if (!hasTours) { ++position; }

      return (tourTypes == null || tourTypes.isEmpty()) ? "" : tourTypes.get(position).getTypeName();
    }

    @Override
    public Fragment getItem(int position) {
      if (!hasTours) { ++position; }

      // Compares the type guid with the known type values. A type matching none of them falls back
      // to the tour category list.
      if (tourTypes.get(position).getTypeGuid().equals(AppConstants.TourType2.EVENT.getValue())) {
        return new TourEventListFragment();
      } else if (tourTypes.get(position).getTypeGuid().equals(
          AppConstants.TourType2.PARTNER.getValue())) {
        // Partner pages reuse the place list, created with the partner type value.
        return TourPlaceListFragment.newInstance(AppConstants.TourType2.PARTNER.getValue());
      } else if (tourTypes.get(position).getTypeGuid().equals(
          AppConstants.TourType2.PLACE.getValue())) {
        return new TourPlaceListFragment();
      } else if (tourTypes.get(position).getTypeGuid().equals(AppConstants.TourType2.TOUR
          .getValue())) {
        return new TourCategoryListFragment();
      }

      return new TourCategoryListFragment();
    }

    @Override
    public int getCount() {
      // One page per type, or one fewer when the organization has no tours.
      return hasTours ? tourTypes.size() : tourTypes.size() - 1;
    }
  }

  /**
   * Opens the first target the feature carries with a non-empty guid, checking the place, then the
   * tour, then the event. A feature with none of these does nothing.
   */
  private TourFeatureAdapter.OnFeatureClickListener featureClickListener =
      new TourFeatureAdapter.OnFeatureClickListener() {
        @Override
        public void onItemClick(View view, int position) {
          TourOrganizationToItem feature =
              featureAdapter.getFeature(position);

          if (feature == null) {return;}

          if (feature.place != null && !TextUtils.isEmpty(feature.place.getPlaceGuid())) {
            onPlaceSelected(position, feature.place, AppConstants.ScreenId.TourFeatureListFragment,
                AppConstants.TourType2.PLACE.getValue());
          } else if (feature.tour != null && !TextUtils.isEmpty(feature.tour.getTourGuid())) {
            onTourSelected(position, feature.tour, AppConstants.ScreenId.TourFeatureListFragment);
          } else if (feature.event != null && !TextUtils.isEmpty(feature.event.getEventGuid())) {
            onEventClicked(position, feature.event, AppConstants.ScreenId.TourFeatureListFragment,
                AppConstants.TourType2.EVENT.getValue());
          }
        }
      };
}
