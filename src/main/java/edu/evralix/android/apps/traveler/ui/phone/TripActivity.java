/*
 * Shows one trip: a collapsing header with the trip's name, dates and cover image, totals for its
 * paths, and a two-tab pager of path and media lists, with controls to record a new path. onCreate
 * reads the trip GUID and preview flag from preferences and intent extras, then starts the trip
 * loader. Once the trip arrives, the track and media loaders follow and fill in the statistics and
 * the header. Recording state lives in recordingPathId and recordingPaused, which a preference
 * listener keeps in step with settings and which the split toolbar, the path-name dialog and the
 * TrackingService connection change. The list fragments call back here when they finish loading,
 * which closes the loading dialog opened in onCreate.
 */
package edu.evralix.android.apps.traveler.ui.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders2;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TravelerLoaders;
import edu.evralix.android.apps.traveler.io.file.TrackFileFormat;
import edu.evralix.android.apps.traveler.io.file.exporter.SaveActivity;
import edu.evralix.android.apps.traveler.io.file.exporter.TrackExporter;
import edu.evralix.android.apps.traveler.io.file.importer.ImportFileChooser;
import edu.evralix.android.apps.traveler.objects.Item;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.services.ITrackRecordingService;
import edu.evralix.android.apps.traveler.services.TrackingService;
import edu.evralix.android.apps.traveler.ui.MediaActivity;
import edu.evralix.android.apps.traveler.ui.MediaSlideshowActivity;
import edu.evralix.android.apps.traveler.ui.PreviewMediaActivity;
import edu.evralix.android.apps.traveler.ui.TravelerListActivity;
import edu.evralix.android.apps.traveler.ui.TripEditActivity;
import edu.evralix.android.apps.traveler.ui.TripInfoActivity;
import edu.evralix.android.apps.traveler.ui.TripListActivity;
import edu.evralix.android.apps.traveler.ui.base.BasePermissionActivity;
import edu.evralix.android.apps.traveler.ui.dialog.FormatPickerDialog;
import edu.evralix.android.apps.traveler.ui.dialog.MarkerEditDialog;
import edu.evralix.android.apps.traveler.ui.dialog.TrackDeleter;
import edu.evralix.android.apps.traveler.ui.fragment.MediaListFragment;
import edu.evralix.android.apps.traveler.ui.fragment.PathListFragment;
import edu.evralix.android.apps.traveler.ui.fragment.PreviewMediaListFragment;
import edu.evralix.android.apps.traveler.ui.fragment.PreviewPathListFragment;
import edu.evralix.android.apps.traveler.ui.fragment.TravelerListFragment;
import edu.evralix.android.apps.traveler.ui.view.MenuHelper;
import edu.evralix.android.apps.traveler.ui.view.ZoomOutPageTransformer;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.AppConstants.Action;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.AppConstants.ScreenId;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TrackingUtil;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.TripUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.PathOptionAdapter;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.util.List;

/**
 * TripActivity displays the data related to a trip. It contains two tabs - Paths and Media.
 */
