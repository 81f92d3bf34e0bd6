/*
 * Serialises one path's segments of Location points into a chosen text format on a Writer the
 * caller supplies. write picks one of the per-format writers. Each writer emits whole lines
 * through line, formats numbers through degrees and metres, formats times through DateTimeUtils,
 * and escapes names and descriptions through xml. Segments stay separate in every format: each
 * becomes a trkseg in GPX, a gx:Track in KML or TCX Track, and in CSV the segment column tells
 * them apart.
 */
package edu.evralix.android.apps.traveler.io.file.exporter;

import android.location.Location;
import android.text.TextUtils;

import edu.evralix.android.apps.traveler.io.file.TrackFileFormat;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

/**
 * Writes one path as a GPX 1.1, KML 2.2 (gx:Track per segment), CSV or TCX v2 file. Segments are
 * the runs of valid points between the gaps of a paused recording.
 */
class TrackFileWriter {

  /**
   * Owned by the caller: write flushes it but the shown code never closes it, so the caller closes
   * it after write returns.
   */
  private final Writer out;
  /**
   * Used only in the GPX creator attribute, escaped like other text.
   */
  private final String creator;

  TrackFileWriter(Writer out, String creator) {
    this.out = out;
    this.creator = creator;
  }

  void write(TrackFileFormat format, Track track, List<List<Location>> segments) throws IOException {
    switch (format) {
      case GPX:
        writeGpx(track, segments);
        break;
      case KML:
        writeKml(track, segments);
        break;
      case CSV:
        writeCsv(segments);
        break;
      case TCX:
        writeTcx(track, segments);
        break;
    }
    // Flushing sends buffered output to the underlying stream before the caller reads or closes
    // it; the writer stays open.
    out.flush();
  }

