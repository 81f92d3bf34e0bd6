package edu.evralix.android.apps.traveler.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.objects.Exif;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Photo;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.phone.PathActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.TripUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.TrackSpinnerAdapter;
import edu.evralix.android.apps.traveler.util.geo.LocationFetcher;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;
import edu.evralix.android.apps.traveler.util.imaging.ExifUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Provides UI to review a newly acquired video, adding title, description,
 * location, and related path.
 */
public class VideoAddActivity extends BaseActivity
{

    /**
     * Set by the location callback in verifyPurchase, then replaced in saveMediaInfo by usable
     * EXIF coordinates, or filled from the track's last location when still null; it feeds the
     * media coordinates and the placename suggestion.
     */
    private Location                          location                 = null;
    /**
     * Tracks from the loader; when non-empty, index 0 holds the "not assigned" placeholder with id
     * -1.
     */
    private List<Track>                       tracks                   = null;
    /**
     * Track chosen in the spinner; null means the media is saved with no track in saveMediaEdits.
     */
    private Track                             track                    = null;
    /**
     * Built on the saveMediaInfo worker thread, changed by saveMediaEdits, and kept across
     * restarts as a parcelable.
     */
    private Media                             media                    = null;
    /**
     * Link row inserted by saveMediaInfo; Cancel in the edit dialog hands it to SaveMediaTask for
     * deletion.
     */
    private MediaToTripPerson                 mediaToTripPerson        = null;
    /**
     * Result of the web gallery download; webCopyDoneRunnable treats null as a failed download.
     */
    private Uri                               webVideoUri              = null;
    /**
     * Holds the Uri built for videoPath in launchCameraCapture, or the parsed local path of a
     * picked gallery item, and is the first source tried by copyVideoToAppStorage.
     */
    private Uri                               cameraUri;                 // save - camera uri
    /**
     * Data Uri returned with a camera result, tried as a second source only when copying from
     * cameraUri leaves no file at videoPath.
     */
    private Uri                               pickedUri;
    /**
     * Names the video file, the thumbnail file and the media row; it is restored from state,
     * generated in onCreate when empty, and replaced after Cancel.
     */
    private String                            mediaGuid                = "";
    /**
     * Derived from mediaGuid, so it must be recomputed every time mediaGuid changes, as onCreate
     * and the Cancel handler do.
     */
    private String                            videoPath                = "";
    /**
     * Filled by the loader when a loaded track's id equals trackId; it selects the spinner entry
     * and the track whose last location names the place.
     */
    private String                            trackGuid                = "";
    /**
     * Read from the "pref_trip_guid" preference, or "" when unset; it scopes both the track query
     * and the nearby media search.
     */
    private String                            tripGuid                 = "";
    /**
     * Suggested title from media found near the current location; after a restart it holds the
     * title text the user had typed.
     */
    private String                            editTitleFromLocation;
    private String                            savedDescription;
    private String                            savedPlacename;
    /**
     * Spinner index of the chosen track, or -1 when none has been resolved.
     */
    private int                               trackPosition            = -1;
    /**
     * Id of the track to attach, resolved by readIntentExtras; values of 0 or below mean none.
     */
    private long                              trackId                  = -1;
    private Spinner                           trackSpinner;
    private EditText                          titleEdit, descriptionEdit,
            placenameEdit;
    /**
     * Progress dialog shown while a video is imported; the done runnables dismiss it.
     */
    private MaterialDialog                    progressDialog           = null,
            editDialog, sourceDialog;
    /**
     * Screen that started this activity; only PathActivity changes where navigateAfterSave goes.
     */
    private AppConstants.ScreenId             source;
    /**
     * saveFailed and copySucceeded are written on worker threads and read by the runnables posted
     * to the UI thread afterwards; the two dialog flags are saved so restoreState can reopen the
     * dialogs.
     */
    private boolean                           saveFailed               = false,
            copySucceeded            = false,
            editDialogShown          = false,
            sourceDialogShown        = false;
    /**
     * Runs on the UI thread after the copy thread ends. On success the progress dialog stays up
     * while saveMediaInfo runs and saveDoneRunnable dismisses it; on failure the source dialog
     * reopens so the user can try another video.
     */
    private final Runnable                    copyDoneRunnable         = new Runnable()
    {
        public void run()
        {
            if (copySucceeded) // copy succeeded, file exists
            {
                saveMediaInfo();
            }
            else
            {
                showVideoSourceDialog();
                Toast.makeText(activity, activity
                        .getString(R.string.toast_error_saving_video), Toast.LENGTH_SHORT)
                        .show();
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
        }
    };
    /**
     * Runs on the UI thread after the web download. Unlike copyDoneRunnable it dismisses the
     * progress dialog in both branches, so on success saveMediaInfo continues with no progress
     * dialog showing.
     */
    private final Runnable                    webCopyDoneRunnable      = new Runnable()
    {
        public void run()
        {
            if (webVideoUri != null)
            {
                saveMediaInfo();
            }
            else
            {
                showVideoSourceDialog();
                Toast.makeText(activity,
                        R.string.toast_error_inserting_video_web,
                        Toast.LENGTH_LONG).show();
            }

            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
    };
    /**
     * A failed save only shows a toast and no dialog reopens; a successful save opens the edit
     * dialog for the new row.
     */
    private final Runnable                    saveDoneRunnable         = new Runnable()
    {
        public void run()
        {
            if (saveFailed)
            {
                Toast.makeText(activity, activity
                        .getString(R.string.toast_error_saving_video), Toast.LENGTH_LONG)
                        .show();
            }
            else
            {
                showEditDialog();
            }
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
    };
    /**
     * Callbacks for loader id 1, which supplies the tracks for the spinner in the edit dialog.
     */
    private LoaderManager.LoaderCallbacks<List<Track>> trackLoaderCallbacks     = new LoaderManager.LoaderCallbacks<List<Track>>()
    {
        @Override
        public Loader<List<Track>> onCreateLoader(int id, Bundle args)
        {
            // tripGuid must be read before the loader is created, which is why onCreate calls
            // readIntentExtras before initTrackLoader.
            return new TrackLoaders.TrackSearchLoader(activity, contentStore, tripGuid,
                                         login.getUserGuid());
        }

        @Override
        public void onLoadFinished(Loader<List<Track>> listLoader,
                                   List<Track> results)
        {
            // Placeholder for "not assigned"; its id of -1 is how later code tells it from a real
            // track and why the spinner maps position 0 to no track.
            Track top = new Track();
            top.setId(-1);
            top.setTrackName(activity
                    .getString(R.string.content_path_not_assigned));

            if (results != null && !results.isEmpty())
            {
                // The first loaded track whose id matches trackId supplies trackGuid; with no
                // match trackGuid keeps its previous value.
                for (Track track : results)
                {
                    if (track.getId() == trackId)
                    {
                        trackGuid = track.getTrackGuid();
                        break;
                    }
                }

                // Empty or null results leave tracks as it was, which may still be null.
                tracks = results;
            }

            if (tracks == null || tracks.isEmpty())
            {
                tracks = new ArrayList<Track>();
            }

            // The id check keeps a second placeholder out when the same list comes back again. An
            // empty list gets no placeholder, so setupTrackSpinner skips it and no spinner is set
            // up.
            if (!tracks.isEmpty() && tracks.get(0).getId() != -1)
            {
                tracks.add(0, top);
            }

            // A restored edit dialog was built before the tracks loaded, so its spinner is set up now.
            if (trackSpinner == null && editDialog != null && editDialog.isShowing()
                    && editDialog.getCustomView() != null)
            {
                setupTrackSpinner(editDialog.getCustomView());
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Track>> listLoader)
        {
            // no-op
        }
    };

    /**
     * The order of calls matters: restoreState runs first so a saved mediaGuid is kept, and
     * readIntentExtras runs before initTrackLoader because the loader reads tripGuid.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The floating window size is set before super.onCreate and setContentView run.
        floatingWindow = isFloatingWindow();
        if (floatingWindow)
        {
            setDialogSize(R.dimen.floating_window_width);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_add);

        restoreState(savedInstanceState);
        readIntentExtras();
        verifyPurchase();
        initTrackLoader();

        // get new media item Id, data, and resource path
        if (TextUtils.isEmpty(mediaGuid))
        {
            // A new GUID is made only when none came back from saved state.
            mediaGuid = UUID.randomUUID().toString();
        }
        videoPath = FileUtils
                .getNormalizedPath(AppConstants.ResourceType.VIDEO, mediaGuid,
                                   AppConstants.FileExtension.VIDEO);

        // Only a fresh start opens the source dialog here; a restored instance has already
        // reopened whichever dialog was showing through restoreState.
        if (savedInstanceState == null)
        {
            // API 23 and above go through the runtime permission request first; older versions
            // show the source dialog directly.
            if (SystemUtils.isSdkAtLeast23()) { requestCameraPermission(); }
            else { showSourceDialogLegacy(); }
        }
    }

    /**
     * Each open dialog is dismissed before the activity is torn down so none outlives its window.
     */
    @Override
    protected void onDestroy()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }

        if (editDialog != null && editDialog.isShowing())
        {
            editDialog.dismiss();
        }

        if (sourceDialog != null && sourceDialog.isShowing())
        {
            sourceDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The camera Uri is stored only once set; restoreState skips the key when it is missing or
        // empty.
        if (cameraUri != null)
        {
            savedInstanceState
                    .putString("edu.evralix.android.apps.traveler.extra.CAMERA_URI", cameraUri
                            .toString());
        }

        // The keys written here must match those read in restoreState.
        savedInstanceState.putString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
        // Track, media and the link row go in as parcelables and may be null if the save has not
        // happened yet.
        savedInstanceState.putParcelable(Track.class.getName(), track);
        savedInstanceState.putParcelable(Media.class.getName(), media);
        savedInstanceState.putParcelable(MediaToTripPerson.class.getName(),
                                         mediaToTripPerson);
        // Text fields exist only once the edit dialog has been built, so their values are saved
        // only then; restoreState reads the title back into editTitleFromLocation.
        if (titleEdit != null)
        {
            savedInstanceState.putString("edu.evralix.android.apps.traveler.extra.EDIT_TITLE",
                                         titleEdit.getText().toString());
        }
        if (descriptionEdit != null)
        {
            savedInstanceState.putString("edu.evralix.android.apps.traveler.extra.EDIT_DESC",
                                         descriptionEdit.getText().toString());
        }
        if (placenameEdit != null)
        {
            savedInstanceState.putString("edu.evralix.android.apps.traveler.extra.EDIT_PLACENAME",
                                         placenameEdit.getText().toString());
        }
        savedInstanceState
                .putInt("edu.evralix.android.apps.traveler.extra.TRACK_POSITION", trackPosition);
        savedInstanceState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_EDIT",
                                      editDialogShown);
        savedInstanceState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_SELECT_MEDIA",
                                      sourceDialogShown);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Only RESULT_OK and RESULT_CANCELED are handled; any other result code does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent result)
    {
        super.onActivityResult(requestCode, resultCode, result);

        Logger.debug("****> model", Build.MODEL);

        if (resultCode == Activity.RESULT_OK)
        {
            // The progress dialog is shown before branching, so every path below either dismisses
            // it or passes it to a runnable that does.
            progressDialog = DialogHelper.showConfirmDialog(this, -1,
                                               R.string.dialog_importing_video, false);
            progressDialog.show();

            // 20 is the request code launchCameraCapture starts the camera with.
            if (requestCode == 20)
            {
                if (result != null && result.getData() != null)
                {
                    // rare case where uri data exists but file is not written
                    // to intent uri
                    pickedUri = result.getData();
                }
                // The copy tries cameraUri first and pickedUri only if no file exists afterwards.
                copyVideoToAppStorage();
            }
            else if (requestCode == 55)
            {
                if (result != null && result.getData() != null)
                {
                    Uri uri = result.getData();
                    // The picked Uri is resolved to photo info to learn whether it has a readable
                    // local file path.
                    Photo photo = MediaUtils.readPhotoInfo(activity, uri);
                    boolean start = true;

                    // An item without a readable local file is fetched by copyWebGalleryVideo and
                    // needs a connection. Otherwise its path becomes cameraUri and the local copy
                    // runs.
                    if (TextUtils.isEmpty(photo.getPath()) || !new File(photo.getPath()).canRead())
                    {
                        start = false;

                        if (SystemUtils.isNetworkConnected(activity))
                        {
                            copyWebGalleryVideo(uri);
                        }
                        else
                        {
                            Toast.makeText(activity,
                                    R.string.toast_error_not_online_gallery,
                                    Toast.LENGTH_LONG).show();

                            if (progressDialog != null &&
                                    progressDialog.isShowing())
                            {
                                progressDialog.dismiss();
                            }

                            showVideoSourceDialog();
                        }
                    }
                    else
                    {
                        // The local path is parsed into a Uri, and copyVideoToAppStorage copies
                        // from it.
                        cameraUri = Uri.parse(photo.getPath());
                    }

                    if (start)
                    {
                        copyVideoToAppStorage();
                    }
                }
                else if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            if (device.getIs10InchTablet())
            {
                activity.startActivity(TravelerIntents.createActivityIntent(activity,
                        TripMultiPaneActivity.class));
            }
            else
            {
                activity.startActivity(TravelerIntents.createActivityIntent(activity,
                        TripActivity.class));
            }
            activity.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions,
                                           int[] results)
    {
        // 172 is the code requestCameraPermission requests with. On denial only a toast shows and no source
        // dialog opens.
        if (code == 172)
        {
            if (Permissions.allGranted(results))
            {
                showVideoSourceDialog();
            }
            else
            {
                Toast.makeText(activity,
                        R.string.toast_error_permission_camera,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * SaveMediaTask calls this after a cancelled video has been deleted; it shows the cancel
     * toast.
     */
    public void checkServerPurchase()
    {
        Toast.makeText(activity, activity
                .getString(R.string.toast_status_cancel_video), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * When every camera permission is already held the dialog opens at once; otherwise the answer
     * arrives in onRequestPermissionsResult.
     */
    private void requestCameraPermission()
    {
        // Show the media source dialog once the camera permissions are granted
        List<String> permissions = Permissions.getCameraPermissions();

        if (Permissions.hasPermissions(activity, permissions))
        {
            showVideoSourceDialog();
        }
        else
        {
            // The list is turned into an array because the request call takes one.
            Permissions.requestActivityPermissions(activity,
                    172,
                    permissions.toArray(new String[permissions.size()]));
        }
    }

    /**
     * Asks for one location fix; the callback stores it and looks for media already recorded
     * nearby to suggest a title.
     */
    private void verifyPurchase()
    {
        // Once a location is known, suggest the title of media already taken nearby
        LocationFetcher.LocationCallback locationCallback = new LocationFetcher.LocationCallback()
        {
            @Override
            public void onLocation(Location loc)
            {
                // If the location is invalid, return without changing anything
                if (loc == null)
                {
                    return;
                }

                location = loc;
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                // Builds a box of 10 m each way around the fix, converting meters to degrees, with
                // the flag set to true for the longitude span. For example, with a span of 0.0001
                // degrees, latitude 45.0 gives minLat 44.9999 and maxLat 45.0001.
                double latDistance =
                        LocationUtils.metersToDegrees(false, latitude, 10.0);
                double lonDistance =
                        LocationUtils.metersToDegrees(true, latitude, 10.0);
                double minLat = latitude - latDistance;
                double maxLat = latitude + latDistance;
                double minLon = longitude - lonDistance;
                double maxLon = longitude + lonDistance;

                // The search is limited to the current user and trip.
                List<MediaToTripPerson> medias =
                        contentStore.getMediaInBounds(login.getUserGuid(),
                                                        tripGuid, minLat, maxLat,
                                                        minLon, maxLon, "");

                if (medias != null && !medias.isEmpty())
                {
                    // Only the first result's title is used; it affects only edit dialogs built
                    // after this point.
                    editTitleFromLocation = medias.get(0).media.getMediaTitle();
                }
            }
        };

        LocationFetcher locationFetcher = new LocationFetcher();
        locationFetcher.requestLocation(activity, locationCallback);
    }

    private void readIntentExtras()
    {
        // Bundle.getLong returns 0 when the key is absent, which the check below treats as no
        // track.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            trackId = extras.getLong("edu.evralix.android.apps.traveler.extra.TRACK_ID");
            source =
                    (AppConstants.ScreenId) extras
                            .getSerializable("edu.evralix.android.apps.traveler.extra.SOURCE");
        }

        tripGuid = PreferenceUtils.getStringPreference(activity,
                                       "pref_trip_guid", "");

        // fall back to the recording path setting, then to the stored track
        // preference
        if (trackId <= 0)
        {
            trackId = SettingsPrefs
                    .getLongSetting(activity, R.string.recording_path_id_key);
            if (trackId <= 0)
                trackId = PreferenceUtils.getLongPreference(activity, "pref_track_id", -1);
        }
    }

    /**
     * Returns the duration in milliseconds from the metadata key of the copy at videoPath. It
     * returns 0 when the file cannot be read or carries no duration, because a missing value
     * makes parseLong throw.
     */
    private long getVideoDuration()
    {
        MediaMetadataRetriever mmr = null;
        long duration = 0;

        try
        {
            mmr = new MediaMetadataRetriever();
            // Reads the copy at videoPath, so it must run only after the copy has finished.
            mmr.setDataSource(videoPath);
            String durationL =
                    mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Long.parseLong(durationL);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The retriever is released in finally so it is freed even when reading or parsing
            // fails.
            if (mmr != null)
            {
                try
                {
                    mmr.release();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return duration;
    }

    /**
     * Path for versions before API 23, where no runtime permission is requested.
     */
    private void showSourceDialogLegacy()
    {
        showVideoSourceDialog();
    }

    /**
     * Copies the picked or captured video to videoPath on a worker thread. The result is judged
     * only by whether the file exists afterwards, and the posted copyDoneRunnable reads
     * copySucceeded.
     */
    private void copyVideoToAppStorage()
    {
        Runnable copyRunnable = new Runnable()
        {
            public void run()
            {
                try
                {
                    File file = new File(videoPath);
                    Logger.debug("***> path/uri", videoPath + "|" + cameraUri);

                    // When the camera wrote straight to videoPath through EXTRA_OUTPUT the file
                    // already exists and no copy from cameraUri happens.
                    if (!file.exists())
                    {
                        MediaUtils.copyFileFromUri(videoPath, cameraUri);
                    }

                    if (!file.exists() && pickedUri != null)
                    {
                        MediaUtils.copyFileFromUri(videoPath, pickedUri, true);
                    }

                    copySucceeded = file.exists();
                }
                catch (Exception e)
                {
                    copySucceeded = false;
                    e.printStackTrace();
                }
                finally
                {
                    // Posted in finally so copyDoneRunnable runs even when an exception ends the
                    // copy.
                    activity.runOnUiThread(copyDoneRunnable);
                }
            }
        };

        Thread copyThread = new Thread(null, copyRunnable, "handleVideoCopy");
        copyThread.start();
    }

    /**
     * Called by the edit dialog's Save button; it writes the entered fields into the row saved
     * earlier and leaves the screen.
     */
    private void saveMediaEdits()
    {
        // An empty title takes the field's hint, which showEditDialog sets to the untitled hint
        // when no suggested title exists.
        media.setMediaTitle(TextUtils
                .isEmpty(titleEdit.getText().toString()) ? titleEdit.getHint()
                .toString() : titleEdit.getText().toString());
        media.setMediaDesc(descriptionEdit.getText().toString());
        media.setPlacename(placenameEdit.getText().toString());
        media.setUpdatedDate(DateTimeUtils.currentUtcMillis());
        // Marked for upload again because the row changed.
        media.setUploadToSQL(true);

        // With no track chosen the media's track fields are left unset, as saveMediaInfo never
        // sets them.
        if (track != null)
        {
            media.setTrackGuid(track.getTrackGuid());
            media.setTrackName(track.getTrackName());
        }

        contentStore.updateMedia(media, false);
        // navigateAfterSave finishes the activity, so nothing else can run here after the save.
        navigateAfterSave();
    }

    private void initTrackLoader()
    {
        // initLoader reuses an existing loader with id 1 across configuration changes and delivers
        // its last results again to the callbacks.
        getSupportLoaderManager()
                .initLoader(1, null,
                     trackLoaderCallbacks);
    }

    /**
     * Sets up the track spinner only when tracks is non-empty; otherwise trackSpinner stays null
     * and the loader's onLoadFinished sets it up once tracks arrive.
     */
    private void setupTrackSpinner(View root)
    {
        if (tracks != null && !tracks.isEmpty())
        {
            // This local trackId hides the field; it holds the recording path setting, and -1
            // means nothing is recording.
            long trackId = SettingsPrefs
                    .getLongSetting(activity, R.string.recording_path_id_key);
            // While a path is recording and a real track exists, the entry at index 1, the first
            // after the placeholder, gets the current-path label. The contains check keeps the
            // label from being wrapped again on later calls. In this branch trackPosition is found
            // only through trackGuid further down.
            if (trackId != -1 && tracks.size() > 1)
            {
                // If we are currently recording a path, then it should be
                // noted in the path drop-down as such
                if (!tracks
                        .get(1)
                        .getTrackName()
                        .contains(activity
                                .getString(R.string.content_current_path)))
                {
                    tracks.get(1).setTrackName(activity
                            .getString(R.string.content_value_current_path, tracks.get(1)
                                    .getTrackName()));
                }
                else
                {
                    tracks.get(1).setTrackName(tracks.get(1).getTrackName());
                }
            }
            else if (this.trackId != -1)
            {
                // The loop does not stop at a match, so if ids repeat the last matching index
                // wins.
                for (int i = 0; i < tracks.size(); i++)
                {
                    if (tracks.get(i).getId() == this.trackId)
                    {
                        trackPosition = i;
                    }
                }
            }

            TrackSpinnerAdapter adapter = new TrackSpinnerAdapter(activity,
                    this.tracks);
            trackSpinner = (Spinner) root.findViewById(R.id.edit_path);
            trackSpinner.setAdapter(adapter);
            trackSpinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        // The spinner sends an initial onItemSelected once it is set up; this flag
                        // keeps that first call from changing track, so the track set by
                        // setSelection below stands.
                        boolean firstSelection = true;

                        @Override
                        public void onItemSelected(
                                AdapterView<?> parent, View view, int position,
                                long id)
                        {
                            // Choosing position 0 after another track clears track, so the media
                            // is saved with no track.
                            if (!firstSelection)
                            {
                                // position 0 is the "not assigned" entry
                                if (position > 0)
                                {
                                    track = (Track) trackSpinner
                                            .getItemAtPosition(position);
                                }
                                else
                                {
                                    track = null;
                                }
                            }

                            firstSelection = false;
                            // trackPosition follows every callback, including the first, so it is
                            // saved even when track is unchanged.
                            trackPosition = position;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent)
                        {
                        }
                    });

            // Falls back to the track GUID from the loader when no index is known; if the lookup
            // gives -1 nothing is preselected.
            if (trackPosition == -1 && !TextUtils.isEmpty(trackGuid))
            {
                trackPosition = adapter.indexOfTrackGuid(trackGuid);
            }

            if (trackPosition > -1)
            {
                // track is set directly here because the listener ignores the first selection
                // callback.
                trackSpinner.setSelection(trackPosition);
                track = (Track) trackSpinner.getItemAtPosition(trackPosition);
            }
        }
    }

    /**
     * Downloads a gallery item with no readable local file into videoPath on a worker thread and
     * reports through webCopyDoneRunnable.
     */
    private void copyWebGalleryVideo(final Uri uri)
    {
        Runnable copyRunnable = new Runnable()
        {
            public void run()
            {
                // Cleared first so a Uri left from an earlier attempt cannot look like success
                // when this download fails.
                webVideoUri = null;
                try
                {
                    webVideoUri = MediaUtils
                            .saveUriToFile(activity.getBaseContext(), videoPath, uri);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    activity.runOnUiThread(webCopyDoneRunnable);
                }
            }
        };

        Thread copyThread = new Thread(null, copyRunnable, "loadWebGalleryVideo");
        copyThread.start();
    }

    private void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // The camera Uri is restored only when a non-empty value was saved.
            if (!TextUtils.isEmpty(savedInstanceState
                    .getString("edu.evralix.android.apps.traveler.extra.CAMERA_URI")))
            {
                cameraUri =
                        Uri.parse(savedInstanceState
                                .getString("edu.evralix.android.apps.traveler.extra.CAMERA_URI"));
            }
            // A missing key gives null here, and onCreate then generates a fresh GUID because the
            // value is empty.
            mediaGuid = savedInstanceState
                    .getString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID");
            track = savedInstanceState.getParcelable(Track.class.getName());
            media = savedInstanceState.getParcelable(Media.class.getName());
            mediaToTripPerson =
                    savedInstanceState.getParcelable(MediaToTripPerson.class
                            .getName());
            editTitleFromLocation =
                    savedInstanceState
                            .getString("edu.evralix.android.apps.traveler.extra.EDIT_TITLE");
            savedDescription =
                    savedInstanceState
                            .getString("edu.evralix.android.apps.traveler.extra.EDIT_DESC");
            savedPlacename =
                    savedInstanceState
                            .getString("edu.evralix.android.apps.traveler.extra.EDIT_PLACENAME");
            // getInt gives 0 when the key is absent, so state saved without it preselects the
            // placeholder entry.
            trackPosition =
                    savedInstanceState.getInt("edu.evralix.android.apps.traveler.extra.TRACK_POSITION");

            editDialogShown =
                    savedInstanceState
                            .getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_EDIT");
            // Dialogs open here, before readIntentExtras and the track loader run. The edit dialog
            // therefore builds its placename from whatever trackGuid holds at this point; its
            // spinner is set up again once the tracks load.
            if (editDialogShown)
            {
                showEditDialog();
            }
            // Both dialogs reopen if both flags were saved as true.
            sourceDialogShown =
                    savedInstanceState
                            .getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_SELECT_MEDIA");
            if (sourceDialogShown)
            {
                showVideoSourceDialog();
            }
        }
    }

    /**
     * Builds and stores the media record on a worker thread from the copied file: duration, EXIF
     * data, coordinates, size and thumbnail. It then inserts the media row and its link to the
     * trip person. Any exception sets saveFailed, and saveDoneRunnable is posted in finally either
     * way.
     */
    private void saveMediaInfo()
    {
        Runnable saveRunnable = new Runnable()
        {
            public void run()
            {
                try
                {
                    saveFailed = false;
                    Uri insertedMediaUri;
                    // nowMillis starts as the current time and is replaced by the EXIF time when
                    // one exists; both dates on the media start from it.
                    long nowMillis = DateTimeUtils.currentUtcMillis();
                    String tzId = DateTimeUtils.getDefaultZone().getID();
                    long duration = getVideoDuration();
                    Exif exif = ExifUtils.readExif(videoPath);
                    // Preference value "" when unset; it is used both for the link row and for
                    // PassStartTask.
                    String ttpGuid =
                            PreferenceUtils.getStringPreference(
                                    activity,
                                    "pref_trip_to_person_guid", "");

                    media = new Media();
                    media.setDeleted(false);
                    media.setDuration(duration);
                    media.setEnteredDate(nowMillis);
                    media.setDateTaken(nowMillis);// placeholder if exif exists
                    // will update below
                    media.setDateTakenTimeZone(tzId);
                    media.setMediaTitle(activity
                            .getString(R.string.content_untitled_hint));
                    media.setMediaGuid(mediaGuid);
                    media.setMediaTypeId(AppConstants.ResourceType.VIDEO
                            .getValue());
                    media.setOwnerUserGuid(login.getUserGuid());
                    media.setPath(videoPath);
                    media.setUploadToSQL(true); // upload to server automatically

                    Logger.debug("***> EXIF video", "" + (exif == null));
                    if (exif != null)
                    {
                        if (exif.getDateTime() > -1)
                        {
                            // For example, with an offset of 3,600,000 ms and an EXIF value of
                            // 1,000,000,000 ms, nowMillis becomes 996,400,000 ms.
                            int offset =
                                    TimeZone.getDefault()
                                            .getOffset(exif.getDateTime());
                            // Subtracts the default zone's offset in effect at the EXIF time, which
                            // includes the DST saving only when it applies on that date.
                            // nowMillis also feeds PassStartTask below.
                            nowMillis = exif.getDateTime() + - offset;
                            media.setDateTaken(nowMillis);
                        }

                        Location exifLoc = new Location("exif");
                        exifLoc.setLatitude(exif.getLatitude());
                        exifLoc.setLongitude(exif.getLongitude());
                        // Coordinates with either value exactly 0 are treated as absent and leave
                        // the fetched location in place.
                        if (LocationUtils.isValidLocation(exifLoc) &&
                                exifLoc.getLatitude() != 0 &&
                                exifLoc.getLongitude() != 0)
                        {
                            location = exifLoc;
                        }

                        // The EXIF row gets its own GUID and is tied to the video through
                        // mediaGuid.
                        exif.setExifGuid(UUID.randomUUID().toString());
                        exif.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        exif.setMediaGuid(mediaGuid);
                        exif.setUploadToSQL(true);

                        contentStore.insertExif(exif);
                    }

                    // Without a fix or EXIF coordinates the last recorded location of trackId is
                    // used; if that is null too, the media gets no coordinates.
                    if (location == null)
                    {
                        location =
                                contentStore.getLastTrackLocation(trackId);
                    }

                    if (location != null)
                    {
                        media.setLatitude(location.getLatitude());
                        media.setLongitude(location.getLongitude());
                    }

                    File file = new File(videoPath);

                    // The file size is set only when the copy exists, otherwise it keeps the Media
                    // default.
                    if (file.exists())
                    {
                        media.setFileSize(file.length());
                    }

                    Bitmap bitmap =
                            ThumbnailUtils
                                    .createVideoThumbnail(videoPath,
                                                          MediaStore.Images.Thumbnails.MINI_KIND);
                    // A null bitmap means no thumbnail; a failed write leaves the thumbnail fields
                    // unset, though the path is still passed to the media scan.
                    if (bitmap != null)
                    {
                        byte[] imageBytes =
                                MediaUtils.bitmapToJpegBytes(bitmap);
                        String thumbnailPath =
                                FileUtils
                                        .getNormalizedPath(AppConstants.ResourceType.THUMBNAIL, mediaGuid,
                                                           AppConstants.FileExtension.JPG);
                        boolean saveSuccess =
                                MediaUtils.writeBytesToFile(thumbnailPath,
                                                            imageBytes);

                        if (saveSuccess)
                        {
                            media.setThumbnailPath(thumbnailPath);
                            media.setThumbnailFileSize(imageBytes.length);
                        }

                        TravelerIntents.scanMediaFile(activity, thumbnailPath);
                    }

                    // The row id is parsed from the last segment of the returned Uri; a null Uri
                    // or a non-numeric segment throws and marks the save as failed.
                    insertedMediaUri =
                            contentStore.insertMedia(media);
                    long id = Long.parseLong(insertedMediaUri.getLastPathSegment());
                    media.setId(id);

                    // Runs on the thread pool with the time taken, which is the EXIF-adjusted time
                    // when one was read.
                    new TripUtils.PassStartTask(activity, ttpGuid, nowMillis)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // The link row ties this media to the trip person with the OWNER type; its id
                    // also comes from the Uri's last segment.
                    mediaToTripPerson = new MediaToTripPerson();
                    mediaToTripPerson.setDeleted(false);
                    mediaToTripPerson
                            .setEnteredDate(DateTimeUtils.currentUtcMillis());
                    mediaToTripPerson.setMediaGuid(mediaGuid);
                    mediaToTripPerson.setMediaToTripPersonGuid(UUID
                            .randomUUID().toString());
                    mediaToTripPerson.setTripToPersonGuid(ttpGuid);
                    mediaToTripPerson
                            .setTypeId(AppConstants.ResourceType.OWNER
                                    .getValue());
                    mediaToTripPerson.setUploadToSQL(true);
                    Uri uri =
                            contentStore.insertMediaToTripPerson(mediaToTripPerson);
                    mediaToTripPerson.setId(Long.parseLong(uri.getLastPathSegment()));
                    mediaToTripPerson.media = media;

                    TravelerIntents.scanMediaFile(activity, videoPath);
                }
                catch (Exception e)
                {
                    saveFailed = true;
                    e.printStackTrace();
                }
                finally
                {
                    activity.runOnUiThread(saveDoneRunnable);
                }
            }
        };

        Thread saveThread = new Thread(null, saveRunnable, "saveMediaInfo");
        saveThread.start();
    }

    /**
     * Builds the edit dialog. Save keeps the new row and leaves the screen; Cancel deletes it in
     * the background, prepares a new GUID and path for the next video, and returns to the source
     * dialog.
     */
    private void showEditDialog()
    {
        editDialog = DialogHelper.showDialog(this, R.string.dialog_edit_video, -1,
                R.layout.dialog_media_edit, R.string.dialog_save, R.string.dialog_cancel, -1,
                false, new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which)
            {
                saveMediaEdits();
                editDialogShown = false;
            }
        }, new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which)
            {
                // The task captures the current videoPath and thumbnail path before they are
                // replaced below, so it deletes the files of the cancelled video.
                SaveMediaTask saveMediaTask =
                        new SaveMediaTask(VideoAddActivity.this, contentStore, mediaToTripPerson, videoPath, media
                                .getThumbnailPath());
                saveMediaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // The next video gets its own Id and path
                mediaGuid = UUID.randomUUID().toString();
                videoPath = FileUtils
                        .getNormalizedPath(AppConstants.ResourceType.VIDEO, mediaGuid,
                                           AppConstants.FileExtension.VIDEO);

                editDialogShown = false;

                showVideoSourceDialog();
            }
        }, null);

        if (editDialog.getCustomView() != null)
        {
            View root = editDialog.getCustomView();
            ViewUtils.setTextById(root, R.id.title_header,
                    activity.getString(R.string.content_media_title));
            ViewUtils.setTextById(root, R.id.description_header,
                    activity.getString(R.string.content_description));
            ViewUtils.setTextById(root, R.id.location_header,
                    activity.getString(R.string.content_location));
            ViewUtils.setTextById(root, R.id.path_header,
                    activity.getString(R.string.content_path));

            // The spinner is set up before the text fields are found; if tracks have not loaded
            // yet it stays null until onLoadFinished.
            setupTrackSpinner(root);

            titleEdit = (EditText) root.findViewById(R.id.edit_media_title);
            descriptionEdit = (EditText) root.findViewById(R.id.edit_media_description);
            placenameEdit = (EditText) root.findViewById(R.id.edit_placename);

            View chkAudio = root.findViewById(R.id.checkbox_add_audio_note);
            // The audio note checkbox in the shared edit layout is hidden for videos.
            chkAudio.setVisibility(View.GONE);

            // The placename comes from the current location when no track GUID is known, otherwise
            // from the last location stored for that track. A saved placename below replaces
            // either.
            if (TextUtils.isEmpty(trackGuid) && location != null)
            {
                ViewUtils.setEditText(placenameEdit,
                        PathUtils.getPathName(activity, - 1, location));
            }
            else
            {
                ViewUtils.setEditText(placenameEdit,
                        PathUtils.getPathName(activity, - 1, contentStore.getLastLocationForTrackGuid(trackGuid)));
            }
            if (!TextUtils.isEmpty(editTitleFromLocation))
            {
                ViewUtils.setEditText(titleEdit, editTitleFromLocation);
            }
            else
            {
                ViewUtils.setEditHint(titleEdit, activity
                        .getString(R.string.content_untitled_hint));
            }

            if (!TextUtils.isEmpty(savedDescription))
            {
                ViewUtils.setEditText(descriptionEdit, savedDescription);
            }
            else
            {
                ViewUtils.setEditHint(descriptionEdit, activity
                        .getString(R.string.content_media_desc_hint));
            }

            if (!TextUtils.isEmpty(savedPlacename))
            {
                ViewUtils.setEditText(placenameEdit, savedPlacename);
            }
            else
            {
                ViewUtils.setEditHint(placenameEdit, activity.getString(R.string.content_location_hint));
            }
        }

        editDialog.show();
        // Recorded so onSaveInstanceState can reopen the dialog after a restart.
        editDialogShown = true;
    }

    /**
     * Offers camera or gallery as the video source; its Cancel button finishes the activity
     * without saving anything.
     */
    private void showVideoSourceDialog()
    {
        sourceDialog = DialogHelper.showDialog(this, R.string.dialog_video_source, -1,
                R.layout.dialog_video_select, -1, R.string.dialog_cancel, -1, true,
                null, new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(MaterialDialog dialog,
                                                               DialogAction which)
                    {
                        sourceDialogShown = false;
                        activity.finish();
                    }
                }, null);

        if (sourceDialog.getCustomView() != null)
        {
            View root = sourceDialog.getCustomView();

            ImageButton btnCamera =
                    (ImageButton) root.findViewById(R.id.video_camera);
            btnCamera.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // The camera is launched before the dialog is dismissed, and the flag is
                    // cleared so a restart does not reopen the dialog.
                    launchCameraCapture();
                    sourceDialogShown = false;
                    sourceDialog.dismiss();
                }
            });
            ViewUtils.setTextById(root, R.id.video_camera_label,
                    activity.getString(R.string.content_photo_camera));

            ImageButton btnPhone =
                    (ImageButton) root.findViewById(R.id.video_phone);
            btnPhone.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 55 is the request code onActivityResult checks for gallery picks.
                    launchGalleryPicker(55);
                    sourceDialogShown = false;
                    sourceDialog.dismiss();
                }
            });
            ViewUtils.setTextById(root, R.id.video_phone_label,
                    activity.getString(R.string.content_photo_phone));
        }

        sourceDialog.show();
        sourceDialogShown = true;
    }

    /**
     * Picks the screen to return to after a save: the multi-pane trip screen on a 10-inch tablet,
     * the path screen with trackId when started from PathActivity, otherwise the trip screen. The
     * activity always finishes.
     */
    private void navigateAfterSave()
    {
        if (device.getIs10InchTablet())
        {
            activity.startActivity(TravelerIntents.createActivityIntent(activity,
                    TripMultiPaneActivity.class));
        }
        else
        {
            if (source != null &&
                    source.equals(AppConstants.ScreenId.PathActivity))
            {
                Intent intentNew =
                        TravelerIntents.createActivityIntent(activity, PathActivity.class);
                intentNew
                        .putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", trackId);
                activity.startActivity(intentNew);
            }
            else
            {
                activity.startActivity(TravelerIntents.createActivityIntent(activity,
                        TripActivity.class));
            }
        }

        activity.finish();
    }

    private void launchCameraCapture()
    {
        Intent takePictureIntent;

        // cameraUri is set before the checks below, so it stays set even if no camera starts.
        cameraUri = FileUtils.getUriForFile(activity, new File(videoPath));
        takePictureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // With no app to handle video capture, or no Uri, nothing starts and no dialog reopens.
        if (takePictureIntent.resolveActivity(getPackageManager()) !=
                null &&
                cameraUri != null)
        {

            // Without EXTRA_OUTPUT the camera returns its own data Uri, which onActivityResult
            // stores in pickedUri for the fallback copy.
            if (!SystemUtils.isNexus5())
            {
                takePictureIntent
                        .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            }

            if (!isBsuUser)
            {
                // EXTRA_DURATION_LIMIT is in seconds, so captures stop at 90 seconds unless
                // isBsuUser (the premium flag) is set.
                takePictureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 90);
            }

            // On API 21 and below the Uri is attached as ClipData with read and write grant flags
            // so the camera app gets access to cameraUri.
            if (SystemUtils.isSdkAtMost21())
            {
                takePictureIntent.setClipData(ClipData.newRawUri("", cameraUri));
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // 20 is the request code onActivityResult checks for camera results.
            startActivityForResult(takePictureIntent, 20);
        }
    }

    /**
     * Opens a chooser for any video content; the result comes back under requestCode.
     */
    private void launchGalleryPicker(int requestCode)
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");

        if (SystemUtils.isSdkAtLeast21()) { intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET); }
        else { intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET); }

        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.content_gallery_chooser)), requestCode);
    }

    /**
     * Static task holding the activity only through a WeakReference; in the background it deletes
     * the cancelled media row and its video and thumbnail files.
     */
    private static class SaveMediaTask extends AsyncTask<Void, Void, Void>
    {
        private WeakReference<VideoAddActivity> activityRef;
        private ContentQueries dataStore;
        private MediaToTripPerson mediaToTripPerson;
        private String                            videoPath;
        private String                            thumbnailPath;

        @Override
        protected Void doInBackground(Void... params)
        {
            return saveInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onSaveFinished(result);
        }

        SaveMediaTask(VideoAddActivity activity, ContentQueries dataStore,
                      MediaToTripPerson mediaToTripPerson, String videoPath,
                      String thumbnailPath)
        {
            this.activityRef = new WeakReference<VideoAddActivity>(activity);
            this.dataStore = dataStore;
            this.mediaToTripPerson = mediaToTripPerson;
            this.videoPath = videoPath;
            this.thumbnailPath = thumbnailPath;
        }

        protected Void saveInBackground(Void... params)
        {
            try
            {
                // Only the reference object is checked, not what it points to, so deletion goes
                // ahead even after the activity is gone.
                if (activityRef == null)
                { return null; }
                // Deletion failures are caught and logged, and the task still finishes normally.
                dataStore.deleteMedia(mediaToTripPerson);
                MediaUtils.deleteFile(videoPath);
                MediaUtils.deleteFile(thumbnailPath);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * The toast is shown only if the activity still exists when the task ends.
         */
        protected void onSaveFinished(Void result)
        {
            if (activityRef != null)
            {
                VideoAddActivity activity = activityRef.get();
                if (activity != null)
                { activity.checkServerPurchase(); }
            }
        }
    }
}
