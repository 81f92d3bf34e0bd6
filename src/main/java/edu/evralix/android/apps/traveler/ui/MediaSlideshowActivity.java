/*
 * Plays a trip's media as a full-screen pager that advances on its own. onCreate starts a loader
 * that queries media for the signed-in user and for the trip stored under pref_trip_guid. When
 * results arrive, onLoadFinished builds the adapter and sets up the pager, then calls
 * startSlideshow unless pref_show_slideshow is false. startSlideshow and stopSlideshow share the
 * timer, playState and the window flags, and updateMenuItems copies playState onto the play, pause
 * and stop items. The pager field stays null until a non-empty load finishes, and the play and
 * navigation paths check for that.
 */
package edu.evralix.android.apps.traveler.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders2;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.fragment.MediaSlideshowFragment;
import edu.evralix.android.apps.traveler.ui.view.MediaSlideshowPager;
import edu.evralix.android.apps.traveler.ui.view.ZoomOutPageTransformer;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MediaSlideshowActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private MediaSlideshowPager pager;
    private SlideshowPagerAdapter slideshowAdapter;
    /**
     * Page to show once the pager exists. restoreState fills it from the saved state and
     * onLoadFinished applies it, because the pager has no adapter before the load completes.
     */
    private int startPosition = 0;
    /**
     * These three menu item fields stay null until onCreateOptionsMenu runs, which is why
     * updateMenuItems checks each one before use.
     */
    private MenuItem playMenuItem;
    private MenuItem pauseMenuItem;
    private MenuItem stopMenuItem;
    /* 1 = playing, 2 = paused, 3 = stopped */
    private int playState = 1;
    /**
     * The running auto-advance Timer, or null when none runs; stopSlideshow takes null to mean
     * there is nothing to undo.
     */
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_slideshow);

        restoreState(savedInstanceState);
        setupToolbar();
        verifyPurchase();
    }

    @Override
    public void onClick(View view) {
        // In low profile (the slideshow look), a click brings the system bars back and pauses;
        // otherwise it goes back to low profile and restarts the timer. When a Timer was running,
        // stopSlideshow then overwrites playState with 3 and refreshes the items again.
        if ((pager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            playState = 2;
            updateMenuItems(playState);
            stopSlideshow();
        } else {
            pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            startSlideshow();
        }
    }

    /*-------------------------------------------*
     * Menu
     *-------------------------------------------*/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the three toggling items so updateMenuItems can change their
        // visibility later without being handed the Menu.
        activity.getMenuInflater().inflate(R.menu.media_slideshow, menu);
        playMenuItem = menu.findItem(R.id.menu_play);
        pauseMenuItem = menu.findItem(R.id.menu_pause);
        stopMenuItem = menu.findItem(R.id.menu_stop);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Invalidating first means the items are re-synced from playState on the next prepare
        // pass, after whichever case below has changed it.
        activity.invalidateOptionsMenu();

        switch (item.getItemId()) {
            case R.id.menu_next: {
                // Manual navigation ends any running slideshow before moving one page. ViewPager
                // clamps the index, so next on the last page, or previous on the first, leaves the
                // page unchanged.
                stopSlideshow();
                if (pager != null) {
                    int currentItem = pager.getCurrentItem();
                    pager.setCurrentItem(currentItem + 1, true);
                }
                return true;
            }

            case R.id.menu_previous: {
                stopSlideshow();
                if (pager != null) {
                    int currentItem = pager.getCurrentItem();
                    pager.setCurrentItem(currentItem - 1, true);
                }
                return true;
            }

            case R.id.menu_play: {
                startSlideshow();
                return true;
            }

            case R.id.menu_pause: {
                playState = 2;
                updateMenuItems(playState);
                stopSlideshow();
                return true;
            }

            case R.id.menu_stop: {
                stopSlideshow();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on each menu refresh; a state value other than 1, 2 or 3 leaves the items as they
        // were.
        updateMenuItems(playState);
        return true;
    }

    /*-------------------------------------------*
     * State
     *-------------------------------------------*/

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (pager != null) {
            // Uses the same keys that restoreState reads. The page index is saved only when the
            // pager exists; after an empty load, restoreState reads 0 for the missing key.
            outState.putInt("current_item", pager.getCurrentItem());
        }
        outState.putInt("current_state", playState);
        super.onSaveInstanceState(outState);
    }

    /*-------------------------------------------*
     * Helpers
     *-------------------------------------------*/

    public void startSlideshow() {
        // No pager means the load was empty or has not finished yet, so the empty-slideshow text
        // is shown and nothing is scheduled.
        if (pager == null) {
            ViewUtils.setTextOrHide((TextView) findViewById(R.id.empty_slideshow),
                    activity.getString(R.string.empty_media_slideshow));
            return;
        }

        // Full screen and keep-screen-on stay set for as long as the timer runs; stopSlideshow
        // clears both.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        pager.setScrollDurationFactor(4.0);

        // The Handler belongs to the calling thread, here the UI thread. Posting to it moves each
        // page change off the Timer's background thread onto the thread that owns the views.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Advances one page per tick. On the last page ViewPager clamps the index, so the
                // show holds there while the timer keeps firing.
                int currentItem = pager.getCurrentItem();
                pager.setCurrentItem(currentItem + 1, true);
            }
        };

        // Cancelling any earlier Timer first keeps only one schedule alive, so pressing play twice
        // does not double the advance rate.
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        // Fixed-delay schedule: the first tick comes after 5000 ms, and each later one comes 5000
        // ms after the previous one actually ran.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(runnable);
            }
        }, 5000, 5000);

        playState = 1;
        updateMenuItems(playState);
        // Stored as true so the next onLoadFinished starts playing on its own; stopSlideshow
        // stores false.
        PreferenceUtils.setBooleanPreference(activity, "pref_show_slideshow", true);
    }

    /**
     * Undoes everything startSlideshow set: it restores normal scroll speed, clears the
     * window flags and sets the stored preference to false. It does nothing when no Timer is
     * running.
     */
    public void stopSlideshow() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
            // Every stop ends in state 3, including the pause paths that set 2 just before calling
            // here.
            playState = 3;
            updateMenuItems(playState);
            pager.setScrollDurationFactor(1.0);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            PreferenceUtils.setBooleanPreference(activity, "pref_show_slideshow", false);
            activity.invalidateOptionsMenu();
        }
    }

    private void verifyPurchase() {
        // Loader id 2 with loaderCallbacks. initLoader reuses an existing loader with that id, so
        // after a configuration change the last result is delivered again instead of a new query
        // running.
        getSupportLoaderManager().initLoader(2, null, loaderCallbacks);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Only the page index is kept in a field; onLoadFinished applies it once the pager
            // exists.
            startPosition = savedInstanceState.getInt("current_item");
            int state = savedInstanceState.getInt("current_state");
            updateMenuItems(state);
        }
    }

    private void setupToolbar() {
        toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_action_up);
        toolbar.setBackgroundResource(R.drawable.bg_toolbar_gradient);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Up simply closes this activity, returning to whatever launched it.
                finish();
            }
        });

        /* Set title */
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the UI thread through post. The built-in title is blanked so only
                // the custom toolbar_title view shows text, and that text falls back to app_name
                // when pref_title is empty.
                toolbar.setTitle("");
                TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
                toolbarTitle.setTextColor(ContextCompat.getColor(activity, R.color.text_light));
                String title = TextUtils.isEmpty(PreferenceUtils.getStringPreference(activity,
                        "pref_title", ""))
                        ? activity.getString(R.string.app_name)
                        : PreferenceUtils.getStringPreference(activity, "pref_title", "");
                toolbarTitle.setText(title);
            }
        });
    }

    private void setupPager() {
        // Called only from onLoadFinished with a non-empty list, so the adapter already exists
        // when it is attached here.
        pager = (MediaSlideshowPager) findViewById(R.id.pager);
        pager.setAdapter(slideshowAdapter);

        int pageMargin = (int) getResources().getDimension(R.dimen.keyline_2);
        pager.setPageMargin(pageMargin);
        // Keeps two pages on each side of the current one alive, so the next slide is ready before
        // the timer moves to it.
        pager.setOffscreenPageLimit(2);
        pager.setPageTransformer(true, new ZoomOutPageTransformer());

        pager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Keeps the toolbar in step with the system bars: hidden in low profile and shown
                // otherwise, whatever set the flags.
                if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
                    ViewUtils.hideToolbar(toolbar);
                } else {
                    ViewUtils.showToolbar(toolbar);
                }
            }
        });

        // The pager starts in low profile with the toolbar hidden, even when pref_show_slideshow
        // keeps the show from playing.
        pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        ViewUtils.hideToolbar(toolbar);
    }

    private void updateMenuItems(int state) {
        // State 1 shows pause and stop, state 2 shows play and stop, and state 3 shows only play.
        switch (state) {
            case 1: {
                if (playMenuItem != null) {
                    playMenuItem.setVisible(false);
                }
                if (pauseMenuItem != null) {
                    pauseMenuItem.setVisible(true);
                }
                if (stopMenuItem != null) {
                    stopMenuItem.setVisible(true);
                }
                break;
            }

            case 2: {
                if (playMenuItem != null) {
                    playMenuItem.setVisible(true);
                }
                if (pauseMenuItem != null) {
                    pauseMenuItem.setVisible(false);
                }
                if (stopMenuItem != null) {
                    stopMenuItem.setVisible(true);
                }
                break;
            }

            case 3: {
                if (playMenuItem != null) {
                    playMenuItem.setVisible(true);
                }
                if (pauseMenuItem != null) {
                    pauseMenuItem.setVisible(false);
                }
                if (stopMenuItem != null) {
                    stopMenuItem.setVisible(false);
                }
                break;
            }
        }
    }

    /*-------------------------------------------*
     * Loaders
     *-------------------------------------------*/

    private LoaderManager.LoaderCallbacks<List<MediaToTripPerson>> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<MediaToTripPerson>>() {
        @Override
        public Loader<List<MediaToTripPerson>> onCreateLoader(int id, Bundle args) {
            // Queries media for the signed-in user and for the trip GUID saved in preferences; an
            // unset preference passes an empty string.
            return new MediaLoaders2.MediaQueryLoader(activity, contentStore,
                    login.getUserGuid(),
                    PreferenceUtils.getStringPreference(activity, "pref_trip_guid", ""));
        }

        @Override
        public void onLoadFinished(Loader<List<MediaToTripPerson>> loader,
                         List<MediaToTripPerson> data) {
            if (data == null || data.isEmpty()) {
                ViewUtils.setTextOrHide((TextView) findViewById(R.id.empty_slideshow),
                        activity.getString(R.string.empty_media_slideshow));
                // A local lookup leaves the pager field null. startSlideshow tests that field
                // and shows the empty message instead of playing.
                View pager = findViewById(R.id.pager);
                if (pager != null) {
                    pager.setVisibility(View.GONE);
                }
                return;
            }

            // A new adapter is built on every delivery, and it holds the delivered list itself
            // rather than a copy.
            slideshowAdapter = new SlideshowPagerAdapter(getSupportFragmentManager(), data);
            slideshowAdapter.notifyDataSetChanged();
            setupPager();

            // 0 is already the pager's first page, so only a non-zero saved index needs applying.
            if (startPosition != 0) {
                pager.setCurrentItem(startPosition);
            }

            // Defaults to true, so a first run plays automatically; stopSlideshow writes false,
            // which stops later loads from auto-playing.
            if (PreferenceUtils.getBooleanPreference(activity, "pref_show_slideshow", true)) {
                startSlideshow();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<MediaToTripPerson>> loader) { /* Ignore */ }
    };

    /*-------------------------------------------*
     * Adapters
     *-------------------------------------------*/

    private class SlideshowPagerAdapter extends FragmentPagerAdapter {

        private final List<MediaToTripPerson> mediaList;

        SlideshowPagerAdapter(FragmentManager fm, List<MediaToTripPerson> mediaList) {
            super(fm);
            this.mediaList = mediaList;
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return (mediaList == null) ? 0 : mediaList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment for the position is cached in
            // the FragmentManager. A null or empty list yields a fragment built with a null media
            // GUID.
            if (mediaList == null || mediaList.isEmpty()) {
                return MediaSlideshowFragment.newInstance(null);
            } else {
                MediaToTripPerson media = mediaList.get(position);
                return MediaSlideshowFragment.newInstance(media.getMediaGuid());
            }
        }
    }
}
