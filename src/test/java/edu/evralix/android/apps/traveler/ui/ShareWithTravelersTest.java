/*
 * Robolectric tests for the photo page's share-with-travelers menu action. photoPage builds a
 * signed-in trip that has a second traveler membership and one photo, opens MediaActivity on that
 * photo, and waits until the PhotoEditFragment has loaded its data. The first test sets a
 * sync-user preference before building the page. It then picks the traveler in the dialog and
 * checks three results: a notification row, a media-to-membership link and a pending sync job. The
 * second test leaves the sync user unset and expects the purchase screen to start with the trip's
 * extras, while the photo stays in the store.
 */
package edu.evralix.android.apps.traveler.ui;

import static edu.evralix.android.apps.traveler.TestApp.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Notification;
import edu.evralix.android.apps.traveler.objects.Person;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.ui.fragment.PhotoEditFragment;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class ShareWithTravelersTest {

    /**
     * Media guid used both to create the fixture photo and to look up its notification, links and
     * row afterwards.
     */
    private static final String PHOTO = "a5b2c3d4-photo";

    /**
     * Set by photoPage; the first test reads it for the JobScheduler, so photoPage must run before
     * that lookup.
     */
    private Context app;

    /** A photo page of a trip the user shares with a second traveler, as a BSU owner. */
    private MediaActivity photoPage() throws Exception {
        app = PathFixture.signedInWithTrip();
        PreferenceUtils.setBooleanPreference(app, "pref_is_bsu_user", true);
        ContentQueries store = PathFixture.store();
        // The guid "friend" is matched later by the membership row and by the notification lookup
        // in the first test.
        Person friend = new Person();
        friend.setUserGuid("friend");
        friend.setDisplayName("Robin Rowe");
        store.insertPerson(friend);
        // The membership guid "friend-ttp" with type TRAVELER is exactly what the link check in
        // the first test searches for.
        TripToPerson membership = new TripToPerson();
        membership.setTripToPersonGuid("friend-ttp");
        membership.setTripGuid(PathFixture.TRIP);
        membership.setUserGuid("friend");
        membership.setTypeId(ResourceType.TRAVELER.getValue());
        store.insertTripToPerson(membership);
        PathFixture.media(PHOTO, ResourceType.PHOTO, "Pier", null);

        // Opening returns before the page's background loading ends, hence the wait below.
        MediaActivity activity = MediaActivityTest.open(PHOTO);
        // the page is ready once it has loaded its trip and the trip's travelers
        TestApp.waitUntil(() -> {
            for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
                // Reads private fields by reflection; every fragment is scanned because the
                // manager may hold others besides the photo page.
                if (page instanceof PhotoEditFragment && ReflectionHelpers.getField(page, "tripMediaList") != null
                        && ReflectionHelpers.getField(page, "trip") != null) {
                    return true;
                }
            }
            return false;
        });
        return activity;
    }

    @Test
    public void withASyncUserThePhotoIsSharedWithTheChosenTravelerWhoIsNotifiedAndASyncIsScheduled() throws Exception {
        // Set on the application before photoPage runs, so sharing takes the sync-user path
        // instead of the purchase path of the second test.
        PreferenceUtils.setStringPreference(org.robolectric.RuntimeEnvironment.getApplication(), "pref_sync_user_guid", "sync-1");
        MediaActivity activity = photoPage();

        shadowOf(activity).clickMenuItem(R.id.menu_share_travelers);
        // The menu click shows a MaterialDialog; the latest shown dialog is taken to be the
        // traveler chooser, and its only traveler is at item 0.
        MaterialDialog travelers = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Robin Rowe", travelers.getItems().get(0).toString().trim());
        // The dialog's RecyclerView binds rows after layout, so row 0 must exist before it can be
        // clicked; the click selects it and the positive button confirms.
        TestApp.waitUntil(() -> travelers.getRecyclerView().findViewHolderForAdapterPosition(0) != null);
        travelers.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        travelers.getActionButton(DialogAction.POSITIVE).performClick();

        ContentQueries store = PathFixture.store();
        // Sharing finishes in the background; the notification is keyed by the photo guid and the
        // traveler's user guid.
        TestApp.waitUntil(() -> store.getNotificationByMedia(PHOTO, "friend") != null);
        Notification notification = store.getNotificationByMedia(PHOTO, "friend");
        assertEquals(ResourceType.SHARED_MEDIA.getValue(), notification.getNotificationTypeId());
        List<MediaToTripPerson> links = store.getMediaToTripPersonsForMedia(PHOTO);
        // OR-accumulating over every link lets other links on the photo exist; one link to
        // "friend-ttp" with type TRAVELER is enough.
        boolean shared = false;
        for (MediaToTripPerson link : links) {
            shared |= link.getTripToPersonGuid().equals("friend-ttp") && link.getTypeId() == ResourceType.TRAVELER.getValue();
        }
        assertTrue(shared);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The pending job's id is the hash code of the sync action string, so this wait looks for
        // the same id the job was scheduled under.
        TestApp.waitUntil(() -> scheduler.getPendingJob("edu.evralix.android.apps.traveler.job.SYNC_DATA_SERVICE".hashCode()) != null);
    }

    @Test
    public void withoutASyncUserOrAPurchaseItOpensTheTripSyncPurchase() throws Exception {
        // No sync-user preference is set here, unlike the first test.
        MediaActivity activity = photoPage();

        shadowOf(activity).clickMenuItem(R.id.menu_share_travelers);

        // The purchase screen starts straight from the menu click, with no traveler dialog in
        // between.
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripSyncPurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(PathFixture.TRIP, purchase.getStringExtra(EXTRA + "TRIP_GUID"));
        assertEquals(1000L, purchase.getLongExtra(EXTRA + "TRIP_DATE", 0));
        // The photo is still stored after the redirect to purchase.
        assertNotNull(PathFixture.store().getMedia(PHOTO, false));
    }
}
