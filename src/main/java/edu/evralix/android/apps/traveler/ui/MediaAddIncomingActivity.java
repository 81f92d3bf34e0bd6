/*
 * Receives content shared to the app through a send intent (plain text, an image or a video),
 * stores it as a media record for a trip, then opens the media screen. When no current trip is
 * stored, it first loads the user's trip memberships that have local sync enabled and lets the
 * user pick one. Picking a trip, like the stored-trip path, generates a media guid, resolves the
 * track id, requests a location and loads the track. When the track load finishes, the intent is
 * routed by MIME type. A note is saved at once, while images and videos are first copied to a
 * local file, or downloaded when the source is not a readable local file, on worker threads. Each
 * worker posts a Runnable back to the UI thread, and the copyFailed, mediaUri, location and
 * palette fields carry results between threads until saveMediaFinished opens the result.
 */
package edu.evralix.android.apps.traveler.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.ImageViewTarget;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TravelerLoaders;
import edu.evralix.android.apps.traveler.objects.Exif;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.PaletteBitmap;
import edu.evralix.android.apps.traveler.objects.Photo;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.TripUtils;
import edu.evralix.android.apps.traveler.util.geo.LocationFetcher;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;
import edu.evralix.android.apps.traveler.util.imaging.ExifUtils;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;
import edu.evralix.android.apps.traveler.util.imaging.PaletteBitmapTranscoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The activity, login, contentStore, typeface and floatingWindow members are inherited. One
 * instance saves one shared item under one mediaGuid and finishes itself after a successful save.
 */
public class MediaAddIncomingActivity extends BaseActivity {

    /**
     * Holds whichever progress dialog was shown last, loading or saving. Each new dialog replaces
     * the reference, and the finishing paths dismiss it only when it is non-null and still
     * showing.
     */
    private MaterialDialog progressDialog = null;

    /**
     * Set from the pref_trip_guid preference or from the trip picker; an empty string means there
     * is no current trip.
     */
    private String tripGuid;
    /** The trip picked when there is no current trip; null otherwise. */
    private String pickedTripToPersonGuid;
    /**
     * Filled from the loaded track when one exists; saveMedia attaches both only when trackGuid is
     * non-empty.
     */
    private String trackGuid;
    private String trackName;
    /**
     * A fresh random UUID per save attempt. It names the copied file and the video thumbnail, and
     * it links the media, EXIF and trip-person rows.
     */
    private String mediaGuid;
    /**
     * The destination file of a photo or video. It stays empty for a note, so saveMedia records no
     * file size for notes.
     */
    private String mediaPath = "";
    private String sourceAppName;
    /**
     * For local files this is the copy source; after a download it is the value returned by
     * saveUriToFile. saveMedia reads video duration from it.
     */
    private Uri mediaUri;
    /**
     * Read by the track loader and by the location fallback in saveMedia; it is -1 when neither
     * setting holds a track id.
     */
    private long trackId;
    private long mediaTypeId;
    /**
     * Written by the location callback, by the stored-track fallback and by valid EXIF
     * coordinates; saveMedia uses whatever is present when it runs.
     */
    private Location location;
    private Palette palette;
    /**
     * Written on worker threads and read by the UI-thread Runnables. It is true after a failed
     * copy or after any exception in saveMedia.
     */
    private boolean copyFailed = false;
    /**
     * Only memberships with local sync enabled; the picker's item positions index into this list.
     */
    private List<TripToPerson> syncablePersons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        floatingWindow = isFloatingWindow();
        if (floatingWindow) {
            setDialogSize(R.dimen.floating_window_width);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_add);

