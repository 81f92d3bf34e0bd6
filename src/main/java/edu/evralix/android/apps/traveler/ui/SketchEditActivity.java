package edu.evralix.android.apps.traveler.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.util.AppConstants.Action;
import edu.evralix.android.apps.traveler.util.AppConstants.FileExtension;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.AppConstants.ScreenId;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.TripUtils;
import edu.evralix.android.apps.traveler.util.geo.LocationFetcher;
import edu.evralix.android.apps.traveler.util.imaging.MediaUtils;

import java.io.File;
import java.util.UUID;

/**
 * The sketch editor, on an S Pen page (SpenSurfaceView showing a SpenPageDoc). Started by
 * TravelerIntents.startNewSketchActivity (a blank page, saved as a new SKETCH media of the current
 * trip) and startEditSketchActivity or the geofence notification (ACTION LOAD_MEDIA with
 * MEDIA_GUID: the sketch's image on the page, saved back to that media). The page is saved as a
 * JPEG in the sketch folder.
 */
public class SketchEditActivity extends BaseActivity {

    private static final String EXTRA = "edu.evralix.android.apps.traveler.extra.";

    private SpenSurfaceView surfaceView;
    private SpenPageDoc pageDoc;
    private MaterialDialog progressDialog;

    /** The sketch being edited; null for a new sketch. */
    private Media media;
    private String mediaGuid;
    private long trackId = -1L;
    private Location location;
    private volatile boolean saveFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singlepane_empty);

        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        mediaGuid = extras.getString(EXTRA + "MEDIA_GUID");
        if (extras.getSerializable(EXTRA + "ACTION") == Action.LOAD_MEDIA && !TextUtils.isEmpty(mediaGuid)) {
            media = contentStore.getMedia(mediaGuid, false);
        }
        if (media == null) {
            mediaGuid = savedInstanceState != null && savedInstanceState.getString(EXTRA + "MEDIA_GUID") != null
                    ? savedInstanceState.getString(EXTRA + "MEDIA_GUID") : UUID.randomUUID().toString();
            trackId = extras.getLong(EXTRA + "TRACK_ID", -1L);
            if (trackId <= 0) {
                trackId = SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key);
            }
            if (trackId <= 0) {
                trackId = PreferenceUtils.getLongPreference(activity, "pref_track_id", -1L);
            }
            new LocationFetcher().requestLocation(activity, new LocationFetcher.LocationCallback() {
                @Override
                public void onLocation(Location fix) {
                    if (fix != null) {
                        location = fix;
                    }
                }
            });
        }

        setupToolbar();

        // A page drawn on survives a rotation; otherwise the page starts blank or with the sketch.
        Object retained = getLastCustomNonConfigurationInstance();
        if (retained instanceof SpenPageDoc) {
            pageDoc = (SpenPageDoc) retained;
        } else {
            // An S Pen document (.spd) cannot be read here: its thumbnail stands in for it.
            pageDoc = createPage(media == null ? null : media.getPath().endsWith(FileExtension.SPD.getValue())
                    ? media.getThumbnailPath() : media.getPath());
        }
        surfaceView = new SpenSurfaceView(activity);
        ((ViewGroup) findViewById(R.id.root_container)).addView(surfaceView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        surfaceView.setPageDoc(pageDoc, true);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return pageDoc;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA + "MEDIA_GUID", mediaGuid);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        surfaceView.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_clear_sketch, 0, R.string.content_clear_sketch);
        menu.add(Menu.NONE, R.id.menu_save_sketch, 1, R.string.dialog_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save_sketch) {
            saveSketch();
            return true;
        } else if (item.getItemId() == R.id.menu_clear_sketch) {
            pageDoc.removeAllObject();
            surfaceView.update();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupToolbar() {
        Toolbar toolbar = initToolbar();
        if (toolbar == null) {
            return;
        }
        toolbar.setTitle(media == null || TextUtils.isEmpty(media.getMediaTitle())
                ? getString(R.string.content_sketch) : media.getMediaTitle());
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * A page the size of the sketch image (at most 2048 pixels a side) with the image on it, or,
     * for a new sketch, the size of the screen.
     */
    private SpenPageDoc createPage(String imagePath) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        if (imagePath != null) {
            BitmapFactory.decodeFile(imagePath, bounds);
        }
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        float scale = Math.min(1f, 2048f / Math.max(width, height));
        SpenPageDoc page = new SpenPageDoc(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
        page.setBackgroundImage(imagePath);
        return page;
    }

    private void saveSketch() {
        final Bitmap sketch = surfaceView.capturePage(1f);
        progressDialog = DialogHelper.showConfirmDialog(activity, -1, R.string.dialog_saving, false);
        progressDialog.show();
        saveFailed = false;

        new Thread(null, new Runnable() {
            @Override
            public void run() {
                try {
                    String path = FileUtils.getFilePath(ResourceType.SKETCH, mediaGuid, FileExtension.JPG);
                    FileUtils.ensureDirectory(new File(path).getParentFile());
                    if (!MediaUtils.writeBytesToFile(path, MediaUtils.bitmapToJpegBytes(sketch))) {
                        throw new IllegalStateException("sketch not written: " + path);
                    }
                    if (media == null) {
                        insertSketch(path);
                    } else {
                        media.setPath(path);
                        media.setFileSize(new File(path).length());
                        media.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                        media.setUploadToSQL(true);
                        contentStore.updateMedia(media, false);
                    }
                    TravelerIntents.scanMediaFile(activity, path);
                } catch (Exception e) {
                    saveFailed = true;
                    e.printStackTrace();
                } finally {
                    activity.runOnUiThread(saveDone);
                }
            }
        }, "saveSketch").start();
    }

    /** The new sketch's media row and its owner link to the user's current trip. */
    private void insertSketch(String path) {
        long now = DateTimeUtils.currentUtcMillis();
        String tripToPersonGuid = PreferenceUtils.getStringPreference(activity, "pref_trip_to_person_guid", "");
        if (TextUtils.isEmpty(tripToPersonGuid)) {
            TripToPerson tripToPerson = contentStore.getTripToPersonByUserAndTrip(login.getUserGuid(),
                    PreferenceUtils.getStringPreference(activity, "pref_trip_guid", ""), false);
            if (tripToPerson == null) {
                throw new IllegalStateException("no current trip");
            }
            tripToPersonGuid = tripToPerson.getTripToPersonGuid();
        }
        Track track = trackId > 0 ? contentStore.findTrackById(trackId) : null;
        Location where = location != null ? location : (trackId > 0 ? contentStore.getLastTrackLocation(trackId) : null);

        Media sketch = new Media();
        sketch.setDeleted(false);
        sketch.setEnteredDate(now);
        sketch.setDateTaken(now);
        sketch.setDateTakenTimeZone(DateTimeUtils.getDefaultZone().getID());
        sketch.setMediaGuid(mediaGuid);
        sketch.setMediaTypeId(ResourceType.SKETCH.getValue());
        sketch.setOwnerUserGuid(login.getUserGuid());
        sketch.setPath(path);
        sketch.setFileSize(new File(path).length());
        String title = PathUtils.getPathName(activity, -1L, where);
        sketch.setMediaTitle(TextUtils.isEmpty(title) ? getString(R.string.content_untitled_hint) : title);
        if (where != null) {
            sketch.setLatitude(where.getLatitude());
            sketch.setLongitude(where.getLongitude());
            sketch.setPlacename(title);
        }
        if (track != null) {
            sketch.setTrackGuid(track.getTrackGuid());
            sketch.setTrackName(track.getTrackName());
        }
        sketch.setUploadToSQL(true);
        contentStore.insertMedia(sketch);

        MediaToTripPerson owner = new MediaToTripPerson();
        owner.setDeleted(false);
        owner.setEnteredDate(now);
        owner.setMediaGuid(mediaGuid);
        owner.setMediaToTripPersonGuid(UUID.randomUUID().toString());
        owner.setTripToPersonGuid(tripToPersonGuid);
        owner.setTypeId(ResourceType.OWNER.getValue());
        owner.setUploadToSQL(true);
        contentStore.insertMediaToTripPerson(owner);

        new TripUtils.PassStartTask(activity, tripToPersonGuid, now).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private final Runnable saveDone = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (saveFailed) {
                Toast.makeText(activity, R.string.toast_error_saving_sketch, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(activity, R.string.toast_status_save_sketch, Toast.LENGTH_LONG).show();
            if (media == null) {
                // A new sketch opens in the media pager, as the other editors do after a save.
                Intent intent = TravelerIntents.createActivityIntent(activity, MediaActivity.class);
                intent.putExtra(EXTRA + "ACTION", Action.LOAD_MEDIA);
                intent.putExtra(EXTRA + "MEDIA_GUID", mediaGuid);
                intent.putExtra(EXTRA + "MEDIA_TYPE_ID", ResourceType.SKETCH.getValue());
                intent.putExtra(EXTRA + "SOURCE", ScreenId.TripMultiPaneActivity);
                activity.startActivity(intent);
            }
            // An edited sketch's page reloads on its own (it observes the media rows).
            finish();
        }
    };
}
