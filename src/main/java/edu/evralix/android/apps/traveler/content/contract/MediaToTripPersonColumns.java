/*
 * Content URIs for mediaToTripPerson under the app's provider authority: the base path and two
 * sub-paths, groupby and userguid, each the base URI plus one segment.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface MediaToTripPersonColumns extends BaseColumns {
  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/mediaToTripPerson");

  static final Uri groupByUri = Uri.parse("content://edu.evralix.android.apps.traveler/mediaToTripPerson/groupby");

  static final Uri userGuidUri = Uri.parse("content://edu.evralix.android.apps.traveler/mediaToTripPerson/userguid");

}
