/*
 * Fetches current weather for a recorded track in the background and stores it as a TrackWeather
 * row linked to that track. onHandleWork copies the track id, an optional track point, a
 * start-or-stop flag and an optional location from the intent extras into fields. fetchWeather
 * then reads those fields, picks a time zone and coordinates, calls a forecast endpoint through
 * WeatherApi and inserts the result, so the fields must be set before each fetch.
 */
package edu.evralix.android.apps.traveler.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.JobIntentService;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackPoint;
import edu.evralix.android.apps.traveler.objects.TrackWeather;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.api.WeatherApi;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;

import java.util.UUID;

public class WeatherService extends JobIntentService {

    private long trackId;
    private TrackPoint trackPoint;
    private boolean startRecording;
    private Location location;

    /**
     * enqueueWork requires the same job id every time work is queued for this class, and callers
     * use 1.
     */
    public static void enqueueWeatherUpdate(Context context, Intent intent) {
        enqueueWork(context, WeatherService.class, 1, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Each field is reset, then set only when its extra is present.
        trackId = -1L;
        trackPoint = null;
        startRecording = false;
        location = null;
        // Without extras, trackPoint and location both stay null, so fetchWeather returns before
        // it makes any request.
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("edu.evralix.android.apps.traveler.extra.TRACK_ID")) {
                trackId = intent.getLongExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", -1L);
            }
            if (intent.getExtras().containsKey("edu.evralix.android.apps.traveler.extra.TRACK_POINT")) {
                trackPoint = intent.getParcelableExtra("edu.evralix.android.apps.traveler.extra.TRACK_POINT");
            }
            if (intent.getExtras().containsKey("edu.evralix.android.apps.traveler.extra.START_RECORDING")) {
                startRecording = intent.getBooleanExtra("edu.evralix.android.apps.traveler.extra.START_RECORDING", false);
            }
            if (intent.getExtras().containsKey("edu.evralix.android.apps.traveler.extra.LOCATION")) {
                location = intent.getParcelableExtra("edu.evralix.android.apps.traveler.extra.LOCATION");
            }
        }

        // Runs synchronously on the job's worker thread, which is why the network call below is
        // made directly.
        fetchWeather();
    }

    private void fetchWeather() {
        final ContentQueries contentQueries = ContentQueries.ContentStoreProvider.get(this);
        Track track = contentQueries.findTrackById(trackId);
        // && binds tighter than ||, so this exits when the track is missing or when both
        // trackPoint and location are absent; either one alone is enough to continue.
        if (track == null || trackPoint == null && location == null) {
            return;
        }
        long weatherTime = DateTimeUtils.currentUtcMillis();
        // true takes the trip's start time zone, used both as the weather's zone and as its
        // track-time zone.
        String weatherTimeZone = startRecording
                ? track.getTripStatistics().getStartTimeTimeZone()
                : track.getTripStatistics().getStopTimeTimeZone();
        Location finalLocation;
        // Reaching here with a null location means trackPoint is set, so this empty Location gets
        // its coordinates from the point below.
        if (location == null) {
            finalLocation = new Location("weather");
        } else {
            finalLocation = location;
        }
        // A track point overrides both the time and the coordinates of a supplied location; for
        // example, a latitude of 37422000 becomes 37.422 degrees.
        if (trackPoint != null) {
            weatherTime = trackPoint.getTime();
            // Track point coordinates are stored as degrees * 1E6
            finalLocation.setLatitude(trackPoint.getLatitude() != 0 ? trackPoint.getLatitude() / 1E6 : 0.0);
            finalLocation.setLongitude(trackPoint.getLongitude() != 0 ? trackPoint.getLongitude() / 1E6 : 0.0);
        }
        if (!LocationUtils.isValidLocation(finalLocation)) {
            return;
        }

        // Defaults to false, which requests "us" units.
        boolean useMetric = SettingsPrefs.getBooleanSetting(this, R.string.settings_preferred_units_key, false);
        ContentValues query = new ContentValues();
        query.put("exclude", "minutely,daily,alerts,flags");
        query.put("units", useMetric ? "si" : "us");
        ContentValues pathParams = new ContentValues();
        pathParams.put("{latitude}", finalLocation.getLatitude());
        pathParams.put("{longitude}", finalLocation.getLongitude());
        // Keys keep their braces so they match the placeholders in the path template below.
        pathParams.put("{key}", "YOUR_API_KEY");

        WeatherApi weatherApi = new WeatherApi("forecast/{key}/{latitude},{longitude}", pathParams, query);
        try {
            TrackWeather weather = weatherApi.fetchWeather();
            if (weather != null) {
                // Scales the returned time by 1000, for example 1500000000 to 1500000000000, which
                // matches the millisecond values set beside it.
                weather.setTime(1000L * weather.getTime());
                weather.setTimeZone(weatherTimeZone);
                weather.setTrackGuid(track.getTrackGuid());
                weather.setEnteredDate(DateTimeUtils.currentUtcMillis());
                weather.setTrackTime(weatherTime);
                weather.setTrackTimeTimeZone(weatherTimeZone);
                // New rows are flagged for upload and marked as not deleted, and each gets a fresh
                // random GUID.
                weather.setUploadToSQL(true);
                weather.setDeleted(false);
                weather.setTrackWeatherGuid(UUID.randomUUID().toString());
                contentQueries.insertTrackWeather(weather);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
