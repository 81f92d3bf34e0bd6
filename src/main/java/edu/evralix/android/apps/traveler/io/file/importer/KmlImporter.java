package edu.evralix.android.apps.traveler.io.file.importer;

import android.content.Context;

import java.io.InputStream;

/**
 * Imports a KML file: each Placemark with a LineString (coordinates) or a gx:Track (when and
 * gx:coord), also inside MultiGeometry or gx:MultiTrack, becomes a path of the current trip.
 */
public class KmlImporter implements TrackImporter {

  private final Context context;
  private final long trackId;

  /**
   * @param trackId the path to add the whole file to, or -1 for a new path per Placemark
   */
  public KmlImporter(Context context, long trackId) {
    this.context = context;
    this.trackId = trackId;
  }

  @Override
  public long importTrack(InputStream inputStream) {
    return new TrackFileReader(context, "kml", trackId).read(inputStream);
  }
}
