/*
 * Tests MediaActivity's pager over a trip's media: which fragment class each kind of media gets,
 * the photo page's rotate, share and edit menu actions, and deletion with and without the file.
 * tripWithEveryKindOfMedia stores one item of each of five kinds through PathFixture. open starts
 * the activity with the extras the trip screen sends, and page steps through the adapter until it
 * finds and loads the fragment for a guid. Native graphics mode lets the photo file be decoded and
 * rotated as a real bitmap, and each step polls with TestApp.waitUntil because loading is
 * asynchronous.
 */
package edu.evralix.android.apps.traveler.ui;

import static edu.evralix.android.apps.traveler.TestApp.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.ui.fragment.AudioEditFragment;
import edu.evralix.android.apps.traveler.ui.fragment.NoteEditFragment;
import edu.evralix.android.apps.traveler.ui.fragment.PhotoEditFragment;
import edu.evralix.android.apps.traveler.ui.fragment.SketchViewFragment;
import edu.evralix.android.apps.traveler.ui.fragment.VideoEditFragment;
import edu.evralix.android.apps.traveler.util.AppConstants.Action;
import edu.evralix.android.apps.traveler.util.AppConstants.FileExtension;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.AppConstants.ScreenId;
import edu.evralix.android.apps.traveler.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaActivityTest {

    /**
     * Fixed guids for the six items; each one serves both as the media guid and as the name key
     * passed to FileUtils.getFilePath.
     */
    private static final String PHOTO = "a1b2c3d4-photo";
    private static final String VIDEO = "b1b2c3d4-video";
    private static final String AUDIO = "c1b2c3d4-audio";
    private static final String NOTE = "d1b2c3d4-note";
    private static final String SKETCH = "e1b2c3d4-sketch";
    private static final String AUDIO_NOTE = "f1b2c3d4-audionote";

    /** A trip with one media item of each kind; the photo is a real 64 x 48 JPEG. */
    private static void tripWithEveryKindOfMedia() throws Exception {
        PathFixture.signedInWithTrip();
        PathFixture.media(PHOTO, ResourceType.PHOTO, "Pier", FileUtils.getFilePath(ResourceType.PHOTO, PHOTO, FileExtension.JPG));
        // The photo's file is written here, so rotate and share have a real 64 x 48 image to work
        // on.
        MediaFixture.jpeg(new File(FileUtils.getFilePath(ResourceType.PHOTO, PHOTO, FileExtension.JPG)), 0xFF2060C0, null, null);
        PathFixture.media(VIDEO, ResourceType.VIDEO, "Falls", FileUtils.getFilePath(ResourceType.VIDEO, VIDEO, FileExtension.VIDEO));
        PathFixture.media(AUDIO, ResourceType.AUDIO, "Waves", FileUtils.getFilePath(ResourceType.AUDIO, AUDIO, FileExtension.AUDIO));
        // The text note has no file, so its path is null.
        PathFixture.media(NOTE, ResourceType.TEXT_NOTE, "Notes", null);
        PathFixture.media(SKETCH, ResourceType.SKETCH, "Map", FileUtils.getFilePath(ResourceType.SKETCH, SKETCH, FileExtension.JPG));
    }

    /** The pager as the trip screen opens it (TripActivity.onMediaOpened), on the given item. */
    static MediaActivity open(String guid) {
        // The extras match the trip screen's: the LOAD_MEDIA action, the guid to show, position 0
        // and TripActivity as the source.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaActivity.class)
                .putExtra(EXTRA + "ACTION", Action.LOAD_MEDIA).putExtra(EXTRA + "MEDIA_GUID", guid)
                .putExtra(EXTRA + "MEDIA_POSITION", 0).putExtra(EXTRA + "SOURCE", ScreenId.TripActivity);
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
        // The pager has no adapter until the media list loads, so it is polled before open
        // returns.
        TestApp.waitUntil(() -> pager(activity).getAdapter() != null);
        return activity;
    }

    private static ViewPager pager(MediaActivity activity) {
        return activity.findViewById(R.id.pager);
    }

    /** The page showing the given item, made current and loaded. */
    private static Fragment page(MediaActivity activity, String guid) throws Exception {
        ViewPager pager = pager(activity);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each position is made current in turn so the adapter creates its page; the waitUntil
            // with an always-true condition is called for its effect between switches.
            pager.setCurrentItem(i, false);
            TestApp.waitUntil(() -> true);
            // For a current page, instantiateItem returns the fragment the state adapter already
            // holds for position i.
            Fragment fragment = (Fragment) adapter.instantiateItem(pager, i);
            if (guid.equals(fragment.getArguments().getString(EXTRA + "MEDIA_GUID"))) {
                // A page counts as loaded once its view exists and its title view has text.
                TestApp.waitUntil(() -> fragment.getView() != null
                        && ((TextView) fragment.getView().findViewById(R.id.media_title)).getText().length() > 0);
                return fragment;
            }
        }
        // Reached only when no page's MEDIA_GUID argument equals the guid.
        throw new AssertionError("no page for " + guid);
    }

    @Test
    public void eachKindOfMediaGetsItsOwnPage() throws Exception {
        tripWithEveryKindOfMedia();
        // The photo's audio note, as its "Add audio note" saves it, is played on an audio page.
        PathFixture.media(AUDIO_NOTE, ResourceType.AUDIO_NOTE, "Pier note", FileUtils.getFilePath(ResourceType.AUDIO_NOTE, AUDIO_NOTE, FileExtension.AUDIO));
        MediaActivity activity = open(PHOTO);
        ViewPager pager = pager(activity);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        // Six pages: the five kinds from the fixture plus the audio note.
        assertEquals(6, adapter.getCount());
        Map<String, Class<?>> pages = new HashMap<>();
        for (int i = 0; i < 6; i++) {
            // getItem is called directly, so each page's class and arguments are read without
            // paging through the pager.
            Fragment fragment = adapter.getItem(i);
            pages.put(fragment.getArguments().getString(EXTRA + "MEDIA_GUID"), fragment.getClass());
        }
        assertEquals(PhotoEditFragment.class, pages.get(PHOTO));
        assertEquals(VideoEditFragment.class, pages.get(VIDEO));
        assertEquals(AudioEditFragment.class, pages.get(AUDIO));
        // An audio note gets the same page type as an audio clip.
        assertEquals(AudioEditFragment.class, pages.get(AUDIO_NOTE));
        assertEquals(NoteEditFragment.class, pages.get(NOTE));
        assertEquals(SketchViewFragment.class, pages.get(SKETCH));
    }

    @Test
    public void aPhotoPageRotatesSharesAndEditsWithTheDateAndTimeZonePickers() throws Exception {
        tripWithEveryKindOfMedia();
        MediaActivity activity = open(PHOTO);
        page(activity, PHOTO);
        String path = FileUtils.getFilePath(ResourceType.PHOTO, PHOTO, FileExtension.JPG);

        shadowOf(activity).clickMenuItem(R.id.menu_rotate);
        // A quarter turn swaps the sides, so 64 x 48 becomes 48 x 64; the file is polled until its
        // width reads 48.
        TestApp.waitUntil(() -> MediaFixture.image(path) != null && MediaFixture.image(path).getWidth() == 48);
        assertEquals(64, MediaFixture.image(path).getHeight());

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent, and that
        // intent's stream URI must resolve to the photo file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(new File(path), MediaFixture.fileOf((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));

        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        MaterialDialog edit = MediaFixture.dialogWith(R.id.edit_media_title);
        ((EditText) edit.getCustomView().findViewById(R.id.edit_media_title)).setText("Pier at dusk");
        // Picks 1 June 2020 at 14:30, checked below by year, month and hour.
        MediaFixture.pickDateTaken(edit, 2020, Calendar.JUNE, 1, 14, 30);
        edit.getCustomView().findViewById(R.id.edit_timezone).performClick();
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        AlertDialog zones = (AlertDialog) ShadowDialog.getLatestDialog();
        int denver = 0;
        // Walks the zone list to the first entry whose label contains (America/Denver), then
        // clicks that position.
        while (!zones.getListView().getAdapter().getItem(denver).toString().contains("(America/Denver)")) {
            denver++;
        }
        shadowOf(zones.getListView()).performItemClick(denver);
        edit.getActionButton(DialogAction.POSITIVE).performClick();

        // The date is read back in the default Calendar zone, while the picked zone is stored
        // separately as its name.
        Media media = PathFixture.store().getMedia(PHOTO, false);
        assertEquals("Pier at dusk", media.getMediaTitle());
        assertEquals("America/Denver", media.getDateTakenTimeZone());
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(media.getDateTaken());
        assertEquals(2020, picked.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, picked.get(Calendar.MONTH));
        assertEquals(14, picked.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void deletingAPageKeepsOrRemovesItsFileAsTheBoxSays() throws Exception {
        tripWithEveryKindOfMedia();
        ContentQueries store = PathFixture.store();
        MediaActivity activity = open(PHOTO);
        page(activity, PHOTO);
        shadowOf(activity).clickMenuItem(R.id.menu_delete_media);
        MaterialDialog delete = MediaFixture.dialogWith(R.id.confirm_delete_check_box);
        ((CheckBox) delete.getCustomView().findViewById(R.id.confirm_delete_check_box)).setChecked(true);
        delete.getActionButton(DialogAction.POSITIVE).performClick();
        // Deletion finishes off the main thread, so the store is polled until the photo is gone
        // from the live query.
        TestApp.waitUntil(() -> store.getMedia(PHOTO, false) == null);
        assertFalse(new File(FileUtils.getFilePath(ResourceType.PHOTO, PHOTO, FileExtension.JPG)).exists());
        // Deleted for upload: off the trip's live lists, on its upload lists.
        assertEquals(PHOTO, store.getMediaForTrip(PathFixture.USER, PathFixture.TRIP, true).get(0).getMediaGuid());
        assertEquals(1, store.getMediaToTripPersonsForTrip(PathFixture.USER, PathFixture.TRIP, true).size());
        // Five fixture items minus the deleted photo leaves four on the live list.
        assertEquals(4, store.getMediaForTrip(PathFixture.USER, PathFixture.TRIP, false).size());

        activity = open(VIDEO);
        page(activity, VIDEO);
        shadowOf(activity).clickMenuItem(R.id.menu_delete_media);
        delete = MediaFixture.dialogWith(R.id.confirm_delete_check_box);
        ((CheckBox) delete.getCustomView().findViewById(R.id.confirm_delete_check_box)).setChecked(false);
        delete.getActionButton(DialogAction.POSITIVE).performClick();
        TestApp.waitUntil(() -> store.getMedia(VIDEO, false) == null);
        assertTrue(new File(FileUtils.getFilePath(ResourceType.VIDEO, VIDEO, FileExtension.VIDEO)).exists());
        assertNull(store.getMedia(VIDEO, false));
    }
}
