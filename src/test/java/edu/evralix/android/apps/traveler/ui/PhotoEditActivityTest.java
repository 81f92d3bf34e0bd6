/*
 * Opens the photo screen for a stored photo through open, which builds the intent the source
 * screen would send, and drives its edit dialog and toolbar menu under Robolectric. The first test
 * saves a new title and date and checks the row and the return to the media screen. The second
 * rotates, shares and deletes through the toolbar menu, with a real JPEG written at the row's path
 * so that rotation has a file to work on. Both wait on visible state, the title text or the menu
 * items, before they act, because the photo loads after the screen opens.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.util.AppConstants.FileExtension;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.AppConstants.ScreenId;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditActivityTest {

    @Test
    public void aPhotoOpenedFromTheSearchTakesTheDatePickedInItsEditDialog() throws Exception {
        PathFixture.signedInWithTrip();
        PathFixture.media("a6b2c3d4-photo", ResourceType.PHOTO, "Pier", null);
        PhotoEditActivity activity = open(ScreenId.SearchResultsActivity, "a6b2c3d4-photo");
        TestApp.waitUntil(() -> ((TextView) activity.findViewById(R.id.media_title)).getText().length() > 0);

        // The edit item opens a MaterialDialog, the latest dialog shown.
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        MaterialDialog edit = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.getCustomView().findViewById(R.id.edit_media_title)).setText("Old pier");
        // Calendar months count from zero, so Calendar.MARCH is 2; year, month, day, hour and
        // minute go to the dialog's pickers.
        MediaFixture.pickDateTaken(edit, 2019, Calendar.MARCH, 9, 8, 15);
        edit.getActionButton(DialogAction.POSITIVE).performClick();

        Media media = PathFixture.store().getMedia("a6b2c3d4-photo", false);
        assertEquals("Old pier", media.getMediaTitle());
        // A default-zone Calendar reads the stored millis back, so the hour checked is local, the
        // way the dialog picked it.
        Calendar taken = Calendar.getInstance();
        taken.setTimeInMillis(media.getDateTaken());
        assertEquals(2019, taken.get(Calendar.YEAR));
        assertEquals(8, taken.get(Calendar.HOUR_OF_DAY));
        // After saving, the screen opens the media screen.
        assertEquals(MediaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePhotoScreensToolbarMenuRotatesSharesAndDeletes() throws Exception {
        PathFixture.signedInWithTrip();
        String path = FileUtils.getFilePath(ResourceType.PHOTO, "a6b2c3d4-menu", FileExtension.JPG);
        PathFixture.media("a6b2c3d4-menu", ResourceType.PHOTO, "Pier", path);
        // Writes the image at the path the row points to, since rotate and share act on that file.
        MediaFixture.jpeg(new File(path), 0xFF2060C0, null, null);
        PhotoEditActivity activity = open(ScreenId.TripActivity, "a6b2c3d4-menu");
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu();
        // The owner's items show once the photo and its link have loaded.
        TestApp.waitUntil(() -> menu.findItem(R.id.menu_rotate) != null && menu.findItem(R.id.menu_rotate).isVisible());

        menu.performIdentifierAction(R.id.menu_rotate, 0);
        // Rotation rewrites the file, so the test polls until the file decodes with a width of 48.
        TestApp.waitUntil(() -> MediaFixture.image(path) != null && MediaFixture.image(path).getWidth() == 48);
        menu.performIdentifierAction(R.id.menu_share, 0);
        // Share goes through a chooser, and the SEND intent is inside its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Delete asks first; the positive button on the next line confirms it, after which the row
        // disappears from the store.
        menu.performIdentifierAction(R.id.menu_delete_media, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestApp.waitUntil(() -> PathFixture.store().getMedia("a6b2c3d4-menu", false) == null);
    }

    /** The photo screen of the trip's photo, as the source screen opens it. */
    static PhotoEditActivity open(ScreenId source, String guid) {
        // The lambda gets the starting context from MediaFixture.start and builds the edit intent
        // with the photo type and PathFixture's trip.
        return MediaFixture.start(PhotoEditActivity.class, from -> TravelerIntents.startEditPhotoActivity(from, source, guid,
                ResourceType.PHOTO.getValue(), PathFixture.TRIP));
    }
}
