/*
 * Checks that a photo picked in MediaListActivity is copied into the image of whichever screen
 * opened the picker, as the SOURCE extra names it. tripWithAPhoto signs in with PathFixture's
 * trip, stores a PHOTO media row and writes a real JPEG at its path. pickThePhoto opens the list,
 * taps the first non-header row and waits for the activity to finish. The test reuses one intent:
 * first with TRIP_GUID and the trip edit screen as source, then without TRIP_GUID but with
 * TRACK_ID and the path edit screen as source.
 */
package edu.evralix.android.apps.traveler.ui;

import static edu.evralix.android.apps.traveler.TestApp.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.util.AppConstants.FileExtension;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.AppConstants.ScreenId;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.adapters.TripMediaAdapter;

@RunWith(RobolectricTestRunner.class)
public class MediaListActivityTest {

    /**
     * Guid of the fixture photo; FileUtils.getFilePath also builds the photo's file path from it.
     */
    private static final String PHOTO = "a9b2c3d4-photo";

    private Context app;
    private String photoPath;

    /**
     * Sets app and photoPath, which the test reads afterwards.
     */
    private void tripWithAPhoto() throws Exception {
        app = PathFixture.signedInWithTrip();
        photoPath = FileUtils.getFilePath(ResourceType.PHOTO, PHOTO, FileExtension.JPG);
        PathFixture.media(PHOTO, ResourceType.PHOTO, "Pier", photoPath);
        // The JPEG is written at the media row's path so the picker has a real file to copy.
        MediaFixture.jpeg(new File(photoPath), 0xFF2060C0, null, null);
    }

    /** Opens the picker with the edit screen's extras and taps the trip's photo. */
    private static MediaListActivity pickThePhoto(Intent intent) throws Exception {
        MediaListActivity activity = Robolectric.buildActivity(MediaListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.media_list);
        // The list shows header rows as well as media rows, so more than one child must be laid
        // out before a media row can be found.
        TestApp.waitUntil(() -> list.getChildCount() > 1);
        TripMediaAdapter adapter = (TripMediaAdapter) list.getAdapter();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Header rows are recognised by adapter position; only the first media row is clicked,
            // then the loop stops.
            if (!adapter.isHeader(list.getChildAdapterPosition(child))) {
                child.performClick();
                break;
            }
        }
        TestApp.waitUntil(activity::isFinishing);
        return activity;
    }

    /** Picked from the trip's edit screen it becomes the trip image; from a path's, the path image. */
    @Test
    public void theChosenPhotoBecomesTheTripImageAndThePathImage() throws Exception {
        tripWithAPhoto();
        ContentQueries store = PathFixture.store();
        Intent intent = new Intent(app, MediaListActivity.class);
        // Extras are keyed as EXTRA plus a name.
        intent.putExtra(EXTRA + "QUERY_ID", 1);
        intent.putExtra(EXTRA + "TRIP_TO_PERSON_GUID", PathFixture.TTP);
        intent.putExtra(EXTRA + "TRIP_GUID", PathFixture.TRIP);
        intent.putExtra(EXTRA + "SOURCE", ScreenId.TripEditActivity);
        pickThePhoto(intent);

        // The trip image must be a new TRIP_PHOTO item holding a copy: a different path, but the
        // same byte length as the picked file.
        MediaToTripPerson tripImage = store.getTripPhotoForTrip(PathFixture.USER, PathFixture.TRIP);
        assertEquals(ResourceType.TRIP_PHOTO.getValue(), tripImage.media.getMediaTypeId());
        assertNotEquals(photoPath, tripImage.media.getPath());
        assertEquals(new File(photoPath).length(), new File(tripImage.media.getPath()).length());

        Track track = PathFixture.path("track-1", "Ridge walk", 100, 40.5, -105.25);
        // TRIP_GUID is removed so the second pick carries only the track to attach the image to.
        intent.removeExtra(EXTRA + "TRIP_GUID");
        intent.putExtra(EXTRA + "TRACK_ID", track.getId());
        intent.putExtra(EXTRA + "SOURCE", ScreenId.PathEditActivity);
        pickThePhoto(intent);

        // The track is read again from the store after the pick, and its media guid leads to the
        // new PATH_PHOTO item, which must also name the track's guid.
        Media pathImage = store.getMedia(store.findTrackById(track.getId()).getTrackMediaGuid(), false);
        assertEquals(ResourceType.PATH_PHOTO.getValue(), pathImage.getMediaTypeId());
        assertEquals("track-1", pathImage.getTrackGuid());
        assertEquals(new File(photoPath).length(), new File(pathImage.getPath()).length());
    }
}
