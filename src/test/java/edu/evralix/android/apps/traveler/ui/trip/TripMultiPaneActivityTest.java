/*
 * Checks the tablet trip screen, which the Config qualifiers xlarge-land select. The first test
 * stores two paths with one photo each and confirms that PathFixture.openTrip resolves to
 * TripMultiPaneActivity under these qualifiers. It then waits until the path list, the media list
 * and the map pane are all filled. The second test starts the screen with a recording marked
 * paused in settings, sends the recording service's broadcast, and checks which recording items
 * the options menu shows.
 */
package edu.evralix.android.apps.traveler.ui.trip;

import static edu.evralix.android.apps.traveler.TestApp.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.ui.fragment.MapPathFragment;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;

/** The trip screen of a 10-inch tablet: path list, media list and map panes side by side. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TripMultiPaneActivityTest {

    @Test
    public void tabletTripScreenShowsPathsMediaAndTheFirstPathOnTheMap() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TripData.ownTrip(app, "user-j6t", "trip-j6t", "ttp-j6t", "Islands");
        Track t1 = PathFixture.path("trip-j6t", "ttp-j6t", "path-t1", "T1", 1000, 40, -105, 40.01, -105.01);
        Track t2 = PathFixture.path("trip-j6t", "ttp-j6t", "path-t2", "T2", 1500, 40, -105, 40.01, -105.01);
        // One photo is attached to each path, so two media tiles are expected.
        PathFixture.media("mt1", ResourceType.PHOTO, t1, 40.005, -105.005, "user-j6t", "ttp-j6t", "mt1", null);
        PathFixture.media("mt2", ResourceType.PHOTO, t2, 40.005, -105.005, "user-j6t", "ttp-j6t", "mt2", null);

        Intent open = PathFixture.openTrip("Islands");
        // Under the xlarge-land qualifiers, the intent from openTrip must name the multi-pane
        // class; this is checked before the screen is built.
        assertEquals(TripMultiPaneActivity.class.getName(), open.getComponent().getClassName());
        TripMultiPaneActivity activity = Robolectric.buildActivity(TripMultiPaneActivity.class, open).setup().get();
        RecyclerView paths = (RecyclerView) activity.findViewById(R.id.path_list);
        RecyclerView media = (RecyclerView) activity.findViewById(R.id.media_list);
        // The three panes load after setup, so the test waits until the path adapter has rows, the
        // media list has tiles and a fragment sits in the map container.
        TestApp.waitUntil(() -> paths.getAdapter().getItemCount() > 0 && TripActivityTest.mediaTiles(media) > 0
                && activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_map) != null);

        assertEquals(2, paths.getAdapter().getItemCount());
        assertEquals(2, TripActivityTest.mediaTiles(media));
        // The map container must hold a MapPathFragment, the pane that shows the first path.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_map)
                instanceof MapPathFragment);
        assertEquals("Islands", TripActivityTest.text(activity, R.id.toolbar_title));
    }

    /** The recording service's broadcast after a pause keeps the menu offering record (resume). */
    @Test
    public void pauseBroadcastKeepsTheRecordingMenuPaused() {
        Context app = RuntimeEnvironment.getApplication();
        TripData.ownTrip(app, "user-j6p", "trip-j6p", "ttp-j6p", "Paused");
        Track track = PathFixture.path("trip-j6p", "ttp-j6p", "path-p1", "P1", 1000, 40, -105, 40.01, -105.01);
        // These settings name this track as the recording one and mark it paused, so the screen
        // starts in the paused recording state.
        SettingsPrefs.setLongSetting(app, R.string.recording_path_id_key, track.getId());
        SettingsPrefs.setBooleanSetting(app, R.string.recording_path_paused_key, true);
        TripMultiPaneActivity activity = Robolectric.buildActivity(TripMultiPaneActivity.class,
                PathFixture.openTrip("Paused")).setup().get();
        // Runs the tasks that setup posted to the main thread before the broadcast is sent.
        ShadowLooper.idleMainLooper();

        // As ControlRecordingJobIntentService sends it after every control action.
        Intent sent = new Intent("edu.evralix.android.apps.traveler.RECORD_PATH_STARTED");
        // The ACTION extra names the pause, and TRACK_ID matches the track stored in the recording
        // setting.
        sent.putExtra(EXTRA + "ACTION", "edu.evralix.android.apps.traveler.PAUSE_CURRENT_TRACK");
        sent.putExtra(EXTRA + "TRACK_ID", track.getId());
        app.sendBroadcast(sent);
        // The broadcast is delivered on the main looper; idling it runs the receiver and the menu
        // update before the menu is read.
        ShadowLooper.idleMainLooper();

        Menu menu = shadowOf(activity).getOptionsMenu();
        // Paused means record is offered again to resume, pause is hidden, and stop stays
        // available.
        assertTrue(menu.findItem(R.id.menu_record_path).isVisible());
        assertFalse(menu.findItem(R.id.menu_pause_path).isVisible());
        assertTrue(menu.findItem(R.id.menu_stop_recording).isVisible());
    }
}