        //is there a current trip?
        tripGuid = PreferenceUtils.getStringPreference(activity, "pref_trip_guid", "");
        // With no current trip, the picker path repeats the else-branch steps once the user
        // chooses a trip.
        if(tripGuid.isEmpty()) {
            //no, let the user pick a trip first
            loadData(true);
        } else {
            // A new guid per launch gives a new destination name, so the copy threads normally
            // find no existing file and do copy.
            mediaGuid = UUID.randomUUID().toString();
            verifyPurchase();
            loadData(false);
            // The location request runs alongside the track load. If it has not answered by the
            // time saveMedia runs, the track's last stored location is used instead.
            checkServerPurchase();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before the window is destroyed avoids a leaked-window error when the activity
        // ends while a worker thread is still busy.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Requests the device location from LocationFetcher and stores each answer in the location
     * field whenever the callback fires.
     */
    private void checkServerPurchase() {
        LocationFetcher.LocationCallback locationCallback = new LocationFetcher.LocationCallback() {
            @Override
            public void onLocation(Location location) {
                MediaAddIncomingActivity.this.location = location;
            }
        };
        LocationFetcher fetcher = new LocationFetcher();
        fetcher.requestLocation(activity, locationCallback);
    }

    //loads the photo preview and its palette, then saves the media
    private void loadPhotoPreviewAndSave() {
        // The preview target also yields the palette. Success, load failure and a thrown exception
        // each end in saveMedia(null); palette is null in the failure cases.
        final ImageView imageView = (ImageView) findViewById(R.id.empty_photo);
        try {
            //Use Glide to load the file
            Glide.with(activity)
                    .load("file://" + mediaPath)
                    .asBitmap()
                    .transcode(new PaletteBitmapTranscoder(activity), PaletteBitmap.class)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new ImageViewTarget<PaletteBitmap>(imageView) {
                        @Override
                        protected void setResource(PaletteBitmap resource) {
                            imageView.setImageBitmap(resource.bitmap);
                            // The palette is stored before saveMedia starts because the save
                            // thread reads it to pick the record's colours.
                            palette = resource.palette;
                            saveMedia(null);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            palette = null;
                            saveMedia(null);
                        }
                    });
        } catch (Exception ex) {
            palette = null;
            saveMedia(null);
        }
    }

