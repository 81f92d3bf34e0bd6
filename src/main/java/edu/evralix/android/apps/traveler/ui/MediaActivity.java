/*
 * Shows a swipeable pager of media items, with one edit or view fragment per item chosen by its
 * media type id. On creation it reads the trip guid from preferences, and reads the start
 * position, media guid, source screen and a latitude/longitude box from the intent. It then shows
 * a loading dialog and starts loader 2 with either the nearby-media or the trip-media callbacks.
 * When the list arrives, the index of the requested media guid becomes the start page, the pager
 * is built, and the dialog is closed. Picked times are pushed into the visible edit fragment, and
 * fragment callbacks either open trip or path screens or reload the list.
 */
package edu.evralix.android.apps.traveler.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.fastaccess.datetimepicker.callback.DatePickerCallback;
import com.fastaccess.datetimepicker.callback.TimePickerCallback;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders2;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseMediaFragment;
import edu.evralix.android.apps.traveler.ui.fragment.AudioEditFragment;
import edu.evralix.android.apps.traveler.ui.fragment.NoteEditFragment;
import edu.evralix.android.apps.traveler.ui.fragment.PhotoEditFragment;
import edu.evralix.android.apps.traveler.ui.fragment.SketchViewFragment;
import edu.evralix.android.apps.traveler.ui.fragment.VideoEditFragment;
import edu.evralix.android.apps.traveler.ui.phone.PathActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.ui.view.ZoomOutPageTransformer;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

import java.util.Calendar;
import java.util.List;

/**
 * Acts as the date/time picker callback and as the listener that the media fragments report
 * selection and updates to.
 */
public class MediaActivity extends BaseActivity implements DatePickerCallback, TimePickerCallback, BaseMediaFragment.MediaListener {

