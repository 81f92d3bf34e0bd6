/*
 * Shows one video's details, plays it inline and lets its owner edit, delete or share it with
 * other travelers. onViewCreated reads arguments, builds the views, restores saved state,
 * registers a content observer and starts the loaders. The media loader chains into the link
 * loader, which sets currentPerson, starts the shared-persons and nearby-media loaders, and calls
 * showLoadedMedia to fill the screen and refresh the menu. Menu actions open the edit, delete or
 * share dialogs. Edits are saved on the UI thread, while deletion and sharing run off it and
 * report back through deleteRunnable and onShareResult. Dialog flags and typed text are saved to
 * the bundle so dialogs can reopen after recreation.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fastaccess.datetimepicker.DatePickerFragmentDialog;
import com.fastaccess.datetimepicker.DateTimeBuilder;
import com.google.android.gms.maps.MapView;
import com.thetravelerapp.library.timezonepicker.TimeZoneInfo;
import com.thetravelerapp.library.timezonepicker.TimeZonePickerDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.contract.MediaColumns;
import edu.evralix.android.apps.traveler.content.contract.MediaToTripPersonColumns;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders2.MediaByIdLoader;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders2.MediaQueryLoader;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders.TrackSearchLoader;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TravelerLoaders.TripToPersonLoader;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Notification;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.ui.MediaActivity;
import edu.evralix.android.apps.traveler.ui.TripSyncPurchaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseMediaFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.AppConstants.Action;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.NearbyMediaAdapter;
import edu.evralix.android.apps.traveler.util.adapters.TrackSpinnerAdapter;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Fragment for viewing and editing video metadata.
 */
public class VideoEditFragment extends BaseMediaFragment {

    /**
     * Log tag for this class. It is also the tag for the date picker dialog and part of the
     * message thrown when the host lacks MediaListener.
     */
    private final static String TAG13 = Logger.makeLogTag(VideoEditFragment.class);

    /**
     * Created and shown by deleteMedia; deleteRunnable dismisses it when deletion ends, and
     * onDestroy dismisses it if it is still showing.
     */
    private MaterialDialog progressDialog = null;

    // objects
    private MediaToTripPerson currentPerson;
    /**
     * Loaded media row. It stays null until the media loader returns a non-null result, and
     * restoreState clears it on a fresh start. The time zone listener, updateDateTaken and
     * verifyPurchase change it in place.
     */
    private Media currentMedia;
    /**
     * Trip tracks for the path spinner. The track loader puts a placeholder entry with id -1 at
     * index 0 whenever the list is non-empty.
     */
    private List<Track> tracks;
    /**
     * Track picked in the spinner. verifyPurchase copies its guid and name into the media, or
     * clears both when it is null or has no guid.
     */
    private Track selectedTrack;
    private NearbyMediaAdapter nearbyAdapter;
    /**
     * Link rows from the shared-persons loader. Only non-empty results replace it, and each
     * replacement rebuilds mediaGuids.
     */
    private List<MediaToTripPerson> sharedPersons = null;
    private TripToPerson tripToPerson = null;
    private MediaController mediaController;

    // strings
    private String mediaPath = null;
    /**
     * Starts from the arguments, may be replaced from saved state, and is then overwritten with
     * the loaded media's guid. Every loader queries by this value.
     */
    private String mediaGuid = "";
    /**
     * Guid of the track whose id equals recordingPathId, filled by the track loader. The spinner
     * and the placename fallback use it when there is no media.
     */
    private String trackGuid = "";
    /**
     * Title, description and placename text restored from saved state. When the edit dialog is
     * built, these take priority over the loaded values.
     */
    private String savedTitle;
    private String savedDescription;
    private String savedPlacename;
    /**
     * Non-empty media guids from sharedPersons. The share dialog uses them to preselect travelers.
     */
    private String[] mediaGuids;

    // ints
    private int mediaPosition = 0;
    /**
     * Spinner position. -1 means not resolved yet. It is saved in the bundle so a recreated dialog
     * keeps the choice.
     */
    private int trackPosition = -1;

    // longs
    private long recordingPathId = -1;

    // interface
    private Toolbar toolbar;
    private VideoView videoView;
    /**
     * The edit fields belong to the edit dialog and stay null until that dialog is built.
     * verifyPurchase and onSaveInstanceState read them.
     */
    private EditText titleEdit;
    private EditText descriptionEdit;
    private EditText placenameEdit;
    private EditText dateTakenEdit;
    private EditText timeZoneEdit;
    private Spinner pathSpinner;
    private ProgressBar progressBar;
    private ImageButton playButton;

    // check
    private CheckBox confirmDeleteCheckBox;

    // dialogs
    private MaterialDialog deleteDialog;
    /**
     * These three dialogs are kept so onDestroy can dismiss any that are still showing.
     */
    private MaterialDialog editDialog;
    private MaterialDialog shareDialog;

    // ints
    private Integer[] selectedIndices;

    // booleans
    private boolean deleteFailed = false;
    /**
     * Set by setUserVisibleHint. While false, showMediaDetails skips player setup.
     */
    private boolean visibleToUser = true;
    /**
     * The three flags below record an open dialog. They are written to the bundle, and
     * restoreState reopens the matching dialog from them.
     */
    private boolean showDeleteDialog = false;
    private boolean showEditDialog = false;
    private boolean showShareDialog = false;

    // constants
    private AppConstants.ScreenId source;

    // observers
    private ContentObserver mediaObserver;

