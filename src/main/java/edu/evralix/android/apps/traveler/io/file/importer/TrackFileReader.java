/*
 * Parses a GPX or KML stream with a pull parser and stores every path found in it as a track row
 * with its points. read passes start tags, end tags and text to start and end. These fill shared
 * fields: name, description and segments for the path being read, segment and whens for the
 * current line, point for the current GPX point, and text for the element just closed. When each
 * trk or Placemark ends, storePath fills in missing times, speed and bearing, runs the points
 * through a TripRecorder, and then writes the track, its points and a geo-file job.
 */
package edu.evralix.android.apps.traveler.io.file.importer;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackPoint;
import edu.evralix.android.apps.traveler.objects.TripStatistics;
import edu.evralix.android.apps.traveler.services.GeoJsonCreationJobIntentService;
import edu.evralix.android.apps.traveler.tracking.TripRecorder;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reads the paths of a GPX file (trk / trkseg / trkpt with ele and time) or a KML file (Placemark
 * with LineString coordinates, or gx:Track when / gx:coord, also inside MultiGeometry and
 * gx:MultiTrack) and stores each as a path of the current trip: its track row with the statistics
 * of a TripRecorder, its points, and its geo file (GeoJsonCreationJobIntentService). Segments are
 * kept apart by a gap point (latitude 100), as a paused recording leaves them.
 */
class TrackFileReader {

  private static final String TAG = "TrackFileReader";

  private final Context context;
  private final ContentQueries store;
  /** "gpx", "kml", or null for either. */
  private final String rootName;
  /** True when all paths of the file go into one path (a track id was given). */
  private final boolean single;
  /** The path the file's paths are added to, or null to add a new one. */
  private Track target;
  /**
   * Id of the last stored path; read returns it, so it stays -1 when the file held no usable
   * point.
   */
  private long lastTrackId = -1L;

  /**
   * Collects text events since the last tag; start and end both clear it, so end sees only the
   * text just before it.
   */
  private final StringBuilder text = new StringBuilder();
  private String name;
  private String description;
  /**
   * Non-null only inside a trk or Placemark; names, descriptions and lines found outside one are
   * ignored.
   */
  private List<List<Location>> segments;
  /**
   * Non-null only inside a trkseg, LineString or gx:Track; whens runs beside it, collecting the
   * times of gx:Track when elements.
   */
  private List<Location> segment;
  private List<Long> whens;
  /**
   * The GPX point between its trkpt start and end; while it is non-null, ele and time belong to
   * it.
   */
  private Location point;

  /**
   * @param trackId the path to add all of the file to, or -1 for a new path per file path. The
   *                empty path that ImportTask makes (no guid) is replaced by a new one.
   */
  TrackFileReader(Context context, String rootName, long trackId) {
    this.context = context;
    this.store = ContentQueries.ContentStoreProvider.get(context);
    this.rootName = rootName;
    // With -1 there is no target, and each path of the file becomes a new track.
    this.single = trackId != -1L;
    if (single) {
      // If no track has this id, target stays null and the first path is inserted as new;
      // storePath then makes later paths join it.
      target = store.findTrackById(trackId);
      // A target without a guid is deleted, so the file's first path is inserted in its place with
      // a fresh guid.
      if (target != null && TextUtils.isEmpty(target.getTrackGuid())) {
        store.deleteTrack(trackId);
        target = null;
      }
    }
  }

