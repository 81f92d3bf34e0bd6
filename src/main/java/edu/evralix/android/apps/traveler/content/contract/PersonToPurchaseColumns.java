/*
 * Content URIs for personToPurchase under the app's provider authority. There is the base path and
 * three sub-paths, guid, userguid and trip, and each is the base URI with one more segment.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface PersonToPurchaseColumns extends BaseColumns {
  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/personToPurchase");

  static final Uri guidUri = Uri.parse("content://edu.evralix.android.apps.traveler/personToPurchase/guid");

  static final Uri userGuidUri = Uri.parse("content://edu.evralix.android.apps.traveler/personToPurchase/userguid");

  static final Uri tripUri = Uri.parse("content://edu.evralix.android.apps.traveler/personToPurchase/trip");

}