    // runnables 
    private final Runnable deleteRunnable = new Runnable() {
        // Posted to the UI thread by the delete worker's finally block, so it runs exactly once
        // per deleteMedia call, whether the delete succeeded or failed.
        @Override
        public void run() {

            if (deleteFailed) {
                Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_error_deleting_video),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_status_delete_video),
                        Toast.LENGTH_LONG).show();
                // Only on success is the host told about the source screen and recordingPathId, so
                // it can move away from the deleted item.
                mediaListener.onMediaSelected(source, recordingPathId);
            }

            // The progress dialog is dismissed on both outcomes.
            progressDialog.dismiss();
        }
    };

    // click listeners 
    private View.OnClickListener dateTakenClickListener = new View.OnClickListener() {

        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View view) {

            // The picker needs a fragment manager, and getFragmentManager returns null when the
            // fragment is detached.
            if (getFragmentManager() != null) {

                // Media date and time from DateTimeUtils, which seed the picker's date, hour and
                // minute.
                org.joda.time.DateTime dateTime = DateTimeUtils.getMediaDateTime(currentMedia, true);

                // Opens the picker with time selection on and 24-hour mode off, preset to the
                // media's current date and time.
                DatePickerFragmentDialog.newInstance(DateTimeBuilder.get()
                        .witTime(true)
                        .with24Hours(false)
                        .withSelectedDate(dateTime.getMillis())
                        .withCurrentHour(dateTime.getHourOfDay())
                        .withCurrentMinute(dateTime.getMinuteOfHour())).show(getFragmentManager(), TAG13);
            }
        }
    };

    // touch listeners 
    private View.OnTouchListener dateTakenTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            // Hides the soft keyboard when the date field is touched, because that field opens a
            // picker instead of taking typed input.
            InputMethodManager inputMethodManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager != null) {

                inputMethodManager
                        .hideSoftInputFromWindow(dateTakenEdit.getWindowToken(), 0);
            }

            // Returning false leaves the event unconsumed, so the field's click listener still
            // runs and opens the picker.
            return false;
        }
    };

    // timezone listeners
    private View.OnClickListener timeZoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // This dialog goes through the activity's platform fragment manager, not the support
            // one used by the date picker, so the activity has to be present.
            if (activity != null && activity.getFragmentManager() != null) {
                Bundle bundle = new Bundle();
                // Passes the media's epoch millis and current zone id to the picker under the keys
                // it reads from its arguments.
                bundle.putLong("bundle_event_start_time",
                        DateTimeUtils.getMediaEpochMillis(currentMedia));
                bundle.putString("bundle_event_time_zone",
                        DateTimeUtils.getMediaTimeZoneId(currentMedia));

                TimeZonePickerDialog timeZonePickerDialog = new TimeZonePickerDialog();
                timeZonePickerDialog.setArguments(bundle);
                timeZonePickerDialog.setOnTimeZoneSetListener(timeZoneSelectedListener);
                timeZonePickerDialog.show(activity.getFragmentManager(), "this");
            }
        }
    };

    /**
     * Same keyboard handling as the date field, applied to the time zone field.
     */
    private View.OnTouchListener timeZoneTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            InputMethodManager inputMethodManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager != null) {

                inputMethodManager
                        .hideSoftInputFromWindow(timeZoneEdit.getWindowToken(), 0);
            }

            return false;
        }
    };

    // listeners 
    private TimeZonePickerDialog.OnTimeZoneSetListener timeZoneSelectedListener =
            new TimeZonePickerDialog.OnTimeZoneSetListener() {

                @Override
                public void onTimeZoneSet(TimeZoneInfo selectedTimeZone) {

                    // Only the in-memory media changes here. The zone is stored when the edit
                    // dialog's save runs verifyPurchase.
                    currentMedia.setDateTakenTimeZone(selectedTimeZone.timeZoneId);
                    timeZoneEdit.setText(selectedTimeZone.displayName);
                    // Reformats the existing instant in the chosen zone. The instant stays the
                    // same and only the wall-clock text and zone label change.
                    ViewUtils.setTextOrHide(dateTakenEdit,
                            DateTimeUtils.formatDateInZone(
                                    DateTimeUtils.getMediaEpochMillis(currentMedia),
                                    selectedTimeZone.timeZoneId, "MMM d, yyyy h:mm a, z"));
                }
            };

    // players
    private MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    // Brings back the toolbar that the play button hid when playback started.
                    ViewUtils.showToolbar(toolbar);
                }
            };

    // recycler adapters
    private NearbyMediaAdapter.OnItemClickListener nearbyClickListener =
            new NearbyMediaAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int mediaPosition) {

                    // The mediaPosition parameter shadows the field, so the position extra is the
                    // clicked item's adapter position.
                    Intent intent = TravelerIntents
                            .createActivityIntent(activity, MediaActivity.class);
                    intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", Action.LOAD_MEDIA);
                    // Sends this fragment's media guid, media type and the bounding box the nearby
                    // query used, with the clicked position.
                    intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
                    intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", mediaPosition);
                    intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID",
                            currentMedia.getMediaTypeId());
                    intent.putExtra("edu.evralix.android.apps.traveler.extra.LATITUDE_BOTTOM", latitudeBottom);
                    intent.putExtra("edu.evralix.android.apps.traveler.extra.LATITUDE_TOP", latitudeTop);
                    intent.putExtra("edu.evralix.android.apps.traveler.extra.LONGITUDE_BOTTOM", longitudeBottom);
                    intent.putExtra("edu.evralix.android.apps.traveler.extra.LONGITUDE_TOP", longitudeTop);
                    intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", AppConstants.ScreenId.MediaActivity);
                    activity.startActivity(intent);
                }
            };

    // listeners
    @SuppressWarnings("Convert2Diamond")
    private LoaderManager.LoaderCallbacks<Media> mediaLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Media>() {

                        @Override
                        public Loader<Media> onCreateLoader(int id, Bundle args) {

                            // Loads this media by mediaGuid. Observer changes to the media URI
                            // restart it under id 14.
                            return new MediaLoaders.MediaFlagLoader(activity, contentStore, mediaGuid, false);
                        }

                        @Override
                        public void onLoadFinished(Loader<Media> loader, Media media) {

                            // A null result keeps the previously loaded media.
                            if (media != null) {

                                // get the latest media
                                currentMedia = media;
                            }

                            // The link loader starts only after media arrives. initLoader reuses
                            // an existing loader with id 2, so repeated media loads do not create
                            // a second one.
                            getLoaderManager().initLoader(2, null, mediaToTripPersonLoaderCallbacks);
                        }

                        @Override
                        public void onLoaderReset(Loader<Media> loader) {
                        }
                    };

    @SuppressWarnings("Convert2Diamond")
    private LoaderManager.LoaderCallbacks<List<MediaToTripPerson>> nearbyLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<MediaToTripPerson>>() {

                @Override
                public Loader<List<MediaToTripPerson>> onCreateLoader(int id, Bundle args) {

                    // Queries the trip's media inside the bounds computed in the link callback,
                    // for the current user and mediaGuid.
                    return new MediaQueryLoader(activity, contentStore,
                            login.getUserGuid(), tripGuid, latitudeBottom, latitudeTop, longitudeBottom, longitudeTop, mediaGuid);
                }

                @Override
                public void onLoadFinished(Loader<List<MediaToTripPerson>> loader,
                                           List<MediaToTripPerson> nearbyMedia) {

                    // With no results the adapter is left as it was and the empty-list message is
                    // shown instead.
                    if (nearbyMedia != null && !nearbyMedia.isEmpty()) {
                        nearbyAdapter.setMedia(nearbyMedia);
                    } else {
                        ViewUtils.setTextById(container, R.id.empty_nearby_list_message,
                                activity.getString(R.string.empty_nearby_list_message));
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<MediaToTripPerson>> loader) {

                    // Clears the grid when the loader is reset, so the adapter holds no rows from
                    // a loader that is gone.
                    nearbyAdapter.clear();
                }
            };

    @SuppressWarnings("Convert2Diamond")
    private LoaderManager.LoaderCallbacks<MediaToTripPerson> mediaToTripPersonLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<MediaToTripPerson>() {

                @Override
                public Loader<MediaToTripPerson> onCreateLoader(int id, Bundle args) {

                    // Loads the link row between this media and a trip person, for the current
                    // user.
                    return new MediaByIdLoader(activity, contentStore,
                            login.getUserGuid(), mediaGuid);
                }

                @Override
                public void onLoadFinished(Loader<MediaToTripPerson> loader,
                                               MediaToTripPerson person) {

                    // A null link skips the shared and nearby loaders, but showLoadedMedia still
                    // runs and shows the error path if currentPerson is null.
                    if (person != null) {

                        // get the latest media/person
                        currentPerson = person;
                        // Shared persons can only be queried once the link exists. The share
                        // result handler restarts this same id 9.
                        getLoaderManager().initLoader(9, null, sharedPersonsLoaderCallbacks);

                        // verify media
                        Location location = new Location("media");
                        // Builds a Location from the link's media coordinates, so LocationUtils
                        // can check they form a valid position.
                        location.setLongitude(currentPerson.media.getLongitude());
                        location.setLatitude(currentPerson.media.getLatitude());

                        // get nearby media
                        if (LocationUtils.isValidLocation(location)) {

                            // get the bounds      
                            double latDegrees =
                                    LocationUtils.metersToDegrees(false, location.getLatitude(), 50);
                            double lonDegrees =
                                    LocationUtils.metersToDegrees(true, location.getLatitude(), 50);

                            // The nearby loader and the nearby click extras read these edges.
                            // For a point at latitude 40.0 with a 50 m span of d degrees,
                            // the latitude edges are 40.0 - d and 40.0 + d.
                            latitudeBottom = location.getLatitude() - latDegrees;
                            latitudeTop = location.getLatitude() + latDegrees;
                            longitudeBottom = location.getLongitude() - lonDegrees;
                            longitudeTop = location.getLongitude() + lonDegrees;

                            // Nearby media loads only for a valid location. Otherwise the bounds
                            // keep their earlier values and the grid stays empty.
                            getLoaderManager().initLoader(20, null, nearbyLoaderCallbacks);
                        }
                    }

                    // Runs on every link load, including a null result, so the screen always
                    // settles into either the loaded state or the error state.
                    showLoadedMedia();
                }

                @Override
                public void onLoaderReset(Loader<MediaToTripPerson> loader) {
                }
            };

    @SuppressWarnings("Convert2Diamond")
    private LoaderManager.LoaderCallbacks<List<Track>> trackLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Track>>() {

                @Override
                public Loader<List<Track>> onCreateLoader(int id, Bundle args) {

                    return new TrackSearchLoader(activity, contentStore, tripGuid,
                            login.getUserGuid());
                }

                @Override
                public void onLoadFinished(Loader<List<Track>> loader, List<Track> tracks) {

                    // Placeholder row with id -1 and a not-assigned label. It lets the spinner
                    // offer no path.
                    Track defaultTrack = new Track();
                    defaultTrack.setId(-1);
                    defaultTrack.setTrackName(
                            activity.getString(R.string.content_path_not_assigned));

                    if (tracks != null && !tracks.isEmpty()) {

                        // Finds the guid of the track whose id equals recordingPathId. The first
                        // match wins.
                        for (Track track : tracks) {

                            if (track.getId() == recordingPathId) {
                                trackGuid = track.getTrackGuid();
                                break;
                            }
                        }

                        // set the list of paths
                        VideoEditFragment.this.tracks = tracks;
                    }

                    // With neither a new list nor an earlier one, an empty list is used, so later
                    // code never sees null.
                    if (VideoEditFragment.this.tracks == null || VideoEditFragment.this.tracks.isEmpty()) {
                        VideoEditFragment.this.tracks = new ArrayList<>();
                    }

                    // The placeholder is added only to a non-empty list whose first row is not
                    // already it, so reloads do not stack placeholders. Example: ids [5, 7] become
                    // [-1, 5, 7]. The loader's own list is changed in place.
                    if (!VideoEditFragment.this.tracks.isEmpty() && VideoEditFragment.this.tracks.get(0).getId() != -1) {
                        VideoEditFragment.this.tracks.add(0, defaultTrack);
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<Track>> loader) {
                }
            };

    @SuppressWarnings("Convert2Diamond")
    private LoaderManager.LoaderCallbacks<List<MediaToTripPerson>> sharedPersonsLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<MediaToTripPerson>>() {

                @Override
                public Loader<List<MediaToTripPerson>> onCreateLoader(int id, Bundle args) {

                    // Loads this media's link rows for the trip and user. They drive the share
                    // dialog's names and preselection.
                    return new MediaQueryLoader(activity,
                            contentStore, login.getUserGuid(),
                            tripGuid, mediaGuid);
                }

                @Override
                public void onLoadFinished(
                        Loader<List<MediaToTripPerson>> loader,
                        List<MediaToTripPerson> persons) {

                    // Null or empty results are ignored, so an earlier list and its collected
                    // guids stay in place.
                    if (persons != null && !persons.isEmpty()) {

                        sharedPersons = persons;

                        collectSharedGuids();
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<MediaToTripPerson>> loader) {

                }
            };

    @SuppressWarnings("Convert2Diamond")
    private LoaderManager.LoaderCallbacks<TripToPerson> tripToPersonLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<TripToPerson>() {

                @Override
                public Loader<TripToPerson> onCreateLoader(int id, Bundle args) {

                    // Loads the current user's trip membership. The purchase intent reads the trip
                    // start date from it.
                    return new TripToPersonLoader(activity, contentStore,
                            login.getUserGuid(), tripGuid, false);
                }

                @Override
                public void onLoadFinished(Loader<TripToPerson> loader,
                                                TripToPerson person) {

                    // A null result keeps the previous membership.
                    if (person != null) {

                        tripToPerson = person;
                    }
                }

                @Override
                public void onLoaderReset(Loader<TripToPerson> loader) {
                }
            };

    /**
     * Puts the guid, source and position under the same keys that readArguments reads.
     */
    public static VideoEditFragment newInstance(int mediaPosition, String mediaGuid, AppConstants.ScreenId source) {

        VideoEditFragment fragment = new VideoEditFragment();

        Bundle args = new Bundle();
        args.putString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
        args.putSerializable("edu.evralix.android.apps.traveler.extra.SOURCE", source);
        args.putInt("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", mediaPosition);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Carries only the source and the action. readArguments finds no guid, leaves the position at
     * 0 and does not read the action key.
     */
    public static VideoEditFragment newInstanceForAction(final AppConstants.ScreenId source, final Action action) {

        VideoEditFragment fragment = new VideoEditFragment();
        Bundle args = new Bundle();
        args.putSerializable("edu.evralix.android.apps.traveler.extra.SOURCE", source);
        args.putSerializable("edu.evralix.android.apps.traveler.extra.ACTION", action);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedBundle) {

        super.onCreate(savedBundle);
        // Lets onCreateOptionsMenu and onPrepareOptionsMenu add the media menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {

        // The inflated root becomes the shared container field, and later ViewUtils lookups search
        // inside it.
        container = (ViewGroup) inflater.inflate(R.layout.fragment_video_edit, viewGroup,
                false);

        container.setLayoutParams(
                new android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        return container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Order matters. Arguments set the guid, restoreState may replace it, and the loaders
        // start last so they query with the final guid. The observer is registered before any
        // loader runs.
        readArguments(getArguments());
        setupPurchase(tripGuid);
        setupViews();
        restoreState(savedInstanceState);
        registerMediaObserver();

        initLoaders();
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Fails fast at attach time when the host cannot receive media callbacks.
        if (!(context instanceof MediaListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement " + TAG13);
        }

        mediaListener = (MediaListener) context;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Swaps in emptyListener, so callbacks that arrive after detach, such as deleteRunnable's,
        // do not reach the old host.
        mediaListener = emptyListener;
    }

    @Override
    public void onDestroy() {

        // Dismisses any dialog that is still showing before the fragment goes away, so no window
        // outlives it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }

        if (editDialog != null && editDialog.isShowing()) {
            editDialog.dismiss();
        }

        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }

        // Stops the observer from restarting loaders after destruction. It is only unregistered
        // when it exists and a context is available.
        if(mediaObserver != null && getContext() != null)
        getContext()
                .getContentResolver()
                .unregisterContentObserver(mediaObserver);

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // These keys match the ones restoreState reads. The track position keeps the spinner
        // choice across recreation.
        outState.putString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
        outState.putInt("edu.evralix.android.apps.traveler.extra.TRACK_POSITION", trackPosition);

        // Edit text is saved only when the edit dialog has been built, because until then these
        // fields are null.
        if (titleEdit != null) {
            outState.putString("edu.evralix.android.apps.traveler.extra.EDIT_TITLE",
                    titleEdit.getText().toString());
        }

        if (descriptionEdit != null) {
            outState.putString("edu.evralix.android.apps.traveler.extra.EDIT_DESC",
                    descriptionEdit.getText().toString());
        }

        if (placenameEdit != null) {
            outState.putString("edu.evralix.android.apps.traveler.extra.EDIT_PLACENAME",
                    placenameEdit.getText().toString());
        }

        outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_DELETE", showDeleteDialog);
        outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_EDIT", showEditDialog);
        outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_SHARE_TRAVELER",
                showShareDialog);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Everything in the media menu is inflated here. Visibility per item is decided in
        // onPrepareOptionsMenu.
        inflater.inflate(R.menu.media, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String label = activity.getString(R.string.content_video);

        // Every action needs the loaded media and its link, so before loading finishes a toast is
        // shown and the item goes to the superclass.
        if (currentMedia == null || currentPerson == null) {

            Toast.makeText(activity,
                    activity.getString(R.string.toast_error_opening_media),
                    Toast.LENGTH_LONG).show();

            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.menu_share:

                // The share text is built from the media title, the trip name and the link's media
                // description, and the file is attached through a content URI for mediaPath.
                String title = activity.getString(R.string.content_share_traveler,
                        currentMedia.getMediaTitle());
                String message = activity.getString(R.string.content_value_share_media_message,
                        label,
                        currentPerson.tripToPerson.trip.getTripName(),
                        currentPerson.media.getMediaDesc());

                TravelerIntents.shareMedia(activity, title, message,
                        AppConstants.MimeType.VIDEO,
                        FileUtils.getUriForPath(activity, mediaPath));

                return true;
            case R.id.menu_fullscreen:

                // Hands the file path to TravelerIntents for full-screen playback.
                TravelerIntents.playVideo(activity, mediaPath);

                return true;
            case R.id.menu_edit:

                showEditMediaDialog();

                return true;
            case R.id.menu_delete_media:

                // show delete dialog
                showDeleteConfirmDialog();

                return true;
            case R.id.menu_share_travelers:

                // Without a sync user and without a completed purchase, sharing goes to the
                // purchase screen when online, or shows a toast when offline. Otherwise the
                // traveler picker opens.
                if (TextUtils.isEmpty(syncUserGuid) && !purchaseCompleted) {

                    boolean connected = SystemUtils.isNetworkConnected(activity);

                    if (connected) {

                        Intent intent = TravelerIntents.createActivityIntent(activity, TripSyncPurchaseActivity.class);
                        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", AppConstants.ScreenId.MediaActivity);
                        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", tripGuid);
                        // Reads the trip start date from the membership that the id 11 loader
                        // fills.
                        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_DATE", tripToPerson.trip.getStartDate());
                        activity.startActivity(intent);

                    } else {

                        Toast.makeText(activity,
                                R.string.toast_error_not_online_purchase,
                                Toast.LENGTH_LONG).show();
                    }
                } else {

                    showShareDialogWithTravelers();
                }

                return true;
            default:

                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Until the link loads the type id stays 0, so edit, delete and share-with-travelers
        // remain hidden until showLoadedMedia invalidates the menu.
        long currentTypeId = 0;

        // The link's type id decides which owner-only items are shown.
        if (currentPerson != null) {
            currentTypeId = currentPerson.getTypeId();
        }

        for (int i = 0; i < menu.size(); i++) {

            switch (menu.getItem(i).getItemId()) {
                // Rotate is always hidden and disabled on this screen.
                case R.id.menu_rotate:

                    // disable rotate
                    menu.getItem(i).setVisible(false);
                    menu.getItem(i).setEnabled(false);
                    break;
                case R.id.menu_fullscreen:

                    // always enabled
                    menu.getItem(i).setVisible(true);
                    menu.getItem(i).setEnabled(true);
                    break;
                case R.id.menu_edit:
                case R.id.menu_delete_media:
                    // Edit and delete show only when the link's type is OWNER.
                    menu.getItem(i)
                            .setVisible(currentTypeId == ResourceType.OWNER.getValue());
                    menu.getItem(i)
                            .setEnabled(currentTypeId == ResourceType.OWNER.getValue());
                    break;

                case R.id.menu_share_travelers:
                    // Sharing with travelers also needs isBsuUser as well as ownership.
                    menu.getItem(i)
                            .setVisible(isBsuUser
                                    && currentTypeId == ResourceType.OWNER.getValue());
                    menu.getItem(i)
                            .setEnabled(isBsuUser
                                    && currentTypeId == ResourceType.OWNER.getValue());
                    break;
            }
        }
    }

    // share result processing
    public void onShareResult(int result) {
        // Reloads the shared persons whatever the result, so the next share dialog preselects the
        // current links.
        getLoaderManager().restartLoader(9, null, sharedPersonsLoaderCallbacks);

        // 0 is a failure toast. 1 schedules an immediate sync and shows a success toast. Other
        // values only trigger the reload.
        switch (result) {
            case 0:
                Toast.makeText(activity,
                        activity.getString(R.string.toast_error_share_travelers),
                        Toast.LENGTH_LONG).show();
                break;
            case 1:
                TravelerIntents.scheduleSyncData(activity, Action.SYNC_NOW);

                Toast.makeText(activity,
                        activity.getString(R.string.toast_status_share_travelers),
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {

        super.setUserVisibleHint(visible);

        // Stores visibility so showMediaDetails can skip player setup for a page that is not
        // shown.
        visibleToUser = visible;

        // Re-reads the activity because this hint can arrive before attach, when the field may
        // still be null.
        activity = getActivity();
        Logger.debug("***> setUserVisibleHint", "mActivity");
        // Attaches a new controller and loads the video only when visible and the file exists.
        // Otherwise any controller is hidden and the video view is removed from layout.
        if (visibleToUser && activity != null && !TextUtils.isEmpty(mediaPath)
                && new File(mediaPath).exists()) {
            Logger.debug("***> setUserVisibleHint", "not null");
            mediaController = new MediaController(activity);

            if (videoView != null) {
                mediaController.setAnchorView(videoView);
                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoPath(mediaPath);
                videoView.setMediaController(mediaController);
                videoView.requestFocus();
                videoView.setOnCompletionListener(completionListener);

                progressBar.setVisibility(View.GONE);
            }
        } else {

            if (mediaController != null) {
                mediaController.hide();
            }

            if (videoView != null) {
                videoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Leaves the media alone until the edit dialog has built dateTakenEdit.
     */
    public void updateDateTaken(long dateInMillis) {
        if (dateTakenEdit == null) {
            return;
        }
        if (currentMedia != null) {
            currentMedia.setDateTaken(dateInMillis);
            // A value of zero or below is still stored, but the field keeps its old text.
            if (dateInMillis > 0) {
                String timeZone = DateTimeUtils.getMediaTimeZoneId(currentMedia);

                ViewUtils.setTextOrHide(dateTakenEdit,
                        DateTimeUtils.formatDateInZone(dateInMillis, timeZone,
                                "MMM d, yyyy h:mm a, z"));
            }
        }
    }

    private void deleteMedia(final boolean deleteFile) {

        // show progress
        deleteFailed = false;
        progressDialog = DialogHelper.showConfirmDialog(
                activity, -1, R.string.dialog_deleting, false);
        progressDialog.show();
        // Unregisters the observer before deleting, so change notifications on the media and link
        // URIs no longer restart the loaders for a row being removed. Any failure here is only
        // logged.
        try
        {
            if(getContext() != null) {
                getContext()
                            .getContentResolver()
                            .unregisterContentObserver(mediaObserver);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Store writes and file deletion run on a plain background thread, off the UI thread.
        final Runnable deleteTask = new Runnable() {
            @Override
            public void run() {

                try {

                    // shared media only drops the link, own media is deleted
                    if (currentPerson.getTypeId() == ResourceType.TRAVELER.getValue()) {
                        contentStore.markMediaToTripPersonDeleted(currentPerson);
                    } else {
                        contentStore.deleteMedia(currentPerson);
                    }

                    // The files are removed only when the confirm checkbox was ticked. Both the
                    // video and its thumbnail path go.
                    if (deleteFile) {

                        // delete media & thumbnail
                        MediaUtils.deleteFile(mediaPath);
                        MediaUtils.deleteFile(currentPerson.media.getThumbnailPath());
                    }

                } catch (Exception e) {
                    // Any exception marks the deletion failed, so deleteRunnable shows the error
                    // toast instead of notifying the host.
                    deleteFailed = true;
                    e.printStackTrace();
                } finally {
                    // Result handling always goes back to the UI thread, because toasts and dialog
                    // dismissal need it.
                    activity.runOnUiThread(deleteRunnable);
                }
            }
        };

        // Each delete gets its own thread named deleteMediaInfo. Nothing waits for it.
        Thread thread = new Thread(null, deleteTask, "deleteMediaInfo");
        thread.start();
    }

    // update ui
    private void showMediaDetails(
            boolean showVideoControls, String title,
            String description, String pathName,
            String locationName, long dateInMillis, String timeZone) {

        // video details
        if (!TextUtils.isEmpty(mediaPath)) {

            // Writes the details section. If mediaPath names a file that is missing, a not-found
            // dialog appears and the player, play button and progress spinner are hidden.
            if (!new File(mediaPath).exists()) {

                DialogHelper.showDialog(activity, -1,
                        R.string.dialog_video_not_found, R.string.dialog_ok, -1, false)
                        .show();

                videoView.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            } else if (showVideoControls && visibleToUser) {

                playButton.setVisibility(View.VISIBLE);

                mediaController = new MediaController(activity);
                mediaController.setAnchorView(videoView);

                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoPath(mediaPath);
                videoView.setMediaController(mediaController);
                videoView.requestFocus();
                videoView.setOnCompletionListener(completionListener);

                progressBar.setVisibility(View.GONE);
            }
        }

        // The title is always written, even when empty.
        ViewUtils.setTextById(container, R.id.media_title, title);

        // date
        ViewUtils.setTextById(container, R.id.media_date, TextUtils.isEmpty(timeZone) ?
                DateTimeUtils.formatDate(dateInMillis, "MMM d, yyyy h:mm a") :
                DateTimeUtils.formatDateInZone(dateInMillis, timeZone, "MMM d, yyyy h:mm a, z"));

        // Empty description, path or place values leave those views and containers as they were
        // instead of clearing them.
        if (!TextUtils.isEmpty(description)) {

            ViewUtils.setTextById(container, R.id.media_desc_header,
                    activity.getString(R.string.content_value_about_media,
                    activity.getString(R.string.content_video)));
            ViewUtils.setTextById(container, R.id.media_desc, description);
        }

        if (!TextUtils.isEmpty(pathName)) {
            ViewUtils.showView(container, R.id.path_container);
            ViewUtils.setTextById(container, R.id.path, pathName);
        }

        if (!TextUtils.isEmpty(locationName)) {
            ViewUtils.showView(container, R.id.placename_container);
            ViewUtils.setTextById(container, R.id.placename, locationName);
        }

        // shared by
        if (currentPerson != null
                && currentPerson.getTypeId() == ResourceType.TRAVELER.getValue()) {

            String sharedBy = FormatUtils.formatPersonName(
                    currentPerson.tripToPerson.person, false, true);

            ViewUtils.showView(container, R.id.shared_by_container);
            ViewUtils.setTextById(container, R.id.shared_by, sharedBy);
        }

        // show map
        ViewUtils.setTextById(container, R.id.map_header,
                activity.getString(R.string.content_location));
        ViewUtils.setTextById(container, R.id.map_view_note,
                activity.getString(R.string.content_media_map_hint));

        // set up map view
        MapView mapView = container.findViewById(R.id.media_map);
        if (mapView != null) {
            mapView.onCreate(null);
            mapView.getMapAsync(createMapCallback(
                    currentMedia, mediaPosition, ResourceType.VIDEO.getValue()));
        }

        // Coordinates are printed only when LocationUtils accepts the latitude and longitude.
        if (LocationUtils.isValidCoordinate(
                currentMedia.getLatitude(), currentMedia.getLongitude())) {

            String coords = activity.getString(R.string.content_value_coordinates,
                    currentMedia.getLatitude(), currentMedia.getLongitude());
            ViewUtils.setTextById(container, R.id.media_coordinates, coords);
        }
    }

    private void showLoadedMedia() {

        // Missing media or link shows an error toast and hides the whole nearby section.
        if (currentPerson == null || currentMedia == null) {

            Toast.makeText(activity,
                    R.string.toast_error_loading_media,
                    Toast.LENGTH_LONG).show();

            ViewUtils.hideView(container, R.id.nearby_list);
            ViewUtils.hideView(container, R.id.nearby_header);
            ViewUtils.hideView(container, R.id.nearby_note);

        } else {

            // Rebuilds the menu so onPrepareOptionsMenu sees the loaded link type.
            if(getActivity() != null)
            {
                getActivity().invalidateOptionsMenu();
            }

            // setup video
            mediaPath = currentMedia.getPath();
            mediaGuid = currentMedia.getMediaGuid();

            ViewUtils.showView(container, R.id.video_container);
            ViewUtils.showView(container, R.id.details_container);

            // The path name comes from the link's track, not from the media's own track fields.
            showMediaDetails(true, currentMedia.getMediaTitle(), currentMedia.getMediaDesc(),
                    currentPerson.track.getTrackName(), currentMedia.getPlacename(),
                    DateTimeUtils.getMediaEpochMillis(currentMedia),
                    currentMedia.getDateTakenTimeZone());

            // An edit dialog restored from saved state opens once the media has loaded.
            if (showEditDialog && editDialog == null) {
                showEditMediaDialog();
            }
        }
    }

    // save media
    private void verifyPurchase() {

        // The date taken comes from MediaActivity's value when the host is a MediaActivity and
        // reports a positive value. Otherwise the media's epoch millis are kept. Example: a host
        // value of 0 keeps the media date.
        long dateTaken;

        // get date taken;
        long mediaDate = DateTimeUtils.getMediaEpochMillis(currentMedia);

        if (getActivity() == null
                || !(getActivity() instanceof MediaActivity)
                || ((MediaActivity) getActivity()).getDateTaken() <= 0) {
            dateTaken = mediaDate;
        } else {
            dateTaken = ((MediaActivity) getActivity()).getDateTaken();
        }

        // update media
        currentMedia.setOwnerUserGuid(login.getUserGuid());
        currentMedia.setUpdatedDate(DateTimeUtils.currentUtcMillis());
        currentMedia.setUploadToSQL(true);
        // An empty title falls back to the field's hint text. Example: a blank field with the
        // untitled hint saves that hint text as the title.
        currentMedia.setMediaTitle(TextUtils.isEmpty(titleEdit.getText().toString()) ? titleEdit.getHint().toString() : titleEdit.getText().toString());
        currentMedia.setMediaDesc(descriptionEdit.getText().toString());
        currentMedia.setPlacename(placenameEdit.getText().toString());
        currentMedia.setDateTaken(dateTaken);
        // The zone is taken again from the media, so a zone chosen in the picker is carried into
        // the save.
        currentMedia.setDateTakenTimeZone(DateTimeUtils.getMediaTimeZoneId(currentMedia));

        // The placeholder track and a null selection both clear the media's track guid and name.
        if (selectedTrack == null || TextUtils.isEmpty(selectedTrack.getTrackGuid())) {
            currentMedia.setTrackGuid("");
            currentMedia.setTrackName("");
        } else {
            currentMedia.setTrackGuid(selectedTrack.getTrackGuid());
            currentMedia.setTrackName(selectedTrack.getTrackName());
        }

        // save media changes
        contentStore.updateMedia(currentMedia, false);

        // update person
        MediaToTripPerson person = contentStore.getMediaToTripPerson(
                currentPerson.getMediaToTripPersonGuid(), false);

        if (person != null) {
            person.setUpdatedDate(DateTimeUtils.currentUtcMillis());
            person.setUploadToSQL(true);

            contentStore.updateMediaToTripPerson(person, true);
        }

        // On 10-inch tablets the details are refreshed from the typed values without the player,
        // and initLoaders runs again. initLoader reuses loaders whose ids already exist.
        if (device.getIs10InchTablet()) {

            showMediaDetails(false, titleEdit.getText().toString(),
                    descriptionEdit.getText().toString(), currentMedia.getTrackName(),
                    placenameEdit.getText().toString(), dateTaken,
                    currentMedia.getDateTakenTimeZone());

            initLoaders();
        }

        // refresh
        Toast.makeText(activity, activity.getString(R.string.toast_status_save_video),
                Toast.LENGTH_LONG).show();

        // The host gets the guid, the video type and the position, so it can refresh its list
        // entry.
        mediaListener.onMediaUpdated(
                mediaGuid, ResourceType.VIDEO.getValue(), mediaPosition);
    }

    // collect the media guids already shared with travelers
    private void collectSharedGuids() {

        // Two passes over sharedPersons: the first counts non-empty guids to size the array, the
        // second fills it in order. Example: guids a, empty, b give the array [a, b].
        int i = 0;
        int count = 0;

        for (int x = 0; x < sharedPersons.size(); x++) {
            if (!TextUtils.isEmpty(sharedPersons.get(x).getMediaGuid())) {
                count++;
            }
        }

        mediaGuids = new String[count];

        for (int y = 0; y < sharedPersons.size(); y++) {

            if (!TextUtils.isEmpty(sharedPersons.get(y).getMediaGuid())) {
                mediaGuids[i] = sharedPersons.get(y).getMediaGuid();
                i++;
            }
        }
    }

    // start loaders
    private void initLoaders() {

        // These three loaders start the chain. Loader 14's result starts the link loader, which in
        // turn starts the shared and nearby loaders.
        getLoaderManager().initLoader(1, null, trackLoaderCallbacks);
        getLoaderManager().initLoader(11, null, tripToPersonLoaderCallbacks);
        getLoaderManager().initLoader(14, null, mediaLoaderCallbacks);
    }

    // path spinner
    private void setupTrackSpinner(View view) {

        // Without tracks the spinner is not set up at all.
        if (tracks == null || tracks.isEmpty()) {
            return;
        }

        // This local value, read fresh from settings, shadows the field of the same name.
        long recordingPathId = SettingsPrefs
                .getLongSetting(activity, R.string.recording_path_id_key);
        int pathPosition = 0;

        // recording path selected
        if (recordingPathId != -1 && tracks.size() > 1) {

            if (!tracks.get(1).getTrackName().contains(
                    activity.getString(R.string.content_current_path))) {

                tracks.get(1).setTrackName(activity.getString(R.string.content_value_current_path, tracks.get(1).getTrackName()));
            } else {

                // restore name
                tracks.get(1).setTrackName(tracks.get(1).getTrackName());
            }

            // custom path selected
        } else if (VideoEditFragment.this.recordingPathId != -1) {

            // find the selection
            for (int x = 0; x < tracks.size(); x++) {

                if (tracks.get(x).getId() == VideoEditFragment.this.recordingPathId) {

                    trackPosition = x;
                }
            }
        }

        TrackSpinnerAdapter adapter =
                new TrackSpinnerAdapter(activity, tracks);

        pathSpinner = (Spinner) view.findViewById(R.id.edit_path);
        pathSpinner.setAdapter(adapter);
        pathSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The first selection callback is skipped, so the spinner's initial selection does not
            // set selectedTrack. The explicit selection below sets it directly.
            boolean first = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                if (!first) {
                    selectedTrack = (Track) pathSpinner.getItemAtPosition(pos);
                }

                first = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // An unresolved position comes from the media's track guid, or 0 (the placeholder) when
        // the media has none, or from trackGuid when there is no media.
        if (trackPosition == -1) {

            if (currentMedia != null) {

                if (!TextUtils.isEmpty(currentMedia.getTrackGuid())) {

                    trackPosition = adapter.indexOfTrackGuid(currentMedia.getTrackGuid());
                } else {
                    trackPosition = pathPosition;
                }
            } else if (!TextUtils.isEmpty(trackGuid)) {
                trackPosition = adapter.indexOfTrackGuid(trackGuid);
            }
        }

        // Only a non-negative position is applied, and selectedTrack is set to that row.
        if (trackPosition > -1) {

            pathSpinner.setSelection(trackPosition);
            selectedTrack = (Track) pathSpinner.getItemAtPosition(trackPosition);
        }
    }

    // arguments
    private void readArguments(Bundle savedBundle) {

        // Arguments are read as the extras of an intent that BaseActivity builds from the bundle.
        Bundle arguments = BaseActivity.intentFromBundle(savedBundle).getExtras();

        if (arguments != null) {

            // get the media information from the activity
            mediaGuid = arguments.getString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID");
            mediaPosition = arguments.getInt("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION");

            // get the screen id
            source = (AppConstants.ScreenId) arguments.getSerializable("edu.evralix.android.apps.traveler.extra.SOURCE");
        }

        // A recording path id of zero or below is replaced by the saved setting. The field starts
        // at -1, so the first call always reads it.
        if (recordingPathId <= 0) {

            recordingPathId = SettingsPrefs.getLongSetting(activity,
                    R.string.recording_path_id_key);
        }
    }

    private void restoreState(Bundle savedBundle) {

        // Restores the guid, the typed text, the track position and the dialog flags. Delete and
        // share dialogs reopen at once. Edit waits for currentMedia, which is null at this point
        // after recreation.
        if (savedBundle != null) {

            // bundle
            mediaGuid = savedBundle.getString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID");
            savedTitle = savedBundle.getString("edu.evralix.android.apps.traveler.extra.EDIT_TITLE");
            savedDescription = savedBundle.getString("edu.evralix.android.apps.traveler.extra.EDIT_DESC");
            savedPlacename = savedBundle.getString("edu.evralix.android.apps.traveler.extra.EDIT_PLACENAME");
            trackPosition = savedBundle.getInt("edu.evralix.android.apps.traveler.extra.TRACK_POSITION");

            showDeleteDialog = savedBundle.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_DELETE");
            if (showDeleteDialog) {
                showDeleteConfirmDialog();
            }

            showEditDialog = savedBundle.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_EDIT");
            if (showEditDialog && currentMedia != null) {
                showEditMediaDialog();
            }

            showShareDialog = savedBundle.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_SHARE_TRAVELER");
            if (showShareDialog) {
                showShareDialogWithTravelers();
            }

        } else {

            // On a fresh start both loaded objects are cleared, so the menu and the loaders see an
            // unloaded state.
            currentPerson = null;
            currentMedia = null;
        }
    }

    private void registerMediaObserver() {

        // Created and registered only once per fragment instance.
        if (mediaObserver == null) {

            mediaObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);

                    // Link changes restart the link loader (id 2). Other media changes restart the
                    // media loader (id 14), which then reaches the link loader again through
                    // initLoader.
                    if (uri.toString().contains(MediaToTripPersonColumns.contentUri.toString())) {

                        try {
                            Logger.debug("***> Observer", selfChange + "|" + uri.toString());
                            // A failed restart is only logged, so a notification arriving at a bad
                            // moment does not crash the app.
                            VideoEditFragment.this.getLoaderManager()
                                    .restartLoader(2, null, mediaToTripPersonLoaderCallbacks);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (uri.toString().contains(MediaColumns.contentUri.toString())) {

                        try {
                            Logger.debug("***> Observer", selfChange + "|" + uri.toString());
                            VideoEditFragment.this.getLoaderManager()
                                    .restartLoader(14, null, mediaLoaderCallbacks);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            // Both URIs are watched with descendants included, so changes to single rows also
            // notify.
            if(getContext() != null) {
                getContext().getContentResolver().registerContentObserver(MediaToTripPersonColumns.contentUri, true, mediaObserver);
                getContext().getContentResolver().registerContentObserver(MediaColumns.contentUri, true, mediaObserver);
            }
        }
    }

    // setup ui
    private void setupViews() {

        if(getActivity() != null)
        {
            // Every host (MediaActivity, PreviewMediaActivity, VideoEditActivity) is a
            // BaseActivity. The toolbar is shown and hidden around playback.
            toolbar = ((BaseActivity) getActivity()).getToolbar();
        }

        // player controls
        videoView = container.findViewById(R.id.video);
        progressBar = container.findViewById(R.id.progress);
        playButton = container.findViewById(R.id.play_video);
        // Play starts the video, hides the toolbar and fades the button out over 500 ms before
        // removing it from layout. The completion listener shows the toolbar again.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (videoView != null) {
                    videoView.start();

                    ViewUtils.hideToolbar(toolbar);
                    playButton.animate()
                            .alpha(0.0f)
                            .setDuration(500)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    playButton.setVisibility(View.GONE);
                                }
                            });
                }
            }
        });

        ViewUtils.setTextById(container, R.id.nearby_header,
                activity.getString(R.string.content_nearby_media));
        ViewUtils.setTextById(container, R.id.nearby_note,
                activity.getString(R.string.content_nearby_media_note));

        // bind to adapter
        nearbyAdapter = new NearbyMediaAdapter();
        nearbyAdapter.setOnItemClickListener(nearbyClickListener);

        // The grid scrolls with its parent instead of on its own, and has a fixed size.
        RecyclerView nearbyContainer = container.findViewById(R.id.nearby_list);
        nearbyContainer.setNestedScrollingEnabled(false);
        nearbyContainer.setHasFixedSize(true);

        // The column count comes from a resource, and each item takes one span.
        GridLayoutManager linearLayoutManager = new GridLayoutManager(activity,
                activity.getResources().getInteger(R.integer.nearby_media_per_row));
        linearLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        nearbyContainer.setLayoutManager(linearLayoutManager);
        nearbyContainer.setAdapter(nearbyAdapter);
    }

    // dialogs
    private void showDeleteConfirmDialog() {

        // OK deletes and passes whether the checkbox asks for the files to be removed too, then
        // clears the saved flag.
        final MaterialDialog.SingleButtonCallback deleteListener =
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {

                        deleteMedia(confirmDeleteCheckBox.isChecked());
                        showDeleteDialog = false;
                    }
                };

        deleteDialog = DialogHelper.showDialog(activity, R.layout.dialog_media_delete,
                R.string.dialog_ok, R.string.dialog_cancel, false, deleteListener, null);

        // The checkbox is looked up only when the dialog has its custom view. Its label names the
        // video.
        if (deleteDialog.getCustomView() != null) {

            confirmDeleteCheckBox = (CheckBox) deleteDialog.getCustomView().findViewById(R.id.confirm_delete_check_box);
            ViewUtils.setCheckBoxText(confirmDeleteCheckBox, activity.getString(
                    R.string.dialog_confirm_delete_sd_card,
                    activity.getString(R.string.content_video)));
        }

        deleteDialog.show();
        // The flag is set after showing and cleared only by the OK callback.
        showDeleteDialog = true;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showEditMediaDialog() {

        // Save runs verifyPurchase on the UI thread and then clears the saved flag.
        final MaterialDialog.SingleButtonCallback editListener =
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {

                        // update meta
                        verifyPurchase();
                        showEditDialog = false;
                    }
                };

        editDialog = DialogHelper.showDialog(activity,
                R.string.dialog_edit_video, -1, R.layout.dialog_media_edit,
                R.string.dialog_save, R.string.dialog_cancel, -1,
                false, editListener, null, null);

        if (editDialog.getCustomView() != null) {

            View view = editDialog.getCustomView();

            ViewUtils.setTextById(view, R.id.title_header,
                    activity.getString(R.string.content_media_title));
            ViewUtils.setTextById(view, R.id.date_taken_header,
                    activity.getString(R.string.content_date_taken));
            ViewUtils.setTextById(view, R.id.timezone_header,
                    activity.getString(R.string.content_timezone));
            ViewUtils.setTextById(view, R.id.description_header,
                    activity.getString(R.string.content_description));
            ViewUtils.setTextById(view, R.id.location_header,
                    activity.getString(R.string.content_location));
            ViewUtils.setTextById(view, R.id.path_header,
                    activity.getString(R.string.content_path));

            // The spinner is built inside the dialog before the text fields are looked up.
            setupTrackSpinner(view);

            titleEdit = view.findViewById(R.id.edit_media_title);
            descriptionEdit = view.findViewById(R.id.edit_media_description);
            placenameEdit = view.findViewById(R.id.edit_placename);
            // The date and time zone fields open pickers on click. The touch listeners keep the
            // keyboard away from them.
            dateTakenEdit = editDialog.getCustomView().findViewById(R.id.edit_date_taken);
            dateTakenEdit.setOnClickListener(dateTakenClickListener);
            dateTakenEdit.setOnTouchListener(dateTakenTouchListener);
            // Starts with the date hint. It is replaced below when media is loaded.
            ViewUtils.setTextOrHide(dateTakenEdit,
                    activity.getString(R.string.content_date_taken_hint));

            // setup time zone
            timeZoneEdit = editDialog.getCustomView().findViewById(R.id.edit_timezone);
            timeZoneEdit.setOnClickListener(timeZoneClickListener);
            timeZoneEdit.setOnTouchListener(timeZoneTouchListener);

            // Loaded media fills every field. Without media, the placename comes from
            // currentLocation when there is no trackGuid, or else from the track's last stored
            // location.
            if (currentMedia != null) {

                ViewUtils.setEditText(titleEdit, currentMedia.getMediaTitle());
                ViewUtils.setEditText(descriptionEdit, currentMedia.getMediaDesc());
                ViewUtils.setEditText(placenameEdit, currentMedia.getPlacename());
                ViewUtils.setTextOrHide(dateTakenEdit,
                        DateTimeUtils.formatMediaDate(currentMedia));
                ViewUtils.setTextOrHide(timeZoneEdit,
                        DateTimeUtils.formatTimeZoneLabel(activity, currentMedia));

            } else if (TextUtils.isEmpty(trackGuid) && currentLocation != null) {

                // set the location name
                ViewUtils.setEditText(placenameEdit, PathUtils
                        .getPathName(activity, -1, currentLocation));
            } else {

                // set location name
                ViewUtils.setEditText(placenameEdit, PathUtils.getPathName(activity,
                        -1, contentStore.getLastLocationForTrackGuid(trackGuid)));
            }

            // update hints
            if (!TextUtils.isEmpty(savedTitle)) {
                ViewUtils.setEditText(titleEdit, savedTitle);
            } else {
                ViewUtils.setEditHint(titleEdit,
                        activity.getString(R.string.content_untitled_hint));
            }

            if (!TextUtils.isEmpty(savedDescription)) {
                ViewUtils.setEditText(descriptionEdit, savedDescription);
            } else {
                ViewUtils.setEditHint(descriptionEdit,
                        activity.getString(R.string.content_media_desc_hint));
            }

            if (!TextUtils.isEmpty(savedPlacename)) {
                ViewUtils.setEditText(placenameEdit, savedPlacename);
            } else {
                ViewUtils.setEditHint(placenameEdit,
                        activity.getString(R.string.content_location_hint));
            }
        }

        editDialog.show();
        showEditDialog = true;
    }

    private void showShareDialogWithTravelers() {

        // With no shared persons loaded there is no one to choose, so a toast is shown instead of
        // a dialog.
        if (sharedPersons == null || sharedPersons.isEmpty()) {

            Toast.makeText(activity,
                    activity.getString(R.string.toast_error_no_travelers),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // selectedIndices has one slot per collected guid, or one per person when there are no
        // guids. Unfilled slots stay null and the share callback skips them.
        boolean defaultSelected = false;
        String[] results = new String[sharedPersons.size()];
        selectedIndices = new Integer[0];

        if (mediaGuids != null && mediaGuids.length > 0) {

            // create the array for checked titles
            selectedIndices = new Integer[mediaGuids.length];
        } else {

            selectedIndices = new Integer[sharedPersons.size()];
        }

        int j = 0;

        // Every person is listed by name. Indices whose guid appears in mediaGuids are
        // preselected. Example: guids [a] and persons with a, b, a preselect indices 0 and 2.
        for (int i = 0; i < sharedPersons.size(); i++) {

            results[i] = FormatUtils.formatPersonName(sharedPersons.get(i).tripToPerson.person, false, false);

            if (mediaGuids != null && mediaGuids.length > 0) {

                if (Arrays.asList(mediaGuids).contains(sharedPersons.get(i).getMediaGuid())) {

                    selectedIndices[j] = i;
                    j++;
                    defaultSelected = true;
                }
            }
        }

        // Each change in the checked items replaces selectedIndices with the dialog's current
        // choice.
        final MaterialDialog.ListCallbackMultiChoice selectListener =
                new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {

                        // save the selected travelers
                        selectedIndices = which;

                        return true;
                    }
                };

        // Each selected index becomes a new TRAVELER link for this media, with a fresh UUID, the
        // chosen person's trip membership and user, and the upload flag set.
        final MaterialDialog.SingleButtonCallback shareListener =
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        List<MediaToTripPerson> persons = new ArrayList<>();
                        MediaToTripPerson person;

                        for (Integer i : selectedIndices) {

                            if (i != null) {
                                person = new MediaToTripPerson();
                                person.setEnteredDate(DateTimeUtils.currentUtcMillis());
                                person.setMediaGuid(mediaGuid);
                                person.setMediaToTripPersonGuid(UUID.randomUUID().toString());
                                person.setTripToPersonGuid(sharedPersons.get(i).tripToPerson.getTripToPersonGuid());
                                person.tripToPerson.setUserGuid(sharedPersons.get(i).tripToPerson.getUserGuid());
                                person.setTypeId(ResourceType.TRAVELER.getValue());
                                person.setUploadToSQL(true);

                                persons.add(person);
                            }
                        }

                        showShareDialog = false;

                        // run task
                        new ShareMediaTask(VideoEditFragment.this, currentPerson,
                                persons, tripGuid, mediaGuid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                };

        // Preselection is passed only when at least one person matched. Otherwise the list opens
        // with nothing checked.
        shareDialog = DialogHelper.showListDialog(activity, R.string.dialog_share_travelers,
                -1, results, defaultSelected ? selectedIndices : null, selectListener,
                shareListener, null);
        shareDialog.show();
        showShareDialog = true;
    }

    /**
     * Holds the fragment weakly, so a running share does not keep a destroyed fragment alive. The
     * result is delivered only if the fragment still exists.
     */
    private static class ShareMediaTask extends AsyncTask {

        private WeakReference<VideoEditFragment> fragmentRef;
        private MediaToTripPerson currentPerson;
        private List<MediaToTripPerson> persons;
        private String tripGuid;
        private String mediaGuid;

        ShareMediaTask(
                VideoEditFragment fragment, MediaToTripPerson currentPerson, List<MediaToTripPerson> persons, String tripGuid, String mediaGuid) {
            fragmentRef = new WeakReference<>(fragment);
            this.currentPerson = currentPerson;
            this.persons = persons;
            this.tripGuid = tripGuid;
            this.mediaGuid = mediaGuid;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The raw AsyncTask methods forward to the typed helpers below.
            return shareInBackground((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onShared((Integer) o);
        }

        // share background
        protected Integer shareInBackground(Void... params) {
            try {
                // With no reference the task reports failure, 0.
                if (fragmentRef == null) {
                    return 0;
                }

                // The store comes from the fragment's context.
                ContentQueries contentStore = ContentQueries.ContentStoreProvider.get(fragmentRef.get().getContext());

                // remove current links
                currentPerson.tripToPerson.setTripGuid(tripGuid);
                currentPerson.tripToPerson.setTripToPersonGuid(currentPerson.getTripToPersonGuid());
                contentStore.deleteTravelerMediaLinks(currentPerson);

                // update selected
                for (MediaToTripPerson person : persons) {

                    // Each selected link is inserted. A shared-media notification is added only if
                    // none exists yet for this media and that user.
                    contentStore.insertMediaToTripPerson(person);

                    // check if notification exists
                    if (contentStore.getNotificationByMedia(mediaGuid, person.tripToPerson.getUserGuid()) == null) {

                        Notification notification = new Notification();
                        notification.setTripGuid(tripGuid);
                        notification.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        notification.setMediaGuid(mediaGuid);
                        notification.setMediaTypeId(ResourceType.VIDEO.getValue());
                        notification.setNotificationGuid(UUID.randomUUID().toString());
                        notification.setNotificationTypeId(ResourceType.SHARED_MEDIA.getValue());
                        notification.setTripToPersonGuid(currentPerson.getTripToPersonGuid());
                        notification.setUserGuid(person.tripToPerson.getUserGuid());
                        notification.setUploadToSQL(true);

                        contentStore.insertNotification(notification);
                    }
                }

                // 1 and 0 match the cases handled in onShareResult. Any exception gives 0.
                return 1;
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }
        }

        protected void onShared(Integer result) {
            // Delivers the result only while the fragment is still reachable.
            if (fragmentRef != null && fragmentRef.get() != null) {
                fragmentRef.get().onShareResult(result);
            }
        }
    }
}
