/*
 * Robolectric tests of PathActivity. A stored track with its media is drawn as one polyline plus
 * media markers. A media marker's info window can add a reminder, which is stored as a geofence
 * and drawn as a circle. The layers dialog sets and clears the map type, and the camera import
 * dialog keeps its stored setting. Each test builds data through PathFixture, opens the screen,
 * and reads the map's private fields (polylines, markers, circles, mapType) with
 * ReflectionHelpers. The path loads off the main thread, so drawing tests call idleUntilDrawn
 * before asserting.
 */
package edu.evralix.android.apps.traveler.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.ui.fragment.MapPathFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;

/** J11: the path screen draws a stored path and its media on the map. */
@RunWith(RobolectricTestRunner.class)
public class PathScreenTest {

    @Test
    public void drawsThePathAndItsMediaOnTheMap() throws Exception {
        PathFixture.signedInWithTrip();
        // The three coordinate pairs after the length are the track's vertices, so the single
        // polyline is expected to hold exactly 3 points.
        Track track = PathFixture.path("track-screen", "Ridge loop", 2400,
                40.00, -105.00, 40.01, -105.00, 40.01, -105.01);
        // The photo sits at (40.005, -105.0), between the first two vertices, and is tied to this
        // track and the signed-in trip.
        PathFixture.media("media-heron", AppConstants.ResourceType.PHOTO, track, 40.005, -105.0, PathFixture.USER, PathFixture.TTP, "Heron", null);
        GoogleMap map = idleUntilDrawn(open(track));

        List<Polyline> polylines = ReflectionHelpers.getField(map, "polylines");
        assertEquals(1, polylines.size());
        assertEquals(3, polylines.get(0).getPoints().size());
        List<String> snippets = new ArrayList<>();
        // The markers field is a Map keyed by Marker, so only its keys are read; String.valueOf
        // turns a null snippet into "null" so startsWith cannot throw.
        for (Marker marker : ((Map<Marker, ?>) ReflectionHelpers.getField(map, "markers")).keySet()) {
            snippets.add(String.valueOf(marker.getSnippet()));
        }
        // The whole snippet list is the failure message, so a miss shows every snippet that was
        // drawn.
        assertTrue(snippets.toString(), snippets.stream().anyMatch(s -> s.startsWith("media_|media-heron_|")));
    }

    @Test
    public void aMediaMarkersAddedReminderIsStoredAndDrawn() throws Exception {
        android.app.Application app = PathFixture.signedInWithTrip();
        Track track = PathFixture.path("track-fence", "Ridge loop", 2400, 40.00, -105.00, 40.01, -105.01);
        PathFixture.media("media-fence", AppConstants.ResourceType.PHOTO, track, 40.005, -105.0, PathFixture.USER, PathFixture.TTP, "Heron", null);
        PathActivity screen = open(track);
        GoogleMap map = idleUntilDrawn(screen);
        // Picks the marker whose snippet starts with this media's prefix; get() throws
        // NoSuchElementException if no such marker was drawn.
        Marker media = ((Map<Marker, ?>) ReflectionHelpers.getField(map, "markers")).keySet().stream()
                .filter(m -> String.valueOf(m.getSnippet()).startsWith("media_|media-fence")).findFirst().get();

        ((GoogleMap.OnInfoWindowClickListener) ReflectionHelpers.getField(map, "infoWindowClickListener")).onInfoWindowClick(media);
        MaterialDialog options = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Measuring and laying out the dialog's list creates its row views; without this
        // getChildAt returns null.
        options.getRecyclerView().measure(1000, 2000);
        options.getRecyclerView().layout(0, 0, 1000, 2000);
        options.getRecyclerView().getChildAt(1).performClick(); // Add reminder
        // Idling lets the reminder dialog that the click opens be shown before getLatestDialog is
        // read.
        ShadowLooper.idleMainLooper();
        MaterialDialog reminder = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The distance header text confirms the latest dialog is the distance reminder, not the
        // options dialog.
        assertEquals(app.getString(R.string.dialog_distance), ((android.widget.TextView) reminder.findViewById(R.id.distance_header)).getText().toString());
        reminder.getActionButton(DialogAction.POSITIVE).performClick();

        // The geofence is stored asynchronously, so this polls until the trip's geofence list is
        // non-empty.
        TestApp.waitUntil(() -> !PathFixture.store().listGeofences(PathFixture.TTP).isEmpty());
        // The distance is never changed in the dialog, so the stored radius is its preset of 100
        // (tolerance 0.1).
        assertEquals(100f, PathFixture.store().listGeofences(PathFixture.TTP).get(0).getRadius(), 0.1f);
        // Runs the drawing wait again so the new circle is added before the map's circles are
        // read.
        idleUntilDrawn(screen);
        List<com.google.android.gms.maps.model.Circle> circles = ReflectionHelpers.getField(map, "circles");
        assertEquals(1, circles.size());
        // The circle is centred on the photo, so its latitude equals the media's 40.005 to within
        // 1e-6.
        assertEquals(40.005, circles.get(0).getCenter().latitude, 1e-6);
    }

