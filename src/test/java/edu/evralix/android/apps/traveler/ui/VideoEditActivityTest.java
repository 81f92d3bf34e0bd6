/*
 * Robolectric tests of the video edit screen opened from search results, outside the media pager,
 * and of a preview trip's video page. Each test signs in with a trip and stores a video row under
 * one guid. The first plays the video inline and then asks for full screen; the second opens the
 * edit dialog, recreates the activity and checks the dialog returns with the video's date; the
 * third opens the preview media screen on a preview-only row.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.util.AppConstants.FileExtension;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.AppConstants.ScreenId;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {

    private static final String VIDEO = "f1b2c3d4-video";

    @Test
    public void aVideoOpenedOutsideThePagerPlaysInPlaceAndFullScreen() throws Exception {
        PathFixture.signedInWithTrip();
        // The path the inline player must be given, built from the video's guid.
        String path = FileUtils.getFilePath(ResourceType.VIDEO, VIDEO, FileExtension.VIDEO);
        PathFixture.media(VIDEO, ResourceType.VIDEO, "Falls", path);
        VideoEditActivity activity = MediaFixture.start(VideoEditActivity.class, search -> TravelerIntents
                .startEditVideoActivity(search, ScreenId.SearchResultsActivity, VIDEO, ResourceType.VIDEO.getValue(), PathFixture.TRIP));
        // The title fills in after the media row is loaded, so it is polled before any check.
        TestApp.waitUntil(() -> ((TextView) activity.findViewById(R.id.media_title)).getText().length() > 0);
        assertEquals("Falls", ((TextView) activity.findViewById(R.id.media_title)).getText().toString());

        activity.findViewById(R.id.play_video).performClick();
        VideoView video = activity.findViewById(R.id.video);
        // The shadow records the path set on the VideoView, which must be the stored file.
        assertEquals(path, shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());

        shadowOf(activity).clickMenuItem(R.id.menu_fullscreen);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/*", player.getType());
    }

    @Test
    public void anEditDialogOpenAtRotationComesBackWithTheVideosDate() throws Exception {
        PathFixture.signedInWithTrip();
        Media media = PathFixture.media(VIDEO, ResourceType.VIDEO, "Falls",
                FileUtils.getFilePath(ResourceType.VIDEO, VIDEO, FileExtension.VIDEO));
        // A plain activity acts as the search screen so the intent that startEditVideoActivity
        // starts can be captured.
        Activity search = Robolectric.buildActivity(Activity.class).setup().get();
        TravelerIntents.startEditVideoActivity(search, ScreenId.SearchResultsActivity, VIDEO, ResourceType.VIDEO.getValue(), PathFixture.TRIP);
        // Built from that captured intent, the edit screen gets the same extras the search screen
        // would send.
        ActivityController<VideoEditActivity> screen = Robolectric.buildActivity(VideoEditActivity.class,
                shadowOf(search).getNextStartedActivity()).setup();
        TestApp.waitUntil(() -> ((TextView) screen.get().findViewById(R.id.media_title)).getText().length() > 0);
        shadowOf(screen.get()).clickMenuItem(R.id.menu_edit);

        // Destroys and rebuilds the activity as a rotation does, while the edit dialog is open.
        screen.recreate();
        TestApp.waitUntil(() -> MediaFixture.dialogWith(R.id.edit_date_taken) != null);
        // The reopened dialog's date field shows the video's date in the app's media date format.
        assertEquals(DateTimeUtils.formatMediaDate(media), ((TextView) MediaFixture.dialogWith(R.id.edit_date_taken)
                .getCustomView().findViewById(R.id.edit_date_taken)).getText().toString());
    }

    @Test
    public void aVideoPageOfAPreviewTripOpensInThePreviewPager() throws Exception {
        Context app = PathFixture.signedInWithTrip();
        Media preview = new Media();
        preview.setMediaGuid(VIDEO);
        preview.setMediaTypeId(ResourceType.VIDEO.getValue());
        preview.setMediaTitle("Falls");
        preview.setTripGuid(PathFixture.TRIP);
        // Stored as preview media, not as a regular media row.
        PathFixture.store().insertPreviewMedia(preview);

        Intent intent = new Intent(app, PreviewMediaActivity.class);
        intent.putExtra(TestApp.EXTRA + "MEDIA_GUID", VIDEO);
        PreviewMediaActivity activity = Robolectric.buildActivity(PreviewMediaActivity.class, intent).setup().get();
        // Waits for the pager's adapter and for a video page's play button before counting pages.
        TestApp.waitUntil(() -> ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null
                && activity.findViewById(R.id.play_video) != null);
        // The pager holds just the one preview video.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
