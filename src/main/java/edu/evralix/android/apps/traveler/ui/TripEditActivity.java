/*
 * Lets the user create a new trip or edit an existing one, and pick a header photo for it.
 * onCreate reads the trip guid from the intent extras, binds the views and restores saved state,
 * then starts loaders for the trip, its trip-to-person link and the device registration; the trip
 * loader decides between new (queryId 1) and existing (queryId 3) and, for an existing trip,
 * chains the media loader. A photo comes from the camera (request 10) or a gallery chooser
 * (request 50), and is copied or downloaded on a worker thread. Each worker posts a Runnable back
 * to the UI thread, which calls saveTripImage, and that in turn posts tripImageSaved to refresh
 * the header. The save button checks the name and the two date texts before saveTrip inserts or
 * updates the records and moves to the trip view. Fields such as photoPath, cameraUri and
 * mediaToTripPerson are written both by worker threads and by UI callbacks.
 */
package edu.evralix.android.apps.traveler.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.signature.StringSignature;
import com.bumptech.glide.Glide;
import com.fastaccess.datetimepicker.DatePickerFragmentDialog;
import com.fastaccess.datetimepicker.DateTimeBuilder;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.contract.MediaColumns;
import edu.evralix.android.apps.traveler.content.loaders.DeviceLoaders;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders2;
import edu.evralix.android.apps.traveler.content.loaders.TravelerLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TripLoaders;
import edu.evralix.android.apps.traveler.objects.LocalSync;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.PersonDevice;
import edu.evralix.android.apps.traveler.objects.Photo;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.TripUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Creates or edits a trip
 */
public class TripEditActivity extends BaseActivity implements com.fastaccess.datetimepicker.callback.DatePickerCallback {

    /**
     * Also used as the fragment tag when the start or end date picker dialog is shown.
     */
    private static final String TAG = Logger.makeLogTag(TripEditActivity.class);

    // views
    private com.afollestad.materialdialogs.MaterialDialog progressDialog = null;
    /**
     * Rebuilt on every showPhotoSourceDialog call; onDestroy dismisses it if it is still showing.
     */
    private com.afollestad.materialdialogs.MaterialDialog photoSourceDialog;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Created once by registerMediaObserver and unregistered in onDestroy through the same
     * application-context resolver.
     */
    private ContentObserver contentObserver;
    private TextInputEditText tripNameInput;
    private TextInputEditText tripDescriptionInput;
    /**
     * Holds the start date as "MMM d, yyyy" text, or the no-start-date placeholder; the save
     * button parses this text back with the same pattern to validate the range.
     */
    private TextView startDateView;
    /**
     * Holds the end date as "MMM d, yyyy" text or a placeholder, and is parsed the same way as the
     * start date when saving.
     */
    private TextView endDateView;
    private ImageView tripPhotoView;
    private FloatingActionButton cameraFab;

    // loaders
    private int queryId;
    // datastore
    private Trip trip = null;
    /**
     * For an existing trip this comes from the trip-to-person loader; for a new trip saveTrip
     * creates it. saveTrip, saveTripImage and the trip-media button all read its guid.
     */
    private TripToPerson tripToPerson = null;
    /**
     * Stays null until the media loader returns a row or the first image save inserts one.
     * saveTripImage uses null to choose insert over update, and puts back the previous value if
     * the save throws.
     */
    private MediaToTripPerson mediaToTripPerson = null;
    /**
     * Set only when the device loader returns a row. When it is present, saving a new trip also
     * writes a LocalSync record for this device.
     */
    private PersonDevice personDevice = null;
    // ids
    private String tripGuid = "";
    /**
     * Empty until the media loader finishes, then either the stored media guid or a fresh UUID.
     * showPhotoSourceDialog builds the photo file path from it.
     */
    private String mediaGuid = "";
    // other
    private String photoPath = null;
    /**
     * Written on the copy thread and read by photoCopyDone once that runnable is posted to the UI
     * thread.
     */
    private boolean photoCopySucceeded = false;
    /**
     * Saved in instance state so a recreated activity shows the source dialog again. When it is
     * true, the media loader also rebuilds photoPath.
     */
    private boolean selectMediaDialogShown;
    /**
     * Set by whichever date view was clicked last, so onDateSet knows which trip field the picked
     * date belongs to.
     */
    private boolean editingStartDate = false;
    /**
     * For the camera, this is the FileProvider uri of photoPath. After a gallery pick it is
     * replaced by the parsed local path and becomes the source for copyPhotoInBackground.
     */
    private Uri cameraUri = null;
    /**
     * Result of the web download. Null tells webPhotoLoaded that the download failed.
     */
    private Uri webGalleryPhoto = null;

