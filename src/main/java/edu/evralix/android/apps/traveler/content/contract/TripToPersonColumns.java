/*
 * Content URIs for tripToPerson under the app's provider authority. There is the base path and
 * four sub-paths, guid, travelers, userguid and mediaguid, and each is the base URI with one more
 * segment.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface TripToPersonColumns extends BaseColumns {
  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/tripToPerson");

  static final Uri guidUri = Uri.parse("content://edu.evralix.android.apps.traveler/tripToPerson/guid");

  static final Uri travelersUri = Uri.parse("content://edu.evralix.android.apps.traveler/tripToPerson/travelers");

  static final Uri userGuidUri = Uri.parse("content://edu.evralix.android.apps.traveler/tripToPerson/userguid");

  static final Uri mediaGuidUri = Uri.parse("content://edu.evralix.android.apps.traveler/tripToPerson/mediaguid");

}
