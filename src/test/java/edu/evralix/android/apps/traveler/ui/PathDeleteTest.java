/*
 * Tests the path card menu on the trip screen by opening the real TripActivity, finding the first
 * card's menu button by its tag and calling the popup's listener with a menu item id. Play is
 * checked through the intent recorded on the application. Delete is checked in the store after the
 * confirmation dialog and a wait for the background delete.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.ui.phone.PathActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;

/** J14: a path card's menu on the trip screen plays a path and deletes one. */
@RunWith(RobolectricTestRunner.class)
public class PathDeleteTest {

    @Test
    public void playOpensThePathAndDeleteMarksItDeletedAndUnlinksItsMedia() throws Exception {
        Application app = PathFixture.signedInWithTrip();
        ContentQueries store = PathFixture.store();
        Track track = PathFixture.path("track-delete", "Harbour", 1800, 43.70, 7.26, 43.71, 7.27);
        // A photo linked to the path, placed between its two points, gives the delete a media link
        // to clear.
        PathFixture.media("media-boat", AppConstants.ResourceType.PHOTO, track, 43.705, 7.265, PathFixture.USER, PathFixture.TTP, "Heron", null);

        TripActivity trip = tripScreen();

        cardMenu(trip, R.id.menu_play_path);
        // The started activity is read from the application's shadow, not the activity's.
        Intent played = shadowOf(app).getNextStartedActivity();
        assertEquals(PathActivity.class.getName(), played.getComponent().getClassName());
        // The id travels as a long extra; with a default of 0, a missing extra fails the
        // comparison.
        assertEquals(track.getId(), played.getLongExtra(TestApp.EXTRA + "TRACK_ID", 0));

        delete(trip, track);
        // Delete marks the row instead of removing it, so findTrackById still returns the track.
        assertTrue(store.findTrackById(track.getId()).getDeleted());
        Media media = store.getMedia("media-boat", false);
        // The linked photo stays but loses its path: an empty guid, an empty name, and it is
        // flagged for upload.
        assertEquals("", media.getTrackGuid());
        assertTrue(android.text.TextUtils.isEmpty(media.getTrackName()));
        assertTrue(media.getUploadToSQL());
    }

    @Test
    public void deletesWithFitOnButNoGoogleAccount() throws Exception {
        Application app = PathFixture.signedInWithTrip();
        // Fit is switched on while the Google account setting is set empty, and the delete must
        // still complete.
        SettingsPrefs.setBooleanSetting(app, R.string.settings_fit_enabled_key, true);
        SettingsPrefs.setStringSetting(app, R.string.google_account_key, "");
        Track track = PathFixture.path("track-nofit", "Dunes", 900, 43.70, 7.26, 43.71, 7.27);

        delete(tripScreen(), track);
        assertTrue(PathFixture.store().findTrackById(track.getId()).getDeleted());
    }

    /** The screen of PathFixture's trip, opened from the trip list. */
    public static TripActivity tripScreen() {
        // setup() takes the activity through create, start and resume, so the path list can begin
        // loading.
        return Robolectric.buildActivity(TripActivity.class, PathFixture.openTrip("Lake trip")).setup().get();
    }

    private static void delete(TripActivity trip, Track track) throws InterruptedException {
        cardMenu(trip, R.id.menu_delete_path);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestApp.waitUntil(() -> PathFixture.store().findTrackById(track.getId()).getDeleted()); // on a thread of its own
        // waitUntil returns as soon as the flag is set. The sleep and idle give the rest of the
        // delete, and anything it posts to the main thread, time to run before callers check the
        // store.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the first path card's menu, once the cards have loaded, and picks the item. */
    public static void cardMenu(TripActivity trip, int itemId) {
        // Searches the first card depth-first for the view tagged with a menu position. A card
        // without one gives null, and the click then throws.
        View button = findTagged(TestApp.laidOut(trip, R.id.path_list, 1).getChildAt(0));
        button.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not clicked on screen; its listener is called directly with the menu's item
        // for the id.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        // Idling runs whatever the chosen item posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private static View findTagged(View view) {
        // Checks the view itself first, then each child in order. It returns the first tagged view
        // found, or null when there is none.
        if (view.getTag(R.id.path_list_menu_position) != null) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findTagged(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
