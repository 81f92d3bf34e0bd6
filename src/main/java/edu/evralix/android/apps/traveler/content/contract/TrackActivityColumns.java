/*
 * Content URIs for trackActivity under the app's provider authority. There is the base path and
 * four sub-paths, groupby, trackgroupby, tripgroupby and statsgroupby, and each is the base URI
 * with exactly one more segment.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface TrackActivityColumns extends BaseColumns {
  static final Uri groupByUri = Uri.parse("content://edu.evralix.android.apps.traveler/trackActivity/groupby");

  static final Uri trackGroupByUri = Uri.parse("content://edu.evralix.android.apps.traveler/trackActivity/trackgroupby");

  static final Uri tripGroupByUri = Uri.parse("content://edu.evralix.android.apps.traveler/trackActivity/tripgroupby");

  static final Uri statsGroupByUri = Uri.parse("content://edu.evralix.android.apps.traveler/trackActivity/statsgroupby");

  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/trackActivity");
}