    /**
     * Only sets trackId. The track loader and the location fallback both read it, so it runs
     * before loadData(false).
     */
    private void verifyPurchase() {
        //use the recording track id, else the stored one
        trackId = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);
        if(trackId <= 0) {
            trackId = PreferenceUtils.getLongPreference(activity, "pref_track_id", -1L);
        }
    }

    /**
     * Runs only after the track load finishes, so trackGuid and trackName are known before any
     * save starts. It resolves the sender's label, then routes an ACTION_SEND by MIME type. Any
     * other action, or a null type, starts no save.
     */
    private void handleIncomingIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        //name of the app that shared the content
        if(SystemUtils.isSdkAtLeast22()) {
            // The referrer's host is looked up as a package name through PackageManager. An
            // unknown package leaves info null, which selects the generic label.
            String host = getReferrer().getHost();
            PackageManager pm = getApplicationContext().getPackageManager();

            ApplicationInfo info = null;
            try {
                info = pm.getApplicationInfo(host, 0);
            } catch (PackageManager.NameNotFoundException nnfe) {
            }

            sourceAppName = (String) (info != null ? pm.getApplicationLabel(info) : activity.getString(R.string.content_incoming_other_app));
            Logger.debug("***> host", sourceAppName);
        } else {
            sourceAppName = activity.getString(R.string.content_incoming_other_app);
        }

        // Plain text needs an exact match, while images and videos match by prefix; for example,
        // image/png is a photo and video/mp4 is a video.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // The loading dialog was already dismissed by the track callback, so this saving
            // dialog replaces it.
            progressDialog = DialogHelper.showConfirmDialog(activity, -1, R.string.dialog_saving, false);
            progressDialog.show();

            if ("text/plain".equals(type)) {
                mediaTypeId = AppConstants.ResourceType.TEXT_NOTE.getValue();
                handleTextIntent(intent);
            } else if (type.startsWith("image/")) {
                mediaTypeId = AppConstants.ResourceType.PHOTO.getValue();
                handleImageIntent(intent);
            } else if (type.startsWith("video/")) {
                mediaTypeId = AppConstants.ResourceType.VIDEO.getValue();
                handleVideoIntent(intent);
            }
        }

    }

    /**
     * Copies the shared image to the media path and saves it as media
     * @param intent intent containing the URI to the Photo
     */
    void handleImageIntent(Intent intent) {
        // The shared content arrives as a stream URI; a null URI only closes the saving dialog.
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (imageUri != null) {
            // The destination is named from mediaGuid with the JPG extension constant.
            mediaPath = FileUtils.getFilePath(AppConstants.ResourceType.PHOTO, mediaGuid, AppConstants.FileExtension.JPG);
            Photo p = MediaUtils.readPhotoInfo(activity, imageUri);
            boolean islocalImage;
            // A path that is not an image file is treated as remote content that needs a network
            // download. When offline, the user is told and nothing is saved.
            if (!MediaUtils.isImageFile(p.getPath())) {
                islocalImage = false;
                //is it cloud storage?
                if(SystemUtils.isNetworkConnected(activity)) {
                    loadWebPhoto(imageUri);
                } else {
                    Toast.makeText(activity, R.string.toast_error_not_online_gallery, Toast.LENGTH_LONG).show();
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                }
            } else {
                // For a local file, the copy source becomes the file path itself rather than the
                // shared content URI.
                mediaUri = Uri.parse(p.getPath());
                islocalImage = true;
            }

            // The copy starts only for local files. Remote files go through loadWebPhoto, which
            // calls loadPhotoPreviewAndSave itself.
            if (islocalImage) {
                startPhotoCopy();
            }
        } else if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Saves the text in the intent as a note
     * @param intent Intent containing the note text
     */
    private void handleTextIntent(Intent intent) {
        // The type is set here as well, so a note saves correctly whatever the caller set.
        mediaTypeId = AppConstants.ResourceType.TEXT_NOTE.getValue();
        String message = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (message != null) {
            // The text becomes the media description. Notes have no file, so mediaPath stays
            // empty.
            saveMedia(message);
        } else if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
/**
     * Copies the shared video to the media path and saves it as media
     * @param intent intent containing the URI to the Video
     */
    void handleVideoIntent(Intent intent) {
        // Unlike the image path, the URI goes straight into mediaUri, because the copy and the
        // duration lookup both read that field.
        mediaUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (mediaUri != null) {
            // Video destinations come from getNormalizedPath, while photo destinations come from
            // getFilePath.
            mediaPath = FileUtils.getNormalizedPath(AppConstants.ResourceType.VIDEO, mediaGuid, AppConstants.FileExtension.VIDEO);
            Photo p = MediaUtils.readPhotoInfo(activity, mediaUri);
            boolean isLocalVideo;
            // An empty path or an unreadable file counts as remote; for example, a provider URI
            // with no file path behind it is downloaded instead of copied.
            if (TextUtils.isEmpty(p.getPath()) || !new File(p.getPath()).canRead()) {
                isLocalVideo = false;
                //is it cloud storage?
                if(SystemUtils.isNetworkConnected(activity)) {
                    loadWebVideo(mediaUri);
                } else {
                    Toast.makeText(activity, R.string.toast_error_not_online_gallery, Toast.LENGTH_LONG).show();
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                }
            } else {
                mediaUri = Uri.parse(p.getPath());
                isLocalVideo = true;
            }

            if (isLocalVideo) {
                startVideoCopy();
            }
        } else if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /*** Begin IO ops on background thread ***/
    private void startPhotoCopy() {
        // Copies only when the destination is missing, then judges success by whether the file
        // exists afterwards. An exception during the copy also sets copyFailed.
        Runnable r = new Runnable() {
            public void run() {
                try {
                    File photoFile = new File(mediaPath);
                    Logger.debug("***> path/uri", mediaPath + "|" + String.valueOf(mediaUri));
                    if (!photoFile.exists()) {
                        MediaUtils.copyFileFromUri(mediaPath, mediaUri);
                    }
                    copyFailed = !photoFile.exists();
                } catch (Exception ex) {
                    copyFailed = true;
                    ex.printStackTrace();
                } finally {
                    // Posting from finally means the UI thread hears back after success, failure
                    // or an exception.
                    activity.runOnUiThread(photoCopyFinished);
                }
            }
        };

        Thread t = new Thread(null, r, "handlePhotoCopy");
        t.start();
    }

    /**
     * Copies the shared video file on a background thread.
     */
    private void startVideoCopy() {
        // Same shape as startPhotoCopy, with the video destination and videoCopyFinished as the
        // completion step.
        Runnable r = new Runnable() {
            public void run() {
                try {
                    File photoFile = new File(mediaPath);
                    Logger.debug("***> path/uri", mediaPath + "|" + String.valueOf(mediaUri));
                    if (!photoFile.exists()) {
                        MediaUtils.copyFileFromUri(mediaPath, mediaUri);
                    }
                    copyFailed = !photoFile.exists();
                } catch (Exception ex) {
                    copyFailed = true;
                    ex.printStackTrace();
                } finally {
                    activity.runOnUiThread(videoCopyFinished);
                }
            }
        };

        Thread t = new Thread(null, r, "handleVideoCopy");
        t.start();
    }

    //setup any required stuff async first
    private void loadData(boolean usePersonTripLoader) {
        // The loading dialog stays up until one of the loader callbacks dismisses it.
        progressDialog = DialogHelper.showConfirmDialog(activity, -1, R.string.dialog_loading, false);
        progressDialog.show();

        if (usePersonTripLoader) {
            //the current trip is unknown, load the trips to pick from
            getSupportLoaderManager().initLoader(8, null, tripPersonLoaderCallbacks);
        } else {
            //the trip is known, load the current track
            getSupportLoaderManager().initLoader(1, null, trackLoaderCallbacks);
        }
    }

    /**
     * Saves a non-local photo to the media path
     */
    private void loadWebPhoto(final Uri photoUri) {
        Runnable r = new Runnable() {
            public void run() {
                try {
                    // If saveUriToFile throws, mediaUri keeps its earlier value here, whereas
                    // loadWebVideo clears it.
                    mediaUri = MediaUtils.saveUriToFile(activity.getBaseContext(), mediaPath, photoUri);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    activity.runOnUiThread(webPhotoLoaded);
                }
            }
        };

        Thread t = new Thread(null, r, "loadWebGalleryPhoto");
        t.start();
    }

    /**
     * Saves a non-local video to the media path
     */
    private void loadWebVideo(final Uri videoUri) {
        Runnable r = new Runnable() {
            public void run() {
                try {
                    mediaUri = MediaUtils.saveUriToFile(activity.getBaseContext(), mediaPath, videoUri);
                } catch (Exception ex) {
                    // Clearing the URI makes webVideoLoaded show the error instead of saving.
                    mediaUri = null;
                    ex.printStackTrace();
                } finally {
                    activity.runOnUiThread(webVideoLoaded);
                }
            }
        };

        Thread t = new Thread(null, r, "loadWebGalleryVideo");
        t.start();
    }

    //creates the media record on a background thread
    private void saveMedia(final String message) {
        Runnable r = new Runnable() {
            public void run() {
                try {
                    // This time may later be replaced by the EXIF date, and the final value is
                    // what PassStartTask receives.
                    long timestamp = DateTimeUtils.currentUtcMillis();
                    String timeZone = DateTimeUtils.getDefaultZone().getID();
                    Exif exif = null;
                    // The trip picked in the dialog wins; otherwise the stored
                    // pref_trip_to_person_guid is used, and it may be empty.
                    String tripPersonGuid = pickedTripToPersonGuid != null ? pickedTripToPersonGuid
                            : PreferenceUtils.getStringPreference(activity, "pref_trip_to_person_guid", "");

                    Media m = new Media();
                    m.setDeleted(false);
                    m.setEnteredDate(timestamp);
                    m.setDateTaken(timestamp);
                    m.setDateTakenTimeZone(timeZone);
                    // Only the note path passes a message; photo and video saves pass null.
                    if(!TextUtils.isEmpty(message)) {
                        m.setMediaDesc(message);
                    }
                    // The title is chosen by media type, with the sender's label formatted into
                    // it.
                    if (mediaTypeId == AppConstants.ResourceType.TEXT_NOTE.getValue()) {
                        m.setMediaTitle(activity.getString(R.string.content_incoming_note_title, sourceAppName));
                    } else if (mediaTypeId == AppConstants.ResourceType.VIDEO.getValue()) {
                        m.setMediaTitle(activity.getString(R.string.content_incoming_video_title, sourceAppName));
                    } else if (mediaTypeId == AppConstants.ResourceType.PHOTO.getValue()) {
                        m.setMediaTitle(activity.getString(R.string.content_incoming_photo_title, sourceAppName));
                    }
                    m.setMediaGuid(mediaGuid);
                    m.setMediaTypeId(mediaTypeId);
                    m.setOwnerUserGuid(login.getUserGuid());
                    m.setPath(mediaPath);
                    m.setUploadToSQL(true);

                    if (!TextUtils.isEmpty(trackGuid)) {
                        m.setTrackGuid(trackGuid);
                        m.setTrackName(trackName);
                    }

                    // A null value here means the location callback has not answered yet. The
                    // fallback result is also stored in the field.
                    if (location == null) {
                        //fall back to a location stored for the current track
                        location = contentStore.getLastTrackLocation(trackId);
                    }
                    if (location != null) {
                        m.setLatitude(location.getLatitude());
                        m.setLongitude(location.getLongitude());
                    }

                    // The vibrant swatch is preferred and the muted swatch is the fallback. When
                    // neither exists, or there is no palette, as for notes and videos, no colours
                    // are set.
                    if(palette != null) {
                        Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();
                        if(vibrantSwatch != null) {
                            m.setPaletteBackground(vibrantSwatch.getRgb());
                            m.setPaletteText(vibrantSwatch.getTitleTextColor());
                        } else {
                            Palette.Swatch mutedSwatch = palette.getMutedSwatch();
                            if(mutedSwatch != null) {
                                m.setPaletteBackground(mutedSwatch.getRgb());
                                m.setPaletteText(mutedSwatch.getTitleTextColor());
                            }
                        }
                    }

                    //add file size if supported
                    if (!TextUtils.isEmpty(mediaPath)) {
                        File mediaFile = new File(mediaPath);
                        if (mediaFile.exists()) m.setFileSize(mediaFile.length());
                    }

                    //add video duration
                    if (mediaTypeId == AppConstants.ResourceType.VIDEO.getValue()) {
                        // Duration failures are caught so that the video still saves without a
                        // duration. The metadata value is a decimal string of milliseconds.
                        try {
                            MediaMetadataRetriever mediaMetaData = new MediaMetadataRetriever();
                            mediaMetaData.setDataSource(activity, mediaUri);
                            m.setDuration(Long.parseLong(mediaMetaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                            mediaMetaData.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        //read EXIF data from the video
                        exif = ExifUtils.readExif(mediaPath);

                        //also get thumbnail
                        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(mediaPath, MediaStore.Video.Thumbnails.MINI_KIND);
                        if (thumb != null) {
                            byte[] thumbBytes = MediaUtils.bitmapToJpegBytes(thumb);
                            String thumbName = FileUtils.getNormalizedPath(AppConstants.ResourceType.THUMBNAIL, mediaGuid, AppConstants.FileExtension.JPG);

                            if (MediaUtils.writeBytesToFile(thumbName, thumbBytes)) {
                                // add thumb to record
                                m.setThumbnailPath(thumbName);
                                m.setThumbnailFileSize(thumbBytes.length);
                            }

                            TravelerIntents.scanMediaFile(activity, thumbName);

                        }
                    }

                    //fish for EXIF
                    Logger.debug("***> EXIF video", "" + (exif == null));
                    if (exif != null) {
                        // A value of -1 or less is treated as having no EXIF date, and the save
                        // time is kept.
                        if (exif.getDateTime() > -1) {
                            // The default zone's offset at the EXIF time, with DST savings only
                            // when in effect, is subtracted from the EXIF time. With a raw offset
                            // of -18,000,000 ms and 3,600,000 ms of DST savings in effect, i is
                            // -14,400,000, so four hours are added.
                            int i = TimeZone.getDefault().getOffset(exif.getDateTime());
                            timestamp = exif.getDateTime() - i;
                            m.setDateTaken(timestamp);
                        }

                        // This local shadows the location field, which is why the field is
                        // assigned explicitly when the EXIF position is accepted.
                        Location location = new Location("exif");
                        location.setLatitude(exif.getLatitude());
                        location.setLongitude(exif.getLongitude());

                        // Zero on either axis is rejected along with invalid positions; for
                        // example, 0,0 from a missing EXIF position never replaces the device
                        // location.
                        if (LocationUtils.isValidLocation(location) && location.getLatitude() != 0 && location.getLongitude() != 0) {
                            MediaAddIncomingActivity.this.location = location;
                            m.setLatitude(location.getLatitude());
                            m.setLongitude(location.getLongitude());
                        }

                        //insert EXIF
                        exif.setExifGuid(UUID.randomUUID().toString());
                        exif.setEnteredDate(DateTimeUtils.currentUtcMillis());
                        exif.setMediaGuid(mediaGuid);
                        exif.setUploadToSQL(true);

                        contentStore.insertExif(exif);
                    }

                    //insert the media record
                    Uri mediaRow = contentStore.insertMedia(m);
                    // The new row id is the numeric last segment of the returned URI; for example,
                    // a URI ending in /42 gives 42. A non-numeric segment throws, and the save is
                    // reported as failed.
                    long mediaId = Long.parseLong(mediaRow.getLastPathSegment());
                    m.setId(mediaId);

                    // Runs on the shared thread pool with the possibly EXIF-adjusted time, and the
                    // save does not wait for it.
                    new TripUtils.PassStartTask(activity, tripPersonGuid, timestamp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    //finally, associate media with person
                    MediaToTripPerson media2Person = new MediaToTripPerson();
                    media2Person.setDeleted(false);
                    media2Person.setEnteredDate(DateTimeUtils.currentUtcMillis());
                    media2Person.setMediaGuid(mediaGuid);
                    media2Person.setMediaToTripPersonGuid(UUID.randomUUID().toString());
                    media2Person.setTripToPersonGuid(tripPersonGuid);
                    media2Person.setTypeId(AppConstants.ResourceType.OWNER.getValue());
                    media2Person.setUploadToSQL(true);

                    contentStore.insertMediaToTripPerson(media2Person);

                    //scan the new video file
                    if (mediaTypeId == AppConstants.ResourceType.VIDEO.getValue()) {
                        // Video files get a media scan here; the thumbnail was scanned above.
                        TravelerIntents.scanMediaFile(activity, mediaPath);
                    }

                } catch (Exception ex) {
                    // Any failure, including a database insert, is reported through copyFailed, so
                    // saveMediaFinished shows the error for the media type.
                    copyFailed = true;
                    ex.printStackTrace();
                } finally {
                    activity.runOnUiThread(saveMediaFinished);
                }
            }
        };

        Thread t = new Thread(null, r, "saveMedia");
        t.start();
    }

    private void showTripPicker() {
        // Each entry is the trip name followed by its formatted date range, in the same order as
        // syncablePersons.
        String[] names = new String[syncablePersons.size()];
        for(int i = 0 ; i < syncablePersons.size() ; i++) {
            names[i] = syncablePersons.get(i).trip.getTripName() + " (" + TripUtils.formatDateRange(syncablePersons.get(i).trip.getStartDate(), syncablePersons.get(i).trip.getEndDate()) + ")";
        }

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.dialog_select_trip)
                .negativeText(R.string.dialog_cancel)
                .typeface(typeface, typeface)
                .items(names)
                .alwaysCallSingleChoiceCallback()
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // Choosing a trip replays the known-trip start from onCreate, and
                        // pickedTripToPersonGuid then overrides the stored membership in
                        // saveMedia.
                        tripGuid = syncablePersons.get(position).getTripGuid();
                        pickedTripToPersonGuid = syncablePersons.get(position).getTripToPersonGuid();
                        mediaGuid = UUID.randomUUID().toString();
                        verifyPurchase();
                        loadData(false);
                        checkServerPurchase();
                    }
                }).build();
        // Touches outside the dialog do not dismiss it. Cancelling leaves the activity open with
        // nothing saved.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /*** end IO ops on background thread ***/

    /*** Loader callbacks ***/
    private LoaderManager.LoaderCallbacks<Track> trackLoaderCallbacks = new LoaderManager.LoaderCallbacks<Track>() {

        @Override
        public Loader<Track> onCreateLoader(int id, Bundle args) {
            // trackId was resolved by verifyPurchase before the loader started.
            return new TrackLoaders.TrackByIdLoader(activity, contentStore, login.getUserGuid(), trackId);
        }

        @Override
        public void onLoadFinished(Loader<Track> loader, Track result) {
            // A missing track leaves the track fields null, and the save still goes ahead without
            // them.
            if (result != null) {
                trackGuid = result.getTrackGuid();
                trackName = result.getTrackName();
            }

            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            // The intent is handled only once the track is known, so the media record can carry
            // it.
            handleIncomingIntent();
        }

        @Override
        public void onLoaderReset(Loader<Track> loader) {
            //nothing to do
        }
    };

    private LoaderManager.LoaderCallbacks<List<TripToPerson>> tripPersonLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<TripToPerson>>() {

        @Override
        public Loader<List<TripToPerson>> onCreateLoader(int id, Bundle args) {
            return new TravelerLoaders.TripToPersonsLoader(activity, contentStore, login.getUserGuid());
        }

        @Override
        public void onLoadFinished(Loader<List<TripToPerson>> loader, List<TripToPerson> results) {
            // Only memberships with local sync enabled are offered; a null or empty result gives
            // an empty list.
            syncablePersons = new ArrayList<>();
            if(results!=null && !results.isEmpty()){
                for (TripToPerson p : results) {
                    if(p.localSync != null && p.localSync.getLocalSyncEnabled()) syncablePersons.add(p);
                }
            }

            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            // With no eligible trips, the loading dialog closes and nothing further happens.
            if(!syncablePersons.isEmpty()) {
                showTripPicker();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<TripToPerson>> loader) {
            //nothing to do
        }
    };

    /*** End Loader callbacks ***/

    private final Runnable photoCopyFinished = new Runnable() {
        public void run() {
            // A failed copy ends here with a toast; no preview is loaded and nothing is saved.
            if (copyFailed) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                Toast.makeText(activity, activity.getString(R.string.toast_error_saving_photo), Toast.LENGTH_SHORT).show();
            } else {
                // On success the preview and palette load first, and loadPhotoPreviewAndSave then saves the
                // media.
                loadPhotoPreviewAndSave();
            }
        }
    };

    private final Runnable videoCopyFinished = new Runnable() {
        public void run() {
            if (copyFailed) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                Toast.makeText(activity, activity.getString(R.string.toast_error_saving_video), Toast.LENGTH_SHORT).show();
            } else {
                saveMedia(null);
            }
        }
    };

    private final Runnable webPhotoLoaded = new Runnable() {
        public void run() {
            // The saving dialog closes before the preview loads, so the save itself runs without a
            // dialog.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            if (mediaUri != null) {
                loadPhotoPreviewAndSave();
            } else {
                Toast.makeText(activity, R.string.toast_error_inserting_photo_web, Toast.LENGTH_LONG).show();
            }
        }
    };

    private final Runnable webVideoLoaded = new Runnable() {
        public void run() {
            // saveMedia only starts a worker thread, so the dialog below closes right after the
            // save begins.
            if (mediaUri != null) {
                saveMedia(null);
            } else {
                Toast.makeText(activity, R.string.toast_error_inserting_video_web, Toast.LENGTH_LONG).show();
            }
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        }
    };

    private final Runnable saveMediaFinished = new Runnable() {
        public void run() {
            // Runs on the UI thread after the save thread finishes, whatever the outcome.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            if (copyFailed) {
                // The error text is chosen by media type; note, video and photo each have their
                // own message.
                if(mediaTypeId == AppConstants.ResourceType.TEXT_NOTE.getValue()) {
                    Toast.makeText(activity, R.string.toast_error_saving_note, Toast.LENGTH_LONG).show();
                } else {
                    if (mediaTypeId == AppConstants.ResourceType.VIDEO.getValue()) {
                        Toast.makeText(activity, R.string.toast_error_saving_video, Toast.LENGTH_LONG).show();
                    } else if (mediaTypeId == AppConstants.ResourceType.PHOTO.getValue()) {
                        Toast.makeText(activity, R.string.toast_error_saving_photo, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                openMediaActivity();
            }

        }
    };


    /**
     * Opens MediaActivity with the saved media and closes this activity.
     */
    private void openMediaActivity() {

        // The extras carry the action to load media, the new media guid and type, and this screen
        // as the source.
        Intent intent = TravelerIntents.createActivityIntent(activity, MediaActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOAD_MEDIA);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", mediaTypeId);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", AppConstants.ScreenId.MediaAddIncomingActivity);

        activity.startActivity(intent);
        // Finishing removes this screen, so Back does not return to it after the media opens.
        activity.finish();
    }
}
