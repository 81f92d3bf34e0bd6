/*
 * Content URI for the sharedTrack path of the app's provider authority, with BaseColumns' _ID and
 * _COUNT.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface SharedTrackColumns extends BaseColumns {
  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/sharedTrack");
}
