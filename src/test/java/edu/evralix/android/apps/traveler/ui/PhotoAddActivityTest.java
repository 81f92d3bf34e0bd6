/*
 * Drives the add-photo screen under Robolectric from its two entry points, the quick camera and
 * the source dialog's gallery pick, and checks what lands in the store and on screen. Each test
 * first calls signedInWithTheCameraGranted, which fills app, then opens the screen through open
 * and hands back a camera or chooser result with receiveResult. Most tests then wait for the edit
 * dialog before they read PathFixture's store. takePhoto bundles the camera path: it writes a JPEG
 * to the file behind the screen's output Uri before the result arrives, because the screen reads
 * that file once it gets RESULT_OK. The tests share only app and the fixtures' global state.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Exif;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.util.AppConstants.Action;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.AppConstants.ScreenId;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoAddActivityTest {

    /**
     * Application from PathFixture, null until signedInWithTheCameraGranted runs; tests use it for
     * the external files folder, the location service and permission grants.
     */
    private Context app;

    /** Signed in with a current trip, the camera and storage granted. */
    private void signedInWithTheCameraGranted() {
        app = PathFixture.signedInWithTrip();
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.CAMERA); // location and storage: PathFixture
    }

    /** The add-photo screen as the trip screen opens it. */
    private PhotoAddActivity open(Action action) {
        // The lambda gets the trip context from MediaFixture.start and builds the intent as the
        // trip screen would; a null action leaves the screen to offer its photo source dialog,
        // which the gallery tests rely on.
        return MediaFixture.start(PhotoAddActivity.class, trip -> TravelerIntents.startAddPhotoActivity(trip, ScreenId.TripActivity, action));
    }

    /** Quick camera: the camera writes its photo (with the EXIF position, if any) to the file behind the Uri it was handed. */
    private PhotoAddActivity takePhoto(String exifLat, String exifLng) throws Exception {
        // Set up before open, because the quick-camera action starts the capture intent as soon as
        // the screen opens, as the check two lines down shows.
        MediaFixture.camera(MediaStore.ACTION_IMAGE_CAPTURE);
        PhotoAddActivity activity = open(Action.MEDIA_QUICK_CAMERA);
        // getNextStartedActivityForResult takes the earliest intent started for a result, so the
        // capture intent must be the first thing the screen launched.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The screen picks the output file itself and passes its Uri in EXTRA_OUTPUT, so the fake
        // camera has to write there.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo must exist before the result is delivered, because the screen reads the file
        // on RESULT_OK; the EXIF strings are degree, minute and second rationals, or null for no
        // position.
        MediaFixture.jpeg(MediaFixture.fileOf(output), 0xFF2060C0, exifLat, exifLng);
        // A camera given EXTRA_OUTPUT returns no data Intent, so this null matches a real camera
        // and the screen has to rely on the Uri it handed out.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // The edit dialog shows only after the photo has been processed, so waiting for it is what
        // lets callers read the media row right after takePhoto returns.
        TestApp.waitUntil(() -> MediaFixture.dialogWith(R.id.edit_media_title) != null);
        return activity;
    }

    @Test
    public void cameraPhotoBecomesMediaWithExifAndTheEditDialogSavesIt() throws Exception {
        signedInWithTheCameraGranted();
        // EXIF rationals 40/1,30/1,0/1 give 40 + 30/60 = 40.5 degrees and 105/1,15/1,0/1 give 105
        // + 15/60 = 105.25; the expected -105.25 below means the longitude is stored as west.
        PhotoAddActivity activity = takePhoto("40/1,30/1,0/1", "105/1,15/1,0/1");

        ContentQueries store = PathFixture.store();
        Media media = PathFixture.onlyMedia();
        assertEquals(ResourceType.PHOTO.getValue(), media.getMediaTypeId());
        assertTrue(new File(media.getPath()).length() > 0);
        assertEquals(40.5, media.getLatitude(), 1e-6);
        assertEquals(-105.25, media.getLongitude(), 1e-6);
        // A non-zero palette background shows that a colour was taken from the image.
        assertNotEquals(0, media.getPaletteBackground());
        // The photo's EXIF is also kept as its own row per trip; the first row's camera make is
        // checked.
        List<Exif> exif = store.getExifForTrip(PathFixture.USER, PathFixture.TRIP);
        assertEquals("TestCam", exif.get(0).getCameraMake());

        MaterialDialog edit = MediaFixture.dialogWith(R.id.edit_media_title);
        ((EditText) edit.getCustomView().findViewById(R.id.edit_media_title)).setText("Pier");
        ((EditText) edit.getCustomView().findViewById(R.id.edit_media_description)).setText("At dusk");
        ((EditText) edit.getCustomView().findViewById(R.id.edit_placename)).setText("Harbor");
        // The positive button saves the three typed fields into the media row.
        edit.getActionButton(DialogAction.POSITIVE).performClick();

        // Read again from the store, since the earlier Media object does not see the save.
        media = store.getMedia(media.getMediaGuid(), false);
        assertEquals("Pier", media.getMediaTitle());
        assertEquals("At dusk", media.getMediaDesc());
        assertEquals("Harbor", media.getPlacename());
        // After saving, the screen sends the user back to the trip screen and finishes itself.
        assertEquals(TripActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void galleryPhotoIsCopiedAndItsAudioNoteIsRecordedOnceTheMicrophoneIsGranted() throws Exception {
        signedInWithTheCameraGranted();
        // The gallery source file, written without an EXIF position; after MediaFixture.mediaStore
        // registers it, the test refers to it through MediaFixture.galleryUri(0).
        File picked = MediaFixture.jpeg(new File(app.getExternalFilesDir(null), "DCIM/picked.jpg"), 0xFF20A040, null, null);
        MediaFixture.mediaStore(picked);

        // With no action the screen opens its source dialog, whose photo_cloud entry starts the
        // gallery pick.
        PhotoAddActivity activity = open(null);
        MaterialDialog source = MediaFixture.dialogWith(R.id.photo_cloud);
        source.getCustomView().findViewById(R.id.photo_cloud).performClick();
        // The pick is wrapped in a chooser, and the GET_CONTENT intent sits in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The answer carries the picked item's content Uri as its data, the way a gallery returns
        // it.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(MediaFixture.galleryUri(0)));

        TestApp.waitUntil(() -> MediaFixture.dialogWith(R.id.edit_media_title) != null);
        ContentQueries store = PathFixture.store();
        Media photo = PathFixture.onlyMedia();
        // A different path with the same byte length shows the photo was copied into a file of the
        // app's own rather than referenced in place.
        assertNotEquals(picked.getPath(), photo.getPath());
        assertEquals(picked.length(), new File(photo.getPath()).length());

        // the audio-note box asks for the microphone (request 180); granted, the note dialog opens
        MaterialDialog edit = MediaFixture.dialogWith(R.id.edit_media_title);
        ((android.widget.CheckBox) edit.getCustomView().findViewById(R.id.checkbox_add_audio_note)).setChecked(true);
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(180, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric does not call onRequestPermissionsResult by itself, so the test grants the
        // permission and then delivers the callback by hand with the same request code.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(180, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});

        // The note dialog counts as ready once it shows with its audio_title view gone.
        TestApp.waitUntil(() -> MediaFixture.dialogWith(R.id.button_record) != null
                && MediaFixture.dialogWith(R.id.button_record).getCustomView().findViewById(R.id.audio_title).getVisibility() == android.view.View.GONE);
        MaterialDialog note = MediaFixture.dialogWith(R.id.button_record);
        // Two clicks on the same record button, the second ending the recording before the
        // positive button saves it.
        note.getCustomView().findViewById(R.id.button_record).performClick();
        note.getCustomView().findViewById(R.id.button_record).performClick();
        note.getActionButton(DialogAction.POSITIVE).performClick();
        // Waits for MediaFixture's save thread, then for the note dialog to close, before the
        // store is read.
        MediaFixture.awaitSaveThread();
        TestApp.waitUntil(() -> !note.isShowing());

        photo = store.getMedia(photo.getMediaGuid(), false);
        // The photo's related-media guid is the link to its audio note.
        Media audio = store.getMedia(photo.getRelatedMediaGuid(), false);
        assertEquals(ResourceType.AUDIO_NOTE.getValue(), audio.getMediaTypeId());
        // Two rows for the trip: the copied photo and its note.
        assertEquals(2, store.listTripMedia(PathFixture.USER, PathFixture.TRIP, false).size());
        assertEquals(TripActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWinterGalleryPhotoIsDatedByTheOffsetOfItsOwnDay() throws Exception {
        // The default zone is process-wide, so it is saved here and restored in finally for the
        // tests that run afterwards.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            signedInWithTheCameraGranted();
            File picked = MediaFixture.jpeg(new File(app.getExternalFilesDir(null), "DCIM/winter.jpg"), 0xFF20A040, null, null);
            ExifInterface exif = new ExifInterface(picked.getPath());
            // EXIF dates carry no zone, so the screen has to read this local time in the default
            // zone, set to Berlin above.
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:01:15 12:00:00");
            exif.saveAttributes();
            MediaFixture.mediaStore(picked);
            PhotoAddActivity activity = open(null);
            MediaFixture.dialogWith(R.id.photo_cloud).getCustomView().findViewById(R.id.photo_cloud).performClick();
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(MediaFixture.galleryUri(0)));

            TestApp.waitUntil(() -> MediaFixture.dialogWith(R.id.edit_media_title) != null);
            // noon in Berlin in January, without daylight saving, is 11:00 UTC
            assertEquals(Instant.parse("2024-01-15T11:00:00Z").toEpochMilli(), PathFixture.onlyMedia().getDateTaken());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aGalleryAnswerWithoutAPhotoLeavesNoBusyDialogBehind() throws Exception {
        signedInWithTheCameraGranted();
        PhotoAddActivity activity = open(null);
        MediaFixture.dialogWith(R.id.photo_cloud).getCustomView().findViewById(R.id.photo_cloud).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;

        // A RESULT_OK with null data leaves no Uri to copy, yet the busy dialog opened for the
        // pick must still be dismissed.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void thePhotoTakesTheTitleOfAPhotoEightMetresEastEvenFarNorth() throws Exception {
        signedInWithTheCameraGranted();
        // at 60 degrees north a degree of longitude is half as long as one of latitude
        Media nearby = PathFixture.media("a8b2c3d4-photo", ResourceType.PHOTO, "Harbor gate", null);
        nearby.setLatitude(60.0);
        // At 60 degrees north one degree of longitude spans about 111320 × cos 60° = 55660 metres,
        // so 8 / 55660 ≈ 0.000144 degrees puts the photo eight metres east.
        nearby.setLongitude(10.0 + 8.0 / (111320.0 * 0.5));
        // updateMedia stores the position set on the object after PathFixture.media created the
        // row.
        PathFixture.store().updateMedia(nearby, false);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(60.0);
        here.setLongitude(10.0);
        here.setTime(System.currentTimeMillis());
        // Makes this fix, stamped with the current time, the GPS provider's last known location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // With no EXIF position, the only location on hand for the new photo is this last known
        // fix at 60, 10.
        takePhoto(null, null);

        MaterialDialog edit = MediaFixture.dialogWith(R.id.edit_media_title);
        // The title field comes prefilled with the nearby photo's title.
        assertEquals("Harbor gate", ((EditText) edit.getCustomView().findViewById(R.id.edit_media_title)).getText().toString());
    }
}
