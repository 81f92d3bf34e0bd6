/*
 * Content URI for previewTrip; TripListLoader watches it and every URI beneath it for changes.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface PreviewTripColumns extends BaseColumns {
  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/previewTrip");
}