public class TripActivity extends BasePermissionActivity implements TrackExporter.Callback, TrackDeleter.DeleteCallbacks,
        FormatPickerDialog.FormatListener, MediaListFragment.MediaActionListener, PathListFragment.PathListCallbacks,
        PreviewMediaListFragment.MediaListCallbacks, PreviewPathListFragment.TrackListCallbacks, TravelerListFragment.TravelerListCallbacks {

    /**
     * Wrapper around the recording service connection. onCreate builds it with startNewPathTask.
     * It is bound in onStart and onResume, connected when a recording starts, and disconnected in
     * onStop and onDestroy.
     */
    private TrackingService recordingService;

    /**
     * Trip and the current user's link to it. Only tripLoaderCallbacks sets it, and only with
     * non-null data, so it stays null until the first load; menu actions, the header and the
     * statistics all check for that.
     */
    private TripToPerson tripToPerson;
    /**
     * GUID of the trip, read from the "pref_trip_guid" preference with an empty default. The trip,
     * track and media loaders and the trip info screen all use it.
     */
    private String tripGuid;

    /**
     * Record, pause and stop items taken from the split toolbar menu. They stay null when no split
     * toolbar is set up, so updateRecordingMenu checks each one before changing its visibility.
     */
    private MenuItem recordMenuItem;
    private MenuItem pauseMenuItem;
    private MenuItem stopMenuItem;

    /**
     * Loading dialog shown from onCreate until the first list or data callback dismisses it.
     * cameraImportDialog and pathNameDialog keep references so onDestroy can dismiss them if they
     * are still showing.
     */
    private MaterialDialog loadingDialog = null;
    private MaterialDialog cameraImportDialog;
    private MaterialDialog pathNameDialog;

    /**
     * Name field inside the path-name dialog's custom view, looked up each time that dialog is
     * built and read when its positive button is pressed.
     */
    private EditText pathNameEdit;

    /**
     * Receiver for path-start broadcasts, registered on the application context and unregistered
     * in onDestroy when not null.
     */
    private BroadcastReceiver trackReceiver = null;

    /**
     * Action extra from the launching intent, or null when the intent has none. onCreate uses it
     * to choose between the join-trip dialog and a shared-media sync.
     */
    private Action startAction = null;

    /**
     * cameraImportChoice is the index picked in the camera import dialog and saved as a string on
     * OK. pathPriorityChoice is the position picked in the path options list: 1 selects priority
     * 102 with interval -1, and any other value selects priority 100 with interval 0.
     */
    private int cameraImportChoice = 0;
    private int pathPriorityChoice = 0;

    /**
     * ID of the path being recorded, or -1 when nothing records. The preference listener copies it
     * from the recording_path_id_key setting, and onCreate seeds it through that listener.
     */
    private long recordingPathId;

    /**
     * recordingPaused falls back to true when the setting is missing. recordStartPending is true
     * from startRecordingNow until startRecording succeeds, which is what lets startNewPathTask
     * ignore runs at any other time.
     */
    private boolean recordingPaused;
    private boolean recordStartPending = false;

    /**
     * The shown flags record which dialogs are visible; onSaveInstanceState stores two of them so
     * the dialogs reopen after recreation. previewMode comes from "pref_is_preview" and selects
     * the loaders, fragments, target activities and image path form.
     */
    private boolean loadingShown = false;
    private boolean cameraImportShown = false;
    private boolean pathNameShown = false;
    private boolean previewMode = false;

    /**
     * Stays null on devices that are neither phones nor 7-inch tablets, because setupSplitToolbar
     * is only called for those. onCreateOptionsMenu then inflates the split actions into the main
     * menu instead.
     */
    private Toolbar splitToolbar;

    /**
     * Starts the new path recording once the recording service is available.
     */
    private final Runnable startNewPathTask = new Runnable() {
        @Override
        public void run() {
            // The task runs both directly from startRecordingNow and through recordingService,
            // which was built with it. It does nothing unless a start has been requested.
            if (!recordStartPending) {
                return;
            }

            // When the service is not bound yet the task returns and leaves recordStartPending
            // true, so a later run can still start the path.
            final ITrackRecordingService service = recordingService.getRecordingService();
            if (service == null) {
                return;
            }

            // The pending flag is cleared only after startRecording and getTrackId both succeed.
            // If either throws, the flag stays set and an error toast is shown.
            try {
                service.startRecording();
                recordingPathId = service.getTrackId();
                recordStartPending = false;

                final Intent intent = new Intent();
                intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", ScreenId.TripActivity);

                // Opens PathActivity for the new path through the ID overload of onTrackSelected.
                // The position argument is not used there.
                onTrackSelected(0, recordingPathId);

                Toast.makeText(activity, R.string.toast_recording_new_path, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Toast.makeText(activity, R.string.toast_recording_new_path_error, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Listener for preference changes
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A null key means a full refresh: onCreate passes null to load both values without
            // connecting the service or touching the menu. A real change to the path ID key also
            // connects the service when recording and updates the menu.
            if (key == null || key.equals(SettingsPrefs.getStringResource(activity, R.string.recording_path_id_key))) {
                recordingPathId = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);
                if (key != null) {
                    // -1 is the "no recording" value used for the recording path ID throughout
                    // this activity.
                    final boolean isRecording = recordingPathId != -1L;
                    if (isRecording) {
                        recordingService.connect();
                    }
                    updateRecordingMenu(isRecording);
                }
            }

            if (key == null || key.equals(SettingsPrefs.getStringResource(activity, R.string.recording_path_paused_key))) {
                // A missing paused setting reads as true, so a path with no stored pause state
                // shows the record item rather than pause.
                recordingPaused = SettingsPrefs.getBooleanSetting(
                        activity, R.string.recording_path_paused_key, true);
            }
        }
    };

    private LoaderManager.LoaderCallbacks<MediaToTripPerson> mediaLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<MediaToTripPerson>() {

        @Override
        public Loader<MediaToTripPerson> onCreateLoader(int id, Bundle args) {
            // Loads the trip's single main media for the current user. It is started only after
            // the trip loads, with loader ID 14.
            return new MediaLoaders2.SingleMediaLoader(
                    activity, contentStore, login.getUserGuid(), tripGuid, true);
        }

        @Override
        public void onLoadFinished(Loader<MediaToTripPerson> loader, MediaToTripPerson data) {
            // In preview mode the header uses the media attached to the loaded trip and ignores
            // this loader's data. Otherwise a null result falls back to the default header image.
            if (previewMode && tripToPerson != null && tripToPerson.trip != null) {
                showTripHeader(tripToPerson.trip.media);

            } else {
                showTripHeader(data != null ? data.media : null);
            }
        }

        @Override
        public void onLoaderReset(Loader<MediaToTripPerson> loader) {
        }
    };

    private LoaderManager.LoaderCallbacks<TripToPerson> tripLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<TripToPerson>() {

        @Override
        public Loader<TripToPerson> onCreateLoader(int id, Bundle args) {
            // Preview mode loads the trip by GUID alone. Otherwise the trip is loaded together
            // with the current user's link to it.
            return previewMode?
                    new TravelerLoaders.TripLoader(activity, contentStore, tripGuid) :
                    new TravelerLoaders.TripToPersonLoader(activity, contentStore, login.getUserGuid(), tripGuid, false);
        }

        @Override
        public void onLoadFinished(Loader<TripToPerson> loader, TripToPerson data) {
            // The track and media loaders start only after the trip is stored, because
            // showTripStats and showTripHeader read tripToPerson. initLoader reuses an existing
            // loader with the same ID, so repeated trip deliveries do not restart them.
            if (data != null) {
                tripToPerson = data;
                getSupportLoaderManager().initLoader(1, null, trackLoaderCallbacks);
                getSupportLoaderManager().initLoader(14, null, mediaLoaderCallbacks);
            } else {
                // With no trip there is nothing to total, so the statistics block is hidden.
                findViewById(R.id.trip_stats_container).setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoaderReset(Loader<TripToPerson> loader) {
        }
    };

    private LoaderManager.LoaderCallbacks<List<Track>> trackLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Track>>() {

        @Override
        public Loader<List<Track>> onCreateLoader(int id, Bundle args) {
            // Searches the tracks of this trip that belong to the current user.
            return new TrackLoaders.TrackSearchLoader(activity, contentStore, tripGuid, login.getUserGuid());
        }

        @Override
        public void onLoadFinished(Loader<List<Track>> loader, List<Track> data) {
            // A null or empty list hides the statistics block rather than showing zero totals.
            if (data != null && !data.isEmpty()) {
                showTripStats(data);

            } else {
                findViewById(R.id.trip_stats_container).setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Track>> loader) {
        }
    };

    /**
     * Sets the content view to contain two tabbed fragments and displays any data passed on to the TripActivity.
     * @param savedInstanceState A reference to a Bundle object that is passed into the onCreate method of every
     *                           Android Activity. SavedInstanceState is the way your application can restore the
     *                           state of your activities that are recreated after being previously destroyed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip);

        // Created first because startNewPathTask, the lifecycle callbacks and the preference
        // listener all use it.
        recordingService = new TrackingService(activity, startNewPathTask);
        // The loading dialog stays up until one of the list callbacks (onListLoaded,
        // onMediaDataLoaded or onDataLoaded) dismisses it.
        loadingDialog = DialogHelper.showConfirmDialog(this, -1, R.string.dialog_loading, true);
        loadingDialog.show();
        loadingShown = true;

        final SharedPreferences sharedPreferences = activity.getSharedPreferences(
                "SettingsActivity", Context.MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        // Called with a null key to seed recordingPathId and recordingPaused from stored settings
        // before the toolbar and menu read them.
        preferenceListener.onSharedPreferenceChanged(sharedPreferences, null);

        // Must run before the toolbar, the loaders and the pager, since previewMode and tripGuid
        // decide which loaders, menus and fragments are used.
        readTripState();
        setupToolbar();
        if (device.getIsPhone() || device.getIs7InchTablet()) {
            setupSplitToolbar();
        }
        initTripLoader();
        registerRecordReceiver();

        // JOIN_TRIP and JOIN_TRIP_EXISTING show the join message. SHARED_MEDIA schedules an
        // immediate sync only when a network is connected; otherwise it does nothing.
        if (startAction != null) {
            if (startAction.equals(Action.JOIN_TRIP) || startAction.equals(Action.JOIN_TRIP_EXISTING)) {
                showJoinTripDialog();

            } else if (startAction.equals(Action.SHARED_MEDIA) && SystemUtils.isNetworkConnected(activity)) {
                TravelerIntents.scheduleSyncData(activity, Action.SYNC_NOW);
                Toast.makeText(activity, R.string.toast_syncing_shared_media, Toast.LENGTH_LONG).show();
            }
        }

        // Reopens dialogs only when recreating after a configuration change. savedInstanceState is
        // null on a fresh launch, so nothing is restored then.
        restoreDialogState(savedInstanceState);
        setupViewPager();

        // The camera import is scheduled only on the first creation, not again after a rotation.
        if (savedInstanceState == null) {
            TravelerIntents.scheduleImportCamera(activity, Action.SYNC_NOW, false, false, -1L);
        }
    }

    /**
     * Custom code to run during the destruction phase of this activity. After the code in this method is run,
     * the object will be completely destroyed and removed from memory.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the same listener from the same "SettingsActivity" preferences file that
        // onCreate registered it on.
        activity.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(preferenceListener);

        if (recordingService != null) {
            recordingService.disconnect();
        }
        // The receiver was registered on the application context, so it must be unregistered there
        // too.
        if (trackReceiver != null) {
            getApplicationContext().unregisterReceiver(trackReceiver);
        }
        // Any dialog still showing is dismissed so it does not outlive its activity's window.
        if (cameraImportDialog != null && cameraImportDialog.isShowing()) {
            cameraImportDialog.dismiss();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (pathNameDialog != null && pathNameDialog.isShowing()) {
            pathNameDialog.dismiss();
        }
    }

    /**
     * Custom code to run when the activity starts interacting with the user again. Updates the recording menu and
     * resumes the recording service.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes record, pause and stop, since a recording may have started or stopped while
        // the activity was in the background.
        updateRecordingMenu(recordingPathId != -1L);
        if (recordingService != null) {
            // Binding happens here and in onStart, so the service is bound again after any resume.
            TrackingUtil.bindService(activity, recordingService);
        }
    }

    /**
     * Custom code to run during the starting phase of this activity. The activity is now visible to the user on screen.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (recordingService != null) {
            TrackingUtil.bindService(activity, recordingService);
        }
    }

    /**
     * Custom code to run during the stopping phase of this activity. The activity is no longer visible but it has not
     * been destroyed or removed from memory yet.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (recordingService != null) {
            // Pairs with the bind in onStart. onDestroy disconnects once more.
            recordingService.disconnect();
        }
    }

    /**
     * Saves which dialogs are open so that they can be shown again when the activity is recreated.
     * @param savedInstanceState A reference to a Bundle object that is passed into the onCreate method of every
     *                           Android Activity. SavedInstanceState is the way your application can restore the
     *                           state of your activities that are recreated after being previously destroyed.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the two dialog flags are saved. restoreDialogState rebuilds each dialog from
        // scratch, so the typed path name and chosen option are not restored.
        savedInstanceState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_CAMERA_IMPORT", cameraImportShown);
        savedInstanceState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_PATH_NAME", pathNameShown);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Custom behavior for the back key that clears the trip state and opens the TripListActivity.
     */
    @Override
    public void onBackPressed() {
        // Trip preferences are cleared and TripListActivity is started before the default back
        // handling runs.
        clearTripPrefs();

        final Intent intent = TravelerIntents.createActivityIntent(activity, TripListActivity.class);
        activity.startActivity(intent);
        super.onBackPressed();
    }

    /**
     * The initial creation of the menu items for this activity. Menu items will not show up until this method returns
     * true.
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Preview mode shows none of the trip menu items.
        if (previewMode) {
            return super.onCreateOptionsMenu(menu);
        }

        activity.getMenuInflater().inflate(R.menu.trip, menu);

        initSearchView(menu);

        // Without a split toolbar, MenuHelper adds the split actions to the main menu, so large
        // tablets still reach them.
        if (splitToolbar == null) {
            MenuHelper.inflateMenu(getMenuInflater(), menu, false, R.menu.trip_split);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Dictates activity behavior based on which menu item is selected.
     * @param item The menu item that was selected by the user.
     * @return You must return true to consume this event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit, import and map are refused with a toast while a path is recording (recordingPathId
        // is not -1).
        final boolean isRecording = recordingPathId != -1L;
        switch (item.getItemId()) {
            case R.id.menu_camera_import:
                showCameraImportDialog();
                return true;

            case R.id.menu_edit_trip:
                if (isRecording) {
                    Toast.makeText(activity, R.string.toast_status_recording_path, Toast.LENGTH_LONG).show();

                } else if (tripToPerson == null) {
                    Toast.makeText(activity, R.string.toast_error_trip_required, Toast.LENGTH_LONG).show();

                } else {
                    final Intent intent = TravelerIntents.createActivityIntent(activity, TripEditActivity.class);
                    intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", tripToPerson.getTripGuid());
                    startActivity(intent);
                }
                return true;

            case R.id.menu_import:
                if (isRecording) {
                    Toast.makeText(activity, R.string.toast_status_recording_path, Toast.LENGTH_LONG).show();
                } else {
                    // Opens the format picker for import. Its choice comes back through
                    // onFormatSelected with R.id.menu_import.
                    new FormatPickerDialog().showFormatPicker(activity, R.id.menu_import,
                            R.string.dialog_import_paths, R.string.dialog_import_path_options, 2);
                }
                return true;

            case R.id.menu_map:
                if (isRecording) {
                    Toast.makeText(activity, R.string.toast_status_recording_path, Toast.LENGTH_LONG).show();

                } else {
                    // A track ID of -1 opens PathActivity without a preselected track, since no
                    // TRACK_ID extra is passed.
                    PreferenceUtils.setLongPreference(activity, "pref_track_id", -1L);

                    final Intent intent = TravelerIntents.createActivityIntent(activity, PathActivity.class);
                    activity.startActivity(intent);
                }
                return true;

            case R.id.menu_slideshow:
                final Intent intent = TravelerIntents.createActivityIntent(activity, MediaSlideshowActivity.class);
                // Sets the slideshow preference flag before starting the slideshow screen.
                PreferenceUtils.setBooleanPreference(activity, "pref_show_slideshow", true);
                activity.startActivity(intent);
                return true;

            case R.id.menu_trip_info:
                // Uses tripGuid from preferences, not tripToPerson, so trip info opens even before
                // the trip has loaded.
                startActivity(TravelerIntents.createActivityIntent(activity, TripInfoActivity.class)
                        .putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", tripGuid));
                return true;

            case R.id.menu_travelers:
                startActivity(TravelerIntents.createActivityIntent(activity, TravelerListActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public TrackingService getTripService() {
        return recordingService;
    }

    /**
     * Starts the SaveActivity to export a track in the given format.
     *
     * @param fileFormat The format to use for the file.
     * @param trackId The track ID of the data that is being exported.
     */
    @Override
    public void exportTrack(TrackFileFormat fileFormat, long trackId) {
        final Intent intent = TravelerIntents.createActivityIntent(activity, SaveActivity.class);
        // Passes a one-element ID array under "track_ids". The cast selects the Parcelable
        // overload of putExtra for the format.
        intent.putExtra("track_ids", new long[] {trackId});
        intent.putExtra("track_file_format", (Parcelable) fileFormat);
        startActivity(intent);
    }

    /**
     * Launches the file picker dialog, upon user confirmation to do so from file import.
     *
     * @param actionId The ID of the action.
     * @param fileFormat The file format to pick.
     */
    @Override
    public void onFormatSelected(int actionId, TrackFileFormat fileFormat) {
        // Only the import action opens a file chooser. Any other action ID is ignored.
        if (actionId == R.id.menu_import) {
            new ImportFileChooser().show(activity, fileFormat);
        }
    }

    @Override
    public void onMediaDataLoaded() {
        Logger.debug("***> onMediaLoaded", "here");

        // Each of the three load callbacks closes the dialog. loadingShown makes every call after
        // the first do nothing.
        if (loadingShown && loadingDialog != null && loadingDialog.isShowing()) {
            loadingShown = false;
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onMediaOpened(int position, String mediaGuid, long mediaTypeId) {
        // Preview mode opens the preview media screen; own trips open the editable media screen,
        // with the same extras either way.
        final Intent intent = TravelerIntents.createActivityIntent(
                activity, previewMode ? PreviewMediaActivity.class : MediaActivity.class);

        intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", Action.LOAD_MEDIA);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", position);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", mediaTypeId);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", ScreenId.TripActivity);

        activity.startActivity(intent);
    }

    @Override
    public void onTrackDeleted() {
        // Clears the selected track so no screen reopens a deleted path.
        PreferenceUtils.setLongPreference(activity, "pref_track_id", -1L);
    }

    /**
     * A callback method that is called when the list has finished loading. It hides the progress dialog.
     */
    @Override
    public void onListLoaded() {
        // Same dismissal as onMediaDataLoaded: only the first list to finish closes the dialog.
        if (loadingShown && loadingDialog != null && loadingDialog.isShowing()) {
            loadingShown = false;
            loadingDialog.dismiss();
        }
    }

    /**
     * Called when a recording is requested. Resumes the current recording, or asks for the name of a new path.
     *
     * @param resume Whether a path is already being recorded.
     */
    @Override
    public void onRecordRequested(boolean resume) {
        // The menu switches to the recording state before the path-name dialog opens. Cancelling
        // that dialog switches it back through updateRecordingMenu(false).
        recordingPaused = false;
        updateRecordingMenu(true);
        if (resume) {
            TrackingUtil.startOrResume(activity.getApplicationContext(), recordingService);

        } else {
            showPathNameDialog();
        }
    }

    /**
     * Opens the PathActivity for the given track.
     *
     * @param positionId The position of the selected item.
     * @param trackId The ID of the track to open.
     */
    @Override
    public void onTrackSelected(int positionId, long trackId) {
        // Overload for the user's own tracks: it opens PathActivity by numeric track ID, and
        // positionId is not used.
        final Intent intent = TravelerIntents.createActivityIntent(activity, PathActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", trackId);
        activity.startActivity(intent);
    }

    @Override
    public void onTrackSelected(int trackCount, String trackGuid) {
        // Overload for preview tracks: it opens PreviewPathActivity by track GUID, and trackCount
        // is not used.
        final Intent intent = TravelerIntents.createActivityIntent(activity, PreviewPathActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_GUID", trackGuid);
        activity.startActivity(intent);
    }

    @Override
    public void onDataLoaded() {
        // Third path to the same one-time loading dialog dismissal.
        if (loadingShown && loadingDialog != null && loadingDialog.isShowing()) {
            loadingShown = false;
            loadingDialog.dismiss();
        }
    }

    /** The preview lists end the loading dialog as the lists of one's own trip do. */
    @Override
    public void onMediaListLoaded() {
        // Preview media list delegates to the same dismissal as the own-trip media list.
        onMediaDataLoaded();
    }

    @Override
    public void onTrackListLoaded() {
        // Preview track list delegates to onListLoaded.
        onListLoaded();
    }

    /**
     * Makes the trip list the default section, clears the trip preferences unless a path is being recorded and
     * opens the TripListActivity.
     */
    @Override
    protected void returnToTripList() {
        // The trip list becomes the default section on the next launch, whatever the recording
        // state.
        SettingsPrefs.setIntSetting(activity, R.string.default_section, AppConstants.ViewMode.TRIP_LIST.getValue());
        final boolean isRecording = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key) != -1L;
        // While a path is recording, the trip and track preferences are left unchanged. Otherwise
        // the GUIDs are emptied, the track ID is set to -1, the position to 0 and preview to
        // false.
        if (!isRecording) {
            PreferenceUtils.setStringPreference(activity, "pref_trip_guid", "");
            PreferenceUtils.setStringPreference(activity, "pref_trip_to_person_guid", "");
            PreferenceUtils.setLongPreference(activity, "pref_track_id", -1L);
            PreferenceUtils.setLongPreference(activity, "pref_track_position", 0L);
            PreferenceUtils.setBooleanPreference(activity, "pref_is_preview", false);
        }
        startActivity(TravelerIntents.createActivityIntent(activity, TripListActivity.class));
    }

    /**
     * Styles the toolbar for this activity and makes the up button return to the trip list.
     */
    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        toolbar.setNavigationIcon(R.drawable.ic_action_up);
        toolbar.setBackgroundResource(R.drawable.bg_toolbar_gradient);
        toolbar.setTitleTextColor(ContextCompat.getColor(activity, R.color.text_light));
        // The up button clears the trip preferences and starts TripListActivity, but unlike
        // onBackPressed it does not call the default back handling.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearTripPrefs();

                final Intent intent = TravelerIntents.createActivityIntent(activity, TripListActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Starts a new audio recording.
     */
    @Override
    protected void onMicrophoneGranted() {
        // Runs once the microphone is allowed, or directly on devices before API 23.
        TravelerIntents.startNewAudioActivity(activity, ScreenId.TripActivity, Action.NEW_MEDIA);
    }

    /**
     * Starts a new photo or video depending on the menu item that was selected.
     *
     * @param menuItemId The ItemId of the menu item that was selected.
     */
    @Override
    protected void onCameraItemSelected(int menuItemId) {
        // Photo and video use the NEW_MEDIA action; the quick camera item uses MEDIA_QUICK_CAMERA.
        // Other IDs do nothing.
        switch (menuItemId) {
            case R.id.menu_add_media_photo:
                TravelerIntents.startAddPhotoActivity(activity, ScreenId.TripActivity, Action.NEW_MEDIA);
                break;
            case R.id.menu_add_media_video:
                TravelerIntents.startAddVideoActivity(activity, ScreenId.TripActivity, Action.NEW_MEDIA);
                break;
            case R.id.menu_add_photo_camera:
                TravelerIntents.startAddPhotoActivity(activity, ScreenId.TripActivity, Action.MEDIA_QUICK_CAMERA);
                break;
        }
    }

    /**
     * Adds a marker to the recording path or starts a new note, depending on the menu item that was selected.
     *
     * @param menuItemId The ItemId of the menu item that was selected.
     */
    @Override
    protected void onMediaItemSelected(int menuItemId) {
        switch (menuItemId) {
            case R.id.menu_add_media_marker:
                // Attaches the marker to the recording path ID stored in settings, which is -1
                // when nothing is recording.
                final long trackId = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);
                new MarkerEditDialog().showMarkerEditor(activity, R.string.dialog_add_marker, null, trackId,
                        Action.NEW_MEDIA);
                break;

            case R.id.menu_add_media_note:
                TravelerIntents.startNewNoteActivity(activity, ScreenId.TripActivity, Action.NEW_MEDIA);
                break;
        }
    }

    /**
     * Pauses, starts or resumes, or stops the path recording depending on the menu item that was selected.
     *
     * @param menuItemId The ItemId if the menu item that was selected.
     */
    @Override
    protected void onLocationItemSelected(int menuItemId) {
        // Read before the switch: a record press resumes an existing recording and only asks for a
        // new name when the ID is -1.
        final boolean isRecording = recordingPathId != -1L;
        switch (menuItemId) {
            case R.id.menu_pause_path:
                // The flag is set before the menu update, so pause is hidden and record shown
                // immediately.
                recordingPaused = true;
                updateRecordingMenu(true);
                TrackingUtil.pauseRecording(activity.getApplicationContext(), recordingService);
                break;

            case R.id.menu_record_path:
                recordingPaused = false;
                updateRecordingMenu(true);
                if (isRecording) {
                    TrackingUtil.startOrResume(activity.getApplicationContext(), recordingService);
                } else {
                    showPathNameDialog();
                }
                break;

            case R.id.menu_stop_recording:
                // Stopping always goes through a confirmation dialog.
                confirmStopRecording();
                break;
        }
    }

    /**
     * Starts a new sketch.
     */
    @Override
    protected void onSketchGranted() {
        // Runs once permission is granted, or directly on devices before API 23.
        TravelerIntents.startNewSketchActivity(activity, ScreenId.TripActivity, Action.NEW_MEDIA);
    }

    /**
     * Updates the titles for the trip name and dates, then loads the header image of the trip and colors the header
     * from its palette.
     *
     * @param mainMedia The Media object to show in the header
     */
    private void showTripHeader(Media mainMedia) {
        // Name and dates are filled only once the trip has loaded. A start date below 0 leaves the
        // dates view unchanged.
        if (tripToPerson != null && tripToPerson.trip != null) {
            ViewUtils.setTextOrHide((TextView) findViewById(R.id.trip_name), tripToPerson.trip.getTripName());
            if (tripToPerson.trip.getStartDate() > -1) {
                ViewUtils.setTextOrHide((TextView) findViewById(R.id.trip_dates),
                        TripUtils.formatDateRange(tripToPerson.trip.getStartDate(), tripToPerson.trip.getEndDate()));
            }
        }

        final ImageView photoImage = (ImageView) findViewById(R.id.photo);
        // A null media or an empty path shows the bundled header background, and the palette
        // colors are not applied.
        if (mainMedia == null || TextUtils.isEmpty(mainMedia.getPath())) {
            photoImage.setImageResource(R.drawable.bg_trip_header);

        } else {
            final CollapsingToolbarLayout collapsingToolbarLayout =
                    (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
            final View titleBackground = findViewById(R.id.title_background);
            final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

            // Dark title backing and an accent scrim are set first, in case the palette target
            // never fires.
            titleBackground.setBackgroundColor(ContextCompat.getColor(activity, R.color.black_transparent));
            collapsingToolbarLayout.setContentScrimColor(ContextCompat.getColor(activity, R.color.theme_accent_3));

            final com.bumptech.glide.request.target.ImageViewTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable> target = createPaletteTarget(
                    photoImage, mainMedia, collapsingToolbarLayout, titleBackground, tabLayout);

            Glide.with(this)
                    .load(previewMode? mainMedia.getPath() : ("file://" + mainMedia.getPath()))
                    .placeholder(R.drawable.bg_trip_list)
                    .crossFade()
                    .dontAnimate()
                    .centerCrop()
                    .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(mainMedia.getUpdatedDate())))
                    .into(target);
        }
    }

    /**
     * Reads the trip and preview state from the preferences and the intent extras.
     */
    private void readTripState() {
        // Preferences are read first, then extras may overwrite them, so a notification launch
        // replaces the stored trip.
        previewMode = PreferenceUtils.getBooleanPreference(activity, "pref_is_preview", false);
        tripGuid = PreferenceUtils.getStringPreference(activity, "pref_trip_guid", "");

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Only a launch from NotificationUtils copies the trip GUID, link GUID and title
            // extras into preferences. tripGuid is then read back from the updated preference.
            if (extras.containsKey("edu.evralix.android.apps.traveler.extra.SOURCE") &&
                    extras.getSerializable("edu.evralix.android.apps.traveler.extra.SOURCE") == ScreenId.NotificationUtils) {
                PreferenceUtils.setStringPreference(activity, "pref_trip_guid",
                        extras.getString("edu.evralix.android.apps.traveler.extra.TRIP_GUID"));
                PreferenceUtils.setStringPreference(activity, "pref_trip_to_person_guid",
                        extras.getString("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID"));
                PreferenceUtils.setStringPreference(activity, "pref_title", extras.getString("pref_title"));
                tripGuid = PreferenceUtils.getStringPreference(activity, "pref_trip_guid", "");
            }

            if (extras.containsKey("edu.evralix.android.apps.traveler.extra.ACTION")) {
                // Any launch may carry an action, which is stored for onCreate to act on.
                startAction = (Action) extras.getSerializable("edu.evralix.android.apps.traveler.extra.ACTION");
            }
        }

        // When nothing is recording, any stale selected track is cleared.
        final boolean isRecording = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key) != -1L;
        if (!isRecording) {
            PreferenceUtils.setLongPreference(activity, "pref_track_id", -1L);
        }
    }

    /**
     * Creates a target that shows the loaded image and colors the header from the image's palette.
     *
     * @param photoImage The ImageView to display the trip image in.
     * @param mainMedia The Media object of the trip image.
     * @param collapsingToolbarLayout The parent layout view of the trip header ImageView.
     * @param titleBackground The background view behind the trip title.
     * @param tabLayout The parent layout for Paths and Media tabs.
     * @return              The target for the image load.
     */
    private com.bumptech.glide.request.target.ImageViewTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable> createPaletteTarget(
            final ImageView photoImage, final Media mainMedia, final CollapsingToolbarLayout collapsingToolbarLayout,
            final View titleBackground, final TabLayout tabLayout) {

        // Glide calls setResource with the decoded drawable. The target shows it, then colors the
        // title, tabs and scrim from the media's palette background.
        return new com.bumptech.glide.request.target.ImageViewTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>(photoImage) {
            @Override
            protected void setResource(com.bumptech.glide.load.resource.drawable.GlideDrawable bitmapDrawable) {
                setImage(bitmapDrawable);

                // The palette is computed only when the stored background is 0. Once it is
                // computed it is saved, so later loads skip this step.
                if (!hasPaletteBackground()) {
                    applyPalette(bitmapDrawable);
                }

                // Title backing fades from the palette color, with its alpha taken from the
                // trip_bg_alpha integer resource.
                titleBackground.setBackground(MediaUtils.createFadeDrawable(
                        mainMedia.getPaletteBackground(),
                        activity.getResources().getInteger(R.integer.trip_bg_alpha)));

                // If applyPalette returned early and nothing was stored, the background read here
                // is still 0.
                tabLayout.setBackgroundColor(mainMedia.getPaletteBackground());
                collapsingToolbarLayout.setContentScrimColor(mainMedia.getPaletteBackground());
            }

            private boolean hasPaletteBackground() {
                return mainMedia.getPaletteBackground() != 0;
            }

            private void setImage(com.bumptech.glide.load.resource.drawable.GlideDrawable bitmapDrawable) {
                photoImage.setImageDrawable(bitmapDrawable.getCurrent());
            }

            private void applyPalette(com.bumptech.glide.load.resource.drawable.GlideDrawable bitmapDrawable) {
                // Only a bitmap-backed drawable yields a Bitmap for Palette. Any other drawable
                // leaves the colors unchanged.
                if (!(bitmapDrawable.getCurrent() instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable)) {
                    return;
                }
                final android.support.v7.graphics.Palette palette = android.support.v7.graphics.Palette
                        .from(((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) bitmapDrawable.getCurrent()).getBitmap()).generate();

                // Defaults to a dark background with light text. The vibrant swatch is preferred,
                // then the muted one; with neither, the defaults are stored.
                int vibrantColor = activity.getResources().getColor(R.color.background_dark);
                int vibrantTextColor = activity.getResources().getColor(R.color.text_light);

                android.support.v7.graphics.Palette.Swatch swatch = palette.getVibrantSwatch();
                if (swatch != null) {
                    vibrantColor = swatch.getRgb();
                    vibrantTextColor = swatch.getTitleTextColor();

                } else {
                    swatch = palette.getMutedSwatch();
                    if (swatch != null) {
                        vibrantColor = swatch.getRgb();
                        vibrantTextColor = swatch.getTitleTextColor();
                    }
                }

                // The colors are written to the content store and also set on this Media object,
                // so hasPaletteBackground is true afterwards.
                contentStore.updateMediaPalette(mainMedia.getMediaGuid(), vibrantColor, vibrantTextColor);
                mainMedia.setPaletteBackground(vibrantColor);
            }
        };
    }

    /**
     * Sums the time, distance and steps of the tracks and shows them in the trip statistics, along with the person
     * who shared the trip.
     *
     * @param trackList A list of path recording objects.
     */
    private void showTripStats(List<Track> trackList) {
        // Totals are summed over all tracks of the trip. Time and steps are longs; distance is a
        // double.
        long totalTime = 0;
        double totalDistance = 0;
        long totalSteps = 0;
        for (Track track : trackList) {
            totalDistance += track.getTripStatistics().getTotalDistance();
            totalTime += track.getTripStatistics().getTotalTime();
            totalSteps += track.getStepCount();
        }
        // Distance is scaled from meters to kilometers and then to miles. For example, 12,500
        // gives 12.5 km, which is about 7.77 mi.
        final double totalKilometers = totalDistance * 0.001;
        final double totalMiles = 0.621371192 * totalKilometers;

        // A missing units setting reads as false, so miles are shown by default.
        final boolean isMetricUnits = SettingsPrefs.getBooleanSetting(
                activity, R.string.settings_preferred_units_key, false);

        final View content = findViewById(android.R.id.content);
        // "Shared by" appears only when the trip link's type is TRAVELER and a trip has loaded.
        if (tripToPerson != null && tripToPerson.getTypeId() == ResourceType.TRAVELER.getValue()) {
            ViewUtils.showView(content.getRootView(), R.id.icon_shared_by);

            ViewUtils.setTextById(content.getRootView(), R.id.shared_by,
                    FormatUtils.formatPersonName(tripToPerson.person, false, false));
        }

        ViewUtils.setTextById(content.getRootView(), R.id.total_time,
                DateTimeUtils.formatDuration(totalTime, false));
        ViewUtils.setTextById(content.getRootView(), R.id.total_distance, isMetricUnits ?
                activity.getString(R.string.content_value_unit_kilometer, totalKilometers) :
                activity.getString(R.string.content_value_unit_mile, totalMiles));
        ViewUtils.setTextById(content.getRootView(), R.id.total_steps,
                activity.getString(R.string.content_value_steps, totalSteps));
    }

    /**
     * Starts the loader for the trip.
     */
    private void initTripLoader() {
        // Loader IDs 8 (trip), 1 (tracks) and 14 (media) must differ within this activity's loader
        // manager.
        getSupportLoaderManager().initLoader(8, null, tripLoaderCallbacks);
    }

    /**
     * Registers an intent filter that looks for a broadcast intent that is relevant to listening for when a recording
     * has started. Once it receives a message, it then creates a new instance of PathActivity and adds the current
     * track ID as an extra to the activity intent.
     */
    private void registerRecordReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("edu.evralix.android.apps.traveler.RECORD_PATH_STARTED");

        trackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The control action travels in extra ACTION; the intent action is always RECORD_PATH_STARTED.
                final String action = intent.getStringExtra("edu.evralix.android.apps.traveler.extra.ACTION");
                // A missing track ID arrives as -1, and PathActivity is opened with that value.
                final long trackId = intent.getLongExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", -1L);
                // The paused flag changes only when an action extra is present. Any action other
                // than the pause action marks the path as not paused.
                if (action != null) {
                    recordingPaused = action.equals("edu.evralix.android.apps.traveler.PAUSE_CURRENT_TRACK");
                }

                final Intent pathIntent = TravelerIntents.createActivityIntent(activity, PathActivity.class);
                pathIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", trackId);
                activity.startActivity(pathIntent);
            }
        };
        // Registered on the application context, so onDestroy must unregister it there.
        getApplicationContext().registerReceiver(trackReceiver, intentFilter);
    }

    /**
     * Reopens any dialogs that were open when the state was cleared due to orientation change or fragment destruction.
     *
     * @param savedInstanceState A Bundle containing the state of the Trip Activity screen.
     */
    private void restoreDialogState(Bundle savedInstanceState) {
        // Each flag that was true reopens its dialog, and that dialog sets its flag again when
        // shown.
        if (savedInstanceState != null) {
            cameraImportShown = savedInstanceState.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_CAMERA_IMPORT");
            pathNameShown = savedInstanceState.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_PATH_NAME");
            if (cameraImportShown) {
                showCameraImportDialog();
            }
            if (pathNameShown) {
                showPathNameDialog();
            }
        }
    }

    /**
     * Sets up the split toolbar used on phones and small tablets, with the media and recording actions.
     */
    private void setupSplitToolbar() {
        // Looked up on every call. In preview mode the bar is hidden and no recording items are
        // stored.
        splitToolbar = (Toolbar) findViewById(R.id.split_toolbar);
        if (previewMode) {
            splitToolbar.setVisibility(View.GONE);
            return;
        }

        if (splitToolbar == null) {
            return;
        }
        // Zero insets let the menu items use the full width of the bar.
        splitToolbar.setContentInsetsAbsolute(0, 0);

        MenuHelper.inflateMenu(getMenuInflater(), splitToolbar.getMenu(), true, R.menu.trip_split);
        splitToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // With runtime permissions the request is made first; otherwise the action runs directly
                switch (item.getItemId()) {
                    case R.id.menu_add_media_audio:
                        if (SystemUtils.isSdkAtLeast23()) {
                            requestMicrophoneAction();
                        } else {
                            onMicrophoneGranted();
                        }
                        break;

                    case R.id.menu_add_media_note:
                        if (SystemUtils.isSdkAtLeast23()) {
                            requestRecordingAction(item.getItemId());
                        } else {
                            onMediaItemSelected(item.getItemId());
                        }
                        break;

                    case R.id.menu_add_media_marker:
                        if (SystemUtils.isSdkAtLeast23()) {
                            requestLocationAction(item.getItemId());
                        } else {
                            onMediaItemSelected(item.getItemId());
                        }
                        break;

                    case R.id.menu_add_media_photo:
                        if (SystemUtils.isSdkAtLeast23()) {
                            requestCameraAction(item.getItemId());
                        } else {
                            onCameraItemSelected(item.getItemId());
                        }
                        break;

                    case R.id.menu_add_media_video:
                        if (SystemUtils.isSdkAtLeast23()) {
                            requestCameraAction(item.getItemId());
                        } else {
                            onCameraItemSelected(item.getItemId());
                        }
                        break;

                    case R.id.menu_add_photo_camera:
                        if (SystemUtils.isSdkAtLeast23()) {
                            requestCameraAction(item.getItemId());
                        } else {
                            onCameraItemSelected(item.getItemId());
                        }
                        break;

                    case R.id.menu_add_media_sketch:
                        if (SystemUtils.isSdkAtLeast23()) {
                            requestRecordingAction(item.getItemId());
                        } else {
                            onSketchGranted();
                        }
                        break;

                    // The parent of the add-media submenu takes no action of its own but still
                    // consumes the click.
                    case R.id.menu_add_media:
                        break;

                    case R.id.menu_pause_path:
                        if (SystemUtils.isSdkAtLeast23()) {
                            requestLocationAction(item.getItemId());
                        } else {
                            onLocationItemSelected(item.getItemId());
                        }
                        break;

                    case R.id.menu_record_path:
                        if (SystemUtils.isSdkAtLeast23()) {
                            requestRecordingAction(item.getItemId());
                        } else {
                            onLocationItemSelected(item.getItemId());
                        }
                        break;

                    case R.id.menu_stop_recording:
                        if (SystemUtils.isSdkAtLeast23()) {
                            requestLocationAction(item.getItemId());
                        } else {
                            onLocationItemSelected(item.getItemId());
                        }
                        break;

                    default:
                        // IDs not listed here go to the main options handler, which returns its
                        // own result.
                        return onOptionsItemSelected(item);
                }
                return true;
            }
        });

        final Menu menu = splitToolbar.getMenu();
        recordMenuItem = menu.findItem(R.id.menu_record_path);
        pauseMenuItem = menu.findItem(R.id.menu_pause_path);
        stopMenuItem = menu.findItem(R.id.menu_stop_recording);

        // Sets the initial visibility from state that the preference listener has already seeded.
        updateRecordingMenu(recordingPathId != -1L);

        // Sketch is shown and enabled only when the setting equals 1. The default of -1 keeps it
        // hidden.
        int hasSPen = SettingsPrefs.getIntSetting(activity, R.string.s_pen_supported_device_key, -1);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.menu_add_media) {
                final Menu mediaMenu = menu.getItem(i).getSubMenu();
                if (mediaMenu != null) {
                    for (int j = 0; j < mediaMenu.size(); j++) {
                        if (mediaMenu.getItem(j).getItemId() == R.id.menu_add_media_sketch) {
                            mediaMenu.getItem(j).setVisible(hasSPen == 1);
                            mediaMenu.getItem(j).setEnabled(hasSPen == 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a pager adapter, adds the tabs from Paths and Media fragments, and loads the appropriate font.
     */
    private void setupViewPager() {
        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        if (viewPager == null || tabLayout == null) {
            return;
        }

        // Only two tabs exist, so any stored index above 1 falls back to 0.
        int selectedTab = SettingsPrefs.getIntSetting(activity, R.string.trip_selected_tab_key, 0);
        if (selectedTab > 1) {
            selectedTab = 0;
        }

        viewPager.setAdapter(new TripPagerAdapter(getSupportFragmentManager()));
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.setCurrentItem(selectedTab, true);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSmoothScrollingEnabled(true);
        tabLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_dark));
        // Each selected or reselected tab index is saved, so the next visit opens on the same tab.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                SettingsPrefs.setIntSetting(activity, R.string.trip_selected_tab_key, tab.getPosition());
                viewPager.setCurrentItem(tab.getPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                SettingsPrefs.setIntSetting(activity, R.string.trip_selected_tab_key, tab.getPosition());
            }
        });

        // Selects the saved tab explicitly as well, so the tab strip matches the pager's page.
        final TabLayout.Tab parentTab = tabLayout.getTabAt(selectedTab);
        if (parentTab != null) {
            parentTab.select();
        }

        // Requests the downloadable font; if the request fails, the font bundled with the app is
        // applied instead.
        requestFont("Montserrat", 400, new android.support.v4.provider.FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                ViewUtils.setTabTypeface(tabLayout, typeface);
            }

            @Override
            public void onTypefaceRequestFailed(int i) {
                final Typeface typeface = android.support.v4.content.res.ResourcesCompat.getFont(activity, R.font.local_montserrat);
                ViewUtils.setTabTypeface(tabLayout, typeface);
            }
        });
    }

    /**
     * Displays the CameraImport dialog and sets appropriate text and button actions based on the instance state.
     */
    private void showCameraImportDialog() {
        final String cameraImportString = SettingsPrefs.getStringSetting(
                activity, R.string.settings_camera_import_key, "0");

        int selectedIndex = 0;
        // The setting holds either a digit string or one of the names PATH and TRIP. For example,
        // "PATH" maps to 1, "TRIP" to 2, and any other name to 0.
        if (TextUtils.isDigitsOnly(cameraImportString)) {
            selectedIndex = Integer.valueOf(cameraImportString);
        } else {
            switch (cameraImportString) {
                case "PATH":
                    selectedIndex = 1;
                    break;

                case "TRIP":
                    selectedIndex = 2;
                    break;
            }
        }
        cameraImportChoice = selectedIndex;

        final String[] defaultOptions = activity.getResources().getStringArray(R.array.settings_camera_options);

        cameraImportDialog = new MaterialDialog.Builder(this)
                .title(R.string.dialog_camera_import)
                .typeface(typeface, typeface)
                .items(defaultOptions)
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        cameraImportChoice = which;
                        return true;
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        SettingsPrefs.setStringSetting(
                                activity, R.string.settings_camera_import_key, Integer.toString(cameraImportChoice));
                    }
                })
                .positiveText(R.string.dialog_ok)
                .negativeText(R.string.dialog_cancel)
                .build();
        cameraImportDialog.setCanceledOnTouchOutside(true);
        // Every close, whether by a button, touching outside or onDestroy, clears the shown flag.
        cameraImportDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cameraImportShown = false;
            }
        });
        cameraImportDialog.show();
        cameraImportShown = true;
    }

    /**
     * Displays the message for joining a trip, with the title of the trip inserted into the message.
     */
    private void showJoinTripDialog() {
        final MaterialDialog.SingleButtonCallback onClickListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
            }
        };

        // The message for JOIN_TRIP or JOIN_TRIP_EXISTING is formatted with the trip title from
        // "pref_title". OK only closes the dialog.
        DialogHelper.showDialog(this, -1,
                (startAction.equals(Action.JOIN_TRIP))?
                        R.string.dialog_join_trip_message :
                        R.string.dialog_join_trip_existing_message,
                R.string.dialog_ok, -1, false, onClickListener, null,
                new Object[] { PreferenceUtils.getStringPreference(activity, "pref_title", "") }).show();
    }

    /**
     * Shows a dialog where the user enters the name of the new path and picks a recording option before the
     * recording starts.
     */
    private void showPathNameDialog() {
        pathNameDialog =
                DialogHelper.showDialog(
                        this,
                        R.string.content_record_new_path, -1,
                        R.layout.dialog_path_name, R.string.dialog_ok, R.string.dialog_cancel, -1,
                        false, false, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // The entered name is saved before recording starts. Option 1 stores
                        // priority 102 and interval -1; any other option stores 100 and 0.
                        SettingsPrefs.setStringSetting(activity, R.string.recording_path_name_key,
                                pathNameEdit.getText().toString());

                        if (pathPriorityChoice != 1) {
                            SettingsPrefs.setIntSetting(activity, R.string.recording_path_priority_key, 100);
                            SettingsPrefs.setStringSetting(activity,
                                    R.string.settings_recording_time_interval_key, Integer.toString(0));
                        } else {
                            SettingsPrefs.setIntSetting(activity, R.string.recording_path_priority_key, 102);
                            SettingsPrefs.setStringSetting(activity,
                                    R.string.settings_recording_time_interval_key, Integer.toString(-1));
                        }

                        // Runs after the settings are written, so a start that happens right away
                        // already sees the chosen name and options.
                        startRecordingNow();
                        // pathNameShown is cleared on both buttons. The negative button also
                        // puts the recording menu back to the idle state.
                        pathNameShown = false;
                    }
                }, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        updateRecordingMenu(false);
                        pathNameShown = false;
                    }
                }, null, new Object[0]);

        // Without a custom view, the options list and name field are not set up.
        if (pathNameDialog.getCustomView() != null) {
            final List<Item> options = PathUtils.getAccuracyOptions(activity);
            final PathOptionAdapter optionAdapter = new PathOptionAdapter(activity, options);
            // Each time the dialog opens, the first option is preselected and the stored choice is
            // reset to match.
            optionAdapter.setSelectedPosition(0);
            pathPriorityChoice = 0;

            ViewUtils.setTextById(pathNameDialog.getCustomView(), R.id.path_header,
                    activity.getString(R.string.content_path_name_hint_now));
            pathNameEdit = (EditText) pathNameDialog.getCustomView().findViewById(R.id.edit_path_name);
            ViewUtils.setEditText(pathNameEdit, "");

            ViewUtils.setTextById(pathNameDialog.getCustomView(), R.id.path_settings_header,
                    activity.getString(R.string.dialog_path_recording_options));

            final ListView optionsList = (ListView) pathNameDialog.getCustomView().findViewById(R.id.options_list);
            optionsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            optionsList.setAdapter(optionAdapter);
            optionAdapter.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    optionAdapter.setSelectedPosition(position);
                    optionAdapter.notifyDataSetChanged();

                    // Keeps the clicked position for the positive button to map to a priority.
                    pathPriorityChoice = position;
                }
            });
        }
        pathNameDialog.show();
        pathNameShown = true;
    }

    /**
     * Asks the user to confirm stopping the recording. Once confirmed, the recording is stopped.
     */
    private void confirmStopRecording() {
        DialogHelper.showDialog(this, -1,
                R.string.dialog_confirm_stop_recording, R.string.dialog_ok, R.string.dialog_cancel, false,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // Stopping clears the paused flag and shows the idle menu before asking
                        // the service to stop.
                        recordingPaused = false;
                        updateRecordingMenu(false);
                        TrackingUtil.stopRecording(activity, recordingService, true);
                    }
                }, null, new Object[0]).show();
    }

    /**
     * Connects to the recording service and starts the new path.
     */
    private void startRecordingNow() {
        // The pending flag is set first so the task will act. Running it right away starts the
        // path if the service is already bound; otherwise the task returns and the flag stays set
        // for the later run through recordingService.
        recordStartPending = true;
        recordingService.connect();
        startNewPathTask.run();
    }

    /**
     * Shows the record, pause and stop menu items that fit the current recording state.
     */
    private void updateRecordingMenu(boolean isRecording) {
        // Not recording shows only record. Recording and paused shows record and stop. Actively
        // recording shows pause and stop.
        final boolean isActivelyRecording = isRecording && !recordingPaused;

        if (recordMenuItem != null) {
            recordMenuItem.setVisible(!isActivelyRecording);
        }
        if (pauseMenuItem != null) {
            pauseMenuItem.setVisible(isActivelyRecording);
        }
        if (stopMenuItem != null) {
            stopMenuItem.setVisible(isRecording);
        }
    }

    @Override
    public void onEditRequested(long trackId) {
    }

    /**
     * Manages views for paths and media in the TripActivity.
     */
    private class TripPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        /**
         * Two fixed pages: paths at 0 and media at 1. previewMode chooses the preview or editable
         * fragment for each.
         */
        TripPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 get an empty title.
            switch (position) {
                case 0:
                    return activity.getString(R.string.title_paths);
                case 1:
                    return activity.getString(R.string.title_media);
            }
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return previewMode? new PreviewPathListFragment() : new PathListFragment();
                case 1:
                    return previewMode? new PreviewMediaListFragment() : new MediaListFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            // Matches the clamp in setupViewPager, which resets stored tab indexes above 1 to 0.
            return 2;
        }
    }
}