    @Test
    public void otherLayersKeepTheMapTypeAndClearingTheMapLeavesAValidOne() throws Exception {
        android.app.Application app = PathFixture.signedInWithTrip();
        Track track = PathFixture.path("track-kept", "Mill race", 900, 40.00, -105.00, 40.01, -105.00);
        // Opened with -1 instead of a track id; the track above only serves the later check that
        // clearing keeps it.
        PathActivity screen = PathFixture.pathScreen(-1L);
        MapPathFragment fragment = (MapPathFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.map_path_placeholder);
        GoogleMap map = ReflectionHelpers.getField(fragment, "map");

        chooseLayer(screen, 1); // Satellite
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, (int) ReflectionHelpers.getField(map, "mapType"));
        chooseLayer(screen, 6); // Find places: a search dialog over the same map
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, (int) ReflectionHelpers.getField(map, "mapType"));

        // Reopens the layers dialog; after its neutral button and an idle, the latest dialog is
        // the confirmation whose positive button clears.
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_layers));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick(); // Clear
        ShadowLooper.idleMainLooper();
        assertEquals("Mill race", PathFixture.store().findTrackById(track.getId()).getTrackName()); // the recorded path stays
        // Builds a fresh PathActivity from a plain intent; after clearing, its map must report
        // MAP_TYPE_NORMAL, not the satellite type chosen earlier.
        GoogleMap next = ReflectionHelpers.getField(((MapPathFragment) Robolectric.buildActivity(PathActivity.class,
                new Intent(app, PathActivity.class)).setup().get().getSupportFragmentManager()
                .findFragmentById(R.id.map_path_placeholder)), "map");
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, (int) ReflectionHelpers.getField(next, "mapType"));
    }

    @Test
    public void okInTheCameraImportDialogKeepsTheStoredChoice() {
        android.app.Application app = PathFixture.signedInWithTrip();
        // The choice "2" is stored before the screen opens, so the dialog starts from it.
        SettingsPrefs.setStringSetting(app, R.string.settings_camera_import_key, "2");
        PathActivity screen = PathFixture.pathScreen(-1L);

        // Opens the camera import dialog and presses OK without picking anything.
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_camera_import));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The stored value must still be "2"; the "" default would only show if the key had been
        // removed.
        assertEquals("2", SettingsPrefs.getStringSetting(app, R.string.settings_camera_import_key, ""));
    }

    /** Picks the layer in the screen's layers dialog and confirms it. */
    private static void chooseLayer(PathActivity screen, int position) {
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_layers));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.getRecyclerView();
        // A 5000 px tall layout makes every row up to the highest position used here (6) a
        // laid-out child, so getChildAt can return it.
        list.measure(1000, 5000);
        list.layout(0, 0, 1000, 5000);
        list.getChildAt(position).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Runs the work posted by the confirm click, so the map type is updated before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The path screen of the path, as the path list opens it: it stores the chosen path first. */
    private static PathActivity open(Track track) {
        // Writes the id under "pref_track_id" before the screen is built, so the screen finds the
        // chosen path when it starts.
        PreferenceUtils.setLongPreference(RuntimeEnvironment.getApplication(), "pref_track_id", track.getId());
        return PathFixture.pathScreen(track.getId());
    }

    /** The data manager loads on a thread of its own and hands the path on on the main thread. */
    static GoogleMap idleUntilDrawn(PathActivity screen) throws InterruptedException {
        MapPathFragment fragment = (MapPathFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.map_path_placeholder);
        // Polls until the fragment has a map and that map holds at least one polyline, showing the
        // loaded path has reached the main thread.
        TestApp.waitUntil(() -> ReflectionHelpers.getField(fragment, "map") != null
                && !((List<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "map"), "polylines")).isEmpty());
        // The short sleep lets the loading thread post its remaining work, and the idle then runs
        // it, so markers and circles drawn after the polyline are present.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        return ReflectionHelpers.getField(fragment, "map");
    }
}
