/*
 * Captures or imports a single photo, stores it as a media record in the current trip, and then
 * lets the user edit its title, description, place and path, with an optional audio note
 * afterwards. onCreate restores saved state, reads the track and action extras, starts a location
 * lookup and the track loader, and fixes the photo's guid and file path. It then opens the camera
 * or the source dialog. A camera result is previewed and saved straight away. A gallery result is
 * first copied to the photo path on a worker thread, or downloaded when it is remote, and then
 * previewed and saved. Each save runs on a worker thread and posts a done runnable to the UI
 * thread, and that runnable opens the edit dialog. Saving the dialog writes the edits and leaves
 * for the trip screen or the audio note, while cancelling it deletes the records and files and
 * offers a new source.
 */
package edu.evralix.android.apps.traveler.ui;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.ImageViewTarget;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.objects.Exif;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.PaletteBitmap;
import edu.evralix.android.apps.traveler.objects.Photo;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.dialog.AudioNoteDialog;
import edu.evralix.android.apps.traveler.ui.phone.PathActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.util.AppConstants.Action;
import edu.evralix.android.apps.traveler.util.AppConstants.FileExtension;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.AppConstants.ScreenId;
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
import edu.evralix.android.apps.traveler.util.imaging.PaletteBitmapTranscoder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The flow is split across activity results, permission callbacks, worker threads and dialog
 * callbacks, so each step leaves its state in the fields below for the next step to read.
 */
public class PhotoAddActivity extends BaseActivity {

    /**
     * Prefill values for the edit dialog. They come from restored state, and editTitle can also
     * come from the title of nearby media found by findNearbyMedia.
     */
    private String editTitle;
    private String editDesc;
    private String editPlacename;
    /**
     * Source for the copy or capture. launchCamera sets it to the camera output URI, and a local
     * gallery pick sets it to a Uri parsed from the picked file's path. It is kept in instance
     * state.
     */
    private Uri cameraUri;

    /**
     * The edit controls are null until showEditDialog has built its view, which is why
     * onSaveInstanceState checks each one before reading it.
     */
    private EditText titleEdit;
    private EditText descEdit;
    private EditText placenameEdit;

    /**
     * Read only by saveEditedMedia to choose between the audio note and returning to the trip
     * screen.
     */
    private CheckBox audioNoteCheckBox;

    /**
     * Stays null until setupPathSpinner finds loaded tracks. onLoadFinished uses the null value to
     * spot a restored edit dialog whose spinner still needs setting up.
     */
    private Spinner pathSpinner;

    /**
     * Both dialogs, like the import dialog below, are dismissed in onDestroy if they are still
     * showing.
     */
    private MaterialDialog editDialog;
    private MaterialDialog sourceDialog;

    /**
     * Busy dialog shown for an OK activity result. It is closed by whichever done runnable ends
     * that import.
     */
    private MaterialDialog importDialog = null;
    /**
     * Fix delivered by findNearbyMedia. saveMediaInBackground may replace it with a valid EXIF
     * position, or fill it from the track's last location when it is still null.
     */
    private Location location = null;

    /**
     * Track list for the spinner. After loading, index 0 holds the placeholder track with id -1.
     */
    private List<Track> tracks = null;
    /**
     * Path the user picked. saveEditedMedia copies its guid and name onto the media only when it
     * is non-null.
     */
    private Track track = null;
    /**
     * MEDIA_QUICK_CAMERA opens the camera directly. Any other value, including null, shows the
     * source dialog.
     */
    private Action action;
    /**
     * Created fresh by each loadPhotoPreview call and completed and inserted by
     * saveMediaInBackground. showAudioNoteDialog and the edit dialog's cancel callback read it.
     */
    private Media media = null;
    /**
     * Link row created by saveMediaInBackground. The edit dialog's cancel button hands it to
     * MediaSaveTask for deletion.
     */
    private MediaToTripPerson mediaToTripPerson = null;

    /**
     * Result of the web download. webLoadDoneTask treats null as failure.
     */
    private Uri webPhotoUri = null;

    /**
     * Screen that started this activity. PathActivity makes returnToTripScreen go back there on
     * phones.
     */
    private ScreenId source;

    /**
     * One guid per photo. It names both the photo file and the media row, and it is kept in
     * instance state.
     */
    private String mediaGuid = "";
    /**
     * Always rebuilt from mediaGuid, in onCreate and in the edit dialog's cancel callback, so the
     * camera target, the copy target and the saved media path are one file.
     */
    private String photoPath = "";
    /**
     * Set in onLoadFinished to the guid of the loaded track whose id equals trackId. It drives the
     * spinner fallback position and the placename lookup.
     */
    private String trackGuid = "";
    private String tripGuid = "";
    /**
     * -1 means no spinner position chosen yet. Otherwise it is an index into tracks, counting the
     * placeholder at 0.
     */
    private int trackPosition = -1;
    /**
     * Resolved by readIntentExtras. Values of 0 or below are treated as unset there, and -1 is the
     * final default.
     */
    private long trackId = -1;
    /**
     * Written on the save worker thread and read by saveDoneTask on the UI thread.
     */
    private boolean saveFailed = false;
    /**
     * Written on the copy worker thread and read by copyDoneTask on the UI thread.
     */
    private boolean copySucceeded = false;
    /**
     * Both flags are kept in instance state so restoreState can reopen the dialog that was
     * showing. Each is cleared in the dialog's own button handlers.
     */
    private boolean editDialogShown = false;
    private boolean selectDialogShown = false;

