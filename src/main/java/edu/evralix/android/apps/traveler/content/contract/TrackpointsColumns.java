/*
 * Content URI for the trackpoints path of the app's provider authority, with BaseColumns' _ID and
 * _COUNT.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface TrackpointsColumns extends BaseColumns {
  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/trackpoints");
}