  /** Returns the id of the last path stored, or -1 when none was. */
  long read(InputStream inputStream) {
    try {
      XmlPullParser parser = Xml.newPullParser();
      // A null encoding makes the parser take the encoding from the XML declaration or detect it.
      parser.setInput(inputStream, null);
      boolean root = true;
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
        if (event == XmlPullParser.START_TAG) {
          String local = localName(parser.getName());
          // Only the first start tag is checked: a KML root given to the GPX reader, for example,
          // returns -1 before anything is stored.
          if (root && rootName != null && !rootName.equalsIgnoreCase(local)) {
            Logger.warn(TAG, "not a " + rootName + " file: " + local);
            return -1L;
          }
          root = false;
          start(local, parser);
        } else if (event == XmlPullParser.END_TAG) {
          end(localName(parser.getName()));
        } else if (event == XmlPullParser.TEXT) {
          // An element's text can arrive in several events, so the events are appended.
          text.append(parser.getText());
        }
      }
    } catch (Exception e) {
      // Any failure, such as a number that does not parse, ends the parse; paths stored before it
      // stay, and lastTrackId still names the last of them.
      Logger.warn(TAG, "import failed: " + e);
    }
    return lastTrackId;
  }

  private static String localName(String name) {
    // Strips a namespace prefix, so "gx:coord" gives "coord"; without a colon indexOf is -1 and
    // the whole name is kept.
    return name.substring(name.indexOf(':') + 1);
  }

  private void start(String local, XmlPullParser parser) {
    text.setLength(0);
    switch (local) {
      case "trk":
      case "Placemark":
        name = null;
        description = null;
        segments = new ArrayList<>();
        break;
      case "trkseg":
      case "LineString":
      // "Track" is gx:Track once its prefix is stripped; container tags fall to default and only
      // pass their children through.
      case "Track":
        segment = new ArrayList<>();
        whens = new ArrayList<>();
        break;
      case "trkpt":
        // A trkpt outside a trkseg is skipped, and its end tag then finds point null.
        if (segment != null) {
          point = location(parser.getAttributeValue(null, "lon"), parser.getAttributeValue(null, "lat"), null);
        }
        break;
      default:
        break;
    }
  }

  private void end(String local) {
    String value = text.toString().trim();
    text.setLength(0);
    switch (local) {
      case "name":
        // Only the first name inside a path is kept, and never one inside a trkpt, so a KML
        // Document name or a point name cannot become the path's name.
        if (segments != null && point == null && name == null) name = value;
        break;
      case "desc":
      case "description":
        if (segments != null && point == null && description == null) description = value;
        break;
      case "ele":
        // An empty ele is ignored; text that is not a number throws and ends the import in read.
        if (point != null && !value.isEmpty()) point.setAltitude(Double.parseDouble(value));
        break;
      case "time":
        if (point != null) point.setTime(time(value));
        break;
      case "when":
        if (whens != null) whens.add(time(value));
        break;
      case "coord": {
        // gx:coord holds "longitude latitude [altitude]" separated by whitespace; a value with
        // fewer than two parts is skipped.
        String[] parts = value.split("\\s+");
        if (segment != null && parts.length >= 2) {
          segment.add(location(parts[0], parts[1], parts.length > 2 ? parts[2] : null));
        }
        break;
      }
      case "coordinates":
        if (segment != null) {
          // Tuples are separated by whitespace, each "longitude,latitude[,altitude]", e.g.
          // "8.5,47.3,410 8.6,47.4" gives two points, the second without altitude.
          for (String tuple : value.split("\\s+")) {
            String[] parts = tuple.split(",");
            if (parts.length >= 2) segment.add(location(parts[0], parts[1], parts.length > 2 ? parts[2] : null));
          }
        }
        break;
      case "trkpt":
        if (point != null && segment != null) segment.add(point);
        point = null;
        break;
      case "trkseg":
      case "LineString":
      case "Track":
        if (segment != null) {
          // Times from when are applied only when there is one per point: 3 coords with 3 whens
          // are paired, but 3 with 2 leave every time at 0; in GPX whens stays empty, so this loop
          // does nothing.
          for (int i = 0; i < segment.size() && segment.size() == whens.size(); i++) {
            segment.get(i).setTime(whens.get(i));
          }
          // Empty lines are dropped, so every stored segment has a first point, which storePath
          // relies on.
          if (segments != null && !segment.isEmpty()) segments.add(segment);
        }
        segment = null;
        whens = null;
        break;
      case "trk":
      case "Placemark":
        // A path without points is not stored and leaves lastTrackId unchanged.
        if (segments != null && !segments.isEmpty()) storePath();
        segments = null;
        break;
      default:
        break;
    }
  }

  private static Location location(String lon, String lat, String ele) {
    Location location = new Location("gps");
    // A missing or non-numeric value throws here, which ends the import in read.
    location.setLongitude(Double.parseDouble(lon.trim()));
    location.setLatitude(Double.parseDouble(lat.trim()));
    if (ele != null && !ele.trim().isEmpty()) location.setAltitude(Double.parseDouble(ele.trim()));
    return location;
  }

  private static long time(String value) {
    try {
      return DateTimeUtils.parseXmlDateTime(value);
    } catch (RuntimeException e) {
      // A failed parse yields 0, which storePath treats as a missing time.
      return 0L;
    }
  }

  /** Stores the path just read: statistics, track row, points, then its geo file. */
  private void storePath() {
    // One timestamp serves for missing point times, the entered date and the updated dates.
    long now = DateTimeUtils.currentUtcMillis();
    String zone = DateTimeUtils.getDefaultZone().getID();
    // A point without a time takes the one before it (the import time for the first); speed and
    // bearing come from the step from the point before in the same segment.
    Location previous = null;
    for (List<Location> line : segments) {
      Location last = null;
      for (Location location : line) {
        // previous is not reset per segment, so a timeless first point of a later segment takes
        // the last time of the segment before it.
        if (location.getTime() <= 0) location.setTime(previous != null ? previous.getTime() : now);
        if (last != null) {
          long elapsed = location.getTime() - last.getTime();
          // Metres over milliseconds, times 1000, gives metres per second, e.g. 50 m in 10000 ms
          // is 5 m/s; equal times leave the speed unset, but the bearing is still set.
          if (elapsed > 0) location.setSpeed(last.distanceTo(location) * 1000f / elapsed);
          location.setBearing(last.bearingTo(location));
        }
        last = previous = location;
      }
    }

    // Both segments and its first segment are non-empty here, so this point exists; its time,
    // filled in above, starts the statistics.
    TripRecorder recorder = new TripRecorder(segments.get(0).get(0).getTime(), zone);
    List<TrackPoint> points = new ArrayList<>();
    for (List<Location> line : segments) {
      if (!points.isEmpty()) {
        // Latitude 100 lies outside the valid range and marks the gap; it goes only between
        // segments, carries the time of the point before it, and is both recorded and stored.
        Location gap = new Location("gps");
        gap.setLatitude(100);
        gap.setTime(points.get(points.size() - 1).getTime());
        recorder.addLocation(gap, 0);
        points.add(trackPoint(gap, zone));
      }
      for (Location location : line) {
        recorder.addLocation(location, 0);
        points.add(trackPoint(location, zone));
      }
    }
    TripStatistics statistics = recorder.getStatistics();

    Track track = target;
    if (track == null) {
      track = new Track();
      track.setTrackGuid(UUID.randomUUID().toString());
      track.setTripToPersonGuid(PreferenceUtils.getStringPreference(context, "pref_trip_to_person_guid", ""));
      track.setTypeId(AppConstants.ResourceType.OWNER.getValue());
      track.setEnteredDate(now);
      track.setTripStatistics(statistics);
    } else if (track.getNumPoints() == 0) {
      track.setTripStatistics(statistics);
    } else {
      track.getTripStatistics().merge(statistics);
    }
    // An existing name wins, then the name from the file, then the formatted start time.
    if (TextUtils.isEmpty(track.getTrackName())) {
      track.setTrackName(!TextUtils.isEmpty(name) ? name
          : DateTimeUtils.formatDateAndTime(context, statistics.getStartTime()));
    }
    if (TextUtils.isEmpty(track.getTrackDesc()) && description != null) track.setTrackDesc(description);
    // Bounds come from the combined statistics, so an appended path widens the target's box rather
    // than replacing it.
    TripStatistics total = track.getTripStatistics();
    track.setMinLatitude(total.getBottom());
    track.setMaxLatitude(total.getTop());
    track.setMinLongitude(total.getLeft());
    track.setMaxLongitude(total.getRight());
    // The count includes the gap points, since they are stored as well.
    track.setNumPoints(track.getNumPoints() + points.size());
    track.setUpdatedDate(now);
    track.setUploadToSQL(true);

    if (track == target) {
      store.updateTrack(track, true);
    } else {
      Uri uri = store.insertTrack(track);
      // The id is the Uri's last segment, e.g. a Uri ending in /42 gives 42.
      track.setId(Long.parseLong(uri.getLastPathSegment()));
    }
    // Points are stamped only now because a new track has no id before the insert.
    for (TrackPoint trackPoint : points) {
      trackPoint.setTrackId(track.getId());
      trackPoint.setTrackGuid(track.getTrackGuid());
    }
    store.insertTrackPoints(points);
    lastTrackId = track.getId();
    // With a single target, later paths of the same file are appended to this track instead of
    // making new ones.
    if (single) target = track;

    // One geo-file job is queued per stored path, identified by the track id extra.
    GeoJsonCreationJobIntentService.enqueue(context,
        new Intent().putExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", track.getId()));
  }

  private static TrackPoint trackPoint(Location location, String zone) {
    TrackPoint point = new TrackPoint();
    point.setTrackPointGuid(UUID.randomUUID().toString());
    // Coordinates are stored as rounded integer microdegrees, e.g. 47.3769 becomes 47376900; the
    // gap latitude 100 becomes 100000000.
    point.setLatitude(Math.round(location.getLatitude() * 1E6));
    point.setLongitude(Math.round(location.getLongitude() * 1E6));
    point.setElevation(location.getAltitude());
    point.setTime(location.getTime());
    point.setTimeZone(zone);
    point.setSpeed(location.getSpeed());
    point.setBearing(location.getBearing());
    point.setAccuracy(location.getAccuracy());
    point.setUpdatedDate(DateTimeUtils.currentUtcMillis());
    point.setUploadToSQL(true);
    return point;
  }
}
