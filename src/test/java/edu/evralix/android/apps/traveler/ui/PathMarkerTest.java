/*
 * Tests map markers from three entry points, and place search results, on the path screen. Each
 * marker test sets a location fix and triggers the toolbar item, the map's long-press listener or
 * the trip notification's action. It then confirms the dialog or runs the job by hand, and uses
 * onlyMarker to check that exactly one owned map marker was stored. The place tests queue a places
 * reply in TestApp, go through the layers dialog with searchPlaces, and then poll the map's
 * markers or the stored place. Fields such as map, mapLongClickListener, markers and
 * progressDialog are reached by reflection, so renaming them breaks these tests.
 */
package edu.evralix.android.apps.traveler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.services.AddMarkerJobIntentService;
import edu.evralix.android.apps.traveler.ui.fragment.MapPathFragment;
import edu.evralix.android.apps.traveler.ui.phone.PathActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.TripNotifications;

/** J15: a map marker dropped at the current fix, from the path screen and from the trip notification; J11: a searched place's marker. */
@RunWith(RobolectricTestRunner.class)
public class PathMarkerTest {

    @Test
    public void thePathScreensMarkerItemStoresAMarkerAtTheFix() throws Exception {
        PathFixture.signedInWithTrip();
        PathActivity screen = PathFixture.pathScreen(-1L);
        Location fix = PathFixture.fix(48.8584, 2.2945);

        ((Toolbar) screen.findViewById(R.id.split_toolbar)).getMenu().performIdentifierAction(R.id.menu_add_media_marker, 0);
        Thread.sleep(200); // the dialog reads the path on a thread of its own
        ShadowLooper.idleMainLooper();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.edit_marker_title)).setText("Tower");
        // Confirming stores the marker; the asserts below expect it at the fix's coordinates
        // within 1e-6 degrees.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        MediaToTripPerson marker = onlyMarker();
        assertEquals("Tower", marker.media.getMediaTitle());
        assertEquals(fix.getLatitude(), marker.media.getLatitude(), 1e-6);
        assertEquals(fix.getLongitude(), marker.media.getLongitude(), 1e-6);
    }

    @Test
    public void aLongPressMarkerLeftUntitledIsSavedWithTheDefaultTitle() throws Exception {
        Application app = PathFixture.signedInWithTrip();
        PathActivity screen = PathFixture.pathScreen(-1L);
        // The fragment's map field is read by reflection. Its stored long-click listener is then
        // called directly, since there is no real map to press.
        GoogleMap map = ReflectionHelpers.getField(screen.getSupportFragmentManager()
                .findFragmentById(R.id.map_path_placeholder), "map");

        ((GoogleMap.OnMapLongClickListener) ReflectionHelpers.getField(map, "mapLongClickListener"))
                .onMapLongClick(new LatLng(45.43, 12.33));
        Thread.sleep(200); // the dialog proposes a title on a thread of its own
        ShadowLooper.idleMainLooper();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        MediaToTripPerson marker = onlyMarker();
        // The proposed title is left as it is, so the saved title is content_marker_title_hint.
        assertEquals(app.getString(R.string.content_marker_title_hint), marker.media.getMediaTitle());
        assertEquals(45.43, marker.media.getLatitude(), 1e-6);
    }

    @Test
    public void theTripNotificationsMarkerActionStoresAMarkerAtTheFix() throws Exception {
        Application app = PathFixture.signedInWithTrip();
        Location fix = PathFixture.fix(41.8902, 12.4922);
        // Posting the trip-started notification is what provides the add-marker action to look
        // for.
        TripNotifications.showTripStartedNotification(PathFixture.TRIP, app);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent addMarker = null;
        // Actions are read through WearableExtender and matched by their title text; if several
        // match, the last one is kept.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            for (NotificationCompat.Action action : new NotificationCompat.WearableExtender(notification).getActions()) {
                if (app.getString(R.string.notification_action_add_marker).contentEquals(action.getTitle())) {
                    addMarker = action.getActionIntent();
                }
            }
        }
        assertNotNull(addMarker);
        // The intent inside the PendingIntent is captured before sending, so it can be handed to
        // the job directly later.
        Intent sent = shadowOf(addMarker).getSavedIntent();
        addMarker.send();
        ShadowLooper.idleMainLooper();

        // The receiver hands the intent on to the marker job; run it as the JobScheduler would.
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The receiver must have enqueued job id 4 for AddMarkerJobIntentService. The job is then
        // built and its onHandleWork called by reflection with the captured intent, running on the
        // test thread.
        assertEquals(AddMarkerJobIntentService.class.getName(), scheduler.getPendingJob(4).getService().getClassName());
        AddMarkerJobIntentService job = Robolectric.buildService(AddMarkerJobIntentService.class).create().get();
        ReflectionHelpers.callInstanceMethod(job, "onHandleWork", ClassParameter.from(Intent.class, sent));
        ShadowLooper.idleMainLooper();

        MediaToTripPerson marker = onlyMarker();
        // No dialog is involved here, and the marker is expected at the fix set at the start.
        assertEquals(fix.getLatitude(), marker.media.getLatitude(), 1e-6);
        assertEquals(fix.getLongitude(), marker.media.getLongitude(), 1e-6);
    }

    /** J11: a place found with the map's place search is drawn as a marker. */
    @Test
    public void aSearchedPlaceShowsAsAMarker() throws Exception {
        PathFixture.signedInWithTrip();
        // The reply puts Pier kiosk within a few thousandths of a degree of the fix set below,
        // 44.5, -66.0.
        TestApp.add("places", JsonParser.parseString("{place_id: 'PIER1', name: 'Pier kiosk',"
                + " vicinity: 'Pier 3', geometry: {location: {lat: 44.5012, lng: -66.0021}}}").getAsJsonObject());
        PathActivity screen = PathFixture.pathScreen(-1L);
        PathFixture.fix(44.5, -66.0);

        searchPlaces(screen, "pier");

        MapPathFragment map = (MapPathFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map_path_placeholder);
        List<String> titles = new ArrayList<>();
        TestApp.waitUntil(() -> { // the search and the map's data load run on threads of their own
            // Each poll clears and rebuilds the title list from the map's markers, so titles from
            // earlier polls do not pile up.
            titles.clear();
            for (Marker marker : ((Map<Marker, ?>) ReflectionHelpers.getField(ReflectionHelpers.getField(map, "map"), "markers")).keySet()) {
                titles.add(marker.getTitle());
            }
            return titles.contains("Pier kiosk");
        });
        // titles.toString() is the failure message, listing the titles that were on the map.
        assertTrue(titles.toString(), titles.contains("Pier kiosk"));
    }

    @Test
    public void aPlaceSearchOverAShownPathClosesItsProgressDialog() throws Exception {
        Application app = PathFixture.signedInWithTrip();
        // with a path shown the map follows no fix, so the search centres on its fallback point
        TestApp.add("places", JsonParser.parseString("{place_id: 'MILL1', name: 'Mill kiosk',"
                + " vicinity: 'Mill 1', geometry: {location: {lat: 40.2041, lng: -85.4082}}}").getAsJsonObject());
        // A short path beside the place: the reply's point 40.2041, -85.4082 lies next to the
        // path's start at 40.2, -85.4.
        Track path = PathFixture.path("path-mill", "Mill walk", 500, 40.2, -85.4, 40.201, -85.401);
        PreferenceUtils.setLongPreference(app, "pref_track_id", path.getId()); // the path chosen in the trip's list
        PathActivity screen = PathFixture.pathScreen(path.getId());

        searchPlaces(screen, "mill");

        MapPathFragment map = (MapPathFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map_path_placeholder);
        // The stored place MILL1 marks the search as done. Idling then lets the main thread finish
        // handling it before the dialog is checked.
        TestApp.waitUntil(() -> PathFixture.store().getPlace("MILL1") != null);
        ShadowLooper.idleMainLooper();
        // progressDialog is read by reflection; the test fails if it is still showing.
        assertFalse(((MaterialDialog) ReflectionHelpers.getField(map, "progressDialog")).isShowing());
    }

    /** Layers menu, Find places, then a search for the keyword. */
    private static void searchPlaces(PathActivity screen, String keyword) {
        // The layers item is selected by calling onOptionsItemSelected with a RoboMenuItem, not
        // through the toolbar.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_layers));
        MaterialDialog layers = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog's RecyclerView has no child views until it is measured and laid out, so both
        // calls must come before getChildAt. The tall size lets the seventh row be bound.
        layers.getRecyclerView().measure(1000, 5000);
        layers.getRecyclerView().layout(0, 0, 1000, 5000);
        layers.getRecyclerView().getChildAt(6).performClick(); // Find places
        // Confirming the layers dialog is expected to open the keyword dialog. Idling lets it show
        // before getLatestDialog picks it up.
        layers.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        MaterialDialog search = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) search.getCustomView().findViewById(R.id.edit_keyword)).setText(keyword);
        search.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** The trip's one map marker, linked to the traveler as its owner. */
    private static MediaToTripPerson onlyMarker() {
        List<MediaToTripPerson> media = PathFixture.store().listTripMedia(PathFixture.USER, PathFixture.TRIP, false);
        // Fails unless the trip holds exactly one media item, of type MAP_MARKER and linked with
        // the OWNER type.
        assertEquals(1, media.size());
        assertEquals(AppConstants.ResourceType.MAP_MARKER.getValue(), media.get(0).media.getMediaTypeId());
        assertEquals(AppConstants.ResourceType.OWNER.getValue(), media.get(0).getTypeId());
        return media.get(0);
    }
}