  private void writeGpx(Track track, List<List<Location>> segments) throws IOException {
    line("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    line("<gpx version=\"1.1\" creator=\"" + xml(creator) + "\" xmlns=\"http://www.topografix.com/GPX/1/1\""
        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
        + " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">");
    line("<trk>");
    line("<name>" + xml(track.getTrackName()) + "</name>");
    // The desc element is left out when the description is null or empty rather than written
    // empty.
    if (!TextUtils.isEmpty(track.getTrackDesc())) line("<desc>" + xml(track.getTrackDesc()) + "</desc>");
    for (List<Location> segment : segments) {
      line("<trkseg>");
      for (Location l : segment) {
        line("<trkpt lat=\"" + degrees(l.getLatitude()) + "\" lon=\"" + degrees(l.getLongitude()) + "\">"
            + "<ele>" + metres(l.getAltitude()) + "</ele><time>" + time(l.getTime()) + "</time></trkpt>");
      }
      line("</trkseg>");
    }
    line("</trk>");
    line("</gpx>");
  }

  private void writeKml(Track track, List<List<Location>> segments) throws IOException {
    line("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    line("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");
    line("<Document>");
    line("<name>" + xml(track.getTrackName()) + "</name>");
    line("<Placemark>");
    line("<name>" + xml(track.getTrackName()) + "</name>");
    if (!TextUtils.isEmpty(track.getTrackDesc())) line("<description>" + xml(track.getTrackDesc()) + "</description>");
    line("<gx:MultiTrack>");
    line("<altitudeMode>absolute</altitudeMode>");
    line("<gx:interpolate>0</gx:interpolate>");
    // A gx:Track pairs its when and gx:coord elements by position, with all whens first, so each
    // segment is walked twice in the same order.
    for (List<Location> segment : segments) {
      line("<gx:Track>");
      for (Location l : segment) {
        line("<when>" + time(l.getTime()) + "</when>");
      }
      for (Location l : segment) {
        // KML coordinates put longitude first, then latitude, then altitude, separated by spaces.
        line("<gx:coord>" + degrees(l.getLongitude()) + " " + degrees(l.getLatitude()) + " "
            + metres(l.getAltitude()) + "</gx:coord>");
      }
      line("</gx:Track>");
    }
    line("</gx:MultiTrack>");
    line("</Placemark>");
    line("</Document>");
    line("</kml>");
  }

  private void writeCsv(List<List<Location>> segments) throws IOException {
    line("segment,point,latitude,longitude,altitude_m,time_utc,speed_m_s,bearing_deg,accuracy_m");
    // Numbers start at 1, and point numbering restarts with each segment, e.g. rows 1,1 and 1,2
    // are followed by 2,1 after a gap.
    int segmentNumber = 0;
    for (List<Location> segment : segments) {
      segmentNumber++;
      int pointNumber = 0;
      for (Location l : segment) {
        // Speed, bearing and accuracy reuse metres only for its one-decimal formatting.
        line(segmentNumber + "," + (++pointNumber) + "," + degrees(l.getLatitude()) + "," + degrees(l.getLongitude())
            + "," + metres(l.getAltitude()) + "," + time(l.getTime()) + "," + metres(l.getSpeed())
            + "," + metres(l.getBearing()) + "," + metres(l.getAccuracy()));
      }
    }
  }

  private void writeTcx(Track track, List<List<Location>> segments) throws IOException {
    // The activity starts at the first point of the first segment, or at the statistics' start
    // time when there are no segments.
    long start = segments.isEmpty() ? track.getTripStatistics().getStartTime() : segments.get(0).get(0).getTime();
    long stop = start;
    double distance = 0;
    // Points are buffered because the lap's total time and distance must come before them in the
    // file but are known only after this loop.
    StringBuilder points = new StringBuilder();
    for (List<Location> segment : segments) {
      points.append("<Track>\n");
      // last is reset for each segment, so the straight line across a recording gap is not added
      // to the distance.
      Location last = null;
      for (Location l : segment) {
        // DistanceMeters is cumulative, e.g. steps of 120 m and 80 m give 0.0, 120.0 and 200.0 for
        // the first three points.
        if (last != null) distance += last.distanceTo(l);
        stop = l.getTime();
        last = l;
        points.append("<Trackpoint><Time>").append(time(l.getTime())).append("</Time><Position><LatitudeDegrees>")
            .append(degrees(l.getLatitude())).append("</LatitudeDegrees><LongitudeDegrees>")
            .append(degrees(l.getLongitude())).append("</LongitudeDegrees></Position><AltitudeMeters>")
            .append(metres(l.getAltitude())).append("</AltitudeMeters><DistanceMeters>").append(metres(distance))
            .append("</DistanceMeters></Trackpoint>\n");
      }
      points.append("</Track>\n");
    }
    line("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    line("<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\""
        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
        + " xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2"
        + " http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\">");
    line("<Activities>");
    line("<Activity Sport=\"Other\">");
    line("<Id>" + time(start) + "</Id>");
    line("<Lap StartTime=\"" + time(start) + "\">");
    // Milliseconds become seconds with one decimal, e.g. start 1000 and stop 61500 give 60.5; the
    // max clamps the total to zero when the last time precedes the first.
    line("<TotalTimeSeconds>" + metres(Math.max(0, stop - start) / 1000.0) + "</TotalTimeSeconds>");
    line("<DistanceMeters>" + metres(distance) + "</DistanceMeters>");
    line("<Calories>0</Calories>");
    line("<Intensity>Active</Intensity>");
    line("<TriggerMethod>Manual</TriggerMethod>");
    // The buffered Track elements already end in newlines, so they are written directly rather
    // than through line.
    out.write(points.toString());
    line("</Lap>");
    // Notes hold the name alone, or the name and the description on two lines.
    line("<Notes>" + xml(TextUtils.isEmpty(track.getTrackDesc()) ? track.getTrackName()
        : track.getTrackName() + "\n" + track.getTrackDesc()) + "</Notes>");
    line("</Activity>");
    line("</Activities>");
    line("</TrainingCenterDatabase>");
  }

  /**
   * Every output line ends in a bare newline, whatever the platform.
   */
  private void line(String text) throws IOException {
    out.write(text);
    out.write('\n');
  }

  private static String degrees(double value) {
    // Locale.US keeps a dot as the decimal separator, which XML and comma-separated output need,
    // whatever the device locale.
    return String.format(Locale.US, "%.6f", value);
  }

  private static String metres(double value) {
    return String.format(Locale.US, "%.1f", value);
  }

  private static String time(long millis) {
    return DateTimeUtils.formatUtcMillis(millis);
  }

  private static String xml(String text) {
    // Null becomes empty, so a missing name yields an empty element.
    if (text == null) return "";
    // The ampersand is replaced first; otherwise the ampersands of the entities added afterwards
    // would be escaped again.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }
}
