/*
 * Edits one recorded path: it loads the track, then its weather readings and linked photo, shows
 * them under a collapsing toolbar, and writes the edited name, description and statistics back on
 * save. The track loader (id 1) fills track and then starts the weather (id 21) and media (id 2)
 * loaders, which need its guid. A content observer restarts the matching loader when rows change.
 * Photos from camera or gallery return through onActivityResult, are copied or downloaded on a
 * worker thread, then recorded on another. photoPath, mediaGuid and mediaToTripPerson are shared
 * across these steps.
 */
package edu.evralix.android.apps.traveler.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.provider.FontsContractCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.contract.MediaColumns;
import edu.evralix.android.apps.traveler.content.contract.TrackWeatherColumns;
import edu.evralix.android.apps.traveler.content.contract.TracksColumns;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders2;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TrackWeatherLoaders;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Photo;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackWeather;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.Permissions;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.WeatherUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class PathEditActivity extends BaseActivity {
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView pathPhoto;

    private TextInputEditText pathNameInput;
    private TextInputEditText pathDescInput;

    /**
     * Shows the first weather reading as the start conditions. Taps do nothing until the weather
     * loader has filled weathers. The dialog title uses the typed name, or the name hint when the
     * field has no text.
     */
    private View.OnClickListener startWeatherClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (weathers != null && !weathers.isEmpty()) {
                String trackName = pathNameInput.getText() == null ?
                        activity.getString(R.string.content_path_name_hint) :
                        pathNameInput.getText().toString();
                MaterialDialog startWeatherDialog = WeatherUtils.createWeatherDialog(activity, true, weathers.get(0), trackName);

                startWeatherDialog.show();
            }
        }
    };

    private View.OnClickListener endWeatherClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (weathers != null && !weathers.isEmpty()) {
                String trackName = pathNameInput.getText() == null ?
                        activity.getString(R.string.content_path_name_hint) :
                        pathNameInput.getText().toString();
                // With a single reading the end dialog falls back to it, so a list of size 1 shows
                // index 0 for both start and end, while size 2 or more uses index 1.
                TrackWeather trackWeather = weathers.size() > 1 ?
                        weathers.get(1) : weathers.get(0);

                MaterialDialog endWeatherDialog = WeatherUtils.createWeatherDialog(activity, false, trackWeather, trackName);

                endWeatherDialog.show();
            }
        }
    };

    /**
     * Created once in registerObserver, whose null check prevents a second registration, and
     * unregistered in onDestroy.
     */
    private ContentObserver contentObserver;

    //LOADERS
    private LoaderManager.LoaderCallbacks<Track> trackLoaderCallbacks = new LoaderManager.LoaderCallbacks<Track>() {
        @Override
        public Loader<Track> onCreateLoader(int i, Bundle bundle) {
            // trackId comes from the intent extras read in readExtras.
            return new TrackLoaders.TrackByIdLoader(activity, contentStore, login.getUserGuid(), trackId);
        }

        @Override
        public void onLoadFinished(Loader<Track> loader, Track data) {
            if (data != null) {
                track = data;

                if (!track.getTrackMediaPath().equals("file://") && !TextUtils.isEmpty(track.getTrackMediaPath())) {
                    photoPath = track.getTrackMediaPath();
                }

                bindTrack(track);
                loadBackgroundImage(track.media.getUpdatedDate());

                // start track weather loader
                getSupportLoaderManager().initLoader(21, null, weatherLoaderCallbacks);
                // start media loader
                getSupportLoaderManager().initLoader(2, null, mediaLoaderCallbacks);
            }
        }

        @Override
        public void onLoaderReset(Loader<Track> loader) {
        }
    };

    /**
     * Set only by the track loader; read by saveTrack, saveMediaImage, showWeather and the weather
     * and media loader factories.
     */
    private Track track;
    /**
     * Null until the weather loader returns a non-empty list; an empty result leaves any earlier
     * list in place. Index 0 is the start reading and index 1 the end reading.
     */
    private List<TrackWeather> weathers;
    private LoaderManager.LoaderCallbacks<List<TrackWeather>> weatherLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<TrackWeather>>() {
        @Override
        public Loader<List<TrackWeather>> onCreateLoader(int i, Bundle bundle) {
            return new TrackWeatherLoaders.TrackWeatherListLoader(activity, contentStore, track.getTrackGuid());
        }

        @Override
        public void onLoadFinished(Loader<List<TrackWeather>> loader, List<TrackWeather> data) {
            if (data != null && !data.isEmpty()) {
                weathers = data;
                showWeather(weathers);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<TrackWeather>> loader) {
        }
    };

    /**
     * Null means the track has no linked photo yet. saveMediaImage then inserts rather than
     * updates, and the trip media list is opened with query id 1 instead of 3.
     */
    private MediaToTripPerson mediaToTripPerson = null;
    private LoaderManager.LoaderCallbacks<MediaToTripPerson> mediaLoaderCallbacks = new LoaderManager.LoaderCallbacks<MediaToTripPerson>() {
        @Override
        public Loader<MediaToTripPerson> onCreateLoader(int i, Bundle bundle) {
            return new MediaLoaders2.MediaByGuidLoader(activity, contentStore, login.getUserGuid(), track.getTrackGuid());
        }

        @Override
        public void onLoadFinished(Loader<MediaToTripPerson> loader, MediaToTripPerson data) {
            // A fresh random guid is assigned on every load and kept only when no link exists, so
            // a new photo gets its own guid; when data is present the stored guid replaces it.
            mediaGuid = UUID.randomUUID().toString();

            if (data != null) {
                mediaToTripPerson = data;
                mediaGuid = data.getMediaGuid();

                if (data.media != null && !TextUtils.isEmpty(data.media.getPath())) {
                    photoPath = data.media.getPath();
                }

                loadBackgroundImage(mediaToTripPerson.media.getUpdatedDate());
            }

            if (selectMediaDialogShown) {
                // a dialog restored before this load built its path without the guid
                photoPath = FileUtils.getNormalizedPath(AppConstants.ResourceType.RESOURCE, mediaGuid, AppConstants.FileExtension.JPG);
            }
        }

        @Override
        public void onLoaderReset(Loader<MediaToTripPerson> loader) {
        }
    };

    /**
     * Progress dialog shown for any successful activity result and dismissed by whichever done
     * runnable ends that flow.
     */
    private MaterialDialog loadingDialog = null;
    /**
     * photoPath is the file the header image loads from and that the camera, copy and download
     * write to. showPhotoSourceDialog rebuilds it from mediaGuid before each pick.
     */
    private String mediaGuid, photoPath = null;
    /**
     * selectMediaDialogShown and promptSaveShown survive recreation through the saved state
     * bundle. newTrack comes from the intent and switches the cancel button to discard and the
     * back key to a save prompt.
     */
    private boolean selectMediaDialogShown = false, newTrack;
    private MaterialDialog photoSourceDialog, saveDialog;
    private long trackId;
    private AppConstants.ScreenId source;
    /**
     * photoCopyOk is written on the copy thread and read by photoCopyDone after runOnUiThread
     * hands over. saving is set just before finish so onBackPressed stops prompting.
     */
    private boolean photoCopyOk = false, saving = false;
    private boolean promptSaveShown = false;
    /**
     * Guards bindTrack so the inputs are filled from the record only once.
     */
    private boolean inputsBound = false;
    /**
     * cameraUri is the camera output or, after a gallery pick, the local file to copy from.
     * webPhotoUri holds the result of a web download and is null on failure.
     */
    private Uri cameraUri = null, webPhotoUri = null;

    /**
     * On copy failure the source dialog reopens so the user can choose again, and the loading
     * dialog closes. On success the loading dialog stays up until saveDone.
     */
    private final Runnable photoCopyDone = new Runnable() {
        @Override
        public void run() {
            if (photoCopyOk) {
                saveMediaImage();
            } else {
                showPhotoSourceDialog();

                Toast.makeText(activity,
                        activity.getString(R.string.toast_error_saving_photo),
                        Toast.LENGTH_SHORT)
                        .show();

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }
    };

    /**
     * Runs on the UI thread after loadWebPhoto; a null uri means the download threw or returned
     * nothing.
     */
    private final Runnable webPhotoDone = new Runnable() {
        @Override
        public void run() {
            if (webPhotoUri != null) {
                saveMediaImage();
            } else {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                Toast.makeText(activity,
                        R.string.toast_error_inserting_photo_web,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
    };

    /**
     * Runs on the UI thread after saveMediaImage, whether its thread succeeded or failed.
     */
    private final Runnable saveDone = new Runnable() {
        @Override
        public void run() {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            if (mediaToTripPerson != null && mediaToTripPerson.media != null) {
                loadBackgroundImage(mediaToTripPerson.media.getUpdatedDate());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The floating window size is set before super.onCreate, ahead of the base class setup.
        floatingWindow = isFloatingWindow();
        if (floatingWindow) {
            setDialogSize(R.dimen.floating_edit_window_width);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_path_edit);

        // Order matters: readExtras supplies source for setupToolbar and trackId for the loaders,
        // and setupViews finds the inputs bindTrack fills. restoreState runs before initLoaders,
        // so a restored photo dialog builds its path before mediaGuid is known.
        readExtras();
        setupToolbar();
        setupViews();
        restoreState(savedInstanceState);
        initLoaders();
        registerObserver();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, such as a cancelled camera, leave everything untouched and
        // no loading dialog appears.
        if (resultCode == RESULT_OK) {
            loadingDialog = DialogHelper.showConfirmDialog(this,
                    -1,
                    R.string.dialog_loading,
                    false);
            loadingDialog.show();

            // Request 50 is the gallery chooser from pickFromGallery and 10 the camera from
            // launchCamera; any other code only closes the dialog just opened.
            if (requestCode == 50 && data != null && data.getData() != null) {
                Uri selectedImageUri = data.getData();
                boolean copyTaskNeeded = true;

                // Photo struct
                Photo photo = MediaUtils.readPhotoInfo(activity, selectedImageUri);

                // A picked item whose resolved path is not a local image file is downloaded
                // instead, which needs a network connection. A local image is copied from that
                // path into photoPath.
                if (!MediaUtils.isImageFile(photo.getPath())) {
                    if (SystemUtils.isNetworkConnected(activity)) {
                        loadWebPhoto(selectedImageUri);
                    } else {
                        Toast.makeText(activity,
                                R.string.toast_error_not_online_gallery,
                                Toast.LENGTH_LONG)
                                .show();

                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                    // The download path ends in webPhotoDone, so the copy is skipped for it.
                    copyTaskNeeded = false;
                } else {
                    cameraUri = Uri.parse(photo.getPath());
                }

                if (copyTaskNeeded) {
                    copyPhoto();
                }
            } else if (requestCode == 10) {
                // The camera already wrote into photoPath through cameraUri, so the file only
                // needs recording.
                saveMediaImage();
            } else if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing showing dialogs here keeps their windows from outliving the activity.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (photoSourceDialog != null && photoSourceDialog.isShowing()) {
            photoSourceDialog.dismiss();
        }

        if (saveDialog != null && saveDialog.isShowing()) {
            saveDialog.dismiss();
        }

        if (contentObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The camera uri and dialog flags are saved so a recreation while the camera or a dialog
        // is open can restore them in restoreState.
        if (cameraUri != null) {
            outState.putString("edu.evralix.android.apps.traveler.extra.CAMERA_URI", cameraUri.toString());
        }
        outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_SELECT_MEDIA", selectMediaDialogShown);
        outState.putBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_PROMPT_SAVE", promptSaveShown);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // A new, not yet saved track forces the save prompt instead of leaving. Once saveTrack has
        // set saving, back behaves normally.
        if (!saving && newTrack) {
            showSavePrompt();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 171 is the camera permission request from checkServerPurchase. On denial only a toast is
        // shown.
        switch (requestCode) {
            case 171:
                if (Permissions.allGranted(grantResults)) {
                    showPhotoSourceDialog();
                } else {
                    Toast.makeText(activity, R.string.toast_error_permission_camera, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void finish() {
        // On larger tablets the caller gets RESULT_OK with an empty intent. Phones and 7-inch
        // tablets finish with no result set.
        if (device.getIsPhone() || device.getIs7InchTablet()) {
            super.finish();
        } else {
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            super.finish();
        }
    }

    //endregion

    //region Private

    /**
     * Checks the required camera permissions
     */
    private void checkServerPurchase() {
        // Requests every missing camera permission under code 171 and leaves the outcome to
        // onRequestPermissionsResult. When all are held, the photo source dialog opens at once.
        List<String> needed = Permissions.getCameraPermissions();

        if (!Permissions.hasPermissions(activity, needed)) {
            // request permissions
            String[] reqPermissions = needed.toArray(new String[needed.size()]);
            Permissions.requestActivityPermissions(activity, 171, reqPermissions);

        } else {
            showPhotoSourceDialog();
        }
    }

    /**
     * Binds the track record to views
     */
    private void bindTrack(Track track) {
        // set the status bar color
        if (track.media.getPaletteBackground() != 0) {
            // Reads the palette colour from the field track rather than the parameter; both are
            // the same object when called from the track loader. A zero palette keeps the layout's
            // default scrim.
            collapsingToolbar.setStatusBarScrimColor(PathEditActivity.this.track.media.getPaletteBackground());
        }

        // set the track time data
        if (track.getTripStatistics().getStartTime() > 0) {
            // Times of zero or less are treated as unset and leave the date views as they were.
            ViewUtils.setTextOrHide((TextView) findViewById(R.id.start_date), DateTimeUtils.formatDate(track.getTripStatistics().getStartTime(), "MMM d, yyyy h:mm a, z"));
        }

        if (track.getTripStatistics().getStopTime() > 0) {
            ViewUtils.setTextOrHide((TextView) findViewById(R.id.end_date), DateTimeUtils.formatDate(track.getTripStatistics().getStopTime(), "MMM d, yyyy h:mm a, z"));
        }

        // toolbar save button
        Button btnSave = (Button) activity.findViewById(R.id.button_save);
        // The save and cancel buttons are looked up on every bind and may be absent from the
        // layout, hence the null checks.
        if (btnSave != null) {
            btnSave.setText(R.string.dialog_ok);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveTrack();
                }
            });
        }

        // toolbar cancel button
        Button btnCancel = (Button) activity.findViewById(R.id.button_cancel);
        if (btnCancel != null) {
            btnCancel.setText(R.string.dialog_cancel);

            // New tracks get a name derived from the track's last location when none is stored,
            // and the description stays empty.
            if (newTrack) {
                String trackTitle;

                if (TextUtils.isEmpty(track.getTrackName())) {
                    trackTitle = PathUtils.getPathName(activity, -1, contentStore.getLastLocationForTrackGuid(track.getTrackGuid()));
                } else {
                    trackTitle = track.getTrackName();
                }

                // The suggested name fills the field once; later reloads keep whatever the user
                // typed.
                if (!TextUtils.isEmpty(trackTitle) && !inputsBound) {
                    pathNameInput.setText(trackTitle);
                    inputsBound = true;
                }

                // show discard button for new tracks
                btnCancel.setText(activity.getString(R.string.dialog_discard));
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens a confirmation dialog; the track is deleted only when confirmed.
                        verifyPurchase();
                    }
                });
                btnCancel.setVisibility(View.VISIBLE);
            } else {
                // stored values fill the inputs only once, so a reload keeps unsaved edits
                if (!inputsBound) {
                    ViewUtils.setInputText(pathNameInput, track.getTrackName());
                    ViewUtils.setInputText(pathDescInput, track.getTrackDesc());
                    inputsBound = true;
                }
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
                btnCancel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads the background picture
     */
    private void loadBackgroundImage(long signature) {
        // Resetting to the default drawable first shows it while Glide loads. The signature makes
        // Glide treat a changed updated date as a new image, so a replaced photo at the same path
        // is not served from cache.
        pathPhoto.setImageResource(R.drawable.bg_path_edit);
        Glide.with(this)
                .load("file://" + photoPath)
                .placeholder(R.drawable.bg_path_edit)
                .crossFade()
                .dontAnimate()
                .centerCrop()
                .signature(new StringSignature(Long.toString(signature)))
                .into(pathPhoto);
    }

    /**
     * Displays the weather data
     */
    private void showWeather(List<TrackWeather> weathers) {
        // show start weather
        boolean isMetric = SettingsPrefs.getBooleanSetting(activity, R.string.settings_preferred_units_key, false);

        // Temperatures are rounded to whole degrees, so 21.6 becomes "22" in the _c or _f format
        // string chosen by the units setting, which defaults to false.
        TextView startWeather = (TextView) findViewById(R.id.start_weather);
        ViewUtils.setTextOrHide(startWeather, isMetric ?
                activity.getString(R.string.content_value_temperature_c, Long.toString(Math.round(weathers.get(0).getTemperature()))) :
                activity.getString(R.string.content_value_temperature_f, Long.toString(Math.round(weathers.get(0).getTemperature()))));
        startWeather.setOnClickListener(startWeatherClick);

        // load weather icon
        int iconId = WeatherUtils.getWeatherIconResource(weathers.get(0).getIcon(), false, weathers.get(0).getTime(), weathers.get(0).getCloudCover());
        Drawable weatherIcon = ContextCompat.getDrawable(activity, iconId);
        if (weatherIcon != null) {
            // setCompoundDrawables draws with the drawable's current bounds, so they are set to
            // its intrinsic size first.
            int baseline = weatherIcon.getIntrinsicHeight();
            weatherIcon.setBounds(0, 0, weatherIcon.getIntrinsicWidth(), baseline);
            startWeather.setCompoundDrawables(null, weatherIcon, null, null);
        }

        // The end weather is shown only with two or more readings. Otherwise a weather request is
        // sent for the last location in the track's geo file, if that file exists.
        if (weathers.size() > 1) {
            TextView endWeather = (TextView) findViewById(R.id.end_weather);
            ViewUtils.setTextOrHide(endWeather, isMetric ?
                    activity.getString(R.string.content_value_temperature_c, Long.toString(Math.round(weathers.get(1).getTemperature()))) :
                    activity.getString(R.string.content_value_temperature_f, Long.toString(Math.round(weathers.get(1).getTemperature()))));
            endWeather.setOnClickListener(endWeatherClick);

            // load weather icon
            int iconId2 = WeatherUtils.getWeatherIconResource(weathers.get(1).getIcon(), false, weathers.get(1).getTime(), weathers.get(1).getCloudCover());
            Drawable weatherIcon2 = ContextCompat.getDrawable(activity, iconId2);
            if (weatherIcon2 != null) {
                int baseline = weatherIcon2.getIntrinsicHeight();
                weatherIcon2.setBounds(0, 0, weatherIcon2.getIntrinsicWidth(), baseline);
                endWeather.setCompoundDrawables(null, weatherIcon2, null, null);
            }
        } else {
            // request additional weather data for the track's location
            File geoFile = PathUtils.getGeoFile(track.getTrackGuid());
            if (geoFile != null && geoFile.exists()) {
                Location location = contentStore.getLastLocation(geoFile);
                TravelerIntents.requestWeatherForLocation(activity, track.getId(), location, false);
            }
        }
    }

    /**
     * Gets intent data
     */
    private void readExtras() {
        // Missing extras leave trackId at the long default 0, newTrack false and source null. A
        // bundle without the track id key yields -1.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            trackId = extras.getLong("edu.evralix.android.apps.traveler.extra.TRACK_ID", -1);
            newTrack = extras.getBoolean("edu.evralix.android.apps.traveler.extra.NEW_TRACK", false);
            source = (AppConstants.ScreenId) extras.getSerializable("edu.evralix.android.apps.traveler.extra.SOURCE");
        }
    }

    /**
     * Asks for confirmation before discarding the path
     */
    private void verifyPurchase() {
        // On confirm the track row is deleted and the trip screen starts before this activity
        // finishes: the multi-pane version on 10-inch tablets, otherwise the phone version.
        MaterialDialog dialog = DialogHelper.showDialog(this,
                -1,
                R.string.dialog_discard_path,
                -1,
                R.string.dialog_confirm,
                R.string.dialog_cancel,
                -1, true,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // delete the path
                        contentStore.deleteTrack(trackId);

                        if (device.getIs10InchTablet()) {
                            activity.startActivity(TravelerIntents.createActivityIntent(activity, TripMultiPaneActivity.class));
                        } else {
                            activity.startActivity(TravelerIntents.createActivityIntent(activity, TripActivity.class));
                        }
                        activity.finish();
                    }
                }, null, null);

        dialog.show();
    }

    /**
     * Copies the selected photo to the photo path
     */
    private void copyPhoto() {
        // The copy runs off the UI thread. The finally block posts photoCopyDone in every case,
        // and an exception counts as a failed copy.
        Runnable task = new Runnable() {
            public void run() {
                try {
                    photoCopyOk = MediaUtils.copyFileFromUri(photoPath, cameraUri);
                } catch (Exception e) {
                    photoCopyOk = false;
                    e.printStackTrace();
                } finally {
                    activity.runOnUiThread(photoCopyDone);
                }
            }
        };

        // The thread is neither joined nor cancelled; it ends on its own.
        Thread saveImage = new Thread(null, task, "handlePhotoCopy");
        saveImage.start();
    }

    /**
     * Initializes loaders
     */
    private void initLoaders() {
        getSupportLoaderManager().initLoader(1, null, trackLoaderCallbacks);
    }

    /**
     * Loads a picture
     */
    private void loadWebPhoto(final Uri selectedImageUri) {
        // If saveUriToFile throws, webPhotoUri is cleared. webPhotoDone reads a null value
        // as a failed download.
        Runnable task = new Runnable() {
            public void run() {
                try {
                    webPhotoUri = MediaUtils.saveUriToFile(activity, photoPath, selectedImageUri);
                } catch (Exception e) {
                    webPhotoUri = null;
                    e.printStackTrace();
                } finally {
                    activity.runOnUiThread(webPhotoDone);
                }
            }
        };

        Thread saveImage = new Thread(null, task, "loadWebGalleryPhoto");
        saveImage.start();
    }

    /**
     * Restore State
     */
    private void restoreState(Bundle savedInstanceState) {
        // Reopens whichever dialogs were showing when state was saved; the photo dialog and the
        // save prompt can both reopen.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("edu.evralix.android.apps.traveler.extra.CAMERA_URI")) {
                cameraUri = Uri.parse(savedInstanceState.getString("edu.evralix.android.apps.traveler.extra.CAMERA_URI"));
            }
            selectMediaDialogShown = savedInstanceState.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_SELECT_MEDIA");
            if (selectMediaDialogShown) {
                showPhotoSourceDialog();
            }

            promptSaveShown = savedInstanceState.getBoolean("edu.evralix.android.apps.traveler.extra.DIALOG_PROMPT_SAVE");
            if (promptSaveShown) {
                showSavePrompt();
            }
        }
    }

    /**
     * Saves a track
     */
    private void saveTrack() {
        // set the trackID
        PreferenceUtils.setLongPreference(activity, "pref_track_id", trackId);

        // set the media guid
        if (!TextUtils.isEmpty(mediaGuid)) {
            // Without a guid the track keeps its stored media guid.
            track.setTrackMediaGuid(mediaGuid);
        }

        // An empty name falls back to the hint string, which is then stored as the name.
        track.setTrackName(TextUtils.isEmpty(pathNameInput.getText()) ? activity.getString(R.string.content_path_name_hint) : pathNameInput.getText().toString());
        // A null description falls back to the description hint; an empty one is stored as empty.
        track.setTrackDesc(pathDescInput.getText() == null ? activity.getString(R.string.content_path_desc_hint) : pathDescInput.getText().toString());
        track.setUpdatedDate(DateTimeUtils.currentUtcMillis());
        track.setUploadToSQL(true);

        // set trip data
        track.setTripGuid(PreferenceUtils.getStringPreference(activity, "pref_trip_guid", ""));
        // Trip guids come from preferences and default to an empty string.
        track.setTripToPersonGuid(PreferenceUtils.getStringPreference(activity, "pref_trip_to_person_guid", ""));

        // check totalTime
        long stopTime = track.getTripStatistics().getStopTime() - track.getTripStatistics().getStartTime();
        // Wall time between stop and start wins over a smaller total. For example, start 1000 and
        // stop 5000 give 4000, which replaces a total of 3000 but not one of 4500.
        if (stopTime > track.getTripStatistics().getTotalTime()) {
            track.getTripStatistics().setTotalTime(stopTime);
        }

        // Set before finish so onBackPressed no longer prompts.
        saving = true;

        contentStore.updateTrack(track, false);
        finish();
    }

    /**
     * Saves a photo reference
     */
    private void saveMediaImage() {
        Runnable task = new Runnable() {
            public void run() {
                try {
                    // typeId 1 inserts a new media row and link; 3 updates the media row of the
                    // existing link.
                    int typeId = 1; // Add
                    if (mediaToTripPerson == null) {
                        // The field gets an empty link object before the add branch runs; from
                        // here on, typeId alone decides the branch.
                        mediaToTripPerson = new MediaToTripPerson();
                    } else {
                        typeId = 3; // update
                    }

                    // insert image file to media table
                    Media media = new Media();
                    media.setDeleted(false);
                    // Title and description mirror the track object's current values, which
                    // saveTrack sets from the inputs only on save.
                    media.setMediaDesc(PathEditActivity.this.track.getTrackDesc());
                    media.setMediaGuid(mediaGuid);
                    media.setMediaTitle(PathEditActivity.this.track.getTrackName());
                    media.setMediaTypeId(AppConstants.ResourceType.PATH_PHOTO.getValue());
                    media.setOwnerUserGuid(login.getUserGuid());
                    media.setPath(photoPath);
                    media.setTrackGuid(PathEditActivity.this.track.getTrackGuid());
                    media.setUploadToSQL(true);

                    // set the photo file size
                    File f = new File(photoPath);
                    if (f.exists()) {
                        media.setFileSize(f.length());
                    }

                    if (typeId == 3) {
                        // update existing record
                        // set enteredDate and dateTaken to original values
                        media.setEnteredDate(mediaToTripPerson.media.getEnteredDate());
                        // The date taken is set from the original entered date as well.
                        media.setDateTaken(mediaToTripPerson.media.getEnteredDate());
                        media.setUpdatedDate(DateTimeUtils.currentUtcMillis());

                        // update data
                        contentStore.updateMedia(media, false);

                    } else {
                        // set the current date for the database insert
                        media.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        media.setDateTaken(DateTimeUtils.currentUtcMillis());
                        media.setDateTakenTimeZone(DateTimeUtils.getDefaultZone().getID());

                        // make insert
                        Uri inserted = contentStore.insertMedia(media);

                        // set the media ID
                        long mediaId = Long.parseLong(inserted.getLastPathSegment());
                        // The new row id is the last path segment of the returned uri, so a uri
                        // ending in /42 gives 42. A non-numeric segment throws and ends in the
                        // catch.
                        media.setId(mediaId);

                        // link the media to the trip person
                        MediaToTripPerson mediaToTripPerson = new MediaToTripPerson();
                        // This local shadows the field, which is why the assignments below name
                        // PathEditActivity.this explicitly. The link ties mediaGuid to the
                        // trip-person guid from preferences, with the owner type.
                        mediaToTripPerson.setDeleted(false);
                        mediaToTripPerson.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        mediaToTripPerson.setMediaGuid(mediaGuid);
                        mediaToTripPerson.setMediaToTripPersonGuid(UUID.randomUUID().toString());
                        mediaToTripPerson.setTripToPersonGuid(PreferenceUtils.getStringPreference(activity, "pref_trip_to_person_guid", ""));
                        mediaToTripPerson.setTypeId(AppConstants.ResourceType.OWNER.getValue());
                        mediaToTripPerson.setUploadToSQL(true);

                        // insert data
                        contentStore.insertMediaToTripPerson(mediaToTripPerson);

                        // set data to reference object
                        PathEditActivity.this.mediaToTripPerson = mediaToTripPerson;
                        // Attaching the media lets a later save read its entered date in the
                        // update branch.
                        PathEditActivity.this.mediaToTripPerson.media = media;
                    }

                    // update track
                    if (PathEditActivity.this.track != null) {
                        // The track row is rewritten with the photo guid and path, which is what
                        // the track loader later reads as its media path.
                        PathEditActivity.this.track.setTrackMediaGuid(mediaGuid);
                        PathEditActivity.this.track.setTrackMediaPath(photoPath);
                        PathEditActivity.this.track.setUploadToSQL(true);
                        PathEditActivity.this.track.setUpdatedDate(DateTimeUtils.currentUtcMillis());

                        contentStore.updateTrack(PathEditActivity.this.track, false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // drop the add-branch placeholder so the next save inserts again
                    if (PathEditActivity.this.mediaToTripPerson != null && TextUtils.isEmpty(PathEditActivity.this.mediaToTripPerson.getMediaGuid())) {
                        PathEditActivity.this.mediaToTripPerson = null;
                    }
                } finally {
                    activity.runOnUiThread(saveDone);
                }
            }
        };

        Thread saveImage = new Thread(null, task, "savePathImage");
        saveImage.start();
    }

    /**
     * Registers data observer
     */
    private void registerObserver() {
        // One observer serves three tables. notifyForDescendants is true, so a change to any row
        // uri under each base uri arrives here.
        if (contentObserver == null) {
            contentObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);

                    // Matching is by substring of the base content uri, checked tracks first, then
                    // weather, then media. Each match restarts its loader, so a fresh query runs
                    // even though the loader already exists.
                    if (uri.toString().contains(TracksColumns.contentUri.toString())) {
                        // restart track loader
                        try {
                            Logger.debug("***> Observer", selfChange + "|" + uri.toString());
                            getSupportLoaderManager().restartLoader(1, null, trackLoaderCallbacks);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (uri.toString().contains(TrackWeatherColumns.contentUri.toString())) {
                        // restart weather loader
                        try {
                            Logger.debug("***> Observer", selfChange + "|" + uri.toString());
                            getSupportLoaderManager().restartLoader(21, null, weatherLoaderCallbacks);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (uri.toString().contains(MediaColumns.contentUri.toString())) {
                        // get photo data
                        try {
                            Logger.debug("***> Observer", selfChange + "|" + uri.toString());
                            getSupportLoaderManager().restartLoader(2, null, mediaLoaderCallbacks);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            // Registered on the application context's resolver; onDestroy unregisters it on the
            // same resolver.
            getApplicationContext().getContentResolver().registerContentObserver(TracksColumns.contentUri, true, contentObserver);
            getApplicationContext().getContentResolver().registerContentObserver(TrackWeatherColumns.contentUri, true, contentObserver);
            getApplicationContext().getContentResolver().registerContentObserver(MediaColumns.contentUri, true, contentObserver);
        }
    }

    //endregion

    //region UI Methods

    /**
     * Sets up the toolbar
     */
    private void setupToolbar() {

        // The navigation button calls finish directly, bypassing onBackPressed and its save
        // prompt.
        final Toolbar toolbar = initToolbar();

        // no navigation button when coming from stopping a recording
        if (source != AppConstants.ScreenId.StopRecording) {
            // Floating windows show a clear icon, full screens an up arrow.
            toolbar.setNavigationIcon(floatingWindow ? R.drawable.ic_action_clear : R.drawable.ic_action_up);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Sets up views
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        // load custom fonts
        requestFont("Nunito Sans", 400, new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                // The downloaded typeface goes to both input layouts. On failure the bundled font
                // is used instead, so both layouts get a custom face either way.
                ViewUtils.setLayoutTypeface((TextInputLayout) findViewById(R.id.til_path_name), typeface);
                ViewUtils.setLayoutTypeface((TextInputLayout) findViewById(R.id.til_path_description), typeface);
            }

            @Override
            public void onTypefaceRequestFailed(int reason) {
                // Local Source Sans Pro if Downloadable Nunito Sans fails
                Typeface typeface = ResourcesCompat.getFont(activity, R.font.local_source_sans_pro);
                ViewUtils.setLayoutTypeface((TextInputLayout) findViewById(R.id.til_path_name), typeface);
                ViewUtils.setLayoutTypeface((TextInputLayout) findViewById(R.id.til_path_description), typeface);
            }
        });

        ViewUtils.setTextOrHide((TextView) findViewById(R.id.start_date_header), activity.getString(R.string.content_start_date));
        ViewUtils.setTextOrHide((TextView) findViewById(R.id.end_date_header), activity.getString(R.string.content_end_date));

        pathNameInput = (TextInputEditText) activity.findViewById(R.id.edit_path_name);
        pathDescInput = (TextInputEditText) activity.findViewById(R.id.edit_path_description);
        pathPhoto = (ImageView) findViewById(R.id.path_photo);

        FloatingActionButton fabCamera = (FloatingActionButton) findViewById(R.id.fab_camera);
        if (fabCamera != null) {
            fabCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // From SDK 23 the runtime permissions are checked first; earlier versions open
                    // the dialog directly.
                    if (SystemUtils.isSdkAtLeast23()) {
                        PathEditActivity.this.checkServerPurchase();
                    } else {
                        PathEditActivity.this.showPhotoSourceDialog();
                    }
                }
            });

            if (SystemUtils.isSdkAtLeast21()) {
                fabCamera.setOnTouchListener(ViewUtils.createFabTouchListener(activity, fabCamera));
            }
        }
    }

    /**
     * Shows a save prompt dialog
     */
    private void showSavePrompt() {
        // The prompt offers only an OK button, whose callback clears promptSaveShown. The flag is
        // set after show, so it is saved if the activity is recreated while the prompt is up.
        saveDialog = DialogHelper.showDialog(this,
                -1,
                R.string.dialog_save_path,
                -1,
                R.string.dialog_ok,
                -1,
                -1,
                false,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        promptSaveShown = false;
                    }
                },
                null,
                null);
        saveDialog.show();
        promptSaveShown = true;
    }

    /**
     * Shows the photo source dialog
     */
    private void showPhotoSourceDialog() {
        // build the photo file path from the media guid
        photoPath = FileUtils.getNormalizedPath(AppConstants.ResourceType.RESOURCE, mediaGuid, AppConstants.FileExtension.JPG);

        // Cancelling this dialog closes the whole activity, not just the dialog.
        photoSourceDialog = DialogHelper.showDialog(this,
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
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        selectMediaDialogShown = false;
                        activity.finish();
                    }
                },
                null);

        // The custom layout wires three sources and hides the cloud option. Each choice clears
        // selectMediaDialogShown before dismissing, so a later recreation does not reopen the
        // dialog.
        if (photoSourceDialog.getCustomView() != null) {
            View v = photoSourceDialog.getCustomView();

            // camera
            ViewUtils.setTextById(v, R.id.photo_camera_label, activity.getString(R.string.content_photo_camera));
            ImageButton btnCamera = (ImageButton) v.findViewById(R.id.photo_camera);
            btnCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchCamera();
                    selectMediaDialogShown = false;
                    photoSourceDialog.dismiss();
                }
            });

            // cloud
            ViewUtils.hideView(v, R.id.photo_cloud_container);

            // trip
            ViewUtils.showView(v, R.id.photo_trip_container);
            ViewUtils.setTextById(v, R.id.photo_trip_label, activity.getString(R.string.content_photo_trip));
            ImageButton btnTrip = (ImageButton) v.findViewById(R.id.photo_trip);
            btnTrip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent mediaListIntent = TravelerIntents.createActivityIntent(activity, MediaListActivity.class);
                    // The list is told whether to add (1) or update (3) the photo link, along with
                    // the trip-person guid, the track id and this screen as source.
                    mediaListIntent.putExtra("edu.evralix.android.apps.traveler.extra.QUERY_ID", mediaToTripPerson == null ? 1 : 3);
                    mediaListIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID", PreferenceUtils.getStringPreference(activity, "pref_trip_to_person_guid", ""));
                    mediaListIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", trackId);
                    mediaListIntent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", AppConstants.ScreenId.PathEditActivity);
                    activity.startActivity(mediaListIntent);
                    selectMediaDialogShown = false;
                    photoSourceDialog.dismiss();
                }
            });

            // phone
            ViewUtils.setTextById(v, R.id.photo_phone_label, activity.getString(R.string.content_photo_phone));
            ImageButton btnPhone = (ImageButton) v.findViewById(R.id.photo_phone);
            btnPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickFromGallery();
                    selectMediaDialogShown = false;
                    photoSourceDialog.dismiss();
                }
            });
        }

        // The flag is set after show so onSaveInstanceState records the open dialog.
        photoSourceDialog.show();
        selectMediaDialogShown = true;
    }
    //endregion

    //region Intents
    /**
     * Handle files from camera.
     */
    private void launchCamera() {
        // share the photo file with the camera app through the file provider
        cameraUri = FileProvider.getUriForFile(activity, "edu.evralix.android.apps.traveler.provider", new File(photoPath));

        // The camera starts only if some app handles the capture intent; otherwise nothing happens
        // and no result arrives.
        Intent picture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (picture.resolveActivity(getPackageManager()) != null && cameraUri != null) {
            picture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

            // grant the camera app access to the output uri
            if (SystemUtils.isSdkAtMost21()) {
                // On SDK 21 and below the uri is also placed in ClipData with read and write grant
                // flags, since those flags apply to uris in the intent's data and ClipData, not to
                // the output extra.
                picture.setClipData(ClipData.newRawUri("", cameraUri));
                picture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // The result comes back under request code 10 and goes straight to saveMediaImage.
            activity.startActivityForResult(picture, 10);
        }
    }

    /**
     * Pick a photo from the gallery
     */
    private void pickFromGallery() {
        try {
            // Any app returning image content may answer; the chosen item returns under request
            // code 50.
            Intent target = new Intent(Intent.ACTION_GET_CONTENT);
            target.setType("image/*");
            target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            // Create the chooser
            Intent intent = Intent.createChooser(target, activity.getString(R.string.content_gallery_chooser));
            startActivityForResult(intent, 50);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //endregion
}
