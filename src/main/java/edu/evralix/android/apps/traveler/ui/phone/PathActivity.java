/*
 * Shows one recorded path: a map fragment, the path's details and its start and end weather, plus
 * menus for recording and adding media. The track id arrives in the intent as requestedTrackId.
 * The track loader fills currentTrack and the details, then starts the weather loader, which needs
 * the track's guid. Recording state is copied from settings into trackId and recordingPaused by a
 * preference listener, and updateRecordingState turns those values into menu visibility and title
 * text. A content observer on the weather content uri reloads the weather when those rows change.
 */
package edu.evralix.android.apps.traveler.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.DataManager;
import edu.evralix.android.apps.traveler.content.contract.TrackWeatherColumns;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TrackWeatherLoaders;
import edu.evralix.android.apps.traveler.objects.Item;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackWeather;
import edu.evralix.android.apps.traveler.services.ITrackRecordingService;
import edu.evralix.android.apps.traveler.services.TrackingService;
import edu.evralix.android.apps.traveler.ui.MediaActivity;
import edu.evralix.android.apps.traveler.ui.base.BasePermissionActivity;
import edu.evralix.android.apps.traveler.ui.dialog.MarkerEditDialog;
import edu.evralix.android.apps.traveler.ui.fragment.MapPathFragment;
import edu.evralix.android.apps.traveler.ui.view.MenuHelper;
import edu.evralix.android.apps.traveler.util.AppConstants;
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
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.WeatherUtils;
import edu.evralix.android.apps.traveler.util.adapters.PathOptionAdapter;

import java.io.File;
import java.util.List;

/**
 * Show the path view with the bottom sheet view to view/add media
 */
