package edu.evralix.android.apps.traveler.ui;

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

import edu.evralix.android.apps.traveler.R;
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

    private static final String PHOTO = "a9b2c3d4-photo";
    private static final String EXTRA = "edu.evralix.android.apps.traveler.extra.";

    private Context app;
    private String photoPath;

    private void tripWithAPhoto() throws Exception {
        app = MediaFixture.signedInWithTrip();
        photoPath = FileUtils.getFilePath(ResourceType.PHOTO, PHOTO, FileExtension.JPG);
        MediaFixture.media(app, PHOTO, ResourceType.PHOTO, photoPath, "Pier");
        MediaFixture.jpeg(new File(photoPath), 0xFF2060C0, null, null);
    }

    /** Opens the picker with the edit screen's extras and taps the trip's photo. */
    private static MediaListActivity pickThePhoto(Intent intent) throws Exception {
        MediaListActivity activity = Robolectric.buildActivity(MediaListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.media_list);
        MediaFixture.waitUntil(() -> list.getChildCount() > 1);
        TripMediaAdapter adapter = (TripMediaAdapter) list.getAdapter();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (!adapter.isHeader(list.getChildAdapterPosition(child))) {
                child.performClick();
                break;
            }
        }
        MediaFixture.waitUntil(activity::isFinishing);
        return activity;
    }

    @Test
    public void theChosenPhotoBecomesTheTripImage() throws Exception {
        tripWithAPhoto();
        Intent intent = new Intent(app, MediaListActivity.class);
        intent.putExtra(EXTRA + "QUERY_ID", 1);
        intent.putExtra(EXTRA + "TRIP_TO_PERSON_GUID", MediaFixture.TTP);
        intent.putExtra(EXTRA + "TRIP_GUID", MediaFixture.TRIP);
        intent.putExtra(EXTRA + "SOURCE", ScreenId.TripEditActivity);
        pickThePhoto(intent);

        MediaToTripPerson tripImage = ContentQueries.ContentStoreProvider.get(app).getTripPhotoForTrip(MediaFixture.USER, MediaFixture.TRIP);
        assertEquals(ResourceType.TRIP_PHOTO.getValue(), tripImage.media.getMediaTypeId());
        assertNotEquals(photoPath, tripImage.media.getPath());
        assertEquals(new File(photoPath).length(), new File(tripImage.media.getPath()).length());
    }

    @Test
    public void theChosenPhotoBecomesThePathImage() throws Exception {
        tripWithAPhoto();
        ContentQueries store = ContentQueries.ContentStoreProvider.get(app);
        Track track = new Track();
        track.setTrackGuid("track-1");
        track.setTrackName("Ridge walk");
        track.setTripGuid(MediaFixture.TRIP);
        track.setTripToPersonGuid(MediaFixture.TTP);
        long trackId = Long.parseLong(store.insertTrack(track).getLastPathSegment());

        Intent intent = new Intent(app, MediaListActivity.class);
        intent.putExtra(EXTRA + "QUERY_ID", 1);
        intent.putExtra(EXTRA + "TRIP_TO_PERSON_GUID", MediaFixture.TTP);
        intent.putExtra(EXTRA + "TRACK_ID", trackId);
        intent.putExtra(EXTRA + "SOURCE", ScreenId.PathEditActivity);
        pickThePhoto(intent);

        track = store.findTrackById(trackId);
        Media pathImage = store.getMedia(track.getTrackMediaGuid(), false);
        assertEquals(ResourceType.PATH_PHOTO.getValue(), pathImage.getMediaTypeId());
        assertEquals("track-1", pathImage.getTrackGuid());
        assertEquals(new File(photoPath).length(), new File(pathImage.getPath()).length());
    }
}