    private Toolbar toolbar;
    /**
     * Screen that opened this activity, read from the SOURCE extra; null when the extra is
     * missing, which selects the trip-media loader and makes the navigation button simply finish.
     */
    private AppConstants.ScreenId mediaSource;
    private TextView titleView;
    private String tripGuid;
    /**
     * Last time picked in onTimeSet, exposed to fragments through getDateTaken; 0 until a time is
     * picked.
     */
    private long selectedTime;
    /**
     * Created by each initLoader call and closed when a load finishes or the activity is
     * destroyed.
     */
    private MaterialDialog loadingDialog;
    private String mediaGuid;
    /**
     * Index of the page to show. It starts from the intent extra, is overridden by the saved
     * instance state, and is overridden again by the index of mediaGuid in the loaded list when
     * that guid is found.
     */
    private int mediaPosition = 0;
    /**
     * Bounding box from the intent, used only by the nearby-media loader; getDouble yields 0.0 for
     * any missing extra.
     */
    private double latitudeTop, latitudeBottom, longitudeTop, longitudeBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The floating-window decision and dialog sizing are made before super.onCreate runs.
        floatingWindow = isFloatingWindow();
        if (floatingWindow) {
            setDialogSize(R.dimen.floating_window_width);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_pager_toolbar);
        setupToolbar();
        // Must run before initLoader, because it sets tripGuid and mediaSource, which pick the
        // callbacks and feed the loader queries.
        verifyPurchase();
        // Runs after verifyPurchase, so a position saved across recreation wins over the position
        // passed in the intent.
        restorePosition(savedInstanceState);
        initLoader();
    }

    @Override
    protected void returnToTripList() {
        // Unlike the navigation button, this always opens the phone trip screen, even on tablets.
        startActivity(TravelerIntents.createActivityIntent(activity, TripActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Same key as the intent extra, so restorePosition and verifyPurchase read the position
        // under one name.
        outState.putInt("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", mediaPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * Despite its name, this only copies preference and intent values into fields; with no extras,
     * position stays 0, mediaGuid and mediaSource stay null, and the box stays at 0.0.
     */
    private void verifyPurchase() {
        tripGuid = PreferenceUtils.getStringPreference(activity, "pref_trip_guid", "");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mediaPosition = extras.getInt("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", 0);
            mediaGuid = extras.getString("edu.evralix.android.apps.traveler.extra.MEDIA_GUID");
            mediaSource = (AppConstants.ScreenId) extras.getSerializable("edu.evralix.android.apps.traveler.extra.SOURCE");
            latitudeBottom = extras.getDouble("edu.evralix.android.apps.traveler.extra.LATITUDE_BOTTOM");
            latitudeTop = extras.getDouble("edu.evralix.android.apps.traveler.extra.LATITUDE_TOP");
            longitudeBottom = extras.getDouble("edu.evralix.android.apps.traveler.extra.LONGITUDE_BOTTOM");
            longitudeTop = extras.getDouble("edu.evralix.android.apps.traveler.extra.LONGITUDE_TOP");
        }
    }

    private void initLoader() {
        // A new dialog is shown on every call, including reloads from onMediaUpdated.
        loadingDialog = DialogHelper.showConfirmDialog(this, -1,
                R.string.dialog_loading, true);
        loadingDialog.show();
        // Both branches use loader id 2, so a later call reuses the loader already registered
        // under that id, along with any data it holds, rather than creating a fresh one.
        if (mediaSource == AppConstants.ScreenId.MediaActivity) {
            getSupportLoaderManager().initLoader(2, null, nearbyMediaCallbacks);
        } else {
            getSupportLoaderManager().initLoader(2, null, tripMediaCallbacks);
        }
    }

    private void restorePosition(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads without a default, so a bundle lacking the key gives 0.
            mediaPosition = savedInstanceState.getInt("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION");
        }
    }

    private void setupToolbar() {
        toolbar = initToolbar();
        toolbar.setNavigationIcon(floatingWindow ?
                R.drawable.ic_action_close : R.drawable.ic_action_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened from MediaAddIncomingActivity: go to the trip screen instead of finishing
                if (mediaSource == null
                        || !mediaSource.equals(AppConstants.ScreenId.MediaAddIncomingActivity)) {
                    finish();
                } else {
                    if (device.getIs10InchTablet()) {
                        activity.startActivity(TravelerIntents.createActivityIntent(activity,
                                TripMultiPaneActivity.class));
                    } else {
                        activity.startActivity(TravelerIntents.createActivityIntent(activity,
                                TripActivity.class));
                    }
                }
            }
        });

        // Deferred with post so the title is set after the toolbar's pending work. The empty
        // native title leaves only the custom title view visible, and it shows pref_title or, when
        // that preference is empty, the app name.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle("");
                titleView = toolbar.findViewById(R.id.toolbar_title);
                titleView.setTextColor(ContextCompat.getColor(activity, R.color.text_light));
                titleView.setText(TextUtils.isEmpty(PreferenceUtils.getStringPreference(
                        activity, "pref_title", "")) ?
                        activity.getString(R.string.app_name):
                        PreferenceUtils.getStringPreference(activity, "pref_title", ""));
            }
        });
    }

    private void setupPager(List<MediaToTripPerson> mediaList) {
        MediaPagerAdapter adapter = new MediaPagerAdapter(getSupportFragmentManager(), mediaList);
        ViewPager pager = findViewById(R.id.pager);
        if (pager != null) {
            // The position is set both before and after the adapter is attached; the second call
            // animates to the page once there are pages to show.
            pager.setCurrentItem(mediaPosition);
            pager.setAdapter(adapter);
            // Keeps three pages alive on each side of the current one; at page 5, pages 2 to 8
            // stay created.
            pager.setOffscreenPageLimit(3);
            pager.setCurrentItem(mediaPosition, true);
            pager.setPageTransformer(true, new ZoomOutPageTransformer());
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Tracks the page while scrolling, so the value saved in onSaveInstanceState
                    // follows the user's swipes.
                    mediaPosition = position;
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

    public Toolbar getToolbar() {
        return toolbar;
    }

    public long getDateTaken() {
        return selectedTime;
    }

    @Override
    public void onMediaSelected(AppConstants.ScreenId source, long trackId) {
        // The tablet check comes first, so on 10-inch tablets the multi-pane trip screen opens
        // whatever the source; only on phones does a PathActivity source open the path screen with
        // the track id.
        if (device.getIs10InchTablet()) {
            activity.startActivity(TravelerIntents.createActivityIntent(activity,
                    TripMultiPaneActivity.class));
        } else if (source.equals(AppConstants.ScreenId.PathActivity)) {
            Intent intent = TravelerIntents.createActivityIntent(activity,
                    PathActivity.class);
            intent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", trackId);
            activity.startActivity(intent);
        } else {
            activity.startActivity(TravelerIntents.createActivityIntent(activity,
                    TripActivity.class));
        }
    }

    @Override
    public void onMediaUpdated(String mediaGuid, long trackGuid, int position) {
        // Keeps the updated item's guid and position so the reload below reopens the pager on it.
        this.mediaPosition = position;
        this.mediaGuid = mediaGuid;
        initLoader();
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onTimeSet(long timeInMillis, long other) {
        // A positive second value is taken as the time directly. Otherwise timeInMillis passes
        // through a Calendar and comes back as the same instant, so for example other 0 and
        // timeInMillis 1000 give selectedTime 1000.
        if (other > 0) {
            selectedTime = other;
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMillis);
            selectedTime = calendar.getTimeInMillis();
        }
        try {
            FragmentManager manager = getSupportFragmentManager();
            List<Fragment> fragments = manager.getFragments();
            // Every visible audio, photo, video or note edit fragment gets the new time; other
            // fragments, such as the sketch view, are skipped.
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible() && fragment instanceof AudioEditFragment) {
                    ((AudioEditFragment) fragment).updateDateTaken(selectedTime);
                } else if (fragment != null && fragment.isVisible() && fragment instanceof PhotoEditFragment) {
                    ((PhotoEditFragment) fragment).updateDateTaken(selectedTime);
                } else if (fragment != null && fragment.isVisible() && fragment instanceof VideoEditFragment) {
                    ((VideoEditFragment) fragment).updateDateTaken(selectedTime);
                } else if (fragment != null && fragment.isVisible() && fragment instanceof NoteEditFragment) {
                    ((NoteEditFragment) fragment).updateDateTaken(selectedTime);
                }
            }
        } catch (Exception e) {
            // Any failure while updating fragments is printed and swallowed, so selectedTime keeps
            // the new value even if no fragment was updated.
            e.printStackTrace();
        }
    }

    @Override
    public void onDateSet(long milli) {
    }

    /**
     * Loads the media of the current trip
     */
    private LoaderManager.LoaderCallbacks<List<MediaToTripPerson>> tripMediaCallbacks
             = new LoaderManager.LoaderCallbacks< List<MediaToTripPerson>>() {
        @Override
        public Loader< List<MediaToTripPerson>> onCreateLoader(int i, Bundle bundle) {
            Logger.log("***> media activity", "media");
            // Queries the current trip's media for the logged-in user, using the trip guid read
            // from preferences.
            return new MediaLoaders2.MediaQueryLoader(activity, contentStore, tripGuid,
                    login.getUserGuid(), true);
        }

        @Override
        public void onLoadFinished(Loader< List<MediaToTripPerson>> loader,
                                       List<MediaToTripPerson> list) {
            // An empty or null list builds no pager, but the dialog is still closed below. When
            // the guid is in the list, its index becomes the page; for example, with guids [a, b,
            // c] and mediaGuid b, the page is 1. If the guid is not found, the earlier position is
            // kept.
            if (list != null && !list.isEmpty()) {
                if (!TextUtils.isEmpty(mediaGuid)) {
                    for (int i = 0; i < list.size(); i++){
                        if (list.get(i).getMediaGuid().equals(mediaGuid)) {
                            mediaPosition = i;
                            break;
                        }
                    }
                }
                setupPager(list);
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }

        @Override
        public void onLoaderReset(Loader< List<MediaToTripPerson>> loader) {

        }
    };

    /**
     * List of nearby media
     */
    private LoaderManager.LoaderCallbacks<List<MediaToTripPerson>> nearbyMediaCallbacks
             = new LoaderManager.LoaderCallbacks< List<MediaToTripPerson>>() {
        @Override
        public Loader< List<MediaToTripPerson>> onCreateLoader(int i, Bundle bundle) {
            Logger.log("***> media activity", "nearby media");
            // Queries media inside the intent's latitude/longitude box, also passing the trip guid
            // and the current media guid.
            return new MediaLoaders2.MediaQueryLoader(activity, contentStore, login.getUserGuid(),
                    tripGuid, latitudeBottom, latitudeTop, longitudeBottom, longitudeTop, mediaGuid);
        }

        @Override
        public void onLoadFinished(Loader< List<MediaToTripPerson>> loader,
                                       List<MediaToTripPerson> list) {
            // Same page lookup as the trip callbacks: the first item whose guid equals mediaGuid
            // sets the page, and an empty list leaves the pager unset.
            if (list != null && !list.isEmpty()) {
                if (!TextUtils.isEmpty(mediaGuid)) {
                    for (int i = 0; i < list.size(); i++){
                        if (list.get(i).getMediaGuid().equals(mediaGuid)) {
                            mediaPosition = i;
                            break;
                        }
                    }
                }
                setupPager(list);
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }

        @Override
        public void onLoaderReset(Loader< List<MediaToTripPerson>> loader) {

        }
    };

    /**
     * Being a state adapter, it can destroy pages outside the offscreen limit and rebuild them
     * later through getItem, keeping only their saved state.
     */
    private class MediaPagerAdapter extends FragmentStatePagerAdapter {
        private final List<MediaToTripPerson> mediaList;

        MediaPagerAdapter(FragmentManager fm, List<MediaToTripPerson> mediaList) {
            super(fm);
            this.mediaList = mediaList;
        }

        @Override
        public int getCount() {
            // Holds the loaded list itself, so the page count follows that list's size.
            return mediaList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // AUDIO and a photo's AUDIO_NOTE share the audio page. PHOTO and TEMP_TOUR_MARKER share
            // the photo page. TEXT_NOTE and MAP_MARKER share the note page, which gets the type id
            // to tell them apart.
            if (mediaList.get(position).media.getMediaTypeId() ==
                    AppConstants.ResourceType.AUDIO.getValue() ||
                    mediaList.get(position).media.getMediaTypeId() ==
                            AppConstants.ResourceType.AUDIO_NOTE.getValue()) {
                // Every page is told it was opened from MediaActivity, whatever screen launched
                // this activity; audio and note pages also get the LOAD_MEDIA action.
                return AudioEditFragment.newInstance(position, mediaList.get(position).getMediaGuid(),
                        AppConstants.ScreenId.MediaActivity, AppConstants.Action.LOAD_MEDIA);
            } else if (mediaList.get(position).media.getMediaTypeId() ==
                    AppConstants.ResourceType.PHOTO.getValue() ||
                    mediaList.get(position).media.getMediaTypeId() ==
                            AppConstants.ResourceType.TEMP_TOUR_MARKER.getValue()) {
                // Photos and temporary tour markers both open in the photo page, with no action
                // passed.
                return PhotoEditFragment.newInstance(position, mediaList.get(position).getMediaGuid(),
                        AppConstants.ScreenId.MediaActivity);
            } else if (mediaList.get(position).media.getMediaTypeId() ==
                    AppConstants.ResourceType.SKETCH.getValue()) {
                // Sketches get a view-only page, which onTimeSet does not update.
                return SketchViewFragment.newInstance(position, mediaList.get(position).getMediaGuid(),
                            AppConstants.ScreenId.MediaActivity);
            } else if (mediaList.get(position).media.getMediaTypeId() ==
                    AppConstants.ResourceType.TEXT_NOTE.getValue() ||
                        mediaList.get(position).media.getMediaTypeId() ==
                                AppConstants.ResourceType.MAP_MARKER.getValue()) {
                // Text notes and map markers share this page, so the type id is passed along to
                // tell them apart.
                return NoteEditFragment.newInstance(position, mediaList.get(position).getMediaGuid(),
                        mediaList.get(position).media.getMediaTypeId(),
                            AppConstants.ScreenId.MediaActivity, AppConstants.Action.LOAD_MEDIA);
            } else if (mediaList.get(position).media.getMediaTypeId() ==
                    AppConstants.ResourceType.VIDEO.getValue()) {
                    // Videos get their own edit page, which receives picked times through
                    // onTimeSet.
                    return VideoEditFragment.newInstance(position, mediaList.get(position).getMediaGuid(),
                            AppConstants.ScreenId.MediaActivity);
            }
            return null;
        }
    }

}
