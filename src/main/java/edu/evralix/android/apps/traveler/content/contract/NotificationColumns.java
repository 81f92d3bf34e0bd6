/*
 * Content URIs for notification under the app's provider authority: the base path and two
 * sub-paths, userguid and mediauserguid, each the base URI plus one segment.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface NotificationColumns extends BaseColumns {
  static final Uri userGuidUri = Uri.parse("content://edu.evralix.android.apps.traveler/notification/userguid");

  static final Uri mediaUserGuidUri = Uri.parse("content://edu.evralix.android.apps.traveler/notification/mediauserguid");

  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/notification");
}
