/*
 * Content URIs for simpleGeofence under the app's provider authority: the base path and a userguid
 * sub-path one segment below it.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface SimpleGeofenceColumns extends BaseColumns {
  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/simpleGeofence");

  static final Uri userGuidUri = Uri.parse("content://edu.evralix.android.apps.traveler/simpleGeofence/userguid");

}
