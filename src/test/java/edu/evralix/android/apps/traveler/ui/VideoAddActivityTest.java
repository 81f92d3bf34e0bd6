/*
 * Robolectric tests of the add-video screen, opened as the trip screen opens it, for its two
 * sources: camera capture and a video picked from the phone. open signs in with a trip, optionally
 * sets a last known GPS fix, grants the camera, and starts the screen with its source dialog
 * showing. Each test clicks a source, writes a few bytes to the target file, registers video
 * metadata for the path the screen keeps in its videoPath field, and delivers the result. The
 * checks then read the single stored Media: type, title, copied file size, the 12000 ms duration
 * from the metadata, thumbnail and location.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.AppConstants.ScreenId;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

@RunWith(RobolectricTestRunner.class)
public class VideoAddActivityTest {

    private Context app;

    /** The add-video screen as the trip screen opens it, its source dialog showing. */
    private VideoAddActivity open(Location here) {
        app = PathFixture.signedInWithTrip();
        // A null location leaves the location manager untouched.
        if (here != null) {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        }
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA); // location and storage: PathFixture
        return MediaFixture.start(VideoAddActivity.class, trip -> TravelerIntents.startAddVideoActivity(trip, ScreenId.TripActivity, null));
    }

    @Test
    public void capturedVideoBecomesMediaWithDurationThumbnailAndLocation() throws Exception {
        // Latitude and longitude are read back from the stored media within 1e-9.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.6);
        here.setLongitude(-122.3);
        here.setTime(System.currentTimeMillis());
        VideoAddActivity activity = open(here);
        MediaFixture.camera(MediaStore.ACTION_VIDEO_CAPTURE);

        MediaFixture.dialogWith(R.id.video_camera).getCustomView().findViewById(R.id.video_camera).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // The capture intent limits recording to 90 seconds.
        assertEquals(90, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        // The screen names the output file; the test writes eight bytes into the file behind that
        // URI.
        File recorded = MediaFixture.fileOf((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Files.write(recorded.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Metadata is registered for the screen's own videoPath, read by reflection, before the
        // result is delivered.
        MediaFixture.videoMetadata((String) ReflectionHelpers.getField(activity, "videoPath"));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        TestApp.waitUntil(() -> MediaFixture.dialogWith(R.id.edit_media_title) != null);
        MaterialDialog edit = MediaFixture.dialogWith(R.id.edit_media_title);
        ((EditText) edit.getCustomView().findViewById(R.id.edit_media_title)).setText("Falls");
        // Confirming the title dialog saves the media, so the stored row can be read right after.
        edit.getActionButton(DialogAction.POSITIVE).performClick();

        Media media = PathFixture.onlyMedia();
        assertEquals(ResourceType.VIDEO.getValue(), media.getMediaTypeId());
        assertEquals("Falls", media.getMediaTitle());
        // Equal lengths show the stored file holds the recorded bytes.
        assertEquals(recorded.length(), new File(media.getPath()).length());
        assertEquals(12000, media.getDuration());
        assertTrue(new File(media.getThumbnailPath()).length() > 0);
        assertEquals(47.6, media.getLatitude(), 1e-9);
        assertEquals(-122.3, media.getLongitude(), 1e-9);
        // After saving, the screen starts the trip screen.
        assertEquals(TripActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void videoPickedFromThePhoneIsCopiedEvenOffline() throws Exception {
        VideoAddActivity activity = open(null);
        // An eleven-byte file under the app's external files directory, registered with the media
        // store so the chooser result can point at it.
        File picked = new File(app.getExternalFilesDir(null), "DCIM/clip.mp4");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 1, 2, 3});
        MediaFixture.mediaStore(picked);
        // A null active network makes the device look offline while the video is picked.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        MediaFixture.dialogWith(R.id.video_phone).getCustomView().findViewById(R.id.video_phone).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        MediaFixture.videoMetadata((String) ReflectionHelpers.getField(activity, "videoPath"));
        // The chooser answers with the gallery URI at index 0.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(MediaFixture.galleryUri(0)));

        TestApp.waitUntil(() -> MediaFixture.dialogWith(R.id.edit_media_title) != null);
        Media media = PathFixture.onlyMedia();
        // The picked file was copied to the media path even though the device looked offline.
        assertEquals(picked.length(), new File(media.getPath()).length());
        assertEquals(12000, media.getDuration());
    }
}
