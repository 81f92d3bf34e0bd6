/*
 * Drives a preview trip from its trip screen through to the media pager, checking that a path's
 * stored points reach the map and that a photo marker opens the read-only media screen. The setup
 * inserts a trip, a track with three points, a photo placed on the track and a trip-level note
 * through the preview insert methods of ContentQueries. The test then moves through three
 * activities in order. It builds TripActivity, clicks the first path row, builds
 * PreviewPathActivity from the intent that click started, then builds PreviewMediaActivity from
 * the intent the marker's info window starts. Each step waits with TestApp.waitUntil, because
 * lists, map drawing and media pages fill in asynchronously.
 */
package edu.evralix.android.apps.traveler.ui.trip;

import static edu.evralix.android.apps.traveler.TestApp.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackPoint;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.ui.PreviewMediaActivity;
import edu.evralix.android.apps.traveler.ui.fragment.PreviewMapPathFragment;
import edu.evralix.android.apps.traveler.ui.phone.PreviewPathActivity;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

@RunWith(RobolectricTestRunner.class)
public class PreviewPathActivityTest {

    @Test
    public void previewPathShowsItsPointsAndItsMediaOpensReadOnly() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Signs in before anything is stored or opened, so the screens run as a logged-in user.
        TestApp.signIn(app, "user-j9");
        // A preview trip as the sync stores it: a path of three points and a photo on it.
        ContentQueries store = PathFixture.store();
        Trip trip = new Trip();
        trip.setTripGuid("preview-j9");
        trip.setTripName("Sample ridge");
        store.insertPreviewTrip(trip);
        Track track = new Track();
        track.setTrackGuid("preview-path-j9");
        track.setTripGuid("preview-j9");
        track.setTrackName("Ridge walk");
        // The bounds use the same integer scale as the points below and enclose all three of them.
        track.setMinLatitude(40000000);
        track.setMaxLatitude(40020000);
        track.setMinLongitude(-105020000);
        track.setMaxLongitude(-105000000);
        store.insertPreviewTrack(track);
        for (int i = 0; i < 3; i++) {
            TrackPoint point = new TrackPoint();
            point.setTrackPointGuid("preview-point-j9-" + i);
            point.setTrackGuid("preview-path-j9");
            // Each point steps 10000 units north and west. For i = 2 that gives 40000000 + 20000 =
            // 40020000 and -105000000 - 20000 = -105020000, which the map assertions further down
            // expect as 40.02 and -105.02.
            point.setLatitude(40000000 + i * 10000);
            point.setLongitude(-105000000 - i * 10000);
            // Distinct, increasing times keep the three points in a fixed order, so index 2 is the
            // last point.
            point.setTime(1000 + i);
            store.insertPreviewTrackPoint(point);
        }
        Media photo = new Media();
        photo.setMediaGuid("preview-photo-j9");
        photo.setTripGuid("preview-j9");
        // The photo carries the track guid, which ties it to this path so it can get a marker on
        // the path's map.
        photo.setTrackGuid("preview-path-j9");
        photo.setMediaTypeId(AppConstants.ResourceType.PHOTO.getValue());
        photo.setMediaTitle("Summit view");
        photo.setPath("https://example.invalid/summit.jpg");
        photo.setLatitude(40.01);
        photo.setLongitude(-105.01);
        photo.setEnteredDate(new GregorianCalendar(2019, Calendar.JUNE, 5, 12, 0).getTimeInMillis());
        store.insertPreviewMedia(photo);
        Media note = new Media();
        note.setMediaGuid("preview-note-j9");
        note.setTripGuid("preview-j9");
        // The note has no track guid and no position, so it cannot get a marker; it is reached
        // only by paging in the media screen.
        note.setMediaTypeId(AppConstants.ResourceType.TEXT_NOTE.getValue());
        note.setMediaTitle("Trail log");
        note.setMediaDesc("Windy at the top");
        store.insertPreviewMedia(note);

