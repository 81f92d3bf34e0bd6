/*
 * Content URIs for tracks under the app's provider authority. There is the base path and four
 * sub-paths, tripuserguid, tripguid, count and userguid, and each is the base URI with one more
 * segment.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface TracksColumns extends BaseColumns {
  static final Uri tripUserGuidUri = Uri.parse("content://edu.evralix.android.apps.traveler/tracks/tripuserguid");

  static final Uri tripGuidUri = Uri.parse("content://edu.evralix.android.apps.traveler/tracks/tripguid");

  static final Uri countUri = Uri.parse("content://edu.evralix.android.apps.traveler/tracks/count");

  static final Uri userGuidUri = Uri.parse("content://edu.evralix.android.apps.traveler/tracks/userguid");

  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/tracks");
}
