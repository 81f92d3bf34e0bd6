package edu.evralix.android.apps.traveler.io.file.importer;

import android.content.Context;

import java.io.InputStream;

/**
 * Imports a GPX file: each trk becomes a new path of the current trip, its trkseg segments kept
 * apart, its trkpt points with their ele and time.
 */
public class GpxImporter implements TrackImporter {

  private final Context context;

  public GpxImporter(Context context) {
    this.context = context;
  }

  @Override
  public long importTrack(InputStream inputStream) {
    return new TrackFileReader(context, "gpx", -1L).read(inputStream);
  }
}
