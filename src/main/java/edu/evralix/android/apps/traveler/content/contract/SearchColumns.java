/*
 * Content URIs for search under the app's provider authority: the base path and a guid sub-path
 * one segment below it.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface SearchColumns extends BaseColumns {
  static final Uri guidUri = Uri.parse("content://edu.evralix.android.apps.traveler/search/guid");

  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/search");
}
