/*
 * Content URIs for localSync under the app's provider authority. There is a base path and three
 * sub-paths, trip, user and guid, each being the base URI with one more segment, and each is
 * parsed from a fixed string once.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface LocalSyncColumns extends BaseColumns {
  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/localSync");

  static final Uri tripUri = Uri.parse("content://edu.evralix.android.apps.traveler/localSync/trip");

  static final Uri userUri = Uri.parse("content://edu.evralix.android.apps.traveler/localSync/user");

  static final Uri guidUri = Uri.parse("content://edu.evralix.android.apps.traveler/localSync/guid");

}
