/*
 * Runs the tablet trip screen. It fills separate containers with a path list, a media list and a
 * map fragment, and it lets the user record paths, add media, import tracks and open related
 * screens from the action bar. The launch intent and stored preferences set the trip, the title
 * and preview mode; preview mode picks the Preview fragment variants and leaves out the trip menu.
 * Recording state is shared through settings: a preference listener copies the recording path ID
 * and pause flag into fields, and updateRecordingMenu turns those fields into menu visibility. A
 * new recording goes from the path name dialog to beginNewRecording and then to newPathRunnable,
 * which waits for the service before starting; a broadcast receiver rebuilds the map and path
 * panes when recording changes.
 */
package edu.evralix.android.apps.traveler.ui.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.DataManager;
import edu.evralix.android.apps.traveler.io.file.TrackFileFormat;
import edu.evralix.android.apps.traveler.io.file.exporter.ExportResultListener;
import edu.evralix.android.apps.traveler.io.file.exporter.SaveActivity;
import edu.evralix.android.apps.traveler.io.file.importer.ImportFileChooser;
import edu.evralix.android.apps.traveler.objects.Item;
import edu.evralix.android.apps.traveler.services.ITrackRecordingService;
import edu.evralix.android.apps.traveler.services.TrackingService;
import edu.evralix.android.apps.traveler.ui.MediaActivity;
import edu.evralix.android.apps.traveler.ui.MediaSlideshowActivity;
import edu.evralix.android.apps.traveler.ui.PathEditActivity;
import edu.evralix.android.apps.traveler.ui.PreviewMediaActivity;
import edu.evralix.android.apps.traveler.ui.TravelerListActivity;
import edu.evralix.android.apps.traveler.ui.TripInfoActivity;
import edu.evralix.android.apps.traveler.ui.TripListActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BasePermissionActivity;
import edu.evralix.android.apps.traveler.ui.dialog.FormatPickerDialog;
import edu.evralix.android.apps.traveler.ui.dialog.MarkerEditDialog;
import edu.evralix.android.apps.traveler.ui.dialog.TrackDeleter;
import edu.evralix.android.apps.traveler.ui.fragment.MapPathFragment;
import edu.evralix.android.apps.traveler.ui.fragment.MediaListFragment;
import edu.evralix.android.apps.traveler.ui.fragment.PathListFragment;
import edu.evralix.android.apps.traveler.ui.fragment.PreviewMapPathFragment;
import edu.evralix.android.apps.traveler.ui.fragment.PreviewMediaListFragment;
import edu.evralix.android.apps.traveler.ui.fragment.PreviewPathListFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TrackingUtil;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.PathOptionAdapter;

import java.util.List;

/**
 * Implements the listener interface of every fragment and dialog it hosts, so each callback below
 * is a route from a pane or dialog back into this screen. getDataManager and getTripService hand
 * those pieces the shared data source and recording service created in onCreate.
 */
