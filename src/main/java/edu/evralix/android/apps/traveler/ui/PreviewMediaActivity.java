/*
 * Shows the media list loaded for the saved trip GUID as a swipeable pager, with one page fragment
 * per item chosen by its media type. onCreate sets up the toolbar, reads the trip GUID from
 * preferences and the wanted media GUID and position from the intent, and lets a saved state
 * replace the position before the loader starts. When the list arrives, the position is resolved
 * against the GUID and the pager is built. The position field is shared by the loader callback,
 * the pager listener and onSaveInstanceState. A loading dialog is shown when loading starts and is
 * dismissed when the load finishes or the activity is destroyed.
 */
package edu.evralix.android.apps.traveler.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseMediaFragment;
import edu.evralix.android.apps.traveler.ui.fragment.AudioEditFragment;
import edu.evralix.android.apps.traveler.ui.fragment.NoteEditFragment;
import edu.evralix.android.apps.traveler.ui.fragment.PreviewPhotoFragment;
import edu.evralix.android.apps.traveler.ui.fragment.SketchViewFragment;
import edu.evralix.android.apps.traveler.ui.fragment.VideoEditFragment;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.view.ZoomOutPageTransformer;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

import java.util.List;

public class PreviewMediaActivity extends BaseActivity implements com.fastaccess.datetimepicker.callback.DatePickerCallback,
        com.fastaccess.datetimepicker.callback.TimePickerCallback, BaseMediaFragment.MediaListener{

    private Toolbar toolbar;
    private String tripGuid, mediaGuid;
    private MaterialDialog progressDialog;
    private TextView titleView;
    /**
     * Index of the page to show; it starts at 0 and is then set from the intent, the saved state,
     * a GUID match and pager scrolling, in that order.
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // floatingWindow must be set before verifyPurchase runs, because it picks the toolbar's
        // navigation icon.
        floatingWindow = isFloatingWindow();

        if (floatingWindow) {
            setDialogSize(R.dimen.floating_window_width);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_pager_toolbar);

        // Order matters: checkServerPurchase fills tripGuid and the intent values, restoreState
        // may then replace the position and clear the GUID, and only after both does loadMedia
        // start the loader that reads them.
        verifyPurchase();
        checkServerPurchase();
        restoreState(savedInstanceState);
        loadMedia();
    }

    /**
     * Both MediaListener callbacks do nothing here, so a selection or update reported by a page
     * causes no navigation.
     */
    @Override
    public void onMediaSelected(AppConstants.ScreenId source, long id) {
    }

    @Override
    public void onMediaUpdated(String mediaGuid, long mediaTypeId, int mediaPosition) {
    }

    /**
     * Opens the phone trip screen without finishing this activity.
     */
    @Override
    protected void returnToTripList() {
        startActivity(TravelerIntents.createActivityIntent(activity, TripActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also dismissed here because the activity can be destroyed while the loader is still
        // running and the dialog is still showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the page last reported by the pager listener; restoreState reads it back under
        // the same key.
        outState.putInt("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", position);
        super.onSaveInstanceState(outState);
    }

    private void checkServerPurchase() {
        // The empty default keeps tripGuid from being null when it is handed to the loader.
        tripGuid = PreferenceUtils.getStringPreference(activity, "pref_trip_guid", "");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras, position stays 0 and mediaGuid stays null, so the pager opens on the
            // first item.
            position = extras.getInt("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", 0);
            mediaGuid = extras.getString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID");
        }
    }

    private void loadMedia() {
        progressDialog = DialogHelper.showConfirmDialog(this, -1, R.string.dialog_loading, true);
        progressDialog.show();
        // A fixed loader id lets an existing loader be reused instead of starting a fresh load.
        // The callbacks field is already assigned here because field initializers run before
        // onCreate.
        getSupportLoaderManager().initLoader(24, null,
                loaderCallbacks);
    }

    private LoaderManager.LoaderCallbacks<List<Media>> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Media>>() {

        @Override
        public Loader<List<Media>> onCreateLoader(int id,
                                                     Bundle args) {
            // The loader is built from tripGuid as it stood when the loader was created.
            return new MediaLoaders.MediaListLoader(PreviewMediaActivity.this.activity,
                    contentStore, tripGuid);
        }

        @Override
        public void onLoadFinished(Loader<List<Media>> listLoader,
                                        List<Media> data) {
            // For a null or empty list no pager is built, but the loading dialog is still
            // dismissed below.
            if (data != null && !data.isEmpty()) {

                // A matching GUID wins over the intent position. A saved state clears the GUID,
                // so the saved position stands. Without a match, the earlier position stands.
                if (!TextUtils.isEmpty(mediaGuid)) {
                    // Example: with items A, B and C and mediaGuid equal to C's GUID, position
                    // becomes 2 whatever the intent said.
                    for (int i = 0; i < data.size(); i++) {
                        Media media = data.get(i);
                        if (media.getMediaGuid().equals(mediaGuid)) {
                            position = i;
                            break;
                        }
                    }
                }

                setupPager(data);
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Media>> listLoader) {

        }

    };

    private void restoreState(Bundle savedInstanceState) {
        // On a fresh start nothing is restored and the intent values stand.
        if (savedInstanceState == null)
            return;
        position = savedInstanceState.getInt("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION");
        // Clearing the GUID keeps the loader callback from moving the pager back to the intent's
        // item after the activity is recreated.
        mediaGuid = null;
    }

    private void verifyPurchase() {
        // Sets up the toolbar: the navigation icon depends on floatingWindow, and tapping it
        // finishes the activity.
        toolbar = initToolbar();
        toolbar.setNavigationIcon(floatingWindow ? R.drawable.ic_action_clear :
                R.drawable.ic_action_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The title work is posted to run later on the UI thread. The toolbar's own title is
        // blanked so that only the custom title view shows text.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle("");
                titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
                titleView.setTextColor(ContextCompat.getColor(activity, R.color.text_light));
                String title = PreferenceUtils.getStringPreference(activity, "pref_title", "");
                // A missing or empty title preference falls back to the app name.
                if (TextUtils.isEmpty(title)) {
                    title = activity.getString(R.string.app_name);
                }
                titleView.setText(title);
            }
        });
    }

    /**
     * FragmentStatePagerAdapter keeps fragments only for pages near the current one and saves the
     * state of the others.
     */
    private class MediaPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Media> mediaList;

        MediaPagerAdapter(FragmentManager fragmentManager, List<Media> medias) {
            super(fragmentManager);
            this.mediaList = medias;
        }

        @Override
        public int getCount() {
            return mediaList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page type is chosen from the item's media type id, and each page gets its list
            // index, the item's GUID and the MediaActivity screen id as its source.
            Media media = mediaList.get(position);

            // The audio and note pages also receive the LOAD_MEDIA action.
            if (media.getMediaTypeId() == AppConstants.ResourceType.AUDIO.getValue()) {
                return AudioEditFragment.newInstance(position, media.getMediaGuid(),
                        AppConstants.ScreenId.MediaActivity, AppConstants.Action.LOAD_MEDIA);
            }
            else if (media.getMediaTypeId() == AppConstants.ResourceType.PHOTO.getValue()) {
                return PreviewPhotoFragment.newInstance(position, media.getMediaGuid(),
                        AppConstants.ScreenId.MediaActivity);
            }
            else if (media.getMediaTypeId() == AppConstants.ResourceType.SKETCH.getValue()) {
                return SketchViewFragment.newInstance(position, media.getMediaGuid(),
                        AppConstants.ScreenId.MediaActivity);
            }
            else if (media.getMediaTypeId() == AppConstants.ResourceType.TEXT_NOTE.getValue() ||
                    media.getMediaTypeId() == AppConstants.ResourceType.MAP_MARKER.getValue()) {
                // Text notes and map markers share the note page, which also receives the type id.
                return NoteEditFragment.newInstance(position, media.getMediaGuid(),
                        media.getMediaTypeId(), AppConstants.ScreenId.MediaActivity,
                        AppConstants.Action.LOAD_MEDIA);
            }
            else if (media.getMediaTypeId() == AppConstants.ResourceType.VIDEO.getValue()) {
                return VideoEditFragment.newInstance(position, media.getMediaGuid(),
                        AppConstants.ScreenId.MediaActivity);
            }
            else {
                return null;
            }
        }
    }

    private void setupPager(List<Media> medias) {
        MediaPagerAdapter mediaPagerAdapter = new MediaPagerAdapter(getSupportFragmentManager(), medias);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        if (pager != null) {
            pager.setCurrentItem(position);
            pager.setAdapter(mediaPagerAdapter);
            // Up to three pages on each side of the current one stay created.
            pager.setOffscreenPageLimit(3);
            // Setting the item after the adapter is attached moves the pager to the resolved page
            // with a smooth scroll.
            pager.setCurrentItem(position, true);
            pager.setPageTransformer(true, new ZoomOutPageTransformer());
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int
                        positionOffsetPixels) {
                    // position is overwritten on every scroll frame with the index of the page at
                    // the left edge, so onSaveInstanceState saves where the pager was during its
                    // last scroll.
                    PreviewMediaActivity.this.position = position;
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    /**
     * Both picker callbacks are empty, so dates and times picked on this screen are not applied
     * here.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onTimeSet(long startDate, long endDate) {

    }

    @Override
    public void onDateSet(long id) {

    }
}