public class PathActivity extends BasePermissionActivity implements MapPathFragment.PathLayerListener {
    /**
     * Id of the track this screen shows, set by readTrackId from the intent extra and -1 when that
     * extra is missing. It is compared with trackId to decide whether the shown path is the one
     * being recorded.
     */
    private long requestedTrackId = 0;
    /**
     * Row chosen in the path name dialog's recording options list. It is reset to 0 each time that
     * dialog is built and read by the dialog's OK callback.
     */
    private int selectedRecordingOption = 0;
    /**
     * Row currently chosen in the camera import dialog. It is written back as a digit string when
     * OK is pressed.
     */
    private int cameraImportOption = 0;
    /**
     * Mirrors the recording paused setting. updateRecordingState combines it with its argument, so
     * a paused path shows the record item again while stop stays visible.
     */
    private boolean recordingPaused = false;
    private MenuItem recordMenuItem;
    private MenuItem stopMenuItem;
    private MenuItem pauseMenuItem;
    /**
     * Id of the path being recorded, copied from the recording path id setting. A value of -1
     * there means nothing is recording, and onLocationItemSelected and setupSplitToolbar test for
     * it that way.
     */
    private long trackId;
    private boolean mapNeedsRefresh = false;
    private Toolbar splitToolbar;
    private TrackingService recordingService;
    private Track currentTrack;
    private MaterialDialog cameraImportDialog;
    /**
     * Both dialog flags are saved in onSaveInstanceState, so restoreDialogState can reopen the
     * dialogs after the activity is recreated. The dismiss listener or the button callbacks clear
     * them again.
     */
    private boolean cameraImportDialogShown = false;
    private boolean pathNameDialogShown = false;
    private MaterialDialog pathNameDialog;
    private EditText pathNameEdit;
    private DataManager dataManager;
    /**
     * Last non-empty list from the weather loader. Index 0 is the start weather, and index 1, when
     * present, is the end weather.
     */
    private List<TrackWeather> weatherList;
    /**
     * Set by startRecordingPath and cleared only after both startRecording and getTrackId return.
     * Runs of startNewPathTask do nothing while it is false.
     */
    private boolean startPending = false;
    /**
     * The same runnable is handed to the TrackingService in onCreate and also run directly by
     * startRecordingPath. A run returns early when nothing is pending or the service interface is
     * still null, which leaves startPending set for a later run.
     */
    private final Runnable startNewPathTask = new Runnable() {
        @Override
        public void run() {
            if (!startPending) {
                return;
            }

            ITrackRecordingService recordingInterface = recordingService.getRecordingService();
            if (recordingInterface == null) {
                return;
            }

            try {
                recordingInterface.startRecording();
                trackId = recordingInterface.getTrackId();
                // Clearing the flag here makes any later run of this task return at once until a
                // new start is requested.
                startPending = false;

                // Add the track id to the intent
                Intent intent = TravelerIntents.createActivityIntent(activity, PathActivity.class);
                intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", trackId);
                // Opening PathActivity with the new id switches the screen to the path just
                // started. When the intent reaches the existing instance, onNewIntent reloads the
                // map and track.
                activity.startActivity(intent);
                Toast.makeText(activity, R.string.toast_recording_new_path, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any failure, including one thrown by startRecording itself, shows the error
                // toast and leaves startPending set.
                Toast.makeText(activity, R.string.toast_recording_new_path_error, Toast.LENGTH_LONG).show();
            }

        }
    };
    /**
     * Opens the start weather dialog for entry 0. populateWeather attaches this listener to the
     * start view only after a non-empty list has loaded.
     */
    private View.OnClickListener weatherStartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (weatherList == null || weatherList.isEmpty()) {
                return;
            }

            // Get first weather object
            TrackWeather startWeather = weatherList.get(0);
            MaterialDialog dialog = WeatherUtils.createWeatherDialog(activity, true, startWeather, currentTrack.getTrackName());
            dialog.show();
        }
    };
    /**
     * With a single entry, the end dialog falls back to entry 0. populateWeather attaches this
     * listener only when the list has at least two entries.
     */
    private View.OnClickListener weatherEndClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (weatherList == null || weatherList.isEmpty()) {
                return;
            }

            // Get second weather object
            TrackWeather endWeather = (weatherList.size() > 1) ? weatherList.get(1) : weatherList.get(0);
            MaterialDialog dialog = WeatherUtils.createWeatherDialog(activity, false, endWeather, currentTrack.getTrackName());
            dialog.show();
        }
    };

    // Preference changes
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (sharedPreferences, key) -> {
        // Track
        if (key == null || key.equals(SettingsPrefs.getStringResource(activity, R.string.recording_path_id_key))) {
            trackId = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);
        }

        // Recording paused
        if (key == null || key.equals(SettingsPrefs.getStringResource(activity, R.string.recording_path_paused_key))) {
            // The paused flag defaults to true when the setting has never been written.
            recordingPaused = SettingsPrefs.getBooleanSetting(activity, R.string.recording_path_paused_key, true);
        }

        // onCreate calls this listener once with a null key to load both values, and that call
        // skips the menu update, which setupSplitToolbar does later. Any real change, even to an
        // unrelated key, refreshes the menu and title.
        if (key != null) {
            // The shown path counts as recording only when its id equals the recording id and is
            // positive. For example, requestedTrackId 7 with trackId 7 gives true, while -1 with
            // -1 gives false.
            boolean recording = requestedTrackId == trackId && requestedTrackId > 0;
            updateRecordingState(recording);
        }

    };
    /**
     * Restarts the weather loader on each change under the weather content uri.
     * registerTrackObserver creates and registers it once, and onDestroy unregisters it.
     */
    private ContentObserver trackObserver;
    /**
     * Track loader callbacks under loader id 1. The loader reads requestedTrackId when it is
     * created, so onNewIntent restarts id 1 to pick up a new id.
     */
    private LoaderManager.LoaderCallbacks<Track> trackLoaderCallbacks = new LoaderManager.LoaderCallbacks<Track>() {
        @Override
        public Loader<Track> onCreateLoader(int id, Bundle args) {
            return new TrackLoaders.TrackByIdLoader(activity, contentStore, login.getUserGuid(), requestedTrackId);
        }

        @Override
        public void onLoadFinished(Loader<Track> loader, Track track) {
            // currentTrack is replaced even by a null result, so later reads see the latest load.
            // On null, nothing else is shown.
            currentTrack = track;

            if (track == null) {
                return;
            }

            // The details are filled first, and the weather loader is started only after that
            // because it needs currentTrack's guid. initLoader reuses an existing loader with id
            // 21 rather than building a new one.
            populateTrackDetails(track);

            // Posting queues this title change behind the runnable that setupToolbar posted, which
            // is the one that assigns titleView.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    toolbar.setTitle("");
                    titleView.setText(track.getTrackName());
                }
            });

            // Load weather
            getSupportLoaderManager().initLoader(21, null, weatherLoaderCallbacks);
        }

        @Override
        public void onLoaderReset(Loader<Track> loader) {
        }
    };
    /**
     * Weather loader callbacks under id 21, keyed by currentTrack's guid, so the loader can only
     * be created once a track has loaded. onNewIntent destroys id 21, so the next track load
     * builds it for the new guid.
     */
    private LoaderManager.LoaderCallbacks<List<TrackWeather>> weatherLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<TrackWeather>>() {
        @Override
        public Loader<List<TrackWeather>> onCreateLoader(int id, Bundle args) {
            return new TrackWeatherLoaders.TrackWeatherListLoader(activity, contentStore, currentTrack.getTrackGuid());
        }

        @Override
        public void onLoadFinished(Loader<List<TrackWeather>> loader, List<TrackWeather> data) {
            // A null or empty result keeps the previous weatherList and leaves the weather views
            // unchanged.
            if (data != null && !data.isEmpty()) {
                weatherList = data;
                populateWeather(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<TrackWeather>> loader) {
        }
    };


    /**
     * The steps run in this order because readTrackId must set requestedTrackId before the map
     * fragment and track loader read it. The preference listener must fill trackId and
     * recordingPaused before setupSplitToolbar sets the record, pause and stop items from them.
     * The service must exist before any toolbar handler uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the view
        setContentView(R.layout.activity_path);

        // Read the intent
        readTrackId(getIntent());

        // Register the preference changes
        SharedPreferences preferences = getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        // Calling the listener with a null key loads both recording values now instead of waiting
        // for the first change.
        preferenceListener.onSharedPreferenceChanged(preferences, null);

        // Init the service
        recordingService = new TrackingService(activity, startNewPathTask);

        // Init the data manager
        dataManager = DataManager.getInstance(activity);

        // Set the toolbar
        setupToolbar();

        // Set the split toolbar
        setupSplitToolbar();

        // Attach the map view
        initMapFragment(savedInstanceState);

        // Restore the dialog
        restoreDialogState(savedInstanceState);

        // Read from loaders
        initTrackLoader();

        // Register the observer
        registerTrackObserver();

    }

    /**
     * Undoes what onCreate set up: the service connection, the preference listener and the weather
     * observer. It also dismisses any open dialog so its window is not left attached to a finished
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        recordingService.disconnect();

        getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(preferenceListener);

        if (trackObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(trackObserver);
            trackObserver = null;
        }

        if (cameraImportDialog != null && cameraImportDialog.isShowing()) {
            cameraImportDialog.dismiss();
        }

        if (pathNameDialog != null && pathNameDialog.isShowing()) {
            pathNameDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        activity = this;
        // DataManager is told which track this screen shows every time the activity comes forward.
        dataManager.setTrackId(requestedTrackId);

        // Check the recording service
        TrackingUtil.bindService(activity, recordingService);

        // Update the recording state
        boolean recording = (requestedTrackId == trackId) && requestedTrackId > 0;
        // Uses the same test as the preference listener, so the menu matches the settings after
        // returning from another screen.
        updateRecordingState(recording);

        // Refresh the map
        if (mapNeedsRefresh) {
            mapNeedsRefresh = false;
            MapPathFragment mapPathFragment = (MapPathFragment) getSupportFragmentManager().findFragmentById(R.id.map_path_placeholder);
            if (mapPathFragment != null) {
                mapPathFragment.refreshTrackData();
            }
        }

    }

    /**
     * Binds the recording service and starts the data manager. onStop undoes both, and onResume
     * binds once more.
     */
    @Override
    protected void onStart() {
        super.onStart();
        TrackingUtil.bindService(activity, recordingService);
        dataManager.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        recordingService.disconnect();
        dataManager.stop();
    }

    /**
     * Only the two dialog flags are saved. restoreDialogState reads them back in onCreate and
     * reshows the matching dialogs.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_CAMERA_IMPORT", cameraImportDialogShown);
        outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_PATH_NAME", pathNameDialogShown);
        super.onSaveInstanceState(outState);
    }

    /**
     * Switches this instance to the track in the new intent. setIntent makes getIntent return it,
     * and the map fragment is replaced for the new id. The weather loader is destroyed so it is
     * rebuilt for the new guid, and the track loader is restarted so it re-reads requestedTrackId.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // Re-read the intent
        readTrackId(intent);

        // Reload the map and the track for the new id
        initMapFragment(null);
        getSupportLoaderManager().destroyLoader(21);
        getSupportLoaderManager().restartLoader(1, null, trackLoaderCallbacks);
    }

    @Override
    public void onBackPressed() {
        // Clear the selected track id when no path is being recorded
        long newRecordingID = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);
        // A recording id of -1 means nothing is recording. Only then is the stored "pref_track_id"
        // cleared, before the normal back handling runs.
        boolean recording = newRecordingID != -1L;

        if (!recording) {
            PreferenceUtils.setLongPreference(activity, "pref_track_id", -1L);
        }

        // Go up to the previous activity
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.path, menu);

        // When the layout has no split toolbar, the media items are added to the main options menu
        // so they stay reachable.
        if (splitToolbar == null) {
            // Just load the media menu items
            MenuHelper.inflateMenu(getMenuInflater(), menu, false, R.menu.trip_split);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        int itemId = item.getItemId();

        MapPathFragment mapPathFragment = (MapPathFragment) getSupportFragmentManager().findFragmentById(R.id.map_path_placeholder);

        switch (itemId) {
            case R.id.menu_camera_import:
                showCameraImportDialog();
                retValue = true;
                break;

            case R.id.menu_layers:
                // Update the map
                if (mapPathFragment != null) {
                    // The layer preference is stored as a long and narrowed to int. It is -1 when
                    // it has never been set.
                    int markerMetaId = (int) PreferenceUtils.getLongPreference(activity, "pref_google_map_layer", -1L);
                    mapPathFragment.showMapLayerOptions(markerMetaId);
                }
                retValue = true;
                break;

            case R.id.menu_current_location:
                // From API 23, requestLocationAction in the base class handles the runtime
                // permission. Older versions grant permissions at install time, so
                // onCurrentLocationGranted is called directly.
                if (SystemUtils.isSdkAtLeast23()) {
                    requestLocationAction(R.id.menu_current_location);
                } else {
                    onCurrentLocationGranted();
                }
                retValue = true;
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    /**
     * Opens MediaActivity for the tapped map item. It passes the media guid, list position, type
     * id, this screen as the source, and the displayed track id.
     */
    @Override
    public void onPathLayerSelected(String mediaGuid, long typeId, int position) {
        Intent intent = TravelerIntents.createActivityIntent(activity, MediaActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOAD_MEDIA);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", position);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", typeId);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", AppConstants.ScreenId.PathActivity);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", requestedTrackId);
        activity.startActivity(intent);
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public NestedScrollView getBottomSheet() {
        // The bottom sheet is looked up on each call rather than cached.
        return findViewById(R.id.bottom_sheet_container);
    }

    @Override
    protected void onMicrophoneGranted() {
        // Start the audio recorder
        TravelerIntents.startNewAudioActivity(activity, AppConstants.ScreenId.PathActivity, AppConstants.Action.NEW_MEDIA);
    }

    @Override
    protected void onCameraItemSelected(int itemId) {
        // Only these three camera item ids are handled, and any other id does nothing. The gallery
        // photo and quick camera items both open the add photo screen and differ only in the
        // action passed.
        switch (itemId) {
            case R.id.menu_add_media_photo:
                TravelerIntents.startAddPhotoActivity(activity, AppConstants.ScreenId.PathActivity, AppConstants.Action.NEW_MEDIA);
                break;

            case R.id.menu_add_media_video:
                TravelerIntents.startAddVideoActivity(activity, AppConstants.ScreenId.PathActivity, AppConstants.Action.NEW_MEDIA);
                break;

            case R.id.menu_add_photo_camera:
                TravelerIntents.startAddPhotoActivity(activity, AppConstants.ScreenId.PathActivity, AppConstants.Action.MEDIA_QUICK_CAMERA);
                break;
        }
    }

    @Override
    protected void onCurrentLocationGranted() {
        MapPathFragment mapPathFragment = (MapPathFragment) getSupportFragmentManager().findFragmentById(R.id.map_path_placeholder);
        if (mapPathFragment != null) {
            mapPathFragment.requestCurrentLocation();
        }
    }

    @Override
    protected void onMediaItemSelected(int itemId) {
        switch (itemId) {
            case R.id.menu_add_media_marker:
                // The marker is tied to the id in the recording path setting, which is -1 when
                // nothing is recording.
                long recordingId = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);
                new MarkerEditDialog().showMarkerEditor(activity, R.string.dialog_add_marker, null, recordingId, AppConstants.Action.NEW_MEDIA);
                break;
            case R.id.menu_add_media_note:
                TravelerIntents.startNewNoteActivity(activity, AppConstants.ScreenId.PathActivity, AppConstants.Action.NEW_MEDIA);
                break;

        }
    }

    @Override
    protected void onLocationItemSelected(int itemId) {

        // trackId stays set while a recording exists, paused or not, so record resumes it instead
        // of asking for a new path name.
        boolean recording = trackId != -1L;

        switch (itemId) {
            case R.id.menu_record_path:
                recordingPaused = false; // reset the flag
                // The menu switches to the recording state before the path name dialog appears.
                // Cancelling that dialog calls updateRecordingState(false) to switch it back.
                updateRecordingState(true);

                if (recording) {
                    TrackingUtil.startOrResume(activity.getApplicationContext(), recordingService);
                } else {
                    showPathNameDialog();
                }

                break;

            case R.id.menu_pause_path:
                // The flag is set first so that updateRecordingState(true) shows record and stop
                // and hides pause.
                recordingPaused = true;
                updateRecordingState(true);
                TrackingUtil.pauseRecording(activity.getApplicationContext(), recordingService);
                break;

            case R.id.menu_stop_recording:
                // Stop is only confirmed here. The confirm dialog's OK callback does the actual
                // stopping.
                confirmStopRecording();
                break;
        }
    }

    @Override
    protected void onSketchGranted() {
        // Start the sketch activity
        TravelerIntents.startNewSketchActivity(activity, AppConstants.ScreenId.PathActivity, AppConstants.Action.NEW_MEDIA);
    }

    @Override
    protected void setupToolbar() {
        // View toolbar
        toolbar = getToolbar();
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
        toolbar.setNavigationIcon(R.drawable.ic_action_up);
        // The up button finishes the activity directly, so onBackPressed and its track id clearing
        // do not run for it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // titleView is assigned inside this posted runnable and is later used by
        // updateRecordingState and by the track loader's posted title update. updateRecordingState
        // skips the title while titleView is null.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle("");
                titleView = toolbar.findViewById(R.id.toolbar_title);
                titleView.setTextColor(ContextCompat.getColor(activity, R.color.text_light));
                titleView.setText(PreferenceUtils.getStringPreference(activity, "pref_title", getString(R.string.app_name)));
            }
        });
    }


    /*****************************************************************
     * Helper methods
     *****************************************************************/

    /**
     * Populate the track details.
     *
     * @param track The track object to read.
     */
    private void populateTrackDetails(Track track) {
        long newRecordingID = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);
        // Any active recording, not only this track's, makes the end date show the recording text
        // instead of the stop time.
        boolean recording = newRecordingID != -1L;

        ViewGroup container = findViewById(android.R.id.content);

        // The stored total is scaled by 0.001 and then by the miles factor. For example, 12500
        // gives tripDistance 12.5 and miles about 7.77, and both go into the format string, miles
        // first.
        double tripDistance = track.getTripStatistics().getTotalDistance() * 0.001;
        double miles = tripDistance * 0.621371192;

        // Track details
        ViewUtils.setTextById(container, R.id.path_name, track.getTrackName());

        // The start date is written only when it is positive, so an unset time leaves the view's
        // layout text in place.
        if (track.getTripStatistics().getStartTime() > 0L) {
            ViewUtils.setTextById(container, R.id.start_date, DateTimeUtils.formatDate(track.getTripStatistics().getStartTime(), "MMM d, yyyy h:mm a, z"));
        }

        if (recording) {
            ViewUtils.setTextById(container, R.id.end_date, activity.getString(R.string.content_path_record_notification));
        } else if (track.getTripStatistics().getStopTime() > 0L) {
            ViewUtils.setTextById(container, R.id.end_date, DateTimeUtils.formatDate(track.getTripStatistics().getStopTime(), "MMM d, yyyy h:mm a, z"));
        }

        // Each stat row is HTML: a gray label made by wrapWithColor, followed by the formatted
        // value.
        ViewUtils.setHtmlTextById(container, R.id.total_distance, FormatUtils.wrapWithColor(activity.getString(R.string.content_total_distance_label_alt), "#807f7b"), activity.getString(R.string.content_value_total_distance_no_label, miles, tripDistance));
        ViewUtils.setHtmlTextById(container, R.id.total_time, FormatUtils.wrapWithColor(activity.getString(R.string.content_total_time_label_alt), "#807f7b"), activity.getString(R.string.content_value_total_time_no_label, DateTimeUtils.formatElapsed(track.getTripStatistics().getTotalTime())));
        ViewUtils.setHtmlTextById(container, R.id.moving_time, FormatUtils.wrapWithColor(activity.getString(R.string.content_moving_time_label_alt), "#807f7b"), activity.getString(R.string.content_value_moving_time_no_label, DateTimeUtils.formatElapsed(track.getTripStatistics().getMovingTime())));

        // Populate path description
        if (!TextUtils.isEmpty(track.getTrackDesc())) {
            // Header and text are set only for a non-empty description. Otherwise both keep their
            // layout contents.
            ViewUtils.setTextById(container, R.id.path_desc_header, activity.getString(R.string.content_path_desc));
            ViewUtils.setTextById(container, R.id.path_desc, track.getTrackDesc());
        }
    }

    /**
     * Populate weather details
     *
     * @param weatherList The weather objects to read
     */
    private void populateWeather(List<TrackWeather> weatherList) {
        // Read the settings value
        boolean preferredUnits = SettingsPrefs.getBooleanSetting(activity, R.string.settings_preferred_units_key, false);

        // Starting weather
        TextView textView = (TextView) findViewById(R.id.start_weather);
        // The rounded temperature goes into the Celsius string when the preferred units setting is
        // true, and otherwise into the Fahrenheit string. For example, 21.6 becomes "22".
        String text = preferredUnits ? activity.getString(R.string.content_value_temperature_c, Long.toString(Math.round(weatherList.get(0).getTemperature()))) : activity.getString(R.string.content_value_temperature_f, Long.toString(Math.round(weatherList.get(0).getTemperature())));
        ViewUtils.setTextOrHide(textView, text);

        int icon = WeatherUtils.getWeatherIconResource(weatherList.get(0).getIcon(), false, weatherList.get(0).getTime(), weatherList.get(0).getCloudCover());
        Drawable iconDrawable = ContextCompat.getDrawable(activity, icon);
        if (iconDrawable != null) {
            // setCompoundDrawables needs bounds already set on the drawable, so the intrinsic size
            // is applied first. The icon is placed above the text.
            int h = iconDrawable.getIntrinsicHeight();
            iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), h);
            textView.setCompoundDrawables(null, iconDrawable, null, null);
        }
        textView.setOnClickListener(weatherStartClickListener);

        // Ending weather
        if (weatherList.size() > 1) {
            // The second entry is handled like the first, but with the end weather view and the
            // end listener.
            textView = (TextView) findViewById(R.id.end_weather);
            text = preferredUnits ? activity.getString(R.string.content_value_temperature_c, Long.toString(Math.round(weatherList.get(1).getTemperature()))) : activity.getString(R.string.content_value_temperature_f, Long.toString(Math.round(weatherList.get(1).getTemperature())));
            ViewUtils.setTextOrHide(textView, text);

            icon = WeatherUtils.getWeatherIconResource(weatherList.get(1).getIcon(), false, weatherList.get(1).getTime(), weatherList.get(1).getCloudCover());
            iconDrawable = ContextCompat.getDrawable(activity, icon);
            if (iconDrawable != null) {
                int h = iconDrawable.getIntrinsicHeight();
                iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), h);
                textView.setCompoundDrawables(null, iconDrawable, null, null);
            }
            textView.setOnClickListener(weatherEndClickListener);
        } else {
            // Get the latest location from the path's file
            File file = PathUtils.getGeoFile(currentTrack.getTrackGuid());
            // With only one entry and an existing geo file, weather is requested for the path's
            // last location. Any later change under the weather content uri makes trackObserver
            // restart the weather loader, which calls this method again with the new list.
            if (file != null && file.exists()) {
                Location location = contentStore.getLastLocation(file);
                TravelerIntents.requestWeatherForLocation(activity, currentTrack.getId(), location, false);
            }
        }
    }


    /**
     * Read the track id from the intent.
     *
     * @param intent The intent to read.
     */
    private void readTrackId(Intent intent) {
        // -1 when the intent carries no track id.
        requestedTrackId = intent.getLongExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", -1L);
    }

    /**************************************************************************
     * Private helper methods
     **************************************************************************/
    private void initTrackLoader() {
        // Start the loaders
        getSupportLoaderManager().initLoader(1, null, trackLoaderCallbacks);
    }


    /**
     * Restore the dialog state.
     *
     * @param savedInstanceState The last known state.
     */
    private void restoreDialogState(Bundle savedInstanceState) {
        // The saved state is null on a fresh start, so dialogs are only reshown after the activity
        // is recreated.
        if (savedInstanceState != null) {
            cameraImportDialogShown = savedInstanceState.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_CAMERA_IMPORT");
            pathNameDialogShown = savedInstanceState.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_PATH_NAME");

            // Each show method sets its flag back to true, and the flag stays true until that
            // dialog closes.
            if (cameraImportDialogShown) {
                showCameraImportDialog();
            }

            if (pathNameDialogShown) {
                showPathNameDialog();
            }
        }
    }

    /**
     * Setup the content observer.
     */
    private void registerTrackObserver() {
        // The null check keeps a repeat call from registering a second observer.
        if (trackObserver == null) {
            // The Handler is created on the calling thread, here the main thread, so onChange runs
            // there and can restart loaders. The observer is registered with descendants included.
            trackObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);

                    // Force refresh
                    try {
                        // Weather is reloaded only after a track has loaded, since the weather
                        // loader reads currentTrack's guid.
                        if (currentTrack != null) {
                            Logger.debug("***> Observer", selfChange + "|" + uri.toString());
                            getSupportLoaderManager().restartLoader(21, null, weatherLoaderCallbacks);
                        } else {
                            Logger.debug("***> currentTrack", "empty");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // Register the observer
            getApplicationContext().getContentResolver().registerContentObserver(TrackWeatherColumns.contentUri, true, trackObserver);
        }
    }

    /**
     * Init the map view.
     *
     * @param savedInstanceState The saved instance state
     */
    private void initMapFragment(Bundle savedInstanceState) {
        // Create the map view, if necessary
        if (savedInstanceState != null) {
            // A non-null state means the fragment manager restores the existing map fragment, so
            // no new one is added. onNewIntent passes null to force a replacement.
            return;
        }

        // Get the arguments for the map
        Intent intent = new Intent();
        // The map arguments are built as intent extras and converted by bundleFromIntent, so the
        // fragment reads the same extra keys as an intent.
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", requestedTrackId);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", AppConstants.ScreenId.PathActivity);
        Bundle args = bundleFromIntent(intent);

        MapPathFragment mapPathFragment = new MapPathFragment();
        mapPathFragment.setArguments(args);

        // replace swaps out any map fragment already in the placeholder.
        getSupportFragmentManager().beginTransaction().replace(R.id.map_path_placeholder, mapPathFragment, MapPathFragment.TAG3).commit();
    }

    /**
     * Set the split toolbar. This toolbar is used to record the path, take notes, and add media.
     */
    private void setupSplitToolbar() {
        // Get the split toolbar
        splitToolbar = findViewById(R.id.split_toolbar);
        // Layouts without a split toolbar leave the record, pause and stop fields null, which
        // updateRecordingState checks for.
        if (splitToolbar == null) {
            return;
        }

        splitToolbar.setContentInsetsAbsolute(0, 0);
        splitToolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_window));

        // Set the menu
        MenuHelper.inflateMenu(getMenuInflater(), splitToolbar.getMenu(), true, R.menu.path_split);

        // Split menu item click
        splitToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();

                // From API 23 each item goes through a base class permission request. Record, note
                // and sketch use requestRecordingAction; pause, stop and marker use
                // requestLocationAction; the photo and video items use requestCameraAction. Below
                // 23 the matching handler runs at once.
                switch (itemId) {

                    case R.id.menu_record_path:
                        if (SystemUtils.isSdkAtLeast23()) {
                            requestRecordingAction(item.getItemId());
                        } else {
                            onLocationItemSelected(item.getItemId());
                        }
                        return true;

                    case R.id.menu_pause_path:
                        if (SystemUtils.isSdkAtLeast23()) {
                            requestLocationAction(item.getItemId());
                        } else {
                            onLocationItemSelected(item.getItemId());
                        }
                        return true;

                    case R.id.menu_stop_recording:
                        if (SystemUtils.isSdkAtLeast23()) {
                            requestLocationAction(item.getItemId());
                        } else {
                            onLocationItemSelected(item.getItemId());
                        }
                        return true;

                    case R.id.menu_add_media:
                        // Don't do anything here!
                        return true;

                    case R.id.menu_add_media_audio:
                        if (SystemUtils.isSdkAtLeast23()) {
                            PathActivity.this.requestMicrophoneAction();
                        } else {
                            PathActivity.this.onMicrophoneGranted();
                        }
                        return true;

                    case R.id.menu_add_media_marker:
                        if (SystemUtils.isSdkAtLeast23()) {
                            PathActivity.this.requestLocationAction(item.getItemId());
                        } else {
                            PathActivity.this.onMediaItemSelected(item.getItemId());
                        }
                        return true;

                    case R.id.menu_add_photo_camera:
                        if (SystemUtils.isSdkAtLeast23()) {
                            PathActivity.this.requestCameraAction(item.getItemId());
                        } else {
                            PathActivity.this.onCameraItemSelected(item.getItemId());
                        }
                        return true;

                    case R.id.menu_add_media_photo:
                        if (SystemUtils.isSdkAtLeast23()) {
                            PathActivity.this.requestCameraAction(item.getItemId());
                        } else {
                            PathActivity.this.onCameraItemSelected(item.getItemId());
                        }
                        return true;

                    case R.id.menu_add_media_video:
                        if (SystemUtils.isSdkAtLeast23()) {
                            PathActivity.this.requestCameraAction(item.getItemId());
                        } else {
                            PathActivity.this.onCameraItemSelected(item.getItemId());
                        }
                        return true;

                    case R.id.menu_add_media_note:
                        if (SystemUtils.isSdkAtLeast23()) {
                            PathActivity.this.requestRecordingAction(item.getItemId());
                        } else {
                            PathActivity.this.onMediaItemSelected(item.getItemId());
                        }
                        return true;

                    case R.id.menu_add_media_sketch:
                        if (SystemUtils.isSdkAtLeast23()) {
                            PathActivity.this.requestRecordingAction(item.getItemId());
                        } else {
                            PathActivity.this.onSketchGranted();
                        }
                        return true;

                    default:
                        // Handle clicks with the default handler
                        return onOptionsItemSelected(item);
                }
            }
        });

        // Record menu items
        Menu menu = splitToolbar.getMenu();

        recordMenuItem = menu.findItem(R.id.menu_record_path);
        pauseMenuItem = menu.findItem(R.id.menu_pause_path);
        stopMenuItem = menu.findItem(R.id.menu_stop_recording);
        // Initial menu state: a recording exists when trackId is not -1.
        updateRecordingState(trackId != -1L);


        // Update the sketch option
        int penSupported = SettingsPrefs.getIntSetting(activity, R.string.s_pen_supported_device_key, -1);

        // Set the supported sketch option
        for (int i = 0; i < menu.size(); i++) {
            // The sketch item lives inside the add media submenu, so the loop finds that parent
            // first and then searches its items.
            if (menu.getItem(i).getItemId() == R.id.menu_add_media) {
                Menu subMenu = menu.getItem(i).getSubMenu();
                if (subMenu != null) {
                    for (int j = 0; j < subMenu.size(); j++) {
                        if (subMenu.getItem(j).getItemId() == R.id.menu_add_media_sketch) {
                            subMenu.getItem(j).setVisible(penSupported == 1);
                            subMenu.getItem(j).setEnabled(penSupported == 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Show the camera import dialog.
     */
    private void showCameraImportDialog() {
        // Read the settings value
        String key = SettingsPrefs.getStringSetting(activity, R.string.settings_camera_import_key, "0");
        boolean isNumeric = TextUtils.isDigitsOnly(key);

        // Convert the value to an integer
        int selectedPos;
        // The setting may hold digits or a name. For example, "2" becomes 2, "PATH" becomes 1,
        // "TRIP" becomes 2, and any other name becomes 0.
        if (isNumeric) {
            selectedPos = Integer.valueOf(key);
        } else {
            switch (key) {
                case "PATH":
                    selectedPos = 1;
                    break;

                case "TRIP":
                    selectedPos = 2;
                    break;

                default:
                    selectedPos = 0;
            }
        }

        String[] cameraOptions = activity.getResources().getStringArray(R.array.settings_camera_options);
        // Pressing OK without tapping a row therefore writes the preselected position back,
        // turning a stored "TRIP" into "2".
        cameraImportOption = selectedPos;

        // alwaysCallSingleChoiceCallback makes the selection callback fire on every tap, not only
        // when the positive button is pressed.
        cameraImportDialog = new MaterialDialog.Builder(this)
                .title(R.string.dialog_camera_import)
                .typeface(typeface, typeface)
                .items(cameraOptions)
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(selectedPos, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        // cameraImportOption starts at the saved choice and changes when a row is tapped.
                        // The OK callback below stores it as a digit string.
                        cameraImportOption = i;
                        // Returning true lets the tapped row become the checked one.
                        return true;
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        SettingsPrefs.setStringSetting(activity, R.string.settings_camera_import_key, Integer.toString(cameraImportOption));
                    }
                })
                .positiveText(R.string.dialog_ok)
                .negativeText(R.string.dialog_cancel)
                .build();

        cameraImportDialog.setCanceledOnTouchOutside(true);
        // Closing the dialog by any means clears the flag, so a dialog closed before recreation is
        // not reshown.
        cameraImportDialog.setOnDismissListener(d -> cameraImportDialogShown = false);
        cameraImportDialog.show();

        // Set the dialog to shown
        cameraImportDialogShown = true;
    }

    /**
     * Show the path name dialog.
     */
    private void showPathNameDialog() {
        // The OK callback stores the typed name and the chosen recording settings, starts
        // recording, and clears the shown flag.
        pathNameDialog = DialogHelper.showDialog(this, R.string.content_record_new_path, -1, R.layout.dialog_path_name, R.string.dialog_ok, R.string.dialog_cancel, -1, false, false, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Update the name of the track
                SettingsPrefs.setStringSetting(activity, R.string.recording_path_name_key, pathNameEdit.getText().toString());

                // Set the recording priority
                if (selectedRecordingOption != 1) {
                    // Option 1 gets one priority and interval pair. Every other option, including
                    // the default row 0, gets the other pair.
                    SettingsPrefs.setIntSetting(activity, R.string.recording_path_priority_key, 100);
                    SettingsPrefs.setStringSetting(activity, R.string.settings_recording_time_interval_key, Integer.toString(0));
                } else {
                    SettingsPrefs.setIntSetting(activity, R.string.recording_path_priority_key, 102);
                    SettingsPrefs.setStringSetting(activity, R.string.settings_recording_time_interval_key, Integer.toString(-1));
                }

                // Start the path recording
                startRecordingPath();

                // Set the dialog to closed
                pathNameDialogShown = false;
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Cancelling returns the menu and title to the not-recording state that
                // onLocationItemSelected switched away from.
                updateRecordingState(false);

                // Set the dialog to closed
                pathNameDialogShown = false;
            }
        }, null, new Object[0]);

        // Initialize the path list
        if (pathNameDialog.getCustomView() != null) {
            // The list is built only when the dialog has its custom view, and pathNameEdit, which
            // the OK callback reads, is assigned in this branch too.
            List<Item> optionList = PathUtils.getAccuracyOptions(activity);
            final PathOptionAdapter adapter = new PathOptionAdapter(activity, optionList);
            // Row 0 is preselected in both the adapter and selectedRecordingOption, so they agree
            // before any tap.
            adapter.setSelectedPosition(0);
            selectedRecordingOption = 0;

            // Set the path header
            ViewUtils.setTextById(pathNameDialog.getCustomView(), R.id.path_header, activity.getString(R.string.content_path_name_hint_now));
            pathNameEdit = (EditText) pathNameDialog.getCustomView().findViewById(R.id.edit_path_name);
            ViewUtils.setEditText(pathNameEdit, "");

            // Set the options header
            ViewUtils.setTextById(pathNameDialog.getCustomView(), R.id.path_settings_header, activity.getString(R.string.dialog_path_recording_options));
            ListView listView = (ListView) pathNameDialog.getCustomView().findViewById(R.id.options_list);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setAdapter(adapter);

            adapter.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    // The adapter tracks the checked row itself, so it is updated and redrawn on
                    // each tap.
                    adapter.setSelectedPosition(position);
                    adapter.notifyDataSetChanged();

                    // Record the selected option
                    selectedRecordingOption = position;
                }
            });
        }

        // Show the dialog
        pathNameDialog.show();

        // Set the dialog to shown
        pathNameDialogShown = true;
    }

    /**
     * Display the stop recording dialog.
     */
    private void confirmStopRecording() {
        DialogHelper.showDialog(this, -1, R.string.dialog_confirm_stop_recording, R.string.dialog_ok, R.string.dialog_cancel, false, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Stopping track
                Runnable stopRecordingTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // View the path
                            MapPathFragment mapPathFragment = (MapPathFragment) getSupportFragmentManager().findFragmentById(R.id.map_path_placeholder);
                            if (mapPathFragment != null) {
                                // The map snapshot runs on its own thread, so the stop below does
                                // not wait for it.
                                mapPathFragment.takeSnapshot();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                // Start the thread
                new Thread(null, stopRecordingTask, "showStopRecordingDialog").start();

                // Set the recording
                recordingPaused = true;
                // With paused set, updateRecordingState(false) hides pause and stop, shows record,
                // and puts the track name or app name back in the title.
                updateRecordingState(false);

                // End the track
                TrackingUtil.stopRecording(activity, recordingService, true);
            }
        }, null, new Object[0]).show();
    }

    /**
     * Start recording a path.
     */
    private void startRecordingPath() {
        // The flag must be set before the task runs, or the task returns at once. If the interface
        // is not ready after connect, the direct run does nothing and startPending stays set.
        startPending = true;
        recordingService.connect();
        startNewPathTask.run();
    }

    /**
     * Update the recording state.
     *
     * @param value Indicates whether the recording is active.
     */
    private void updateRecordingState(boolean value) {
        // value means a recording exists, paused or not, and recording means it is actively
        // running. For example, value true and not paused shows pause and stop, hides record, and
        // titles "recording"; value false shows record only and titles the track name or app name.
        boolean recording = value && !recordingPaused;

        if (recordMenuItem != null) {
            recordMenuItem.setVisible(!recording);
        }

        if (pauseMenuItem != null) {
            pauseMenuItem.setVisible(recording);
        }

        if (stopMenuItem != null) {
            stopMenuItem.setVisible(value);
        }

        if (titleView != null) {
            String text = (value) ? getString(recordingPaused ? R.string.content_paused : R.string.content_recording) : (currentTrack != null) ? currentTrack.getTrackName() : getString(R.string.app_name);
            ViewUtils.setTextOrHide(titleView, text);
        }
    }


}