    /**
     * Saves the trip image if the photo copy thread succeeded
     */
    private final Runnable photoCopyDone = new Runnable() {
        @Override
        public void run() {
            // On success the progress dialog stays open; tripImageSaved dismisses it after the
            // database write.
            if (photoCopySucceeded) {
                saveTripImage();
            } else {
                // Showing the dialog again lets the user pick another source, and it also resets
                // photoPath from mediaGuid.
                showPhotoSourceDialog();
                String errorMsg = activity.getString(R.string.toast_error_saving_photo);
                Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                // dismiss progress dialog
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * Saves the trip image if the web gallery photo was loaded
     */
    private final Runnable webPhotoLoaded = new Runnable() {
        @Override
        public void run() {
            // Cleared when saveUriToFile throws, so a failed download never passes as an earlier
            // success. The callback still runs from finally.
            if (webGalleryPhoto != null) {
                // The downloaded file already sits at photoPath, so only the database records
                // remain to be written; the progress dialog is closed later by tripImageSaved.
                saveTripImage();
            } else {
                // dismiss progress dialog
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Failed downloads end here with only a toast, unlike a failed copy, which also
                // reopens the source dialog.
                Toast.makeText(activity, R.string.toast_error_inserting_photo_web, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Updates the header after the trip image was saved
     */
    private final Runnable tripImageSaved = new Runnable() {
        @Override
        public void run() {
            // dismiss progress dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                // Final step of both photo flows: the progress dialog opened in onActivityResult
                // is closed here.
                progressDialog.dismiss();
            }
            // set trip image in header
            if (mediaToTripPerson != null && mediaToTripPerson.media != null) {
                // The media's updated date serves as the image cache signature, so a replaced
                // photo at the same path is reloaded rather than taken from cache.
                loadHeaderImage(mediaToTripPerson.media.getUpdatedDate());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Floating mode is decided first because setDialogSize runs before super.onCreate and
        // setupToolbar picks its navigation icon from this flag.
        floatingWindow = isFloatingWindow();
        if (floatingWindow) {
            setDialogSize(R.dimen.floating_edit_window_width);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_edit);
        // set default loader
        queryId = 1;
        // initial data loading
        verifyPurchase();
        // Runs after verifyPurchase so that tripGuid already holds the extra's value.
        setupPurchase(tripGuid);
        // other ui setup
        setupToolbar();
        // Views are bound before state is restored and loaders start, because restoreState may
        // open the source dialog and the trip loader callback changes cameraFab and the date
        // views.
        setupViews();
        // caller
        restoreState(savedInstanceState);
        // load data
        initLoaders();
        // setup listeners
        registerMediaObserver();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled; a cancelled camera or gallery returns without a progress
        // dialog and leaves the fields as they were.
        if (resultCode == Activity.RESULT_OK) {
            // Every branch below must end by dismissing this dialog, either directly or through
            // photoCopyDone, webPhotoLoaded or tripImageSaved.
            progressDialog = DialogHelper.showConfirmDialog(this,
                    -1,
                    R.string.dialog_loading, false);
            progressDialog.show();
            // 10 is the request code used by launchCamera. The camera already wrote into photoPath
            // through EXTRA_OUTPUT, so no copy is needed: only the duplicate is removed and the
            // record saved.
            if (requestCode == 10) {
                deleteCameraDuplicate();
                saveTripImage();
            } else if (requestCode == 50) {
                // This branch handles request code 50 from launchGalleryChooser. A missing result
                // uri falls through to the plain dismissal below.
                if (data != null && data.getData() != null) {
                    boolean isLocalFile = true;
                    Uri imageUri = data.getData();
                    // The picked uri is resolved to file information. If its path is an image file
                    // it is treated as local, and cameraUri is reused as the copy source.
                    Photo photo = MediaUtils.readPhotoInfo(activity, imageUri);
                    if (MediaUtils.isImageFile(photo.getPath())) {
                        cameraUri = Uri.parse(photo.getPath());
                    } else {
                        // Paths that are not image files are treated as remote and need a
                        // download, which requires a network connection.
                        isLocalFile = false;
                        // online
                        if (SystemUtils.isNetworkConnected(activity)) {
                            // The download runs on a worker thread, and webPhotoLoaded continues
                            // the flow on the UI thread.
                            loadWebGalleryPhoto(imageUri);
                        } else { // no access
                            Toast.makeText(activity, R.string.toast_error_not_online_gallery, Toast.LENGTH_LONG).show();
                            // dismiss progress dialog
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // show photo source dialog
                            showPhotoSourceDialog();
                        }
                    }
                    Logger.debug("***> uri", "isLocal--"+isLocalFile);
                    // proceed if file is local
                    if (isLocalFile) {
                        // Local picks are copied into photoPath on a worker thread; photoCopyDone
                        // then saves or reports failure.
                        copyPhotoInBackground();
                    }
                } else if (progressDialog != null && progressDialog.isShowing()) {
                    // RESULT_OK with no data uri only closes the progress dialog.
                    progressDialog.dismiss();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // dismiss progress dialog
        if (progressDialog != null && progressDialog.isShowing()) {
            // Dialogs still showing are dismissed here so they do not outlive the activity window.
            progressDialog.dismiss();
        }
        if (photoSourceDialog != null && photoSourceDialog.isShowing()) {
            photoSourceDialog.dismiss();
        }
        if (contentObserver != null) {
            // Unregisters the observer added in registerMediaObserver, so loader restarts stop
            // after the activity is gone.
            getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        // cameraUri is written only when set; restoreState skips it when the key is absent or
        // empty.
        if (cameraUri != null) {
            outstate.putString("edu.evralix.android.apps.traveler.extra.CAMERA_URI", cameraUri.toString());
        }
        // queryId is kept so a recreated activity starts with the same new-or-existing mode; the
        // trip loader still sets it to 3 when the trip exists.
        outstate.putInt("edu.evralix.android.apps.traveler.extra.QUERY_ID", queryId);
        outstate.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_SELECT_MEDIA", selectMediaDialogShown);
        super.onSaveInstanceState(outstate);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 171 matches the request in requestCameraPermission. A denial shows a toast and no dialog.
        if (requestCode == 171) {
            // Only when every requested camera permission is granted is the photo source dialog
            // opened.
            if (Permissions.allGranted(grantResults)) {
                showPhotoSourceDialog();
            } else {
                Toast.makeText(activity, R.string.toast_error_permission_camera, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Callback from the date picker; editingStartDate, set by the click listeners, routes the date
     * to the start or end field.
     */
    @Override
    public void onDateSet(long date) {
        // set trip start date
        if (editingStartDate) {
            // The date is stored together with the device's current default zone id, so the zone
            // always matches the last edit.
            trip.setStartDate(date);
            trip.setStartDateTimeZone(DateTimeUtils.getDefaultZone().getID());
            // The text uses "MMM d, yyyy", which the save button's parser expects.
            ViewUtils.setTextOrHide(startDateView, DateTimeUtils.formatDate(date, "MMM d, yyyy"));
        } else {
            // set trip end date
            trip.setEndDate(date);
            // Same as the start date: the default zone is recorded with the end date.
            trip.setEndDateTimeZone(DateTimeUtils.getDefaultZone().getID());
            ViewUtils.setTextOrHide(endDateView, DateTimeUtils.formatDate(date, "MMM d, yyyy"));
        }
    }

    /**
     * Requests camera permissions before showing the photo source dialog
     */
    private void requestCameraPermission() {
        // Checks the full camera permission set at once; a missing permission triggers the runtime
        // request instead of the dialog.
        java.util.List<String> camera = Permissions.getCameraPermissions();
        if (Permissions.hasPermissions(activity, camera)) {
            showPhotoSourceDialog();
        } else {
            // 171 is the request code checked in onRequestPermissionsResult.
            Permissions.requestActivityPermissions(activity, 171, camera.toArray(new String[camera.size()]));
        }
    }

    /**
     * Initialize ui from selected trip
     */
    private void bindTrip(Trip trip) {
        // set status bar color
        if (trip.media.getPaletteBackground() != 0) {
            // A palette value of 0 is treated as unset and leaves the toolbar's status bar scrim
            // unchanged.
            collapsingToolbar.setStatusBarScrimColor(trip.media.getPaletteBackground());
        }
        // Populate screen views
        ViewUtils.setInputText(tripNameInput, trip.getTripName());
        // Name and description are written directly; the trip's dates are handled below.
        ViewUtils.setInputText(tripDescriptionInput, trip.getTripDesc());
        // Same pattern and locale as the save button's parser, so bound dates pass validation.
        Format formatter = new SimpleDateFormat("MMM d, yyyy", AppConstants.defaultLocale);
        // Dates of 0 or below count as unset and keep the placeholder text from setupViews.
        if (trip.getStartDate() > 0) {
            Date date = new Date(trip.getStartDate());
            ViewUtils.setTextOrHide(startDateView, formatter.format(date));
        }
        // The end date follows the same rule: values of 0 or below leave the placeholder.
        if (trip.getEndDate() > 0) {
            Date date = new Date(trip.getEndDate());
            ViewUtils.setTextOrHide(endDateView, formatter.format(date));
        }
    }

    /**
     * Loads trip header image
     */
    private void loadHeaderImage(long updateDate) {
        // Loads photoPath as a file url, with the default header as placeholder. The signature
        // built from updateDate makes Glide treat each new timestamp as a new image, even for the
        // same path.
        Glide.with(this)
                .load("file://" + photoPath).placeholder(R.drawable.bg_trip_header)
                .crossFade().dontAnimate().centerCrop()
                .signature(new StringSignature(Long.toString(updateDate)))
                .into(tripPhotoView);
    }

    /**
     * Reads the trip guid from the intent extras
     */
    private void verifyPurchase() {
        // get trip guid from extras
        Bundle extras = getIntent().getExtras();
        // With no extras, or no trip guid key, tripGuid stays the empty string it was initialised
        // to.
        if (extras != null) {
            // The value read here drives the trip, trip-to-person and media loaders.
            tripGuid = extras.getString("edu.evralix.android.apps.traveler.extra.TRIP_GUID", "");
        }
    }

    /**
     * Copies the selected photo to the media path
     */
    private void copyPhotoInBackground() {
        // The copy runs off the UI thread; its outcome is handed over through photoCopySucceeded.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // perform file copy
                    Logger.debug("***> path/uri", photoPath+"|"+String.valueOf(cameraUri));
                    // Copies from cameraUri into photoPath; the return value becomes the success
                    // flag.
                    photoCopySucceeded = MediaUtils.copyFileFromUri(photoPath, cameraUri);
                } catch (Exception e) {
                    // Any exception during the copy counts as failure, so photoCopyDone reopens
                    // the source dialog.
                    photoCopySucceeded = false;
                    e.printStackTrace();
                } finally {
                    // callback
                    activity.runOnUiThread(photoCopyDone);
                }
            }
        };
        // The thread is named to identify it; nothing joins it, and the result arrives only
        // through the posted runnable.
        Thread thread = new Thread(null, runnable, "handlePhotoCopy");
        thread.start();
    }

    /**
     * Initialize loaders
     */
    private void initLoaders() {
        // get trip
        getSupportLoaderManager()
                .initLoader(8, null, tripLoaderCallbacks);
        // get trip to person
        getSupportLoaderManager()
                .initLoader(11, null, tripToPersonLoaderCallbacks);
        // get device info
        getSupportLoaderManager()
                .initLoader(19, null, personDeviceLoaderCallbacks);
    }

    /**
     * Saves a photo from a web gallery to the media path.
     *
     * @param uri
     */
    private void loadWebGalleryPhoto(final Uri uri) {
        // The download is done off the UI thread; webGalleryPhoto carries the result back to
        // webPhotoLoaded.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // attempt to save photo on internal storage if online
                    webGalleryPhoto = MediaUtils.saveUriToFile(activity, photoPath, uri);
                } catch (Exception e) {
                    // Clearing the field here is what webPhotoLoaded checks to detect failure.
                    webGalleryPhoto = null;
                    e.printStackTrace();
                } finally {
                    // callback
                    activity.runOnUiThread(webPhotoLoaded);
                }
            }
        };
        // Started and left to run; completion is signalled only by the runOnUiThread post in
        // finally.
        Thread thread = new Thread(null, runnable, "loadWebGalleryPhoto");
        thread.start();
    }

    /**
     * Restore activity state if applicable
     *
     * @param state
     */
    private void restoreState(Bundle state) {
        // On a first launch the state is null and all fields keep their declared defaults.
        if (state != null) {
            // camera uri
            if (!TextUtils.isEmpty(state.getString("edu.evralix.android.apps.traveler.extra.CAMERA_URI"))) {
                // The key is read again after the emptiness check, and only a non-empty value is
                // parsed into a uri.
                cameraUri = Uri.parse(state.getString("edu.evralix.android.apps.traveler.extra.CAMERA_URI"));
            }
            // dialogs
            selectMediaDialogShown = state.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_SELECT_MEDIA");
            // queries
            queryId = state.getInt("edu.evralix.android.apps.traveler.extra.QUERY_ID");
            // show photo source prompt if on photo flow
            if (selectMediaDialogShown) {
                // Reopened here, before any loader result, so the path uses the still-empty
                // mediaGuid until the media loader rebuilds it.
                showPhotoSourceDialog();
            }
        }
    }

    /**
     * Deletes the copy of the camera photo stored in the camera bucket
     */
    private void deleteCameraDuplicate() {
        // get most recent images
        String[] mediaProjection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        // Limits the query to images in the media store bucket named "Camera".
        String mediaSelection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? ";
        String[] mediaParams = {"Camera"};
        // Sorted newest first by date taken, so the first row is taken as the camera app's latest
        // shot.
        String sort = MediaStore.Images.Media.DATE_TAKEN + " desc";
        Cursor cursor = activity.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaProjection, mediaSelection, mediaParams, sort);

        // delete duplicate
        if (cursor != null) {
            // The DATA column holds the file path; a missing column (-1) skips the comparison.
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            // Only the first, most recent row is compared against photoPath.
            if (cursor.getCount() > 0
                    && dataIndex > -1
                    && cursor.moveToFirst()) {
                // photoPath is where the camera wrote the photo through EXTRA_OUTPUT.
                File originalImage = new File(photoPath);
                File duplicateImage = new File(cursor.getString(dataIndex));
                // Both files must exist before any comparison or deletion.
                if (originalImage.exists() && duplicateImage.exists()) {
                    Logger.debug("***> camera", "original "+originalImage.length());
                    Logger.debug("***> camera", "original "+originalImage.lastModified());
                    Logger.debug("***> camera", "duplicate "+duplicateImage.length());
                    Logger.debug("***> camera", "duplicate "+duplicateImage.lastModified());
                    // A file counts as a duplicate only if both its byte length and its
                    // last-modified time equal the original's. For example, 204800 bytes against
                    // 204800 bytes with equal timestamps is deleted; any difference in either
                    // keeps it.
                    if ((originalImage.length() == duplicateImage.length())
                            && (originalImage.lastModified() == duplicateImage.lastModified())) {
                        // Only the public copy is deleted; the file at photoPath is kept for
                        // saveTripImage.
                        if(duplicateImage.delete()) {
                            Logger.debug("***> camera", "duplicate deleted");
                        }
                    }
                }
            }
            // Closed once the comparison is done, whether or not a row matched.
            cursor.close();
        }
    }

    /**
     * Save user changes into database
     */
    private void saveTrip() {
        // save data
        String message;
        // Any exception in this block only changes the toast text; the method still navigates to
        // the trip view afterwards.
        try {
            // The entered date is refreshed on every save, including edits of an existing trip.
            trip.setEnteredDate(DateTimeUtils.currentUtcMillis());
            trip.setTripDesc(tripDescriptionInput.getText().toString());
            trip.setTripName(tripNameInput.getText().toString());
            trip.setUploadToSQL(true);
            trip.setDeleted(false);
            // Ownership is always set to the logged-in user, on both insert and update.
            trip.setOwnerUserGuid(login.getUserGuid());
            // set new id
            if (queryId == 1) {
                // save default map path type
                SettingsPrefs.setLongSetting(activity, R.string.map_path_overlay_key, -1L);
                // setup record
                String tripToPersonGuid = UUID.randomUUID().toString();
                // The insert returns a content uri whose last path segment is the new row id; a
                // segment that is not a number throws and is caught below.
                Uri uri = contentStore.insertTrip(trip);
                trip.setId(Long.parseLong(uri.getLastPathSegment()));
                // A new trip also gets an owner-type link to the current user, and later steps use
                // its guid.
                tripToPerson = new TripToPerson();
                tripToPerson.setUserGuid(login.getUserGuid());
                tripToPerson.setEnteredDate(DateTimeUtils.currentUtcMillis());
                tripToPerson.setDeleted(false);
                tripToPerson.setTripGuid(trip.getTripGuid());
                tripToPerson.setTripToPersonGuid(tripToPersonGuid);
                // Marks the creating user as the trip's owner.
                tripToPerson.setTypeId(AppConstants.ResourceType.OWNER.getValue());
                tripToPerson.setUploadToSQL(true);
                contentStore.insertTripToPerson(tripToPerson);
                // enable device sync if configured
                if (personDevice != null) {
                    // The new trip is enabled for local sync on the registered device, tied to
                    // both the trip guid and the device guid.
                    LocalSync localSync = new LocalSync();
                    localSync.setDeleted(false);
                    localSync.setEnteredDate(DateTimeUtils.currentUtcMillis());
                    localSync.setLocalSyncGuid(UUID.randomUUID().toString());
                    localSync.setLocalSyncEnabled(true);
                    localSync.setPersonDeviceGuid(personDevice.getGuid());
                    localSync.setTripGuid(trip.getTripGuid());
                    localSync.setUserGuid(login.getUserGuid());
                    localSync.setUploadToSQL(true);
                    contentStore.insertLocalSync(localSync);
                }
            } else {
                // trip to person
                if (tripToPerson != null) {
                    // On edit, the existing link only gets a new updated date and upload flag, and
                    // only if its loader returned one.
                    tripToPerson.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                    tripToPerson.setUploadToSQL(true);
                    contentStore.updateTripToPerson(tripToPerson);
                }
                // trip
                trip.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                // Existing trips are updated in place; the name, description and dates were set on
                // this same object earlier.
                contentStore.updateTrip(trip, false);
            }
            // The success message is chosen only after every insert or update above has returned.
            message = activity.getString(R.string.toast_status_save_trip);
            // store current trip preferences
            PreferenceUtils.setStringPreference(activity, "pref_trip_guid", trip.getTripGuid());
            // Stores the saved trip and its link as the current selection; this reads
            // tripToPerson, so that field must be set by this point.
            PreferenceUtils.setStringPreference(activity, "pref_trip_to_person_guid", tripToPerson.getTripToPersonGuid());
            PreferenceUtils.setBooleanPreference(activity, "pref_view_trip", true);
            PreferenceUtils.setBooleanPreference(activity, "pref_is_preview", false);
            // The notification preference is reset to 0 before the notification service is
            // rescheduled.
            PreferenceUtils.setLongPreference(activity, "pref_trip_notification", 0L);
            TravelerIntents.scheduleNotificationService(activity);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures show a generic save error; records already written before the exception are
            // not removed.
            message = activity.getString(R.string.toast_error_saving_trip);
        }
        // display callback message
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

        // navigate to trip view
        navigateToTripView();
    }

    /**
     * Saves trip image into local database
     */
    private void saveTripImage() {
        // The media write runs off the UI thread; tripImageSaved runs on the UI thread when it
        // ends.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The current value is kept so that a failed save can put it back.
                final MediaToTripPerson previous = mediaToTripPerson;
                try {
                    int operation;
                    // No existing link means insert (operation 1); otherwise update (operation 3).
                    if (mediaToTripPerson == null) {
                        mediaToTripPerson = new MediaToTripPerson();
                        operation = 1;
                    } else {
                        operation = 3;
                    }
                    // The media record is rebuilt from the current trip name and description, and
                    // keyed by mediaGuid, on every save.
                    Media media = new Media();
                    media.setDeleted(false);
                    media.setMediaDesc(trip.getTripDesc());
                    media.setMediaGuid(mediaGuid);
                    media.setMediaTitle(trip.getTripName());
                    media.setMediaTypeId(AppConstants.ResourceType.TRIP_PHOTO.getValue());
                    media.setOwnerUserGuid(login.getUserGuid());
                    // photoPath is the file that the camera, copy or download just wrote.
                    media.setPath(photoPath);
                    media.setTrackGuid("");
                    media.setUploadToSQL(true);
                    // set file size
                    File file = new File(photoPath);
                    // The file size is set only when the file exists; otherwise it is left unset.
                    if (file.exists()) {
                        media.setFileSize(file.length());
                    }
                    // An update keeps the stored entered date and stamps a new updated date, which
                    // later serves as the header cache signature.
                    if (operation == 3) {
                        media.setEnteredDate(mediaToTripPerson.media.getEnteredDate());
                        media.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                        // An update replaces only the media row; the existing link to the trip
                        // stays as it is.
                        contentStore.updateMedia(media, false);
                    } else {
                        // media
                        media.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        media.setDateTaken(DateTimeUtils.currentUtcMillis());
                        media.setDateTakenTimeZone(DateTimeUtils.getDefaultZone().getID());
                        // The new media row id is taken from the last segment of the returned uri.
                        Uri uri = contentStore.insertMedia(media);
                        media.setId(Long.parseLong(uri.getLastPathSegment()));
                        // media to user
                        MediaToTripPerson mediaToPerson = new MediaToTripPerson();
                        mediaToPerson.setDeleted(false);
                        mediaToPerson.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        mediaToPerson.setMediaGuid(mediaGuid);
                        mediaToPerson.setMediaToTripPersonGuid(UUID.randomUUID().toString());
                        // Links the photo to the trip through the trip-to-person guid, so
                        // tripToPerson must already be set.
                        mediaToPerson.setTripToPersonGuid(tripToPerson.getTripToPersonGuid());
                        mediaToPerson.setTypeId(AppConstants.ResourceType.OWNER.getValue());
                        mediaToPerson.setUploadToSQL(true);
                        contentStore.insertMediaToTripPerson(mediaToPerson);
                        // Caching the new link together with its media makes the next save take
                        // the update path.
                        mediaToTripPerson = mediaToPerson;
                        mediaToTripPerson.media = media;
                    }
                } catch (Exception e) {
                    // Restoring the snapshot keeps the insert-or-update choice consistent with
                    // what was actually stored.
                    mediaToTripPerson = previous;
                    e.printStackTrace();
                } finally {
                    // callback
                    activity.runOnUiThread(tripImageSaved);
                }
            }
        };
        Thread thread = new Thread(null, runnable, "saveTripImage");
        thread.start();
    }

    /**
     * Listener for media changes
     */
    private void registerMediaObserver() {
        // The null check keeps the observer from being registered twice.
        if (contentObserver == null) {
            // The Handler is created on the UI thread during onCreate, so onChange callbacks run
            // on that thread.
            contentObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    try {
                        Logger.debug("***> Observer", selfChange+"|"+uri.toString());
                        // Any change under the media uri, including this screen's own inserts and
                        // updates, restarts media loader 2 to refresh mediaToTripPerson and the
                        // header.
                        getSupportLoaderManager()
                                .restartLoader(2, null, mediaLoaderCallbacks);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // Registered with descendant notifications on, so changes to individual media rows
            // also trigger the observer.
            getApplicationContext().getContentResolver()
                    .registerContentObserver(MediaColumns.contentUri, true, contentObserver);
        }
    }

    /**
     * Setup toolbar
     */
    private void setupToolbar() {
        // init toolbar
        Toolbar toolbar = initToolbar();
        // setup
        toolbar.setNavigationIcon(floatingWindow ? R.drawable.ic_action_clear : R.drawable.ic_action_up);
        // The navigation button simply finishes, without saving.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
    }

    /**
     * Initialize onscreen views
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        // The collapsing toolbar is kept for bindTrip's status bar colour.
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        // fonts
        requestFont("Nunito Sans", 400, new android.support.v4.provider.FontsContractCompat.FontRequestCallback() {
            // The downloaded font is applied to both text input layouts.
            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                // set input fonts
                ViewUtils.setLayoutTypeface((TextInputLayout) findViewById(R.id.til_trip_name), typeface);
                ViewUtils.setLayoutTypeface((TextInputLayout) findViewById(R.id.til_trip_description), typeface);
            }

            // If the downloadable font fails, a font bundled with the app is used instead, so the
            // inputs always get a typeface.
            @Override
            public void onTypefaceRequestFailed(int reason) {
                // set to local font
                Typeface typeface = android.support.v4.content.res.ResourcesCompat.getFont(activity, R.font.local_source_sans_pro);
                // set input fonts
                ViewUtils.setLayoutTypeface((TextInputLayout) findViewById(R.id.til_trip_name), typeface);
                ViewUtils.setLayoutTypeface((TextInputLayout) findViewById(R.id.til_trip_description), typeface);
            }
        });

        // start date
        ViewUtils.setTextOrHide((TextView)findViewById(R.id.start_date_header),
                activity.getString(R.string.content_start_date));
        // end date
        ViewUtils.setTextOrHide((TextView)findViewById(R.id.end_date_header),
                activity.getString(R.string.content_end_date));

        // start date
        startDateView = (TextView) findViewById(R.id.start_date);
        // The placeholder stays until a date is picked or bound. It does not parse as "MMM d,
        // yyyy", so saving with it fails validation.
        ViewUtils.setTextOrHide(startDateView,
                activity.getString(R.string.content_no_start_date));

        // end date
        endDateView = (TextView) findViewById(R.id.end_date);
        ViewUtils.setTextOrHide(endDateView,
                activity.getString(R.string.content_no_end_date));

        // name
        tripNameInput = (TextInputEditText) findViewById(R.id.edit_trip_name);

        // description
        tripDescriptionInput = (TextInputEditText) findViewById(R.id.edit_trip_description);

        // trip photo
        tripPhotoView = (ImageView) findViewById(R.id.trip_photo);
        // The default header is shown until a trip photo loads.
        tripPhotoView.setImageResource(R.drawable.bg_trip_header);

        // camera fab
        cameraFab = (FloatingActionButton) findViewById(R.id.fab_camera);
        // The camera button may be missing from some layouts, so it is used only when found.
        if (cameraFab != null) {
            cameraFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On API 23 and above, camera permissions are checked at run time before the
                    // source dialog opens.
                    if (SystemUtils.isSdkAtLeast23()) {
                        requestCameraPermission();
                    } else {
                        showPhotoSourceDialog();
                    }
                }
            });
            // The custom touch effect is applied only on API 21 and above.
            if (SystemUtils.isSdkAtLeast21()) {
                cameraFab.setOnTouchListener(ViewUtils.createFabTouchListener(activity, cameraFab));
            }
        }

        // date listeners
        startDateView.setOnClickListener(startDateClickListener);
        // Each touch hides the soft keyboard before the click opens the date picker.
        startDateView.setOnTouchListener(startDateTouchListener);
        endDateView.setOnClickListener(endDateClickListener);
        endDateView.setOnTouchListener(endDateTouchListener);

        // save
        Button save = (Button) findViewById(R.id.button_save);
        // The save button is optional in the layout and set up only when present.
        if (save != null) {
            save.setText(R.string.dialog_ok);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // verify inputs
                    boolean fail = TextUtils.isEmpty(tripNameInput.getText()) ||
                            (startDateView.getText() == null) ||
                            (endDateView.getText() == null);
                    // Both date texts are parsed with the display pattern. For example, a start
                    // later than the end fails the check.
                    try {
                        SimpleDateFormat dateFormatter =
                                new SimpleDateFormat("MMM d, yyyy", AppConstants.defaultLocale);
                        // The range is compared only when both texts are non-empty.
                        if (!TextUtils.isEmpty(startDateView.getText().toString()) &&
                                !TextUtils.isEmpty(endDateView.getText().toString())) {
                            Date startDate = dateFormatter.parse(startDateView.getText().toString());
                            Date endDate = dateFormatter.parse(endDateView.getText().toString());
                            // Equal dates pass; only a start strictly after the end fails.
                            if (startDate.getTime() > endDate.getTime()) {
                                fail = true;
                            }
                        }
                    } catch (Exception e) {
                        // A parse failure, such as a placeholder text, also blocks saving.
                        fail = true;
                    }
                    // A failed check shows one generic required-fields message and does not say
                    // which input failed.
                    if (fail) {
                        Toast.makeText(activity, R.string.toast_error_trip_required, Toast.LENGTH_LONG).show();
                    } else {
                        // saveTrip navigates away itself once it finishes.
                        saveTrip();
                    }
                }
            });
        }

        // cancel
        Button cancel = (Button) findViewById(R.id.button_cancel);
        // The cancel button is shown only if the layout includes it.
        if (cancel != null) {
            cancel.setText(R.string.dialog_cancel);
            cancel.setVisibility(View.VISIBLE);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Phones and 7-inch tablets go back to the trip list explicitly; other devices
                    // only finish.
                    if (device.getIsPhone() || device.getIs7InchTablet()) {
                        startActivity(TravelerIntents.createActivityIntent(activity, TripListActivity.class));
                    }
                    // Finishes whether or not the trip list was started.
                    finish();
                }
            });
        }
    }

    /**
     * Show alert for which media source to launch
     */
    private void showPhotoSourceDialog() {
        // default media path
        photoPath = FileUtils.getNormalizedPath(AppConstants.ResourceType.RESOURCE, mediaGuid, AppConstants.FileExtension.JPG);
        // create dialog
        photoSourceDialog = DialogHelper.showDialog(this,
                R.string.dialog_photo_source,
                -1,
                R.layout.dialog_photo_select,
                -1,
                R.string.dialog_cancel,
                -1, true,
                null,
                new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    // Cancelling the source dialog closes the whole activity, not just the dialog.
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        // The flag is cleared so a recreated activity does not reopen the dialog.
                        selectMediaDialogShown = false;
                        activity.finish();
                    }
                }, null);
        // The button wiring below runs only if the dialog has a custom view.
        View photoView = photoSourceDialog.getCustomView();
        if (photoView != null) {
            // camera
            ViewUtils.setTextById(photoView, R.id.photo_camera_label, activity.getString(R.string.content_photo_camera));
            ((ImageButton)photoView.findViewById(R.id.photo_camera)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // launchCamera writes to the photoPath set when this dialog was built.
                    launchCamera();
                    selectMediaDialogShown = false;
                    photoSourceDialog.dismiss();
                }
            });
            // trip resources
            ViewUtils.hideView(photoView, R.id.photo_cloud_container);
            // Shows the trip-resources option; the cloud option above is hidden.
            ViewUtils.showView(photoView, R.id.photo_trip_container);
            ViewUtils.setTextById(photoView, R.id.photo_trip_label, activity.getString(R.string.content_photo_trip));
            ((ImageButton)photoView.findViewById(R.id.photo_trip)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mediaIntent = TravelerIntents.createActivityIntent(activity, MediaListActivity.class);
                    // Passes query 3 when the trip already has an image that is not of the plain
                    // photo type, and 1 otherwise.
                    int query = ((mediaToTripPerson != null) && (mediaToTripPerson.media.getMediaTypeId() !=
                            AppConstants.ResourceType.PHOTO.getValue())) ?
                            3 : 1;
                    mediaIntent.putExtra("edu.evralix.android.apps.traveler.extra.QUERY_ID", query);
                    // The media list receives this trip and its link, and is told that the request
                    // came from this screen.
                    mediaIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID", tripToPerson.getTripToPersonGuid());
                    mediaIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", trip.getTripGuid());
                    mediaIntent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", AppConstants.ScreenId.TripEditActivity);
                    activity.startActivity(mediaIntent);
                    selectMediaDialogShown = false;
                    photoSourceDialog.dismiss();
                }
            });
            // gallery
            ViewUtils.setTextById(photoView, R.id.photo_phone_label, activity.getString(R.string.content_photo_phone));
            ((ImageButton)photoView.findViewById(R.id.photo_phone)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chooser result comes back in onActivityResult under request code 50.
                    launchGalleryChooser();
                    selectMediaDialogShown = false;
                    photoSourceDialog.dismiss();
                }
            });
        }
        // show dialog
        photoSourceDialog.show();
        // set show flag
        selectMediaDialogShown = true;
    }