    /**
     * The order matters. State is restored first, so a restored mediaGuid wins over a new one. The
     * extras are read before the track loader starts, because onLoadFinished matches tracks
     * against trackId. photoPath is derived only after the guid is settled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // set window size if floating
        floatingWindow = isFloatingWindow();

        // The dialog size is set before super.onCreate and setContentView run.
        if (floatingWindow) {
            setDialogSize(R.dimen.floating_window_width);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_add);

        // Any dialog reopened here is built before the tracks have loaded and before photoPath is
        // rebuilt below. Its spinner is therefore set up later by onLoadFinished.
        restoreState(savedInstanceState);

        // get the track id from Intent extra
        readIntentExtras();

        // look for media near the current location
        findNearbyMedia();

        // query for tracks to populate spinner
        initTrackLoader();

        // create new unique id for photo
        if (TextUtils.isEmpty(mediaGuid)) {
            // A new guid is made only when none was restored. Reusing the restored guid keeps
            // photoPath on the file the camera was writing to before the activity was recreated.
            mediaGuid = UUID.randomUUID().toString();
        }

        // create path for new photo
        photoPath = FileUtils.getFilePath(
                ResourceType.PHOTO, //
                mediaGuid, //
                FileExtension.JPG);

        // check runtime permissions if needed
        if (savedInstanceState != null) {
            // restored state already reopened any dialog, and a running capture returns its result
        } else if (SystemUtils.isSdkAtLeast23()) {
            // On runtime-permission platforms, the camera or source dialog opens only after
            // checkCameraPermissions has confirmed or requested permissions.
            checkCameraPermissions();
        } else {
            // Before API 23 permissions are granted at install, so capture starts without a check.
            startPhotoCapture();
        }

    }

    /**
     * Dismissing the dialogs that are still showing keeps their windows from outliving the
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        // if dialog is open, close it
        if (importDialog != null && importDialog.isShowing()) {
            importDialog.dismiss();
        }

        if (editDialog != null && editDialog.isShowing()) {
            editDialog.dismiss();
        }

        if (sourceDialog != null && sourceDialog.isShowing()) {
            sourceDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Keys must match those read in restoreState. photoPath is rebuilt from the saved mediaGuid.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the guid is saved. onCreate derives photoPath from it again.
        outState.putString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);

        if (cameraUri != null) {
            outState.putString("edu.evralix.android.apps.traveler.extra.CAMERA_URI", cameraUri.toString());
        }

        outState.putParcelable(Track.class.getName(), track);
        outState.putParcelable(Media.class.getName(), media);
        outState.putParcelable(MediaToTripPerson.class.getName(), mediaToTripPerson);

        // The edit keys are written only once the edit dialog has been built. Otherwise
        // restoreState reads null for them and the dialog falls back to hints.
        if (titleEdit != null) {
            outState.putString("edu.evralix.android.apps.traveler.extra.EDIT_TITLE", titleEdit.getText().toString());
        }

        if (descEdit != null) {
            outState.putString("edu.evralix.android.apps.traveler.extra.EDIT_DESC", descEdit.getText().toString());
        }

        if (placenameEdit != null) {
            outState.putString("edu.evralix.android.apps.traveler.extra.EDIT_PLACENAME", placenameEdit.getText().toString());
        }

        // The int and boolean keys are always written, so the defaults of getInt and getBoolean in
        // restoreState are used only for bundles from elsewhere.
        outState.putInt("edu.evralix.android.apps.traveler.extra.TRACK_POSITION", trackPosition);
        outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_EDIT", editDialogShown);
        outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_SELECT_MEDIA", selectDialogShown);

        super.onSaveInstanceState(outState);
    }

    /**
     * An OK result opens the busy dialog and then branches on the request code. Code 10 is the
     * camera and 55 is the gallery picker, and any other code leaves the busy dialog open. A
     * cancelled result, from either request, goes to the trip screen and finishes. Other result
     * codes are ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            importDialog = DialogHelper.showConfirmDialog(
                    this,
                    -1,
                    R.string.dialog_importing_photo,
                    false
            );
            importDialog.show();

            boolean startSaveTask = true;

            // The camera wrote directly to photoPath through EXTRA_OUTPUT, so no copy is needed.
            // Passing true makes saveMediaInBackground keep the current time as date taken instead
            // of the EXIF time.
            if (requestCode == 10) {
                // capture camera button was clicked
                removeCameraDuplicate();
                loadPhotoPreview(true);
            } else if (requestCode == 55) {
                // A picker result without a URI closes the busy dialog and leaves the activity as
                // it is, with no dialog open.
                if (data == null || data.getData() == null) {
                    importDialog.dismiss();
                    return;
                }
                Uri photoUri = data.getData();
                // readPhotoInfo resolves the picked URI to a path. When that path is not an image
                // file, the picture is treated as remote and downloaded, which needs a network
                // connection.
                Photo photo = MediaUtils.readPhotoInfo(activity, photoUri);

                if (!MediaUtils.isImageFile(photo.getPath())) {
                    if (SystemUtils.isNetworkConnected(activity)) {
                        this.copyWebPhoto(photoUri);
                    } else {
                        Toast.makeText(
                                activity,
                                R.string.toast_error_not_online_gallery,
                                Toast.LENGTH_LONG
                        ).show();
                        // close the busy dialog
                        if (importDialog != null && importDialog.isShowing()) {
                            importDialog.dismiss();
                        }
                        // re-open dialog
                        showPhotoSourceDialog();
                    }
                    // This local flag only stops the local copy below. It is unrelated to the
                    // parameter of loadPhotoPreview.
                    startSaveTask = false;
                } else {
                    // copy the photo from its local path
                    cameraUri = Uri.parse(photo.getPath());
                }

                if (startSaveTask) {
                    // copy the photo in the background
                    this.copyPhotoInBackground();
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            // Tablets go to the multi-pane trip screen and phones to TripActivity, and source is
            // not consulted here.
            if (device.getIs10InchTablet()) {
                activity.startActivity(
                        TravelerIntents.createActivityIntent(
                                activity,
                                TripMultiPaneActivity.class
                        )
                );
            } else {
                activity.startActivity(
                        TravelerIntents.createActivityIntent(
                                activity,
                                TripActivity.class
                        )
                );
            }
            activity.finish();
        }
    }

    /**
     * 170 and 171 are the codes checkCameraPermissions passes: 170 for quick camera and 171 for the source
     * dialog; a denial only shows a toast. 180 is the audio-note code of verifyPurchase.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 170:
                if (Permissions.allGranted(grantResults)) {
                    this.launchCamera();
                } else {
                    Toast.makeText(
                            activity,
                            R.string.toast_error_permission_camera,
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;
            case 171:
                if (Permissions.allGranted(grantResults)) {
                    this.showPhotoSourceDialog();
                } else {
                    Toast.makeText(
                            activity,
                            R.string.toast_error_permission_camera,
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;
            case 180:
                // the photo is saved: go on with the audio note, or without it to the trip screen
                if (Permissions.allGranted(grantResults)) {
                    this.showAudioNoteDialog();
                } else {
                    Toast.makeText(activity, R.string.toast_error_permission_microphone, Toast.LENGTH_LONG).show();
                    this.returnToTripScreen();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called from MediaSaveTask.onPostExecute after a discarded photo has been deleted. It only
     * shows the cancel toast.
     */
    public void checkServerPurchase() {
        Toast.makeText(
                activity,
                activity.getString(R.string.toast_status_cancel_photo),
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * With permissions already held, this branches on action exactly as startPhotoCapture does.
     * Otherwise it requests them with 170 or 171, so onRequestPermissionsResult can resume the
     * same branch once they are granted.
     */
    private void checkCameraPermissions() {
        // verify camera permissions
        List<String> permissions;
        permissions = Permissions.getCameraPermissions();

        if (Permissions.hasPermissions(activity, permissions)) {
            // launch new camera intent
            if (action == Action.MEDIA_QUICK_CAMERA) {
                launchCamera();
            } else {
                showPhotoSourceDialog();
            }
        } else {
            if (action == Action.MEDIA_QUICK_CAMERA) {
                // verify camera permission
                Permissions.requestActivityPermissions(
                        activity,
                        170,
                        permissions.toArray(new String[permissions.size()])
                );
            } else {
                // verify camera/gallery permission
                Permissions.requestActivityPermissions(
                        activity,
                        171,
                        permissions.toArray(new String[permissions.size()])
                );
            }
        }
    }

    /**
     * Used only on API 23 and above by saveEditedMedia. It checks the recording permissions and
     * either shows the audio note dialog or requests them with code 180, so
     * onRequestPermissionsResult can continue.
     */
    private void verifyPurchase() {
        // verify recording permissions
        List<String> permissions = Permissions.getRecordingPermissions();

        if (Permissions.hasPermissions(activity, permissions)) {
            // display audio note dialog
            showAudioNoteDialog();
        } else {
            // verify audio note permissions
            Permissions.requestActivityPermissions(
                    this,
                    180,
                    permissions.toArray(new String[permissions.size()])
            );
        }
    }

    /**
     * The location request is asynchronous, so the fix may arrive before or after the photo is
     * saved. It feeds both the media position and, when it arrives first, the title prefill taken
     * from media already recorded nearby.
     */
    private void findNearbyMedia() {
        LocationFetcher.LocationCallback callback = new LocationFetcher.LocationCallback() {

            @Override
            public void onLocation(Location location) {
                if (location == null) {
                    return;
                }

                // save the location fix for creating a media record
                PhotoAddActivity.this.location = location;

                // search for nearby media (within ~10 meters)
                double latitude = PhotoAddActivity.this.location.getLatitude();
                double longitude = PhotoAddActivity.this.location.getLongitude();
                // Both spans are computed at the fix's latitude for 10 meters. The false call
                // gives the latitude span and the true call the longitude span, so the box is
                // latitude ± degrees by longitude ± degrees2.
                double degrees = LocationUtils.metersToDegrees(false, //
                        latitude, //
                        10.0);
                double degrees2 = LocationUtils.metersToDegrees(true, //
                        latitude, //
                        10.0);

                // The query covers the signed-in user's media in the current trip inside the box,
                // ordered as getMediaInBounds returns them.
                List<MediaToTripPerson> mediaItems = contentStore
                        .getMediaInBounds(
                                // userGuid, tripGuid
                                login.getUserGuid(), //
                                tripGuid, //

                                // bounding box
                                latitude - degrees, //
                                latitude + degrees, //
                                longitude - degrees2, //
                                longitude + degrees2, //

                                "");

                if (mediaItems != null && !mediaItems.isEmpty()) {
                    // Only the first match is used, and only its title. The description and place
                    // are not prefilled from it.
                    editTitle = mediaItems.get(0)
                            .media
                            .getMediaTitle();
                }
            }

        };

        LocationFetcher locationFetcher = new LocationFetcher();
        locationFetcher.requestLocation(activity, callback);
    }

    /**
     * trackId falls back in order: the intent extra, then the recording path setting, then the
     * pref_track_id preference, then -1. Bundle.getLong returns 0 for a missing key, which the <=
     * 0 test counts as unset. Example: an intent with no TRACK_ID gives 0, and a setting of 0 or
     * below then leads to the preference, whose default is -1.
     */
    private void readIntentExtras() {
        // read the track id
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // track id should be passed from Intent extra
            trackId = extras.getLong("edu.evralix.android.apps.traveler.extra.TRACK_ID");
            action = (Action) extras.getSerializable("edu.evralix.android.apps.traveler.extra.ACTION");
            source = (ScreenId) extras.getSerializable("edu.evralix.android.apps.traveler.extra.SOURCE");
        }

        tripGuid = PreferenceUtils.getStringPreference(
                activity,
                "pref_trip_guid",
                ""
        );

        if (trackId <= 0) {
            // read track id from settings
            trackId = SettingsPrefs.getLongSetting(
                    activity,
                    R.string.recording_path_id_key
            );

            // if still not set, read from shared preference
            if (trackId <= 0) {
                trackId = PreferenceUtils.getLongPreference(
                        activity,
                        "pref_track_id",
                        -1L
                );
            }
        }
    }

    /**
     * Each call replaces media with a new object, so a save always starts from a blank record. The
     * save is started from setResource, once Glide has delivered the decoded bitmap and palette,
     * so the colors are on media before it is inserted. The catch covers only exceptions thrown
     * while the request is being built.
     */
    private void loadPhotoPreview(final boolean startSaveTask) {
        // create a db object
        media = new Media();

        // read preview control from layout
        final ImageView preview = (ImageView) findViewById(R.id.empty_photo);
        final File photoFile = new File(photoPath);

        // The file size is recorded only when the file exists. Otherwise it keeps the Media
        // default.
        if (photoFile.exists()) {
            media.setFileSize(photoFile.length());
        }

        try {
            // load the photo
            Glide.with(activity)
                    .load("file://" + photoPath)
                    .asBitmap()
                    .transcode(new PaletteBitmapTranscoder(activity),
                            PaletteBitmap.class)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new ImageViewTarget<PaletteBitmap>(preview) {

                        @Override
                        protected void setResource(PaletteBitmap paletteBitmap) {
                            // set the photo thumbnail
                            preview.setImageBitmap(paletteBitmap.bitmap);

                            // set theme colors
                            Palette palette = paletteBitmap.palette;
                            Palette.Swatch swatch = palette.getVibrantSwatch();

                            // The vibrant swatch is preferred and the muted swatch is the
                            // fallback. When both are null, the palette fields keep their
                            // defaults.
                            if (swatch != null) {
                                media.setPaletteBackground(swatch.getRgb());
                                media.setPaletteText(swatch.getTitleTextColor());
                            } else {
                                Palette.Swatch swatch2 = palette.getMutedSwatch();

                                if (swatch2 != null) {
                                    media.setPaletteBackground(swatch2.getRgb());
                                    media.setPaletteText(swatch2.getTitleTextColor());
                                }
                            }

                            // save the media
                            saveMediaInBackground(startSaveTask);
                        }

                    });
        } catch (Exception e) {
            // continue saving photo without color themes
            this.saveMediaInBackground(startSaveTask);
        }
    }

