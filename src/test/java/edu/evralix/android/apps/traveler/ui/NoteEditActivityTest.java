/*
 * Drives the note edit screen under Robolectric through the same intents the trip screen sends:
 * open() starts it for a new or stored note and waits until its form and the fragment's trip link
 * are ready. Each test then fills views, clicks menu items and checks the store, the note's text
 * file or the next started activity. The first test must run its three phases in order, because
 * editing and deleting both reuse the guid that the first save created. Loading and saving finish
 * off the main thread, so the tests poll with TestApp.waitUntil instead of asserting at once.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.util.AppConstants.Action;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.AppConstants.ScreenId;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

@RunWith(RobolectricTestRunner.class)
public class NoteEditActivityTest {

    /** Opens the note screen as the trip screen does (a new note, or the note of the guid), once its form is filled in. */
    private static NoteEditActivity open(String guid) {
        // The lambda gets the trip screen and calls the TravelerIntents helper from it. A null
        // guid picks the new-note intent; otherwise the edit intent carries the guid, the text
        // note type and the fixture trip.
        NoteEditActivity activity = MediaFixture.start(NoteEditActivity.class, trip -> {
            if (guid == null) TravelerIntents.startNewNoteActivity(trip, ScreenId.TripActivity, Action.NEW_MEDIA);
            else TravelerIntents.startEditNoteActivity(trip, ScreenId.TripActivity, guid, ResourceType.TEXT_NOTE.getValue(), PathFixture.TRIP);
        });
        // A visible container alone is not enough. The poll also waits until the fragment in
        // root_container has a non-null tripToPerson, which it reads by reflection.
        TestApp.waitUntil(() -> activity.findViewById(R.id.note_edit_container).getVisibility() == View.VISIBLE
                && ReflectionHelpers.getField(activity.getSupportFragmentManager()
                .findFragmentById(R.id.root_container), "tripToPerson") != null);
        return activity;
    }

    /**
     * Reads the whole file as UTF-8. A missing file makes Files.readAllBytes throw, so the test
     * fails rather than seeing empty text.
     */
    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesANewNoteWithItsTextFileThenEditsAndDeletesIt() throws Exception {
        PathFixture.signedInWithTrip();
        // A path of the trip is being recorded; the note goes on it, listed as the current path.
        Track walk = PathFixture.path("note-path", "Shore walk", 10, 40.0, -105.0);
        SettingsPrefs.setLongSetting(RuntimeEnvironment.getApplication(), R.string.recording_path_id_key, walk.getId());
        NoteEditActivity activity = open(null);

        ((EditText) activity.findViewById(R.id.edit_note_title)).setText("Trail Notes");
        ((EditText) activity.findViewById(R.id.edit_note_desc)).setText("Bring water");
        Spinner paths = (Spinner) activity.findViewById(R.id.edit_path);
        // Item 1 is the recorded path, with its name wrapped in the content_value_current_path
        // format. Position 0 is not checked.
        assertEquals(activity.getString(R.string.content_value_current_path, "Shore walk"), ((Track) paths.getItemAtPosition(1)).getTrackName());
        paths.setSelection(1);
        // Idling lets the spinner's selection listener run before the save reads the chosen path.
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clickMenuItem(R.id.menu_save_note);
        // The save completes off the main thread; the test takes finishing as the sign that the
        // row and the file are written.
        TestApp.waitUntil(activity::isFinishing);

        ContentQueries store = PathFixture.store();
        Media note = PathFixture.onlyMedia();
        assertEquals(ResourceType.TEXT_NOTE.getValue(), note.getMediaTypeId());
        assertEquals("Trail Notes", note.getMediaTitle());
        assertEquals("Bring water", note.getMediaDesc());
        // The expected name is the title lowercased with the space turned to an underscore, then
        // the first eight guid characters: "Trail Notes" gives trail_notes_ followed by those
        // eight characters and .txt, in the text note directory.
        File file = new File(FileUtils.getDirectory(ResourceType.TEXT_NOTE),
                "trail_notes_" + note.getMediaGuid().substring(0, 8) + ".txt");
        // Besides the description, the file body carries the trip's name, Lake trip.
        assertTrue(text(file).contains("Lake trip"));
        assertTrue(text(file).contains("Bring water"));
        assertEquals("note-path", note.getTrackGuid());
        // The chosen path is written as its own line: the content_path label, a colon, the path
        // name, then a newline.
        assertTrue(text(file).contains(activity.getString(R.string.content_path) + ": Shore walk\n"));
        // Saving a new note opens MediaActivity, as recorded by the activity shadow.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), shown.getComponent().getClassName());

        // the saved note opens for editing; a save rewrites its row and its file
        activity = open(note.getMediaGuid());
        // Reopening by guid must load the stored description into the form before it is changed.
        assertEquals("Bring water", ((EditText) activity.findViewById(R.id.edit_note_desc)).getText().toString());
        ((EditText) activity.findViewById(R.id.edit_note_desc)).setText("Bring more water");
        shadowOf(activity).clickMenuItem(R.id.menu_save_note);
        TestApp.waitUntil(activity::isFinishing);
        // The edit updates the same row: the description changes and the trip still lists one
        // media item, not two.
        assertEquals("Bring more water", store.getMedia(note.getMediaGuid(), false).getMediaDesc());
        assertEquals(1, store.listTripMedia(PathFixture.USER, PathFixture.TRIP, false).size());
        // The title is unchanged, so the file name is the same and the rewritten body is read from
        // the same path.
        assertTrue(text(file).contains("Bring more water"));

        // A fresh instance is opened for the delete, since the previous one has finished.
        NoteEditActivity deleting = open(note.getMediaGuid());
        shadowOf(deleting).clickMenuItem(R.id.menu_delete_media);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestApp.waitUntil(deleting::isFinishing);
        // Confirming the dialog removes the row, so getMedia returns null, and the screen goes
        // back to TripActivity.
        assertNull(store.getMedia(note.getMediaGuid(), false));
        assertEquals(TripActivity.class.getName(), shadowOf(deleting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTimeZoneChosenForAStoredNoteIsSavedOnLeavingTheScreen() throws Exception {
        PathFixture.signedInWithTrip();
        PathFixture.media("a1b2c3d4-note", ResourceType.TEXT_NOTE, "Notes", null);
        NoteEditActivity activity = open("a1b2c3d4-note");

        activity.findViewById(R.id.edit_timezone).performClick();
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        AlertDialog zones = (AlertDialog) ShadowDialog.getLatestDialog();
        int denver = 0;
        while (!zones.getListView().getAdapter().getItem(denver).toString().contains("(America/Denver)")) {
            denver++;
        }
        shadowOf(zones.getListView()).performItemClick(denver);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        MediaFixture.awaitSaveThread();

        assertEquals("America/Denver", PathFixture.store().getMedia("a1b2c3d4-note", false).getDateTakenTimeZone());
    }

    @Test
    public void sharingANoteNotYetSavedShowsTheShareErrorInsteadOfCrashing() throws Exception {
        PathFixture.signedInWithTrip();
        NoteEditActivity activity = open(null);

        shadowOf(activity).clickMenuItem(R.id.menu_share);

        assertEquals(activity.getString(R.string.toast_error_share_travelers), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
