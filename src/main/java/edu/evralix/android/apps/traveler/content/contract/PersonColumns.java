/*
 * Content URIs for person under the app's provider authority: the base path and two sub-paths,
 * guid and googleaccountid, each the base plus one segment.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface PersonColumns extends BaseColumns {
  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/person");

  static final Uri guidUri = Uri.parse("content://edu.evralix.android.apps.traveler/person/guid");

  static final Uri googleAccountIdUri = Uri.parse("content://edu.evralix.android.apps.traveler/person/googleaccountid");

}