    /**
     * Moves user to trip view. View will alter depend on the form factor
     */
    private void navigateToTripView() {
        // 10-inch tablets go to the multi-pane trip screen; other devices go to the single-pane
        // one.
        if (device.getIs10InchTablet()) {
            activity.startActivity(TravelerIntents.createActivityIntent(activity, TripMultiPaneActivity.class));
        } else { // phone and 7" tablet
            activity.startActivity(TravelerIntents.createActivityIntent(activity, TripActivity.class));
        }
        // Finishes so the edit screen is not left on the back stack.
        activity.finish();
    }

    /**
     * Get photo from camera
     */
    private void launchCamera() {
        // create camera intent
        Logger.debug("***> media path", photoPath);
        // The authority must match the FileProvider declared by the app. The resulting uri is what
        // the camera writes into and what onSaveInstanceState keeps.
        cameraUri = FileProvider.getUriForFile(activity,
                "edu.evralix.android.apps.traveler.provider",
                new File(photoPath));

        // launch camera if there is an app to do so
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without a camera app, or without a uri, nothing is launched, and the dialog the caller
        // just dismissed is not shown again.
        if ((cameraIntent.resolveActivity(getPackageManager()) != null) && (cameraUri != null)) {
            // if there is a camera capable of this intent, get photo
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // On API 21 and below, the uri is also attached as ClipData with read and write grants
            // so the camera app can write to it.
            if (SystemUtils.isSdkAtMost21()) {
                cameraIntent.setClipData(ClipData.newRawUri("", cameraUri));
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // get photo
            activity.startActivityForResult(cameraIntent, 10);
        }
    }

    /**
     * Get stored photo
     */
    private void launchGalleryChooser() {
        // Failures to build or start the chooser are only logged.
        try {
            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            // Limits the picker to image content of any subtype.
            galleryIntent.setType("image/*");
            galleryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            // Result code 50 is matched in onActivityResult.
            startActivityForResult(
                    Intent.createChooser(galleryIntent,
                            activity.getString(R.string.content_gallery_chooser)),
                    50);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the date picker for the start date
     */
    private View.OnClickListener startDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Routes the next onDateSet call to the start date.
            editingStartDate = true;
            // A start date above -1 preselects the stored value; otherwise the picker opens on the
            // current time. For example, -1 gives the current time.
            long date = ((trip != null) && (trip.getStartDate() > -1)) ? trip.getStartDate() : DateTimeUtils.currentUtcMillis();
            // Date only, with no time part.
            DatePickerFragmentDialog
                    .newInstance(DateTimeBuilder.get().witTime(false).with24Hours(false).withSelectedDate(date))
                    .show(getSupportFragmentManager(), TAG);
        }
    };

    /**
     * Touch listener for trip date chooser
     */
    private View.OnTouchListener startDateTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The keyboard may be unavailable, so it is hidden only when present.
            InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboard != null) {
                keyboard.hideSoftInputFromWindow(startDateView.getWindowToken(), 0);
            }
            // Returning false lets the touch continue, so the click listener still opens the
            // picker.
            return false;
        }
    };

    /**
     * Opens the date picker for the end date
     */
    private View.OnClickListener endDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Routes the next onDateSet call to the end date.
            editingStartDate = false;
            // Same rule as the start date: a stored end date above -1 is preselected, otherwise
            // the current time is used.
            long date = ((trip != null) && (trip.getEndDate() > -1)) ? trip.getEndDate() : DateTimeUtils.currentUtcMillis();
            DatePickerFragmentDialog
                    .newInstance(DateTimeBuilder.get().witTime(false).with24Hours(false).withSelectedDate(date))
                    .show(getSupportFragmentManager(), TAG);
        }
    };

    /**
     * Touch listener for trip date chooser
     */
    private View.OnTouchListener endDateTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Same as the start date touch listener: hides the soft keyboard without consuming the
            // touch.
            InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboard != null) {
                keyboard.hideSoftInputFromWindow(endDateView.getWindowToken(), 0);
            }
            // Not consuming the event keeps the click listener working.
            return false;
        }
    };

    /**
     * Loader callbacks for the trip photo
     */
    private LoaderManager.LoaderCallbacks<MediaToTripPerson> mediaLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<MediaToTripPerson>() {
        @Override
        public android.support.v4.content.Loader<MediaToTripPerson> onCreateLoader(int id, Bundle args) {
            // Loads this trip's image link for the logged-in user.
            return new MediaLoaders2.SingleMediaLoader(activity, contentStore, login.getUserGuid(), tripGuid, true);
        }

        @Override
        public void onLoadFinished(android.support.v4.content.Loader<MediaToTripPerson> loader, MediaToTripPerson data) {
            // A fresh guid is set first and replaced only when a stored link exists, so a trip
            // without an image gets a new guid on each load.
            mediaGuid = UUID.randomUUID().toString();
            // A null result keeps any previous mediaToTripPerson, so a failed or empty reload does
            // not clear a saved image link.
            if (data != null) {
                mediaToTripPerson = data;
                mediaGuid = data.getMediaGuid();
                if (data.media != null) {
                    // The stored media path replaces photoPath, so later saves overwrite the same
                    // file.
                    photoPath = data.media.getPath();
                    // set trip image in header
                    loadHeaderImage(mediaToTripPerson.media.getUpdatedDate());
                }
            }

            // Runs only when the dialog is open; otherwise photoPath is left as loaded.
            if (selectMediaDialogShown) {
                // a dialog restored before this load built its path without the guid
                photoPath = FileUtils.getNormalizedPath(AppConstants.ResourceType.RESOURCE, mediaGuid, AppConstants.FileExtension.JPG);
            }
        }

        @Override
        public void onLoaderReset(android.support.v4.content.Loader<MediaToTripPerson> loader) { }
    };

    /**
     * Loader callbacks for registered devices
     */
    private LoaderManager.LoaderCallbacks<PersonDevice> personDeviceLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<PersonDevice>() {
        @Override
        public android.support.v4.content.Loader<PersonDevice> onCreateLoader(int id, Bundle args) {
            // Loads this device's registration for the current user; saveTrip uses it only for new
            // trips.
            return new DeviceLoaders.DeviceRegistrationLoader(activity, contentStore,
                    login.getUserGuid(), deviceGuid, isBsuUser);
        }

        @Override
        public void onLoadFinished(android.support.v4.content.Loader<PersonDevice> loader, PersonDevice data) {
            // A null result keeps any device loaded earlier.
            if (data != null) {
                personDevice = data;
            }
        }

        @Override
        public void onLoaderReset(android.support.v4.content.Loader<PersonDevice> loader) { }
    };

    /**
     * Loader callbacks for trips
     */
    private LoaderManager.LoaderCallbacks<Trip> tripLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Trip>() {
        @Override
        public android.support.v4.content.Loader<Trip> onCreateLoader(int id, Bundle args) {
            // Looks up the trip guid from the extras for the logged-in user; an empty guid is
            // passed as is.
            return new TripLoaders.TripLoader(activity, contentStore, tripGuid, login.getUserGuid(), false);
        }

        @Override
        public void onLoadFinished(android.support.v4.content.Loader<Trip> loader, Trip data) {
            // A loaded trip switches the screen to edit mode.
            if (data != null) {
                cameraFab.setVisibility(View.VISIBLE);
                // 3 makes saveTrip update the trip instead of inserting it.
                queryId = 3;
                trip = data;
                if (trip.media != null) {
                    // The stored media path is used until the media loader replaces it. Only
                    // existing trips start media loader 2.
                    photoPath = trip.media.getPath();
                }
                // set trip resource
                getSupportLoaderManager()
                        .initLoader(2, null, mediaLoaderCallbacks);
            } else {
                // New trips hide the camera button, so no photo can be attached before the first
                // save.
                cameraFab.setVisibility(View.GONE);
                // A new trip gets a random guid and the current time as its entered date; queryId
                // keeps its default of 1, so saveTrip will insert.
                trip = new Trip();
                trip.setTripGuid(UUID.randomUUID().toString());
                trip.setEnteredDate(DateTimeUtils.currentUtcMillis());
                // set default header
                loadHeaderImage(DateTimeUtils.currentUtcMillis());
                // Resets the trip list's selected tab to the first one.
                SettingsPrefs.setIntSetting(activity, R.string.trip_list_selected_tab_key, 0);
            }
            // bind trip data to view
            bindTrip(trip);
        }

        @Override
        public void onLoaderReset(android.support.v4.content.Loader<Trip> loader) { }
    };

    /**
     * Loader callbacks for trip to person
     */
    private LoaderManager.LoaderCallbacks<TripToPerson> tripToPersonLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<TripToPerson>() {
        @Override
        public android.support.v4.content.Loader<TripToPerson> onCreateLoader(int id, Bundle args) {
            // Loads the current user's link to this trip.
            return new TravelerLoaders.TripToPersonLoader(activity, contentStore,
                    login.getUserGuid(), tripGuid, false);
        }

        @Override
        public void onLoadFinished(android.support.v4.content.Loader<TripToPerson> loader, TripToPerson data) {
            // A null result keeps any link set earlier; for new trips the field is filled in by
            // saveTrip.
            if (data != null) {
                tripToPerson = data;
            }
        }

        @Override
        public void onLoaderReset(android.support.v4.content.Loader<TripToPerson> loader) { }
    };

    /**
     * Process result of purchase operation
     */
    private TripUtils.AddPurchaseTask.PurchaseCallback purchaseCallback = new TripUtils.AddPurchaseTask.PurchaseCallback() {
        // Closes the progress dialog, shows a message chosen by the rollback flag, then opens the
        // trip list and finishes.
        @Override
        public void onResult(boolean rollbackTransaction) {
            // dismiss progress dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // display result to user
            String resultMsg = rollbackTransaction ?
                    activity.getString(R.string.toast_error_adding_pass) : activity.getString(R.string.toast_status_add_pass);
            Toast.makeText(activity, resultMsg, Toast.LENGTH_LONG).show();
            // navigate user
            activity.startActivity(TravelerIntents.createActivityIntent(activity, TripListActivity.class));
            activity.finish();
        }
    };

}
