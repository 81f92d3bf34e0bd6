package edu.evralix.android.apps.traveler.io.file.importer;

import java.io.InputStream;

/**
 * Interface for importing of a track from an input stream
 *
 */
public interface TrackImporter {
  
  /**
   * Imports a track from an input stream.
   * 
   * @param inputStream stream to read from
   * 
   * @return the imported track id or -1L if import failed.
   */
  long importTrack(InputStream inputStream);

}
