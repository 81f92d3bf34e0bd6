/*
 * Content URIs for personDevice under the app's provider authority: the base path and two
 * sub-paths, guid and user, each the base URI plus one segment.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface PersonDeviceColumns extends BaseColumns {
  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/personDevice");

  static final Uri guidUri = Uri.parse("content://edu.evralix.android.apps.traveler/personDevice/guid");

  static final Uri userUri = Uri.parse("content://edu.evralix.android.apps.traveler/personDevice/user");

}
