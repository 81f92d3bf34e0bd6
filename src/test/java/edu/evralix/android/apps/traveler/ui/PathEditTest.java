/*
 * Tests the path edit screen on a seeded path. The first test plays the end-of-path weather flow
 * by hand: it waits for the screen to schedule the weather job, runs WeatherService's work
 * directly with the path's last point and a canned server reply, then checks the stored readings,
 * the screen's dialog and the renamed path. The second test checks that saving an empty name
 * stores the name hint. open() builds the screen with the extras the trip screen sends, and
 * weather() makes the stored start reading.
 */
package edu.evralix.android.apps.traveler.ui;

import static edu.evralix.android.apps.traveler.TestApp.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.UUID;

import edu.evralix.android.apps.traveler.PathFixture;
import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackWeather;
import edu.evralix.android.apps.traveler.services.WeatherService;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.FileUtils;

/** J12: the path edit screen saves the name (an empty one as the hint); the end weather comes from the weather server. */
@RunWith(RobolectricTestRunner.class)
public class PathEditTest {

    @Test
    public void savesTheNameAndStoresTheEndWeatherFromTheServer() throws Exception {
        Application app = PathFixture.signedInWithTrip();
        ContentQueries store = PathFixture.store();
        // TestApp is given the weather server's reply in advance: -3.0 degrees and light snow at
        // 46.51, 7.98.
        TestApp.add("weather", JsonParser.parseString("{latitude: 46.51, longitude: 7.98, summary: 'Light snow', icon: 'snow',"
                + " temperature: -3.0}").getAsJsonObject());

        Track track = PathFixture.path("track-edit", "Morning", 5200, 46.50, 7.97, 46.51, 7.98);
        store.insertTrackWeather(weather(track, "Clear"));  // the start's, from the recording
        // The path's geo file, as the end of the recording writes it.
        FileUtils.writeFile(AppConstants.ResourceType.TRACK, "geo_track-edit.json", "{\"type\":\"FeatureCollection\","
                + "\"features\":[{\"type\":\"Feature\",\"geometry\":{\"type\":\"MultiLineString\",\"coordinates\":"
                + "[[[7.97,46.50,0],[7.98,46.51,0]]]},\"properties\":{\"time\":[1,2]}}]}", true);

        PathEditActivity screen = open(track);
        // With the start's weather only, the screen asks for the weather at the path's last point
        // once its weather loader (a background thread) has delivered.
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The poll ends once the screen has scheduled job id 1, which must belong to
        // WeatherService.
        TestApp.waitUntil(() -> scheduler.getPendingJob(1) != null);
        assertEquals(WeatherService.class.getName(), scheduler.getPendingJob(1).getService().getClassName());
        // GeoJSON lists longitude first, so the file's last point [7.98,46.51,0] is latitude
        // 46.51, longitude 7.98, the same place as the reply.
        Location last = store.getLastLocation(edu.evralix.android.apps.traveler.util.PathUtils.getGeoFile("track-edit"));
        WeatherService service = Robolectric.buildService(WeatherService.class).create().get();
        // onHandleWork is invoked by reflection on the test thread in place of the scheduler.
        // START_RECORDING false marks this as the end reading rather than the start.
        ReflectionHelpers.callInstanceMethod(service, "onHandleWork", ClassParameter.from(Intent.class, new Intent()
                .putExtra(EXTRA + "TRACK_ID", track.getId()).putExtra(EXTRA + "START_RECORDING", false)
                .putExtra(EXTRA + "LOCATION", last)));
        List<TrackWeather> weathers = store.listTrackWeather(track.getTrackGuid());
        // The start reading stored by hand and the new one make two; index 1 is the one from the
        // server.
        assertEquals(2, weathers.size());
        assertEquals("Light snow", weathers.get(1).getSummary());
        // The server's -3.0 becomes -3.0 × 9/5 + 32 = 26.6 in the stored reading.
        assertEquals(26.6, weathers.get(1).getTemperature(), 0.1); // Fahrenheit, the default units
        // The stored end reading reaches the screen through its weather loader; its dialog shows it.
        TestApp.waitUntil(() -> ((List<?>) ReflectionHelpers.getField(screen, "weathers")).size() >= 2);
        screen.findViewById(R.id.end_weather).performClick();
        android.view.View dialog = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        assertEquals("Light snow", ((TextView) dialog.findViewById(R.id.summary)).getText().toString());
        // The dialog rounds 26.6 to a whole 27 inside the Fahrenheit format.
        assertEquals(app.getString(R.string.content_value_temperature_f, "27"), ((TextView) dialog.findViewById(R.id.temperature)).getText().toString());

        ((EditText) screen.findViewById(R.id.edit_path_name)).setText("Glacier walk");
        screen.findViewById(R.id.button_save).performClick();
        // Idling lets any work the save posted finish before the stored name and the finishing
        // state are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Glacier walk", store.findTrackById(track.getId()).getTrackName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anEmptyNameIsSavedAsThePathNameHint() throws Exception {
        Application app = PathFixture.signedInWithTrip();
        Track track = PathFixture.path("track-unnamed", "Noon", 900, 46.50, 7.97, 46.51, 7.98);
        PathEditActivity screen = open(track);
        TestApp.waitUntil(() -> screen.findViewById(R.id.button_save).hasOnClickListeners()); // once the path has loaded
        ((EditText) screen.findViewById(R.id.edit_path_name)).setText("");
        screen.findViewById(R.id.button_save).performClick();
        // An empty field is stored as content_path_name_hint, not as an empty name.
        assertEquals(app.getString(R.string.content_path_name_hint), PathFixture.store().findTrackById(track.getId()).getTrackName());
    }

    /** The path's edit screen, as the trip screen opens it. */
    private static PathEditActivity open(Track track) {
        // TRACK_ID picks the path, NEW_TRACK false opens it as an existing path, and SOURCE names
        // the trip screen as the caller.
        return Robolectric.buildActivity(PathEditActivity.class, new Intent(RuntimeEnvironment.getApplication(), PathEditActivity.class)
                .putExtra(EXTRA + "TRACK_ID", track.getId()).putExtra(EXTRA + "NEW_TRACK", false)
                .putExtra(EXTRA + "SOURCE", AppConstants.ScreenId.TripActivity)).setup().get();
    }

    /**
     * Builds the start reading that is stored before the screen opens: a random guid, clear
     * weather at 50 degrees, and both times set to the path's start.
     */
    private static TrackWeather weather(Track track, String summary) {
        TrackWeather weather = new TrackWeather();
        weather.setTrackWeatherGuid(UUID.randomUUID().toString());
        weather.setTrackGuid(track.getTrackGuid());
        weather.setSummary(summary);
        weather.setIcon("clear-day");
        weather.setTemperature(50);
        weather.setTime(track.getTripStatistics().getStartTime());
        weather.setTrackTime(track.getTripStatistics().getStartTime());
        return weather;
    }
}
