/*
 * Content URIs for trackWeather under the app's provider authority: the base path and two
 * sub-paths, guid and trackguid, each one segment below it.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface TrackWeatherColumns extends BaseColumns {
  static final Uri guidUri = Uri.parse("content://edu.evralix.android.apps.traveler/trackWeather/guid");

  static final Uri trackGuidUri = Uri.parse("content://edu.evralix.android.apps.traveler/trackWeather/trackguid");

  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/trackWeather");
}
