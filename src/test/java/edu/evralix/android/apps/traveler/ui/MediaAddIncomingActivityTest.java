/*
 * Drives MediaAddIncomingActivity with ACTION_SEND intents, as another app's share does, and
 * checks what lands in the store that PathFixture holds. The share helper starts the activity,
 * waits for it to finish and requires that it started MediaActivity. onlyMediaOf then reads back
 * the trip's media of one type. The tests cover three cases: a share into the current trip, a
 * share with no current trip where the user picks a trip from a dialog list, and a text share that
 * carries no text.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.LocalSync;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaAddIncomingActivityTest {

    /**
     * Each test assigns this from PathFixture.signedInWithTrip before calling share, which needs
     * it to address the intent.
     */
    private Context app;

    /** What another app hands over with "share": an ACTION_SEND of the type. */
    private MediaAddIncomingActivity share(String type, String extra, Object value) throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType(type).setClass(app, MediaAddIncomingActivity.class);
        // A String value goes in as an extra of that name; any other value is cast to a Uri, so a
        // value of another type throws ClassCastException before the activity is built.
        if (value instanceof String) {
            send.putExtra(extra, (String) value);
        } else {
            send.putExtra(extra, (android.net.Uri) value);
        }
        // setup takes the activity through create, start and resume, but its handling can end
        // later, so the test polls isFinishing before it checks which screen was started.
        MediaAddIncomingActivity activity = Robolectric.buildActivity(MediaAddIncomingActivity.class, send).setup().get();
        TestApp.waitUntil(activity::isFinishing);
        assertEquals(MediaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        return activity;
    }

    /**
     * Walks the user's media links for the trip and returns the full Media of the first link whose
     * type id matches, so with several matches the store's list order decides. No match fails the
     * test with an AssertionError.
     */
    private Media onlyMediaOf(String tripGuid, long type) {
        ContentQueries store = PathFixture.store();
        for (MediaToTripPerson link : store.listTripMedia(PathFixture.USER, tripGuid, false)) {
            if (link.media.getMediaTypeId() == type) {
                return store.getMedia(link.getMediaGuid(), false);
            }
        }
        throw new AssertionError("no media of type " + type);
    }

    @Test
    public void sharedTextAndImageBecomeMediaOfTheCurrentTrip() throws Exception {
        app = PathFixture.signedInWithTrip();
        share("text/plain", Intent.EXTRA_TEXT, "Meet at the pier at six");
        // The shared text must turn up as the description of a TEXT_NOTE media item.
        Media note = onlyMediaOf(PathFixture.TRIP, ResourceType.TEXT_NOTE.getValue());
        assertEquals("Meet at the pier at six", note.getMediaDesc());

        // A 64x48 JPEG written under the app's external files dir becomes the only row of the fake
        // media store, so galleryUri(0) addresses it as id 1.
        File picked = MediaFixture.jpeg(new File(app.getExternalFilesDir(null), "DCIM/shared.jpg"), 0xFF2060C0, null, null);
        MediaFixture.mediaStore(picked);
        share("image/jpeg", Intent.EXTRA_STREAM, MediaFixture.galleryUri(0));
        Media photo = onlyMediaOf(PathFixture.TRIP, ResourceType.PHOTO.getValue());
        // The photo is stored as a copy: its path differs from the gallery file but its length in
        // bytes is equal, and a non-zero palette background shows colours were read from the
        // image.
        assertNotEquals(picked.getPath(), photo.getPath());
        assertEquals(picked.length(), new File(photo.getPath()).length());
        assertNotEquals(0, photo.getPaletteBackground());
    }

    @Test
    public void withoutACurrentTripTheSharedTextGoesToTheTripPickedFromTheList() throws Exception {
        app = PathFixture.signedInWithTrip();
        ContentQueries store = PathFixture.store();
        LocalSync sync = new LocalSync();
        sync.setLocalSyncGuid("sync-1");
        sync.setTripGuid(PathFixture.TRIP);
        sync.setUserGuid(PathFixture.USER);
        sync.setLocalSyncEnabled(true);
        store.insertLocalSync(sync);
        // Emptying both current-trip preferences leaves the activity with no trip to default to,
        // which leads to the trip picker below.
        PreferenceUtils.setStringPreference(app, "pref_trip_guid", "");
        PreferenceUtils.setStringPreference(app, "pref_trip_to_person_guid", "");

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setClass(app, MediaAddIncomingActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "Bring the map");
        MediaAddIncomingActivity activity = Robolectric.buildActivity(MediaAddIncomingActivity.class, send).setup().get();
        // The first MaterialDialog seen can be a progress dialog without a list, so the wait also
        // needs a recycler view whose first row is bound before that row can be clicked.
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView() != null // not the progress dialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().findViewHolderForAdapterPosition(0) != null);
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The first row only has to start with the fixture trip's name, so any text after the name
        // is allowed.
        assertTrue(picker.getItems().get(0).toString().startsWith("Lake trip"));
        picker.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        TestApp.waitUntil(activity::isFinishing);

        // After the pick, the note is the only media in the store and holds the shared text.
        assertEquals("Bring the map", PathFixture.onlyMedia().getMediaDesc());
    }

    @Test
    public void aTextShareWithoutTextLeavesNoSavingDialogUp() throws Exception {
        app = PathFixture.signedInWithTrip();
        // No EXTRA_TEXT is given. The test waits for the dialog showing the saving string, then
        // requires that it is no longer showing.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setClass(app, MediaAddIncomingActivity.class);
        Robolectric.buildActivity(MediaAddIncomingActivity.class, send).setup();
        String saving = app.getString(R.string.dialog_saving);
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && saving.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
