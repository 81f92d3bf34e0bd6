/*
 * Content URIs for trip under the app's provider authority: the base path and two sub-paths, guid
 * and userguid, each one segment below it.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface TripColumns extends BaseColumns {
  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/trip");

  static final Uri guidUri = Uri.parse("content://edu.evralix.android.apps.traveler/trip/guid");

  static final Uri userGuidUri = Uri.parse("content://edu.evralix.android.apps.traveler/trip/userguid");

}
