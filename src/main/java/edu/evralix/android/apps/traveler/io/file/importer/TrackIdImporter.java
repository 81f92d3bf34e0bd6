package edu.evralix.android.apps.traveler.io.file.importer;

import android.content.Context;

import java.io.InputStream;

/**
 * Imports a file whose name does not tell its format (KML or GPX, told by its root element) into
 * one path: the given one, or, for the empty path ImportTask makes for it, a new path in its place.
 */
public class TrackIdImporter implements TrackImporter {

  private final Context context;
  private final long trackId;

  public TrackIdImporter(Context context, long trackId) {
    this.context = context;
    this.trackId = trackId;
  }

  @Override
  public long importTrack(InputStream inputStream) {
    return new TrackFileReader(context, null, trackId).read(inputStream);
  }
}
