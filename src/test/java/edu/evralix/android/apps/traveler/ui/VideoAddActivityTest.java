package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.AppConstants.ScreenId;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

@RunWith(RobolectricTestRunner.class)
public class VideoAddActivityTest {

    private Context app;

    private static MaterialDialog dialogWith(int viewId) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof MaterialDialog && dialog.isShowing()
                && ((MaterialDialog) dialog).getCustomView() != null
                && ((MaterialDialog) dialog).getCustomView().findViewById(viewId) != null ? (MaterialDialog) dialog : null;
    }

    /** The add-video screen as the trip screen opens it, its source dialog showing. */
    private VideoAddActivity open(Location here) {
        app = PathFixture.signedInWithTrip();
        if (here != null) {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        }
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity trip = Robolectric.buildActivity(Activity.class).setup().get();
        TravelerIntents.startAddVideoActivity(trip, ScreenId.TripActivity, null);
        return Robolectric.buildActivity(VideoAddActivity.class, shadowOf(trip).getNextStartedActivity()).setup().get();
    }

    private Media onlyMedia() {
        ContentQueries store = ContentQueries.ContentStoreProvider.get(app);
        List<MediaToTripPerson> links = store.listTripMedia(PathFixture.USER, PathFixture.TRIP, false);
        assertEquals(1, links.size());
        return store.getMedia(links.get(0).getMediaGuid(), false);
    }

    @Test
    public void capturedVideoBecomesMediaWithDurationThumbnailAndLocation() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.6);
        here.setLongitude(-122.3);
        here.setTime(System.currentTimeMillis());
        VideoAddActivity activity = open(here);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Record";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);

        dialogWith(R.id.video_camera).getCustomView().findViewById(R.id.video_camera).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        assertEquals(90, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        File recorded = MediaFixture.fileOf((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Files.write(recorded.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        MediaFixture.videoMetadata((String) ReflectionHelpers.getField(activity, "videoPath"));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        TestApp.waitUntil(() -> dialogWith(R.id.edit_media_title) != null);
        MaterialDialog edit = dialogWith(R.id.edit_media_title);
        ((EditText) edit.getCustomView().findViewById(R.id.edit_media_title)).setText("Falls");
        edit.getActionButton(DialogAction.POSITIVE).performClick();

        Media media = onlyMedia();
        assertEquals(ResourceType.VIDEO.getValue(), media.getMediaTypeId());
        assertEquals("Falls", media.getMediaTitle());
        assertEquals(recorded.length(), new File(media.getPath()).length());
        assertEquals(12000, media.getDuration());
        assertTrue(new File(media.getThumbnailPath()).length() > 0);
        assertEquals(47.6, media.getLatitude(), 1e-9);
        assertEquals(-122.3, media.getLongitude(), 1e-9);
        assertEquals(TripActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void videoPickedFromThePhoneIsCopiedEvenOffline() throws Exception {
        VideoAddActivity activity = open(null);
        File picked = new File(app.getExternalFilesDir(null), "DCIM/clip.mp4");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 1, 2, 3});
        MediaFixture.mediaStore(picked);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        dialogWith(R.id.video_phone).getCustomView().findViewById(R.id.video_phone).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        MediaFixture.videoMetadata((String) ReflectionHelpers.getField(activity, "videoPath"));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(MediaFixture.galleryUri(0)));

        TestApp.waitUntil(() -> dialogWith(R.id.edit_media_title) != null);
        Media media = onlyMedia();
        assertEquals(picked.length(), new File(media.getPath()).length());
        assertEquals(12000, media.getDuration());
    }
}
