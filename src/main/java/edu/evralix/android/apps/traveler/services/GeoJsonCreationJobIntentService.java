/*
 * Turns a recorded track's stored points into a GeoJSON file and marks the track finished, or asks
 * the server for the track file when no points are stored locally. Work arrives through enqueue as
 * an Intent carrying a track id. onHandleWork loads the content store into a field and passes the
 * id to processTrack. processTrack splits the points into line segments at invalid positions and
 * gathers per-point accuracy, bearing, speed and time into property arrays. It writes the
 * FeatureCollection to a file, and only if that file then exists does it update the track row,
 * fill missing summary columns through updateTrackStats and finish the track.
 */
package edu.evralix.android.apps.traveler.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.JobIntentService;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.LineString;
import com.cocoahero.android.geojson.MultiLineString;
import com.cocoahero.android.geojson.Position;

import edu.evralix.android.apps.traveler.api.TrackUploader;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.TravelerContentProvider;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackPoint;
import edu.evralix.android.apps.traveler.util.AppConstants.ResourceType;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.LoginProvider;
import edu.evralix.android.apps.traveler.util.PathUtils;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJsonCreationJobIntentService extends JobIntentService {

    /**
     * Set at the start of each onHandleWork call and read by processTrack, so processTrack depends
     * on onHandleWork having run first.
     */
    private Context appContext;
    private ContentQueries database;

    /**
     * Unique job ID for this service.  Must be the same id used to schedule
     * this job. (3 is ControlRecordingJobIntentService's: a path it ends enqueues this job.)
     */
    private static final int JOB_ID = 6;

    public GeoJsonCreationJobIntentService() {
    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueue(Context context, Intent work) {
        // Jobs queued under the same JOB_ID run one after another on the service's worker thread.
        enqueueWork(context, GeoJsonCreationJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        appContext = getApplicationContext();
        Logger.debug("***> geojsonservice", "onHandleWork");

        // Fetched again for each work item, because processTrack and updateTrackStats read it
        // through the field.
        database = ContentQueries.ContentStoreProvider.get(appContext);
        if (intent.hasExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID")) {
            // The 0 default is never used, since the extra's presence is checked first; an intent
            // without the extra does nothing.
            processTrack(intent.getLongExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", 0));
        }
    }

    private void processTrack (long track_id) {
        Track track = database.findTrackById(track_id);
        if (track == null) {
            return;
        }

        // An empty list sends control to the download branch below instead of building a file.
        List<TrackPoint> tpts = database.getTrackPoints(track.getTrackGuid());

        if (!tpts.isEmpty()) {
            String geofilename = "geo_" + track.getTrackGuid() + ".json";
            MultiLineString multiLine = new MultiLineString();

            List<Position> posList = new ArrayList<>();
            LineString line = new LineString();

            JSONArray accuracy = new JSONArray();
            JSONArray bearing = new JSONArray();
            JSONArray speed = new JSONArray();
            JSONArray time = new JSONArray();

            JSONObject props = new JSONObject();
            try {
                props.put("track_guid", track.getTrackGuid());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Invalid points split the track into separate line segments.
            boolean lastpt = false;
            for (TrackPoint tpt : tpts) {
                // Coordinates are stored as integer millionths of a degree; for example 43615000
                // becomes 43.615, and a stored 0 stays 0.
                double lat = tpt.getLatitude() != 0 ? tpt.getLatitude() / 1E6 : 0;
                double lon = tpt.getLongitude() != 0 ? tpt.getLongitude() / 1E6 : 0;

                Location loc = new Location("");
                loc.setLatitude(lat);
                loc.setLongitude(lon);

                // A point whose latitude is exactly 100.0 or whose longitude is 0 is treated like
                // an invalid location and acts as a segment break. For example valid, valid,
                // invalid, invalid, valid gives one segment of 2 positions and one of 1.
                if (!LocationUtils.isValidLocation(loc) || lon == 0 || lat == 100.0) {
                    if (lastpt) {
                        line.setPositions(posList);
                        multiLine.addLineString(line);
                        posList = new ArrayList<>();
                        line = new LineString();
                        lastpt = false;
                    }
                    continue;
                }
                try {
                    // JSONArray.put of a non-finite double throws JSONException, so 0 is stored
                    // instead to keep this array index-aligned with time and with the positions.
                    accuracy.put(tpt.getAccuracy());
                } catch (JSONException e) {
                    accuracy.put(0);
                }
                try {
                    bearing.put(tpt.getBearing());
                } catch (JSONException e) {
                    bearing.put(0);
                }
                try {
                    speed.put(tpt.getSpeed());
                } catch (JSONException e) {
                    speed.put(0);
                }
                time.put(tpt.getTime());

                // Positions are added in the same order as the property arrays, so the n-th value
                // in each array belongs to the n-th position counted across all segments.
                posList.add(new Position(lat, lon, tpt.getElevation()));
                lastpt = true;
            }
            try {
                props.put("accuracy", accuracy);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                props.put("bearing", bearing);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                props.put("speed", speed);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                props.put("time", time);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The segment still open when the loop ends has not been added inside the loop, so it
            // is added here.
            line.setPositions(posList);
            multiLine.addLineString(line);

            Feature feature = new Feature(multiLine);
            feature.setIdentifier(track.getTrackGuid());
            feature.setProperties(props);

            FeatureCollection fc = new FeatureCollection();
            fc.addFeature(feature);
            try {
                JSONObject jsonGeo = fc.toJSON();
                Logger.debug("***> geojson", "" + jsonGeo);

                // The written file's existence is checked next, before any database change, so a
                // failed write leaves the track row untouched.
                FileUtils.writeFile(ResourceType.TRACK, geofilename, jsonGeo.toString(), true);
                
                File testFile = PathUtils.getGeoFile(track.getTrackGuid());

                if (testFile != null && testFile.exists()) {
                    track.setUpdatedDate(DateTimeUtils.currentUtcMillis());
                    track.setUploadToSQL(true);
                    // The order here is row update first, then the SQL fill-ins, then finishTrack.
                    database.updateTrack(track, true);
                    updateTrackStats(track);
                    database.finishTrack(track.getTrackGuid());
                }

            } catch (Exception e) {
                // Any failure while serializing, writing or updating is only logged, and the track
                // stays unfinished.
                Logger.debug("***> service", e.getMessage());
            }
        } else {
            Login login = LoginProvider.getLogin(appContext);
            boolean isBsu = PreferenceUtils.getBooleanPreference(appContext, "pref_is_bsu_user", false);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(3L, TimeUnit.MINUTES);
            builder.writeTimeout(3L, TimeUnit.MINUTES);
            builder.readTimeout(3L, TimeUnit.MINUTES);
            // All three timeouts are three minutes.
            TrackUploader.downloadTrackFile(builder.build(), login.getLoginGuid(), track.getTrackGuid(), isBsu, true);
        }
    }

    /**
     * Fills in missing summary values of a track in the database.
     */
    private void updateTrackStats(Track track) {
        // Integer.MAX_VALUE and Integer.MIN_VALUE mark bounds that were never set. The SQL skips
        // zero longitudes and latitudes of 100000000 or more, which is 100.0 at the 1E6 scale and
        // matches the break rule used when building segments. The check reads the Track object
        // loaded before this run, so a track whose count is 0 gets no bounds on this pass.
        if ((track.getMinLongitude() == Integer.MAX_VALUE || track.getMaxLongitude() == Integer.MIN_VALUE)
                && track.getNumPoints() > 0 && !track.getDeleted()) {
            TravelerContentProvider.tryExecSql(" update tracks "
                    + " set maxlon = (select max(longitude) from trackpoints where track_guid = '" + track.getTrackGuid() + "' and longitude != 0), "
                    + "maxlat = (select max(latitude) from trackpoints where track_guid = '" + track.getTrackGuid() + "' and latitude < 100000000), "
                    + "minlon = (select min(longitude) from trackpoints where track_guid = '" + track.getTrackGuid() + "' and longitude != 0), "
                    + "minlat = (select min(latitude) from trackpoints where track_guid = '" + track.getTrackGuid() + "' and latitude < 100000000), "
                    + "track_updated_date = " + DateTimeUtils.currentUtcMillis() + " where track_guid = '" + track.getTrackGuid() + "'");
        }

        if (track.getNumPoints() == 0) {
            // count(*) counts every stored point for the guid, including ones that processTrack
            // skipped as invalid.
            TravelerContentProvider.tryExecSql(" update tracks "
                    + " set numpoints = (select count(*) from trackpoints where track_guid = '" + track.getTrackGuid() + "'), "
                    + "track_updated_date = " + DateTimeUtils.currentUtcMillis() + " where track_guid = '" + track.getTrackGuid() + "'");
        }

        // -1 marks a missing stop time, which is then derived as start time plus total time.
        if (track.getTripStatistics().getStopTime() == -1L) {
            TravelerContentProvider.tryExecSql(" update tracks "
                    + " set stoptime = starttime + totaltime, "
                    + "track_updated_date = " + DateTimeUtils.currentUtcMillis() + " where track_guid = '" + track.getTrackGuid() + "'");
        }
    }
}