public class TripMultiPaneActivity extends BasePermissionActivity implements
        ExportResultListener.ExportResultCallback, TrackDeleter.DeleteCallbacks,
        FormatPickerDialog.FormatListener, MapPathFragment.PathLayerListener,
        MediaListFragment.MediaActionListener, PathListFragment.PathListCallbacks,
        PreviewMapPathFragment.OnMediaClickListener, PreviewMediaListFragment.MediaListCallbacks,
        PreviewPathListFragment.TrackListCallbacks {
    /* Trip service */
    private TrackingService recordingService;
    /**
     * Registered on the application context in registerRecordReceiver and unregistered on that
     * same context in onDestroy; it is null before registration, and onDestroy checks for that.
     */
    private BroadcastReceiver recordReceiver = null;
    /* Content manager (data source) */
    private DataManager contentManager;

    /* Dialog */
    private MaterialDialog pathNameDialog;
    /**
     * Name field inside the path name dialog. It is assigned only when the dialog's custom view
     * exists, and the OK callback reads it to store the recording name.
     */
    private EditText pathNameEdit;
    /**
     * Index of the chosen recording option in the dialog list. It is reset to 0 each time the
     * dialog is built and updated on each item click. The OK callback treats only the value 1
     * differently from all the others.
     */
    private int selectedRecordOption = 0;

    /* Path recording */
    private long recordingPathId;
    /**
     * True while the current recording is paused. The menu handlers, the record broadcast and the
     * paused preference set it, and updateRecordingMenu reads it. The field above holds -1 when no
     * path is being recorded, and every recording check in this class compares against that value.
     */
    private boolean pathPaused;
    /**
     * Set by beginNewRecording and cleared by newPathRunnable once recording has started, so the
     * runnable acts only while a request is pending. If starting throws, it stays true and a later
     * run tries again.
     */
    private boolean awaitingNewPath = false;
    /**
     * Set by onMediaOpened just before the media screen opens; onResume reloads the media list
     * once and then clears it.
     */
    private boolean returningFromMedia = false;
    /* Recording menu */
    private MenuItem recordMenuItem;
    /**
     * The record, pause and stop items are null until the full menu is inflated, and they stay
     * null in preview mode. That is why updateRecordingMenu checks each one for null.
     */
    private MenuItem pauseMenuItem;
    private MenuItem stopMenuItem;
    /* Dialog state, preview mode and action from intent */
    private boolean dialogShowing = false;
    /**
     * Read from the pref_is_preview preference in handleLaunchIntent. It picks the Preview list,
     * map and media classes and skips the trip menu in onCreateOptionsMenu.
     */
    private boolean previewMode = false;
    /**
     * Launch action taken from the intent extra. It stays null when the extra is absent and is
     * never cleared afterwards, and showJoinTripDialog calls equals on it.
     */
    private AppConstants.Action action = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below. The preference listener must seed recordingPathId before any menu
        // is built, and the data manager is opened before handleLaunchIntent creates the list
        // fragments.
        super.onCreate(savedInstanceState);

        /* Set content view */
        setContentView(R.layout.activity_trip);

        /* Service used for recording a path */
        recordingService = new TrackingService(activity, newPathRunnable);

        /* Setup data source interface */
        contentManager = DataManager.getInstance(activity);

        /* Assign preference listener to monitor changes */
        SharedPreferences settingsPreferences = activity.getSharedPreferences("SettingsActivity",
                Context.MODE_PRIVATE);
        // Registered on the same "SettingsActivity" preferences file that onDestroy later
        // unregisters it from.
        settingsPreferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        // Called by hand with a null key to seed recordingPathId and pathPaused from settings. A
        // null key skips both the service connect and the menu update, so nothing is bound here
        // just because a stale recording ID is stored.
        preferenceListener.onSharedPreferenceChanged(settingsPreferences, null);

        // The transparent region request is made only when the layout includes this container.
        ViewGroup rightFramePane = (ViewGroup) findViewById(R.id.fragment_trip_container);
        if (rightFramePane != null) {
            rightFramePane.requestTransparentRegion(rightFramePane);
        }

        /* Open content manager if needed */
        if ((null != contentManager) && !contentManager.isOpen()) {
            // An already open manager is left as is; onStart repeats the same check on every
            // start.
            contentManager.open();
        }

        /* Handle launch action */
        handleLaunchIntent(getIntent(), (null != savedInstanceState));

        /* Listen for recording broadcasts */
        registerRecordReceiver();

        /* Toolbar and title */
        setupToolbar();

        /* Set state */
        if (null != savedInstanceState) {
            // The saved flag is present only after recreation. When it is true, showNewPathDialog
            // builds a fresh dialog, so any typed name and option choice are lost.
            dialogShowing = savedInstanceState.getBoolean(
                    "edu.evralix.android.apps.traveler.extra.DIALOG_PATH_NAME");
            if (dialogShowing) {
                showNewPathDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != recordingService) {
            // Disconnects the recording service at teardown. onStop makes the same call whenever
            // the data manager also exists.
            recordingService.disconnect();
        }

        activity.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(preferenceListener);

        if (null != recordReceiver) {
            getApplicationContext().unregisterReceiver(recordReceiver);
        }

        // Dismiss the path name dialog if it is still showing
        if ((null != pathNameDialog) && pathNameDialog.isShowing()) {
            // Dismissed here so the dialog window is not left attached to an activity that is
            // being destroyed.
            pathNameDialog.dismiss();
        }
    }

    /**
     * Makes the trip list the default section before leaving. Whether the trip preferences survive
     * depends on the stored recording path ID.
     */
    @Override
    protected void returnToTripList() {
        /* Make the trip list the default section */
        SettingsPrefs.setIntSetting(activity, R.string.default_section,
                AppConstants.ViewMode.TRIP_LIST.getValue());

        /* Check recording path ID */
        boolean recording = (SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key)
                != -1);
        // With no recording, the trip GUIDs, track ID and position, and preview flag are reset.
        // While a path is recording, all five are kept as they are and only the default section
        // changes.
        if (!recording) {
            /* Clear trip data */
            PreferenceUtils.setStringPreference(activity, "pref_trip_guid", "");
            PreferenceUtils.setStringPreference(activity, "pref_trip_to_person_guid", "");
            PreferenceUtils.setLongPreference(activity, "pref_track_id", -1L);
            PreferenceUtils.setLongPreference(activity, "pref_track_position", 0L);
            PreferenceUtils.setBooleanPreference(activity, "pref_is_preview", false);
        }
        /* Go to trip list */
        startActivity(TravelerIntents.createActivityIntent(activity, TripListActivity.class));
    }

    /**
     * The media list is reloaded only when coming back from a media screen, using the fragment
     * variant that matches preview mode.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The reload happens only when returning from onMediaOpened. The fragment is looked up
        // with the class that matches preview mode, because that is the class showMediaList placed
        // in the container.
        if (returningFromMedia) {
            if (previewMode) {
                PreviewMediaListFragment tripMediaList = (PreviewMediaListFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_container_media_list);
                if (null != tripMediaList) {
                    tripMediaList.loadMedia();
                }
            } else {
                MediaListFragment tripMediaList = (MediaListFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_container_media_list);
                if (null != tripMediaList) {
                    tripMediaList.loadMedia();
                }
            }
            returningFromMedia = false;
        }

        // The menu is refreshed on every resume from the current fields. While away, the
        // preference listener or the record broadcast may have changed the recording ID or pause
        // flag.
        updateRecordingMenu(recordingPathId != -1);
        if (null != recordingService) {
            // Binding is requested on every resume as well as in onStart.
            TrackingUtil.bindService(activity, recordingService);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding and reopening happen only when both objects exist; onStop undoes both under the
        // same condition.
        if ((null != recordingService) && (null != contentManager)) {
            TrackingUtil.bindService(activity, recordingService);
            if (!contentManager.isOpen()) {
                contentManager.open();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if ((null != recordingService) && (null != contentManager)) {
            // Each stop releases the service binding and closes the data manager; onStart reverses
            // both.
            recordingService.disconnect();
            contentManager.close();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This key is read back in onCreate; the two strings must stay identical for the dialog to
        // be restored.
        outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_PATH_NAME", dialogShowing);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Clears trip preferences and opens the trip list before finish and the default back
        // handling run. The up button in setupToolbar does the same, but without the default back
        // handling.
        clearTripPrefs();
        startActivity(TravelerIntents.createActivityIntent(activity, TripListActivity.class));
        finish();

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Preview mode returns without inflating the trip menu, so the three recording items stay
        // null and updateRecordingMenu changes nothing.
        if (previewMode) {
            return super.onCreateOptionsMenu(menu);
        } else {
            /* Inflate the menu; this adds items to the action bar if it is present */
            getMenuInflater().inflate(R.menu.trip, menu);

            initSearchView(menu);
            /* Retrieve menu items we may want to swap */
            recordMenuItem = menu.findItem(R.id.menu_record_path);
            // The items are kept so later calls to updateRecordingMenu can change their visibility
            // without looking them up again.
            pauseMenuItem = menu.findItem(R.id.menu_pause_path);
            stopMenuItem = menu.findItem(R.id.menu_stop_recording);

            /* Swap/show them appropriately */
            updateRecordingMenu(recordingPathId != -1);

            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // On SDK 23 and above, each action first goes through a base-class request method for its
        // permission group; older SDKs call the matching handler directly. Record, note and sketch
        // use requestRecordingAction. Pause, stop and marker use requestLocationAction. Camera,
        // photo and video use requestCameraAction.
        switch (item.getItemId()) {
            case R.id.menu_import:
                if (SystemUtils.isSdkAtLeast23()) {
                    requestStorageAction();
                } else {
                    onStorageGranted();
                }
                handled = true;
                break;
            case R.id.menu_slideshow:
                PreferenceUtils.setBooleanPreference(activity, "pref_show_slideshow", true);
                Intent slideshowIntent = TravelerIntents.createActivityIntent(activity,
                        MediaSlideshowActivity.class);
                activity.startActivity(slideshowIntent);
                handled = true;
                break;
            case R.id.menu_trip_info:
                startActivity(TravelerIntents.createActivityIntent(activity, TripInfoActivity.class).putExtra(
                        "edu.evralix.android.apps.traveler.extra.TRIP_GUID", PreferenceUtils.getStringPreference(activity, "pref_trip_guid", "")));
                handled = true;
                break;
            case R.id.menu_travelers:
                startActivity(TravelerIntents.createActivityIntent(activity, TravelerListActivity.class));
                handled = true;
                break;
            // The add media parent item only opens its submenu, so it is marked as handled with no
            // further action.
            case R.id.menu_add_media:
                handled = true;
                break;
            case R.id.menu_record_path:
                if (SystemUtils.isSdkAtLeast23()) {
                    requestRecordingAction(item.getItemId());
                } else {
                    // Record, pause and stop all share onLocationItemSelected on older SDKs, which
                    // tells them apart by item ID.
                    onLocationItemSelected(item.getItemId());
                }

                handled = true;
                break;
            case R.id.menu_pause_path:
            case R.id.menu_stop_recording:
                if (SystemUtils.isSdkAtLeast23()) {
                    requestLocationAction(item.getItemId());
                } else {
                    onLocationItemSelected(item.getItemId());
                }

                handled = true;
                break;
            case R.id.menu_add_photo_camera:
                if (SystemUtils.isSdkAtLeast23()) {
                    requestCameraAction(item.getItemId());
                } else {
                    onCameraItemSelected(item.getItemId());
                }
                handled = true;
                break;
            case R.id.menu_add_media_photo:
            case R.id.menu_add_media_video:
                if (SystemUtils.isSdkAtLeast23()) {
                    requestCameraAction(item.getItemId());
                } else {
                    onCameraItemSelected(item.getItemId());
                }
                handled = true;
                break;
            case R.id.menu_add_media_audio:
                if (SystemUtils.isSdkAtLeast23()) {
                    requestMicrophoneAction();
                } else {
                    onMicrophoneGranted();
                }
                handled = true;
                break;
            case R.id.menu_add_media_marker:
                if (SystemUtils.isSdkAtLeast23()) {
                    requestLocationAction(item.getItemId());
                } else {
                    onMediaItemSelected(item.getItemId());
                }
                handled = true;
                break;
            case R.id.menu_add_media_note:
                if (SystemUtils.isSdkAtLeast23()) {
                    requestRecordingAction(item.getItemId());
                } else {
                    onMediaItemSelected(item.getItemId());
                }
                handled = true;
                break;
            case R.id.menu_add_media_sketch:
                if (SystemUtils.isSdkAtLeast23()) {
                    requestRecordingAction(item.getItemId());
                } else {
                    onSketchGranted();
                }
                handled = true;
                break;
        }
        // Items not listed above fall through to the base class.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /* Show the sketch option only on S Pen devices */
        int sPenDevice = SettingsPrefs.getIntSetting(activity, R.string.s_pen_supported_device_key,
                -1);
        // Walks the top-level items to find the add media submenu and changes only its sketch
        // entry. A stored value of 1 shows and enables it; the default of -1, or any other value,
        // hides and disables it.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.menu_add_media) {
                Menu subMenu = menu.getItem(i).getSubMenu();
                if (subMenu != null) {
                    for (int j = 0; j < subMenu.size(); j++) {
                        if (subMenu.getItem(j).getItemId() == R.id.menu_add_media_sketch) {
                            subMenu.getItem(j).setVisible(sPenDevice == 1);
                            subMenu.getItem(j).setEnabled(sPenDevice == 1);
                        }
                    }
                }
            }
        }
        // Always returns true, so the menu is displayed after these changes.
        return true;
    }

    /*
     * Trip callback interfaces
     */
    public DataManager getDataManager() {
        return contentManager;
    }

    @Override
    public TrackingService getTripService() {
        return recordingService;
    }

    /*
     * Import/export callback interfaces
     */
    @Override
    public void exportTrack(TrackFileFormat trackFileFormat, long trackId) {
        Intent intent = TravelerIntents.createActivityIntent(activity, SaveActivity.class);
        // SaveActivity takes an array of track IDs, so the single ID is wrapped in a one-element
        // array.
        long[] trackIds = new long[] { trackId };
        intent.putExtra("track_ids", trackIds);
        // The cast picks the Parcelable overload of putExtra. It requires TrackFileFormat to
        // implement Parcelable; if it did not, this line would throw ClassCastException.
        intent.putExtra("track_file_format", (Parcelable) trackFileFormat);
        startActivity(intent);
    }

    @Override
    public void onFormatSelected(int typeId, TrackFileFormat trackFileFormat) {
        /* File type chosen, handle action */
        switch (typeId) {
            // Only the import request raised by onStorageGranted is handled; any other type ID is
            // ignored.
            case R.id.menu_import:
                Logger.log("***> here", "onFileTypeDone callback");
                new ImportFileChooser().show(activity, trackFileFormat);
                break;
        }
    }

    @Override
    public void onExportFinished() {
    }

    @Override
    public void onExportCanceled() {
    }

    /*
     * Media callback interfaces
     */
    @Override
    public void onMediaOpened(int position, String mediaUuid, long typeId) {
        // Set before leaving so onResume reloads the media list on return.
        returningFromMedia = true;
        // Preview mode opens the preview media activity. Both activities get the same extras, with
        // SOURCE naming this screen.
        Intent mediaIntent = TravelerIntents.createActivityIntent(activity, previewMode
                ? PreviewMediaActivity.class : MediaActivity.class);
        mediaIntent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOAD_MEDIA);
        mediaIntent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaUuid);
        mediaIntent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", position);
        mediaIntent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", typeId);
        mediaIntent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE",
                AppConstants.ScreenId.TripMultiPaneActivity);
        activity.startActivity(mediaIntent);
    }

    /*
     * Trip state callback interfaces
     */
    @Override
    public void onTrackDeleted() {
        // The stored track ID is reset to -1 first. Then both left-pane lists are replaced with
        // new fragments whose only argument is SOURCE.
        PreferenceUtils.setLongPreference(activity, "pref_track_id", -1L);

        Intent sourceIntent = new Intent();
        sourceIntent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE",
                AppConstants.ScreenId.TripMultiPaneActivity);

        /* Reload path list when a track is deleted */
        showPathList(sourceIntent);

        /* Reload media list when a track is deleted */
        showMediaList(sourceIntent);
    }

    @Override
    public void onEditRequested(long trackId) {
        Intent intent = new Intent(activity, PathEditActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", trackId);
        // NEW_TRACK false marks this as an edit of an existing track rather than a new one.
        intent.putExtra("edu.evralix.android.apps.traveler.extra.NEW_TRACK", false);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE",
                AppConstants.ScreenId.TripMultiPaneActivity);
        activity.startActivity(intent);
    }

    /*
     * List path and media callbacks
     */
    @Override
    public void onRecordRequested(boolean startedOnce) {
        // Clears the pause flag and shows the recording menu before acting. When startedOnce is
        // true the service resumes at once; otherwise the path name dialog decides, and cancelling
        // it resets the menu through updateRecordingMenu(false).
        pathPaused = false;
        updateRecordingMenu(true);
        if (startedOnce) {
            TrackingUtil.startOrResume(activity.getApplicationContext(), recordingService);
        } else {
            showNewPathDialog();
        }
    }

    @Override
    public void onTrackSelected(int position, long trackId) {
        /* Swap fragment on the right pane */
        Intent mapIntent = new Intent();
        // The map intent carries only SOURCE; position and trackId are not put into it, so the map
        // fragment gets no track argument from this overload.
        mapIntent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE",
                AppConstants.ScreenId.TripMultiPaneActivity);
        // Construction alone queues the pane swap; the handler object is not kept.
        new MapPaneHandler(activity, mapIntent, previewMode);
    }

    @Override
    public void onTrackSelected(int position, String guid) {
        /* Swap fragment on the right pane */
        Intent mapIntent = new Intent();
        // Unlike the ID overload, this one passes the track GUID to the map fragment as an extra.
        mapIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_GUID", guid);
        mapIntent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE",
                AppConstants.ScreenId.TripMultiPaneActivity);
        new MapPaneHandler(activity, mapIntent, previewMode);
    }

    /*
     * Map path (layer tap) callback interfaces
     */
    @Override
    public void onPathLayerSelected(String mediaUuid, long typeId, int position) {
        // Always opens the full media activity, even in preview mode. It does not set
        // returningFromMedia, so the media list is not reloaded on return from this route.
        Intent mediaIntent = TravelerIntents.createActivityIntent(activity, MediaActivity.class);
        mediaIntent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOAD_MEDIA);
        mediaIntent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaUuid);
        mediaIntent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", position);
        mediaIntent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", typeId);
        mediaIntent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE",
                AppConstants.ScreenId.TripMultiPaneActivity);
        activity.startActivity(mediaIntent);
    }

    /** A media marker tapped on the preview map opens like a media list item. */
    @Override
    public void onMediaClicked(String mediaGuid, long mediaTypeId, int displayOrder) {
        // The arguments are reordered so that displayOrder becomes the position. Going through
        // onMediaOpened also sets returningFromMedia and picks the activity by preview mode.
        onMediaOpened(displayOrder, mediaGuid, mediaTypeId);
    }

    /* The panes show no loading dialog here, so the list-loaded callbacks have nothing to do. */
    @Override
    public void onMediaDataLoaded() {
    }

    @Override
    public void onListLoaded() {
    }

    @Override
    public void onMediaListLoaded() {
    }

    @Override
    public void onTrackListLoaded() {
    }

    /*
     * Permission granted callbacks
     */
    @Override
    protected void onMicrophoneGranted() {
        // Reached directly on older SDKs, and from the microphone permission path otherwise.
        TravelerIntents.startNewAudioActivity(activity, AppConstants.ScreenId.TripMultiPaneActivity,
                AppConstants.Action.NEW_MEDIA);
    }

    @Override
    protected void onCameraItemSelected(int menuId) {
        switch (menuId) {
            case R.id.menu_add_photo_camera:
                // Quick camera passes a null source. The photo and video entries both name this
                // screen and use NEW_MEDIA.
                TravelerIntents.startAddPhotoActivity(activity, null, AppConstants.Action.MEDIA_QUICK_CAMERA);
                break;
            case R.id.menu_add_media_photo:
                TravelerIntents.startAddPhotoActivity(activity, AppConstants.ScreenId.TripMultiPaneActivity,
                        AppConstants.Action.NEW_MEDIA);
                break;
            case R.id.menu_add_media_video:
                TravelerIntents.startAddVideoActivity(activity, AppConstants.ScreenId.TripMultiPaneActivity,
                        AppConstants.Action.NEW_MEDIA);
                break;
        }
    }

    @Override
    protected void onMediaItemSelected(int menuId) {
        switch (menuId) {
            case R.id.menu_add_media_note:
                TravelerIntents.startNewNoteActivity(activity, AppConstants.ScreenId.TripMultiPaneActivity,
                        AppConstants.Action.NEW_MEDIA);
                break;
            case R.id.menu_add_media_marker:
                /* Use the recording path ID for the marker */
                long trackId = SettingsPrefs.getLongSetting(activity,
                        R.string.recording_path_id_key);
                // The marker dialog gets the recording path ID read from settings, not the
                // recordingPathId field, and NEW_MEDIA as its action.
                MarkerEditDialog markerDialog = new MarkerEditDialog();
                markerDialog.showMarkerEditor(activity, R.string.dialog_add_marker, null, trackId,
                        AppConstants.Action.NEW_MEDIA);
                break;
        }
    }

    @Override
    protected void onStorageGranted() {
        /* Verify we're not recording a path before importing */
        boolean recordingPath = (recordingPathId != -1);
        // Import is refused while recordingPathId holds a path. The toast explains why, and no
        // format picker is shown.
        if (recordingPath) {
            Toast.makeText(activity, R.string.toast_status_recording_path,
                    Toast.LENGTH_LONG).show();
        } else {
            FormatPickerDialog formatPicker = new FormatPickerDialog();
            // The picker reports back through onFormatSelected with R.id.menu_import as its type
            // ID, which is the only ID that method acts on.
            formatPicker.showFormatPicker(activity, R.id.menu_import,
                    R.string.dialog_import_paths, R.string.dialog_import_path_options,
                    2);
        }
    }

    @Override
    protected void onLocationItemSelected(int menuId) {
        /* Handle location requests */
        boolean recordingPath = (recordingPathId != -1);
        switch (menuId) {
            case R.id.menu_record_path:
                pathPaused = false;
                updateRecordingMenu(true);
                // If a recording path ID is already stored, record resumes that path through the
                // service. If there is none, the name dialog starts a new one and the menu already
                // shows recording.
                if (recordingPath) {
                    TrackingUtil.startOrResume(activity.getApplicationContext(),
                            recordingService);
                } else {
                    showNewPathDialog();
                }
                break;
            case R.id.menu_pause_path:
                // The flag and menu change before the service is told to pause, so the pause item
                // is replaced by record right away.
                pathPaused = true;
                updateRecordingMenu(true);
                TrackingUtil.pauseRecording(activity.getApplicationContext(), recordingService);
                break;
            case R.id.menu_stop_recording:
                // Stop only asks for confirmation here; the menu and service change in the confirm
                // callback.
                confirmStopRecording();
                break;
        }
    }

    @Override
    protected void onSketchGranted() {
        TravelerIntents.startNewSketchActivity(activity, AppConstants.ScreenId.TripMultiPaneActivity,
                AppConstants.Action.NEW_MEDIA);
    }

    /**
     * Loads the media list fragment (left pane)
     */
    private void showMediaList(Intent sourceIntent) {
        // Load appropriate fragment for preview or full version
        if (previewMode) {
            // replace removes whatever fragment is in the container, so each call discards the
            // current list and installs a new one whose arguments come from bundleFromIntent.
            PreviewMediaListFragment mediaList = new PreviewMediaListFragment();
            mediaList.setArguments(bundleFromIntent(sourceIntent));
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_media_list, mediaList).commit();
        } else {
            MediaListFragment mediaList = new MediaListFragment();
            mediaList.setArguments(bundleFromIntent(sourceIntent));
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_media_list, mediaList).commit();
        }
    }

    /**
     * Loads the path list fragment (left pane)
     */
    private void showPathList(Intent sourceIntent) {
        // Load appropriate fragment for preview vs. full use
        if (previewMode) {
            // Same scheme as showMediaList, but on the path list container. The Preview and full
            // classes must match what the callbacks above expect.
            PreviewPathListFragment pathList = new PreviewPathListFragment();
            pathList.setArguments(bundleFromIntent(sourceIntent));
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_path_list, pathList).commit();
        } else {
            PathListFragment pathList = new PathListFragment();
            pathList.setArguments(bundleFromIntent(sourceIntent));
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_path_list, pathList).commit();
        }
    }

    /**
     * previewMode is read before anything else, because showPathList and showMediaList pick their
     * fragment class from it.
     */
    private void handleLaunchIntent(Intent intent, boolean configurationChange) {
        /* Get preview mode preference */
        previewMode = PreferenceUtils.getBooleanPreference(activity, "pref_is_preview", false);

        /* Store trip parameters from intent extras if available */
        if (!TextUtils.isEmpty(intent.getStringExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID"))) {
            PreferenceUtils.setStringPreference(activity, "pref_trip_guid",
                    intent.getStringExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID"));
        }
        if (!TextUtils.isEmpty(intent.getStringExtra("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID"))) {
            PreferenceUtils.setStringPreference(activity, "pref_trip_to_person_guid",
                    intent.getStringExtra("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID"));
        }
        if (!TextUtils.isEmpty(intent.getStringExtra("pref_title"))) {
            PreferenceUtils.setStringPreference(activity, "pref_title",
                    intent.getStringExtra("pref_title"));
        }
        // The extra is read as a Serializable AppConstants.Action. Without it, action keeps its
        // initial null.
        if (intent.hasExtra("edu.evralix.android.apps.traveler.extra.ACTION")) {
            action = (AppConstants.Action) intent.getSerializableExtra("edu.evralix.android.apps.traveler.extra.ACTION");
        }
        String title = PreferenceUtils.getStringPreference(activity, "pref_title", "");
        /* Fall back to the app name when no title is stored */
        setTitle(TextUtils.isEmpty(title) ? getString(R.string.app_name)
                : PreferenceUtils.getStringPreference(activity, "pref_title", ""));

        // Only load the list fragments if not a changing configuration
        if (!configurationChange) {
            // listIntent refers to the same object as the launch intent. Adding SOURCE therefore
            // also changes the activity's own intent.
            Intent listIntent = intent;

            // Set source before going to the list fragments
            listIntent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE",
                    AppConstants.ScreenId.TripMultiPaneActivity);

            /* Load path and media list fragments */
            showPathList(listIntent);
            // On recreation neither list is added again, because configurationChange is true
            // whenever a saved state exists.
            showMediaList(listIntent);
        }

        /* Handle the action from the intent, if passed */
        if (action != null) {
            // This switch runs on recreation too, since only fragment loading checks
            // configurationChange. SHARED_MEDIA schedules a sync only when the network is
            // connected and otherwise does nothing. Both join actions show the join dialog. Other
            // actions are ignored.
            switch (action) {
                case SHARED_MEDIA:
                    /* Check if we can synchronize data */
                    if (SystemUtils.isNetworkConnected(activity)) {
                        /* Start synchronizer */
                        TravelerIntents.scheduleSyncData(activity, AppConstants.Action.SYNC_NOW);
                        /* Let user know */
                        Toast.makeText(activity, R.string.toast_syncing_shared_media,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case JOIN_TRIP:
                case JOIN_TRIP_EXISTING:
                    showJoinTripDialog();
                    break;
            }
        }
    }

    /**
     * Listens for recording broadcasts and reloads the map and path list panes.
     */
    private void registerRecordReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("edu.evralix.android.apps.traveler.RECORD_PATH_STARTED");
        // The filter matches only RECORD_PATH_STARTED; the receiver tells start from pause by the
        // ACTION extra.
        recordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The control action travels in extra ACTION; the intent action is always RECORD_PATH_STARTED.
                String action = intent.getStringExtra("edu.evralix.android.apps.traveler.extra.ACTION");
                if (null != action) {
                    // A PAUSE_CURRENT_TRACK action sets pathPaused, and any other non-null action
                    // clears it. A missing extra leaves the flag unchanged.
                    pathPaused = action.equals("edu.evralix.android.apps.traveler.PAUSE_CURRENT_TRACK");
                }

                // Invalidating the menu makes onCreateOptionsMenu run again, which applies the
                // recording item visibility from the updated fields.
                activity.invalidateOptionsMenu();
                Intent sourceIntent = new Intent();
                sourceIntent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE",
                        AppConstants.ScreenId.TripMultiPaneActivity);
                // The map pane is swapped through the queued handler, while the path list is
                // replaced in this same call.
                new MapPaneHandler(activity, sourceIntent, previewMode);
                showPathList(sourceIntent);
            }
        };
        // Register the receiver
        getApplicationContext().registerReceiver(recordReceiver, filter);
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // Add go to trip list button to the toolbar
        toolbar.setNavigationIcon(R.drawable.ic_action_up);
        // The up button clears trip preferences and opens the trip list, then finishes without
        // running the default back handling.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearTripPrefs();
                startActivity(
                        TravelerIntents.createActivityIntent(activity, TripListActivity.class));
                finish();
            }
        });
        // Posted to the toolbar's queue, so the title view is set after setupToolbar returns. It
        // uses the same app-name fallback as handleLaunchIntent.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                titleView.setText(TextUtils.isEmpty(PreferenceUtils.getStringPreference(activity,
                        "pref_title", "")) ? activity.getString(R.string.app_name)
                        : PreferenceUtils.getStringPreference(activity, "pref_title", ""));
            }
        });
    }

    /**
     * Static handler that replaces the map path fragment in the right pane.
     * The fragment is swapped as soon as the handler is constructed.
     */
    private static class MapPaneHandler extends Handler {
        /**
         * The activity, intent and previewMode are captured at construction and used when the
         * queued message is handled.
         */
        private AppCompatActivity activity;
        private Intent intent;
        private boolean previewMode;

        MapPaneHandler(AppCompatActivity activity, Intent intent, boolean previewMode) {
            this.activity = activity;
            this.intent = intent;
            this.previewMode = previewMode;
            // The no-argument Handler constructor binds to the current thread's looper. The empty
            // message is queued there, so the fragment swap runs on a later pass of that loop, not
            // inside this constructor.
            sendEmptyMessage(0);
        }

        @Override
        public void handleMessage(Message msg) {
            // previewMode here is the value copied at construction, not the activity's field at
            // the moment the message is handled.
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (previewMode) {
                PreviewMapPathFragment mapPane = new PreviewMapPathFragment();
                mapPane.setArguments(BaseActivity.bundleFromIntent(intent));
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container_map, mapPane).commit();
            } else {
                MapPathFragment mapPane = new MapPathFragment();
                mapPane.setArguments(BaseActivity.bundleFromIntent(intent));
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container_map, mapPane).commit();
            }
        }
    }

    /**
     * Displays the join trip dialog; used as a result of an intent with a join trip action.
     */
    private void showJoinTripDialog() {
        MaterialDialog.SingleButtonCallback callback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                /* Nothing to do; the dialog only informs the user */
            }
        };
        // action is non-null here because this is called only from the launch action switch.
        // JOIN_TRIP picks one message and JOIN_TRIP_EXISTING the other, and the stored trip title
        // is passed as the last argument.
        MaterialDialog dialog = DialogHelper.showDialog(this, -1, action.equals(AppConstants.Action.JOIN_TRIP)
                        ? R.string.dialog_join_trip_message : R.string.dialog_join_trip_existing_message,
                R.string.dialog_ok, -1, false, callback, null,
                PreferenceUtils.getStringPreference(activity, "pref_title", ""));
        dialog.show();
    }

    /**
     * Displays the new path dialog requesting the user name the recording path.
     */
    private void showNewPathDialog() {
        /* Define the dialog click listeners */
        MaterialDialog.SingleButtonCallback okListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Stores the typed name as is, even when it is empty.
                SettingsPrefs.setStringSetting(activity, R.string.recording_path_name_key,
                        pathNameEdit.getText().toString());
                // Option 1 stores priority 102 and interval "-1". Every other index, including the
                // default 0, stores 100 and "0".
                if (selectedRecordOption != 1)
                {
                    SettingsPrefs.setIntSetting(activity, R.string.recording_path_priority_key,
                            100);
                    SettingsPrefs.setStringSetting(activity, R.string.settings_recording_time_interval_key,
                            Integer.toString(0));
                } else
                {
                    SettingsPrefs.setIntSetting(activity, R.string.recording_path_priority_key,
                            102);
                    SettingsPrefs.setStringSetting(activity, R.string.settings_recording_time_interval_key,
                            Integer.toString(-1));
                }

                // Called only after the name, priority and interval settings have been written.
                beginNewRecording();

                /* Track that dialog has been dismissed */
                dialogShowing = false;
            }
        };

        MaterialDialog.SingleButtonCallback cancelListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Cancel starts nothing. Record stays visible, while pause and stop are hidden.
                updateRecordingMenu(false);

                /* Track that dialog has been dismissed */
                dialogShowing = false;
            }
        };

        /* Create and present dialog */
        pathNameDialog = DialogHelper.showDialog(this, R.string.content_record_new_path, -1,
                R.layout.dialog_path_name, R.string.dialog_ok, R.string.dialog_cancel,
                -1, false, false, okListener, cancelListener, null);
        /* Fill contents */
        if (null != pathNameDialog.getCustomView()) {
            // The dialog list shows whatever PathUtils.getAccuracyOptions returns, and the index
            // clicked there becomes selectedRecordOption.
            List<Item> pathSettingsItems = PathUtils.getAccuracyOptions(activity);
            final PathOptionAdapter pathSettingsAdapter = new PathOptionAdapter(activity,
                    pathSettingsItems);
            // The adapter highlight and selectedRecordOption both start at 0, so they agree until
            // an item is clicked.
            pathSettingsAdapter.setSelectedPosition(0); // Select the first option by default
            selectedRecordOption = 0;

            ViewUtils.setTextById(pathNameDialog.getCustomView(), R.id.path_header,
                    activity.getString(R.string.content_path_name_hint_now));
            pathNameEdit = (EditText) pathNameDialog.getCustomView().findViewById(R.id.edit_path_name);
            ViewUtils.setEditText(pathNameEdit, "");

            ViewUtils.setTextById(pathNameDialog.getCustomView(), R.id.path_settings_header,
                    activity.getString(R.string.dialog_path_recording_options));
            ListView pathSettingsList = (ListView) pathNameDialog.getCustomView()
                    .findViewById(R.id.options_list);
            /* Tell the list view which choice mode we want */
            pathSettingsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            /* Add the options adapter */
            pathSettingsList.setAdapter(pathSettingsAdapter);
            /* Listen for type change events */
            pathSettingsAdapter.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The click index updates both the adapter highlight and selectedRecordOption,
                    // and notifyDataSetChanged redraws the list so the new choice is marked.
                    pathSettingsAdapter.setSelectedPosition(i);
                    pathSettingsAdapter.notifyDataSetChanged();
                    selectedRecordOption = i;
                }
            });
        }

        // dialogShowing becomes true only after show, and the OK and cancel callbacks set it back
        // to false.
        pathNameDialog.show();

        /* Track that dialog is being presented */
        dialogShowing = true;
    }

    /**
     * Begins stopping a recording path by confirming via alert dialog.
     */
    private void confirmStopRecording() {
        /* Define callbacks */
        MaterialDialog.SingleButtonCallback positiveCallback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // The snapshot runs on its own thread, so this callback goes on to clear the pause
                // flag and stop recording without waiting. Any exception in the snapshot is only
                // printed.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MapPathFragment mapFragment =
                                    (MapPathFragment) getSupportFragmentManager().findFragmentById(
                                            R.id.fragment_container_map);
                            if (null != mapFragment) {
                                mapFragment.takeSnapshot();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                Thread takeSnapshotThread = new Thread(null, r, "showStopRecordingDialog");
                takeSnapshotThread.start();

                /* Clear pause state */
                pathPaused = false;

                // With recording false, the record item shows and pause and stop are hidden,
                // whatever pathPaused held before.
                updateRecordingMenu(false);

                /* Stop the recording */
                TrackingUtil.stopRecording(activity, recordingService, true);
            }
        };
        DialogHelper.showDialog(this, -1, R.string.dialog_confirm_stop_recording,
                R.string.dialog_ok,
                R.string.dialog_cancel, false, positiveCallback, null).show();
    }

    /**
     * Starts a new recording after the new path dialog is confirmed.
     */
    private void beginNewRecording() {
        /* Store state */
        awaitingNewPath = true;

        /* Bind to track service to get track ID */
        recordingService.connect();
        // If the service is already bound, the runnable starts recording at once. If not, it
        // returns early and awaitingNewPath keeps the request open.
        newPathRunnable.run(); // Kick off recording
    }

    /**
     * Handles a pending new recording once the track service is bound. The service is bound
     * asynchronously, so this returns without effect until the service is available.
     */
    private final Runnable newPathRunnable = new Runnable() {
        // As a field initializer, this object exists before onCreate runs. onCreate passes it to
        // the TrackingService constructor, and beginNewRecording runs it directly.
        @Override
        public void run() {
            /* Test for a pending new recording */
            if (!awaitingNewPath) {
                return; // No need to continue
            }

            /* Create new recording */
            ITrackRecordingService recordService = recordingService.getRecordingService();
            if (null == recordService) {
                return; // Not bound yet; wait again ...
            }

            // Starts recording and then reads the new track ID into recordingPathId. On success
            // the path list is rebuilt and the map pane swapped. Any exception shows the error
            // toast and leaves awaitingNewPath true.
            try {
                /* Get the recording path ID and display the new recording */
                recordService.startRecording();
                recordingPathId = recordService.getTrackId();

                /* Store state */
                awaitingNewPath = false;

                Intent sourceIntent = new Intent();
                sourceIntent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE",
                        AppConstants.ScreenId.TripMultiPaneActivity);

                /* Load path list fragment */
                showPathList(sourceIntent);

                // Position 0 and the new ID go to the ID overload, which swaps in a map pane built
                // with only the SOURCE extra.
                onTrackSelected(0, recordingPathId);

                Toast.makeText(activity, R.string.toast_recording_new_path, Toast.LENGTH_SHORT)
                        .show();
            } catch (Exception e) {
                Toast.makeText(activity, R.string.toast_recording_new_path_error, Toast.LENGTH_LONG)
                        .show();
            }
        }
    };

    /**
     * Updates the menu depending on if a path is being recorded or paused.
     *
     * @param isRecording true if a recording is active
     */
    private void updateRecordingMenu(boolean isRecording) {
        /* Update the menu according to pause state */
        boolean paused = isRecording && !pathPaused;
        // paused is true only while recording and not paused. For example, recording and not
        // paused shows pause and stop; recording and paused shows record and stop; not recording
        // shows only record.
        if (null != recordMenuItem) {
            recordMenuItem.setVisible(!paused);
        }
        if (null != pauseMenuItem) {
            pauseMenuItem.setVisible(paused);
        }
        if (null != stopMenuItem) {
            stopMenuItem.setVisible(isRecording);
        }
    }

    /**
     * Monitors the recording path ID and pause state preferences
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A null key comes from the manual call in onCreate and reads both settings. Real
            // changes are filtered by comparing the key with each setting's resource string.
            if ((null == key) || key.equals(
                    SettingsPrefs.getStringResource(activity, R.string.recording_path_id_key))) {
                recordingPathId = SettingsPrefs.getLongSetting(activity,
                        R.string.recording_path_id_key);
                if (null != key) {
                    boolean recording = (recordingPathId != -1);
                    if (recording) {
                        // A recording ID other than -1, reached through a real change, connects
                        // the service; -1 only updates the menu.
                        recordingService.connect(); // Bind service when recording
                    }
                    updateRecordingMenu(recording);
                }
            }
            if ((null == key) || key.equals(
                    SettingsPrefs.getStringResource(activity, R.string.recording_path_paused_key))) {
                // A missing paused setting reads as true.
                pathPaused = SettingsPrefs.getBooleanSetting(activity, R.string.recording_path_paused_key,
                        true);
            }
        }
    };
}
