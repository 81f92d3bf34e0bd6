package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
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
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.ui.phone.PathActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

/** J14: a path card's menu on the trip screen plays a path and deletes one. */
@RunWith(RobolectricTestRunner.class)
public class PathDeleteTest {

    @Test
    public void playOpensThePathAndDeleteMarksItDeletedAndUnlinksItsMedia() throws Exception {
        Application app = PathFixture.signedInWithTrip();
        ContentQueries store = PathFixture.store();
        Track track = PathFixture.path("track-delete", "Harbour", 1800, 43.70, 7.26, 43.71, 7.27);
        PathFixture.media("media-boat", AppConstants.ResourceType.PHOTO, track, 43.705, 7.265, PathFixture.USER, PathFixture.TTP, "Heron", null);

        RecyclerView paths = openTrip(app);

        cardMenu(paths, R.id.menu_play_path);
        Intent played = shadowOf(app).getNextStartedActivity();
        assertEquals(PathActivity.class.getName(), played.getComponent().getClassName());
        assertEquals(track.getId(), played.getLongExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", 0));

        delete(paths, track);
        assertTrue(store.findTrackById(track.getId()).getDeleted());
        Media media = store.getMedia("media-boat", false);
        assertEquals("", media.getTrackGuid());
        assertTrue(android.text.TextUtils.isEmpty(media.getTrackName()));
        assertTrue(media.getUploadToSQL());
    }

    @Test
    public void deletesWithFitOnButNoGoogleAccount() throws Exception {
        Application app = PathFixture.signedInWithTrip();
        SettingsPrefs.setBooleanSetting(app, R.string.settings_fit_enabled_key, true);
        SettingsPrefs.setStringSetting(app, R.string.google_account_key, "");
        Track track = PathFixture.path("track-nofit", "Dunes", 900, 43.70, 7.26, 43.71, 7.27);

        delete(openTrip(app), track);
        assertTrue(PathFixture.store().findTrackById(track.getId()).getDeleted());
    }

    /** Opens the trip screen as the trip list does; its path cards once loaded. */
    private static RecyclerView openTrip(Application app) throws InterruptedException {
        // As the trip list opens a trip.
        PreferenceUtils.setStringPreference(app, "pref_title", "Lake trip");
        Intent open = TravelerIntents.createActivityIntent(app, TripActivity.class)
                .putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", PathFixture.TRIP)
                .putExtra("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID", PathFixture.TTP);
        TripActivity trip = Robolectric.buildActivity(TripActivity.class, open).setup().get();
        RecyclerView paths = null;
        for (int i = 0; i < 50 && (paths == null || paths.getChildCount() == 0); i++) {
            Thread.sleep(50); // the paths load on a loader thread
            ShadowLooper.idleMainLooper();
            paths = (RecyclerView) trip.findViewById(R.id.path_list);
            if (paths != null) {
                paths.measure(1080, 1920);
                paths.layout(0, 0, 1080, 1920);
            }
        }
        return paths;
    }

    private static void delete(RecyclerView paths, Track track) throws InterruptedException {
        ContentQueries store = PathFixture.store();
        cardMenu(paths, R.id.menu_delete_path);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        for (int i = 0; i < 50 && !store.findTrackById(track.getId()).getDeleted(); i++) {
            Thread.sleep(50); // the delete runs on a thread of its own
        }
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the first card's menu and picks the item. */
    private static void cardMenu(RecyclerView paths, int itemId) {
        View button = findTagged(paths.getChildAt(0));
        button.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    private static View findTagged(View view) {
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
