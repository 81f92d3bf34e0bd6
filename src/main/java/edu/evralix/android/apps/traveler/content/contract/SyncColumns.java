/*
 * Content URIs for sync under the app's provider authority: the base path and a table sub-path one
 * segment below it.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface SyncColumns extends BaseColumns {
  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/sync");

  static final Uri tableUri = Uri.parse("content://edu.evralix.android.apps.traveler/sync/table");

}