        // The preview trip screen, as the trip list opens it; its path list opens the path.
        PreferenceUtils.setStringPreference(app, "pref_trip_guid", "preview-j9");
        // The preferences name the same trip and preview flag as the intent extras below, so the
        // screen sees the preview trip whichever source it reads.
        PreferenceUtils.setStringPreference(app, "pref_title", "Sample ridge");
        PreferenceUtils.setBooleanPreference(app, "pref_is_preview", true);
        TripActivity tripScreen = Robolectric.buildActivity(TripActivity.class,
                TravelerIntents.createActivityIntent(app, TripActivity.class)
                        .putExtra(EXTRA + "IS_PREVIEW", true)
                        .putExtra(EXTRA + "TRIP_GUID", "preview-j9")).setup().get();
        RecyclerView paths = (RecyclerView) tripScreen.findViewById(R.id.path_list);
        // Rows appear only after the path list loads off the main thread, so clicking before this
        // wait would find no child.
        TestApp.waitUntil(() -> paths.getChildCount() > 0);
        paths.getChildAt(0).performClick();
        Intent open = shadowOf(tripScreen).getNextStartedActivity();
        // The started intent is only recorded by Robolectric, not launched, so the next screen is
        // built by hand from it.
        assertEquals(PreviewPathActivity.class.getName(), open.getComponent().getClassName());

        PreviewPathActivity pathScreen = Robolectric.buildActivity(PreviewPathActivity.class, open).setup().get();
        PreviewMapPathFragment fragment = (PreviewMapPathFragment) pathScreen.getSupportFragmentManager()
                .findFragmentById(R.id.map_path_placeholder);
        // The path's points are read on a worker thread and drawn on the main thread half a second later.
        TestApp.waitUntil(() -> ReflectionHelpers.getField(fragment, "map") != null
                && !((List<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "map"), "polylines")).isEmpty());
        // Runs any tasks still queued on the main looper, so the map state read below has settled.
        ShadowLooper.idleMainLooper();
        GoogleMap map = ReflectionHelpers.getField(fragment, "map");
        List<Polyline> polylines = ReflectionHelpers.getField(map, "polylines");
        List<LatLng> points = polylines.get(0).getPoints();
        assertEquals(3, points.size());
        // The last point's latitude reaches the map as 40.02. The tolerance of 1e-9 allows for
        // rounding when the stored integer is turned into a double.
        assertEquals(40.02, points.get(2).latitude, 1e-9);
        assertEquals(-105.02, points.get(2).longitude, 1e-9);
        // The path's name shows in the toolbar after the track loads, which can be later than the
        // map.
        TestApp.waitUntil(() -> "Ridge walk".equals(TripActivityTest.text(pathScreen, R.id.toolbar_title)));

        // The photo's marker opens the media pager on that photo.
        Marker photoMarker = null;
        // The snippet, not the title, holds the media guid. If several markers matched, the last
        // one found would be kept.
        for (Marker marker : ((Map<Marker, ?>) ReflectionHelpers.getField(map, "markers")).keySet()) {
            if ("preview-photo-j9".equals(marker.getSnippet())) {
                photoMarker = marker;
            }
        }
        assertNotNull(photoMarker);
        // its bubble tells the day the photo was added
        photoMarker.showInfoWindow();
        // Only the end of the bubble text is checked, so any wording before the date may change
        // without breaking the test.
        assertTrue(TripActivityTest.text(pathScreen, R.id.bubble_date).endsWith("Jun 5, 2019"));
        // Called on the fragment directly, because the map is a test double and cannot dispatch
        // the info window click itself.
        fragment.onInfoWindowClick(photoMarker);
        Intent media = shadowOf(pathScreen).getNextStartedActivity();
        assertEquals(PreviewMediaActivity.class.getName(), media.getComponent().getClassName());
        PreviewMediaActivity mediaScreen = Robolectric.buildActivity(PreviewMediaActivity.class, media).setup().get();
        // The null check comes first, because text() would throw while the page holding the title
        // is not yet inflated.
        TestApp.waitUntil(() -> mediaScreen.findViewById(R.id.media_title) != null
                && !TripActivityTest.text(mediaScreen, R.id.media_title).isEmpty());
        assertEquals("Summit view", TripActivityTest.text(mediaScreen, R.id.media_title));
        // The next page is the trip's note, with its own title and text.
        TestApp.waitUntil(() -> mediaScreen.findViewById(R.id.edit_note_desc) != null
                && "Windy at the top".equals(TripActivityTest.text(mediaScreen, R.id.edit_note_desc)));
        // The note's page uses its own title and description views, separate from the photo page's
        // media_title.
        assertEquals("Trail log", TripActivityTest.text(mediaScreen, R.id.edit_note_title));
    }
}