    /**
     * This needs a non-null media, which is set once loadPhotoPreview has run or restored from
     * state. It passes the photo's guid, the media's related guid and its title.
     */
    private void showAudioNoteDialog() {
        new AudioNoteDialog().show(
                activity, //
                R.string.dialog_audio_note, //
                mediaGuid, //
                media.getRelatedMediaGuid(), //
                media.getMediaTitle(), //
                ScreenId.PhotoAddActivity
        );
    }

    /**
     * This is the pre-API 23 counterpart of checkCameraPermissions.
     */
    private void startPhotoCapture() {
        // launch new camera intent
        if (action == Action.MEDIA_QUICK_CAMERA) {
            launchCamera();
        } else {
            showPhotoSourceDialog();
        }
    }

    /**
     * The copy runs on a worker thread named handlePhotoCopy. An existing file at photoPath is
     * kept rather than copied over, and success means the file exists afterwards. The finally
     * block posts copyDoneTask to the UI thread whether the copy succeeded, failed or threw.
     */
    private void copyPhotoInBackground() {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    File photoFile = new File(photoPath);

                    Logger.debug(
                            "***> path/uri",
                            photoPath + "|" + cameraUri
                    );

                    if (!photoFile.exists()) {
                        MediaUtils.copyFileFromUri(photoPath, cameraUri);
                    }

                    copySucceeded = photoFile.exists();
                } catch (Exception e) {
                    copySucceeded = false;
                    e.printStackTrace();
                } finally {
                    activity.runOnUiThread(copyDoneTask);
                }
            }

        };

        Thread thread = new Thread(
                null,
                task,
                "handlePhotoCopy"
        );
        thread.start();
    }

    /**
     * This needs the edit dialog's controls, so it is called only from the dialog's Save button.
     * An empty title falls back to the control's hint, which showEditDialog sets to the untitled
     * hint when there is no prefill. When the placeholder is picked, track is null and the media
     * keeps the path fields it already had.
     */
    private void saveEditedMedia() {
        // get the toString text from the title control
        String titleText = titleEdit.getText().toString();
        // set hint if title is empty
        titleText = TextUtils.isEmpty(titleText) ? titleEdit.getHint().toString() : titleText;

        media.setMediaTitle(titleText);
        media.setMediaDesc(descEdit.getText().toString());
        media.setPlacename(placenameEdit.getText()
                .toString());
        media.setUpdatedDate(DateTimeUtils.currentUtcMillis());
        media.setUploadToSQL(true);

        if (track != null) {
            media.setTrackGuid(track.getTrackGuid());
            media.setTrackName(track.getTrackName());
        }

        // save changes to db
        contentStore.updateMedia(media, false);

        // A checked box on API 23 and above goes through the permission check. Below that the
        // dialog opens directly. An unchecked box leaves for the trip screen and finishes.
        boolean checked = audioNoteCheckBox.isChecked();

        if (checked) {
            if (SystemUtils.isSdkAtLeast23()) {
                verifyPurchase();
            } else {
                this.showAudioNoteDialog();
            }
        } else {
            this.returnToTripScreen();
        }
    }

    /**
     * Loader id 1 is reused across recreation. initLoader keeps an existing loader and delivers
     * its last result to trackLoaderCallbacks again.
     */
    private void initTrackLoader() {
        // query for associated tracks
        getSupportLoaderManager().initLoader(
                1,
                null,
                trackLoaderCallbacks
        );
    }

    /**
     * This returns early until tracks has loaded. onLoadFinished calls it again for an edit dialog
     * that is still showing. It runs each time the edit dialog is built, on the same tracks list,
     * so changes to the track names persist between builds.
     */
    private void setupPathSpinner(View view) {
        // fill the path spinner with the loaded tracks
        if (tracks == null || tracks.isEmpty()) {
            return;
        }

        final long recordingPathId = SettingsPrefs.getLongSetting(
                activity,
                R.string.recording_path_id_key
        );

        // When a recording path is set and there is at least one real track, the entry at index 1,
        // the first after the placeholder, is labelled as the current path. The contains check
        // stops the label from being wrapped again on a later build. For example, a name formatted
        // once already holds the current-path text and is left as it is. In this branch
        // trackPosition is not searched by trackId.
        if (recordingPathId != -1 && tracks.size() > 1) {
            if (!tracks.get(1).getTrackName().contains(activity.getString(R.string.content_current_path))) {
                tracks.get(1)
                        .setTrackName(
                                activity.getString(
                                        R.string.content_value_current_path,
                                        tracks.get(1)
                                                .getTrackName()
                                )
                        );
            } else {
                tracks.get(1)
                        .setTrackName(
                                tracks.get(1)
                                        .getTrackName()
                        );
            }
        } else if (trackId != -1) {
            // set current path location in spinner
            for (int i = 0; i < tracks.size(); i++) {
                // The loop does not break, so if two tracks share trackId the later index wins.
                // trackId == -1 skips the search entirely.
                if (tracks.get(i).getId() == trackId) {
                    trackPosition = i;
                }
            }
        }

        TrackSpinnerAdapter adapter = new TrackSpinnerAdapter(activity, tracks);
        pathSpinner = (Spinner) view.findViewById(R.id.edit_path);
        pathSpinner.setAdapter(adapter);
        pathSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // The first callback comes from setting the adapter or setSelection, and it only
            // records the position. track for that initial position is assigned directly at the
            // end of this method.
            boolean firstSelection = true;

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view,
                                       int position,
                                       long id) {
                // ignore the initial selection made when the adapter is set
                if (!firstSelection) {
                    // Position 0 is the placeholder. Picking it after a real path clears track.
                    if (position > 0) {
                        track = (Track) pathSpinner.getItemAtPosition(position);
                    } else {
                        track = null;
                    }
                }

                firstSelection = false;

                trackPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }

        });

        // check if the track location needs to be remembered
        if (trackPosition == -1 && !TextUtils.isEmpty(trackGuid)) {
            // find the position of the track guid
            trackPosition = adapter.indexOfTrackGuid(trackGuid);
        }

        // The track is taken here because the listener ignores the first selection callback.
        if (trackPosition > -1) {
            pathSpinner.setSelection(trackPosition);
            track = (Track) pathSpinner.getItemAtPosition(trackPosition);
        }
    }

    /**
     * The download runs on a worker thread named loadWebGalleryPhoto and writes the picked image
     * to photoPath. webPhotoUri is reset first so a failed attempt cannot leave an earlier success
     * behind. The finally block always posts webLoadDoneTask.
     */
    private void copyWebPhoto(final Uri photoUri) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // copy photo to filesystem
                webPhotoUri = null;
                try {
                    webPhotoUri = MediaUtils.saveUriToFile(
                            activity.getBaseContext(),
                            photoPath,
                            photoUri
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    activity.runOnUiThread(webLoadDoneTask);
                }
            }

        };

        Thread thread = new Thread(
                null,
                task,
                "loadWebGalleryPhoto"
        );
        thread.start();
    }

    /**
     * Restores the state saved in onSaveInstanceState and reopens any dialog that was showing
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A missing key gives an empty guid, which makes onCreate generate a new one.
            mediaGuid = savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", "");

            if (!TextUtils.isEmpty(savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.CAMERA_URI"))) {
                this.cameraUri = Uri.parse(savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.CAMERA_URI"));
            }

            track = savedInstanceState.getParcelable(Track.class.getName());
            media = savedInstanceState.getParcelable(Media.class.getName());
            mediaToTripPerson = savedInstanceState.getParcelable(MediaToTripPerson.class.getName());
            editTitle = savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.EDIT_TITLE");
            editDesc = savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.EDIT_DESC");
            editPlacename = savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.EDIT_PLACENAME");
            // The restored position is used by setupPathSpinner when the restored dialog's spinner
            // is set up after the tracks load.
            trackPosition = savedInstanceState.getInt("edu.evralix.android.apps.traveler.extra.TRACK_POSITION");
            editDialogShown = savedInstanceState.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_EDIT");

            // If both flags were saved as true, both dialogs are reopened, edit first.
            if (editDialogShown) {
                this.showEditDialog();
            }

            selectDialogShown = savedInstanceState.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_SELECT_MEDIA");

            if (selectDialogShown) {
                this.showPhotoSourceDialog();
            }
        }
    }

    /**
     * The query lists the MediaStore images in the Camera bucket, newest first, and looks only at
     * the newest row. That file is deleted only when both it and photoPath exist with equal length
     * and equal last-modified time. For example, two files of the same byte count and the same
     * millisecond timestamp count as a duplicate, while a difference of one byte or one
     * millisecond keeps the gallery file.
     */
    private void removeCameraDuplicate() {
        // find the duplicate Camera photo and delete it
        String[] projection = new String[]{
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID
        };

        String[] selectionArgs = {"Camera"};

        Cursor cursor = activity.getContentResolver()
                .query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? ",
                        selectionArgs,
                        MediaStore.Images.Media.DATE_TAKEN + " desc"
                );

        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (cursor.getCount() > 0 && columnIndex > -1) {
                // list of files is ordered by date taken desc
                if (cursor.moveToFirst()) {
                    File source = new File(photoPath);
                    File dest = new File(cursor.getString(columnIndex));

                    if (source.exists() && dest.exists()) {
                        // found the original and the duplicate
                        // compare file sizes and last modified time of both files
                        Logger.debug("***> camera", "original " + source.length());
                        Logger.debug("***> camera", "original " + source.lastModified());
                        Logger.debug("***> camera", "duplicate " + dest.length());
                        Logger.debug("***> camera", "duplicate " + dest.lastModified());

                        if (source.length() == dest.length()
                                && source.lastModified() == dest.lastModified()) {
                            // delete the duplicate camera file
                            if (dest.delete()) {
                                Logger.debug("***> camera", "duplicate deleted");
                            }
                        }
                    }
                }
            }

            // The cursor is closed on every path that got a non-null cursor, including the ones
            // that find nothing.
            cursor.close();
        }
    }

    /**
     * The save runs on a worker thread named saveMediaInfo. It fills the media created by
     * loadPhotoPreview and inserts an Exif row when EXIF can be read, then the media row and the
     * media-to-trip-person link row. It then starts PassStartTask and asks for a media scan. Any
     * exception marks the save as failed, and rows inserted before it stay in the database. The
     * finally block always posts saveDoneTask.
     */
    private void saveMediaInBackground(final boolean startSaveTask) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // save photo info in db and show additional media details
                try {
                    saveFailed = false;
                    ContentQueries db = contentStore;

                    long now = DateTimeUtils.currentUtcMillis();
                    String timeZone = DateTimeUtils.getDefaultZone().getID();
                    Exif exif = ExifUtils.readExif(photoPath);
                    String tripToPersonGuid = PreferenceUtils.getStringPreference(
                            activity,
                            "pref_trip_to_person_guid",
                            ""
                    );

                    // media comes from loadPhotoPreview with its file size and palette colours
                    media.setDeleted(false);
                    media.setEnteredDate(now);
                    media.setDateTaken(now);
                    media.setDateTakenTimeZone(timeZone);
                    // Every saved photo starts with the untitled hint as its title.
                    // saveEditedMedia replaces it with the user's text later.
                    media.setMediaTitle(activity.getString(R.string.content_untitled_hint));
                    media.setMediaGuid(mediaGuid);
                    media.setMediaTypeId(ResourceType.PHOTO.getValue());
                    media.setOwnerUserGuid(login.getUserGuid());
                    media.setPath(photoPath);
                    media.setUploadToSQL(true);

                    if (exif != null) {
                        if (exif.getDateTime() > -1 && !startSaveTask) {
                            // shift the EXIF time by the local offset from UTC
                            int diffFromUTC = TimeZone.getDefault()
                                    .getOffset(exif.getDateTime());
                            // Subtracts the device zone's offset in effect at the EXIF time, DST
                            // included only when it applies. For a zone at UTC+2 with no DST, diffFromUTC is 7,200,000
                            // ms, so an EXIF reading of 12:00 is stored as 10:00. The same value
                            // is passed to PassStartTask below.
                            now = exif.getDateTime() + (-diffFromUTC);
                            media.setDateTaken(now);
                        }

                        // create location for exif
                        Location exifLocation = new Location("exif");
                        // The EXIF position replaces the location fix only if it passes
                        // isValidLocation and neither coordinate is exactly zero. Otherwise the
                        // fix from findNearbyMedia is kept.
                        exifLocation.setLatitude(exif.getLatitude());
                        exifLocation.setLongitude(exif.getLongitude());

                        // test if EXIF location is valid
                        if (LocationUtils.isValidLocation(exifLocation) //
                                && exifLocation.getLatitude() != 0 //
                                && exifLocation.getLongitude() != 0) {
                            location = exifLocation;
                        }

                        // save EXIF to DB
                        exif.setExifGuid(UUID.randomUUID()
                                .toString());
                        exif.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        exif.setMediaGuid(mediaGuid);
                        exif.setUploadToSQL(true);

                        db.insertExif(exif);
                    }

                    // add GPS location if exists
                    if (location == null) {
                        // When there is neither a fix nor an EXIF position, the last location
                        // recorded for trackId is used. If that is null too, the media has no
                        // coordinates.
                        location = db.getLastTrackLocation(trackId);
                    }

                    if (location != null) {
                        media.setLatitude(location.getLatitude());
                        media.setLongitude(location.getLongitude());
                    }

                    Uri rowUri;
                    long mediaId;

                    // save media to DB to get generated id
                    rowUri = db.insertMedia(media);
                    // The new row id is the last segment of the returned URI, so for example a URI
                    // ending in /42 gives id 42. A non-numeric segment throws
                    // NumberFormatException, which is caught below as a failed save.
                    mediaId = Long.parseLong(rowUri.getLastPathSegment());
                    media.setId(mediaId);

                    // The task receives the date-taken value. For gallery imports with an EXIF
                    // time that is the shifted EXIF time, and otherwise it is the current UTC
                    // time.
                    TripUtils.PassStartTask task = new TripUtils.PassStartTask(
                            activity,
                            tripToPersonGuid,
                            now
                    );
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // The link row ties mediaGuid to the trip-person guid from preferences with
                    // the OWNER type id. It gets its own guid.
                    mediaToTripPerson = new MediaToTripPerson();
                    mediaToTripPerson.setDeleted(false);
                    mediaToTripPerson.setEnteredDate(DateTimeUtils.currentUtcMillis());
                    mediaToTripPerson.setMediaGuid(mediaGuid);
                    mediaToTripPerson.setMediaToTripPersonGuid(UUID.randomUUID()
                            .toString());
                    mediaToTripPerson.setTripToPersonGuid(tripToPersonGuid);
                    mediaToTripPerson.setTypeId(ResourceType.OWNER.getValue());
                    mediaToTripPerson.setUploadToSQL(true);

                    // save the media to the db and create media object
                    rowUri = db.insertMediaToTripPerson(mediaToTripPerson);
                    mediaId = Long.parseLong(rowUri.getLastPathSegment());
                    mediaToTripPerson.setId(mediaId);
                    // The media is attached so the link row carries everything MediaSaveTask needs
                    // for deletion.
                    mediaToTripPerson.media = media;

                    // add photo to content provider
                    TravelerIntents.scanMediaFile(activity, photoPath);
                } catch (Exception e) {
                    saveFailed = true;
                    e.printStackTrace();
                } finally {
                    activity.runOnUiThread(saveDoneTask);
                }
            }

        };

        Thread thread = new Thread(
                null,
                task,
                "saveMediaInfo"
        );
        thread.start();
    }

    /**
     * The dialog is opened by saveDoneTask after a successful save, or by restoreState. Save
     * applies the edits. Cancel discards the photo by deleting its rows and files through
     * MediaSaveTask, then moves to a new guid and path and reopens the source dialog.
     */
    private void showEditDialog() {
        this.editDialog = DialogHelper.showDialog(
                this,
                R.string.dialog_edit_photo,
                -1,
                R.layout.dialog_media_edit,
                R.string.dialog_save,
                R.string.dialog_cancel,
                -1,
                false,
                new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog,
                                        DialogAction which) {
                        // save the edited details
                        saveEditedMedia();
                        editDialogShown = false;
                    }
                },
                new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog,
                                        DialogAction which) {
                        // delete the path and files for this media
                        MediaSaveTask task = new MediaSaveTask(
                                PhotoAddActivity.this,
                                contentStore,
                                mediaToTripPerson,
                                photoPath,
                                media.getThumbnailPath()
                        );
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // The next photo gets its own guid and path
                        mediaGuid = UUID.randomUUID().toString();
                        photoPath = FileUtils.getFilePath(ResourceType.PHOTO, mediaGuid, FileExtension.JPG);
                        editDialogShown = false;
                        showPhotoSourceDialog();
                    }
                },
                null
        );

        // When the dialog has no custom view, none of the controls are bound and the dialog is
        // only shown.
        if (editDialog.getCustomView() != null) {
            View view = editDialog.getCustomView();

            // headers
            ViewUtils.setTextById(
                    view,
                    R.id.title_header,
                    activity.getString(R.string.content_media_title)
            );
            ViewUtils.setTextById(
                    view,
                    R.id.description_header,
                    activity.getString(R.string.content_description)
            );
            ViewUtils.setTextById(
                    view,
                    R.id.location_header,
                    activity.getString(R.string.content_location)
            );
            ViewUtils.setTextById(
                    view,
                    R.id.path_header,
                    activity.getString(R.string.content_path)
            );

            // setup path spinner
            setupPathSpinner(view);

            // load controls
            titleEdit = (EditText) view.findViewById(R.id.edit_media_title);
            descEdit = (EditText) view.findViewById(R.id.edit_media_description);
            placenameEdit = (EditText) view.findViewById(R.id.edit_placename);
            audioNoteCheckBox = (CheckBox) view.findViewById(R.id.checkbox_add_audio_note);

            ViewUtils.setCheckBoxText(
                    audioNoteCheckBox,
                    activity.getString(R.string.content_add_audio_note_save)
            );

            // The placename text defaults to a name derived from the current fix when no trackGuid
            // is known and a fix exists. Otherwise it comes from the last location of trackGuid. A
            // restored editPlacename then replaces it. The hint branch sets only the hint and
            // leaves that text in place.
            if (TextUtils.isEmpty(this.trackGuid) && location != null) {
                ViewUtils.setEditText(
                        placenameEdit,
                        PathUtils.getPathName(activity, -1L, location)
                );
            } else {
                ViewUtils.setEditText(
                        placenameEdit,
                        PathUtils.getPathName(
                                activity,
                                -1L,
                                contentStore.getLastLocationForTrackGuid(this.trackGuid)
                        )
                );
            }

            // editTitle comes from restored state or from the nearby-media lookup. When it is
            // empty, the untitled hint is shown, and saveEditedMedia stores that hint if the title
            // is left blank.
            if (!TextUtils.isEmpty(editTitle)) {
                ViewUtils.setEditText(titleEdit, editTitle);
            } else {
                ViewUtils.setEditHint(
                        titleEdit,
                        activity.getString(R.string.content_untitled_hint)
                );
            }

            if (!TextUtils.isEmpty(editDesc)) {
                ViewUtils.setEditText(descEdit, editDesc);
            } else {
                ViewUtils.setEditHint(
                        descEdit,
                        activity.getString(R.string.content_media_desc_hint)
                );
            }

            if (!TextUtils.isEmpty(editPlacename)) {
                ViewUtils.setEditText(placenameEdit, editPlacename);
            } else {
                ViewUtils.setEditHint(
                        placenameEdit,
                        activity.getString(R.string.content_location_hint)
                );
            }
        }

        // The flag is set after show so that onSaveInstanceState records the dialog as open.
        editDialog.show();
        editDialogShown = true;
    }

    /**
     * The camera button launches the camera. The cloud and phone buttons both open the gallery
     * picker with request code 55, which onActivityResult handles. Each button clears the flag
     * before dismissing. Cancel finishes the activity without returning to the trip screen.
     */
    private void showPhotoSourceDialog() {
        this.sourceDialog = DialogHelper.showDialog(
                this,
                R.string.dialog_photo_source,
                -1,
                R.layout.dialog_photo_select,
                -1,
                R.string.dialog_cancel,
                -1,
                true,
                null,
                new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog,
                                        DialogAction which) {
                        // close activity
                        selectDialogShown = false;
                        activity.finish();
                    }
                },
                null
        );

        if (sourceDialog.getCustomView() != null) {
            View view = sourceDialog.getCustomView();

            // camera button
            ImageButton button = (ImageButton) view.findViewById(R.id.photo_camera);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // launch camera
                    launchCamera();
                    selectDialogShown = false;
                    sourceDialog.dismiss();
                }

            });
            ViewUtils.setTextById(
                    view,
                    R.id.photo_camera_label,
                    activity.getString(R.string.content_photo_camera)
            );

            // gallery button
            button = (ImageButton) view.findViewById(R.id.photo_cloud);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // launch gallery picker
                    launchGalleryPicker(55);
                    selectDialogShown = false;
                    sourceDialog.dismiss();
                }

            });
            ViewUtils.setTextById(
                    view,
                    R.id.photo_cloud_label,
                    activity.getString(R.string.content_photo_cloud)
            );

            // phone button
            button = (ImageButton) view.findViewById(R.id.photo_phone);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // photos on the phone come through the gallery picker too
                    launchGalleryPicker(55);
                    selectDialogShown = false;
                    sourceDialog.dismiss();
                }

            });
            ViewUtils.setTextById(
                    view,
                    R.id.photo_phone_label,
                    activity.getString(R.string.content_photo_phone)
            );
        }
        sourceDialog.show();
        selectDialogShown = true;
    }

    /**
     * Tablets always go to the multi-pane trip screen. On phones, a start from PathActivity
     * returns there with the same trackId, and any other source goes to TripActivity. The activity
     * finishes in every case.
     */
    private void returnToTripScreen() {
        if (device.getIs10InchTablet()) {
            activity.startActivity(
                    TravelerIntents.createActivityIntent(
                            activity,
                            TripMultiPaneActivity.class
                    )
            );
        } else {
            if (source != null && source.equals(ScreenId.PathActivity)) {
                Intent i = TravelerIntents.createActivityIntent(
                        activity,
                        PathActivity.class
                );

                // return to screen
                i.putExtra(
                        "edu.evralix.android.apps.traveler.extra.TRACK_ID",
                        trackId
                );
                activity.startActivity(i);
            } else {
                activity.startActivity(
                        TravelerIntents.createActivityIntent(
                                activity,
                                TripActivity.class
                        )
                );
            }
        }
        activity.finish();
    }

    /**
     * The camera is asked to write the full-size image through EXTRA_OUTPUT to a URI for
     * photoPath, which is why a camera result needs no copy. On API 16 and above the URI is also
     * set as ClipData so the read and write grant flags reach the camera app. If no camera app
     * resolves, or the URI is null, nothing is launched and no result arrives.
     */
    private void launchCamera() {
        File photoFile = new File(photoPath);
        cameraUri = FileUtils.getUriForFile(activity, photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (intent.resolveActivity(getPackageManager()) != null) {
            if (cameraUri != null) {
                intent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        cameraUri
                );

                if (SystemUtils.isSdkAtLeast16()) {
                    intent.setClipData(
                            ClipData.newRawUri(
                                    "",
                                    cameraUri
                            )
                    );
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    );
                }

                activity.startActivityForResult(
                        intent,
                        10
                );
            }
        }
    }

    /**
     * Starts a gallery picker
     *
     * @param requestCode request code returned with the activity result
     */
    private void launchGalleryPicker(final int requestCode) {
        // The picker asks for any image type and is wrapped in a chooser. Its result returns with
        // the given request code. FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes the picker from the
        // task when the task is reset from the launcher.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        if (SystemUtils.isSdkAtLeast21()) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }

        activity.startActivityForResult(
                Intent.createChooser(
                        intent,
                        activity.getString(R.string.content_gallery_chooser)
                ),
                requestCode
        );
    }

    /**
     * This runs on the UI thread after copyPhotoInBackground. On success the busy dialog stays
     * open until saveDoneTask closes it, and false lets the save use the EXIF time. On failure it
     * closes the busy dialog, reopens the source dialog and shows a toast.
     */
    private final Runnable copyDoneTask = new Runnable() {

        @Override
        public void run() {
            if (copySucceeded) {
                loadPhotoPreview(false);
            } else {
                if (importDialog != null && importDialog.isShowing()) {
                    importDialog.dismiss();
                }

                showPhotoSourceDialog();

                Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_error_saving_photo),
                        Toast.LENGTH_SHORT
                ).show();
            }
        }

    };

    /**
     * The busy dialog is closed here in both cases, so on success it is gone before the save
     * finishes and saveDoneTask's check finds it already closed.
     */
    private final Runnable webLoadDoneTask = new Runnable() {

        @Override
        public void run() {
            if (webPhotoUri != null) {
                // photo loaded successfully
                loadPhotoPreview(false);
            } else {
                showPhotoSourceDialog();
                Toast.makeText(
                        activity,
                        R.string.toast_error_inserting_photo_web,
                        Toast.LENGTH_LONG
                ).show();
            }

            // close the busy dialog
            if (importDialog != null && importDialog.isShowing()) {
                importDialog.dismiss();
            }
        }

    };

    /**
     * After a failed save only the toast appears. Neither the edit dialog nor the source dialog is
     * reopened.
     */
    private final Runnable saveDoneTask = new Runnable() {

        @Override
        public void run() {
            // show the edit dialog if the save succeeded
            if (saveFailed) {
                Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_error_saving_photo),
                        Toast.LENGTH_LONG
                ).show();
            } else {
                showEditDialog();
            }

            // close the busy dialog
            if (importDialog != null && importDialog.isShowing()) {
                importDialog.dismiss();
            }
        }

    };

    /**
     * The callbacks load the tracks for tripGuid and the signed-in user. onLoadFinished records
     * the guid of the track matching trackId and keeps the results as tracks. It puts a
     * placeholder with id -1 in front, unless the list already starts with one, so a redelivered
     * list does not get a second placeholder.
     */
    private LoaderManager.LoaderCallbacks<List<Track>> trackLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Track>>() {
        /**
         * Start loader to query for tracks associated with this trip
         */
        @Override
        public Loader<List<Track>> onCreateLoader(int id,
                                                  Bundle args) {
            return new TrackLoaders.TrackSearchLoader(
                    activity, //
                    contentStore, //
                    tripGuid, //
                    login.getUserGuid()
            );
        }

        @Override
        public void onLoadFinished(Loader<List<Track>> loader,
                                   List<Track> results) {
            // placeholder entry for media without an assigned path
            final Track addNew = new Track();
            addNew.setId(-1);
            addNew.setTrackName(activity.getString(R.string.content_path_not_assigned));

            // Empty or null results leave tracks as it was. A list that ends up empty gets no
            // placeholder, so setupPathSpinner returns early for it.
            if (results != null && !results.isEmpty()) {
                for (Track item : results) {
                    if (item.getId() == trackId) {
                        // set the guid of the row to be selected
                        trackGuid = item.getTrackGuid();
                        break;
                    }
                }
                tracks = results;
            }

            // create the array
            if (tracks == null || tracks.isEmpty()) {
                tracks = new ArrayList<Track>();
            }

            // add the placeholder entry in first position
            if (!tracks.isEmpty()) {
                if (tracks.get(0)
                        .getId() != -1) {
                    tracks.add(
                            0,
                            addNew
                    );
                }
            }

            // A restored edit dialog was built before the tracks loaded, so its spinner is set up now.
            if (pathSpinner == null && editDialog != null && editDialog.isShowing() && editDialog.getCustomView() != null) {
                // For a restored edit dialog the spinner is set up here, once the tracks exist,
                // using the restored trackPosition.
                setupPathSpinner(editDialog.getCustomView());
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Track>> loader) {
            // do nothing
        }

    };

    /**
     * AsyncTask that deletes the media record and its files, then notifies the activity
     */
    private static class MediaSaveTask extends AsyncTask<Void, Void, Void> {

        /**
         * All of these are captured at construction, so later changes to the activity's fields,
         * such as the new photoPath, do not affect the deletion.
         */
        private WeakReference<PhotoAddActivity> activityRef;
        private ContentQueries repository;
        private MediaToTripPerson tripPerson;
        private String photoPath;
        private String thumbnailPath;

        /**
         * Initializes the reference to the activity and the media to delete
         */
        MediaSaveTask(PhotoAddActivity activity,
                      ContentQueries repository,
                      MediaToTripPerson tripPerson,
                      String photoPath,
                      String thumbnailPath) {
            activityRef = new WeakReference<PhotoAddActivity>(activity);

            this.repository = repository;
            this.tripPerson = tripPerson;
            this.photoPath = photoPath;
            this.thumbnailPath = thumbnailPath;
        }

        /**
         * Deletes the media record and files in a background thread
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (activityRef == null) {
                    return null;
                }

                // delete media record from db
                repository.deleteMedia(tripPerson);

                // delete the photo file
                MediaUtils.deleteFile(this.photoPath);

                // delete the thumbnail file
                MediaUtils.deleteFile(this.thumbnailPath);
            } catch (Exception e) {
                // An exception from any step skips the steps after it. doInBackground still
                // returns normally, so onPostExecute runs and shows the cancel toast.
                e.printStackTrace();
                return null;
            }

            return null;
        }

        /**
         * Notifies the activity after the media is deleted
         */
        @Override
        protected void onPostExecute(Void nothing) {
            if (activityRef != null) {
                // get() returns null once the activity has been collected, and in that case no
                // toast is shown.
                PhotoAddActivity context = activityRef.get();
                if (context != null) {
                    context.checkServerPurchase();
                }
            }
        }
    }
}
