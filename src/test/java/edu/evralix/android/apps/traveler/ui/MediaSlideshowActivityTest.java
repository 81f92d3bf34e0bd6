/*
 * Checks the play, pause and step controls of MediaSlideshowActivity over a trip's photos. Three
 * PHOTO rows and one AUDIO row are stored. The pager must hold only the three photos, advance by
 * itself while playing, and keep the screen on only while playing. Pausing also stores
 * pref_show_slideshow as false.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.util.AppConstants.FileExtension;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

@RunWith(RobolectricTestRunner.class)
public class MediaSlideshowActivityTest {

    /**
     * The test treats FLAG_KEEP_SCREEN_ON in the window's flags as its sign that the slideshow is
     * playing.
     */
    private static boolean keepsScreenOn(MediaSlideshowActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void playsThenPausesAndStepsThroughTheTripsPhotos() throws Exception {
        Context app = PathFixture.signedInWithTrip();
        // Each photo's guid is also its title, and its file path is derived from the guid.
        for (String guid : new String[]{"a1c2c3d4-one", "a2c2c3d4-two", "a3c2c3d4-three"}) {
            PathFixture.media(guid, ResourceType.PHOTO, guid, FileUtils.getFilePath(ResourceType.PHOTO, guid, FileExtension.JPG));
        }
        // The audio item has no path; it is there to show that non-photo media are left out of the
        // slides.
        PathFixture.media("a4c2c3d4-clip", ResourceType.AUDIO, "not a slide", null);

        // as the trip screen's slideshow item opens it
        MediaSlideshowActivity activity = Robolectric.buildActivity(MediaSlideshowActivity.class,
                TravelerIntents.createActivityIntent(app, MediaSlideshowActivity.class)).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        TestApp.waitUntil(() -> pager.getAdapter() != null);
        // The count is 3, not 4, because the audio item is not a slide.
        assertEquals(3, pager.getAdapter().getCount());
        TestApp.waitUntil(() -> activity.findViewById(R.id.media_title) != null
                && ((TextView) activity.findViewById(R.id.media_title)).getText().length() > 0);

        // it plays at once and moves on every five seconds
        assertTrue(keepsScreenOn(activity));
        // Without any tap, playing has to move on from the first slide; the wait polls until item
        // 1 shows.
        TestApp.waitUntil(() -> pager.getCurrentItem() == 1);

        shadowOf(activity).clickMenuItem(R.id.menu_pause);
        assertFalse(keepsScreenOn(activity));
        assertFalse(PreferenceUtils.getBooleanPreference(app, "pref_show_slideshow", true));

        // Paused on item 1, next gives 2, and the two previous steps below bring the pager back to
        // 0.
        shadowOf(activity).clickMenuItem(R.id.menu_next);
        assertEquals(2, pager.getCurrentItem());
        shadowOf(activity).clickMenuItem(R.id.menu_previous);
        shadowOf(activity).clickMenuItem(R.id.menu_previous);
        assertEquals(0, pager.getCurrentItem());

        // Play and stop must set and clear the keep-screen-on flag in turn.
        shadowOf(activity).clickMenuItem(R.id.menu_play);
        assertTrue(keepsScreenOn(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_stop);
        assertFalse(keepsScreenOn(activity));
    }
}
