/*
 * Holds RemovalMode, which tells GeofenceManager.performRemoval which removal request to send.
 */
package edu.evralix.android.apps.traveler.util.geo;

public final class GeofenceModes {

  public enum RemovalMode {
    INTENT,
    LIST
  }
}
