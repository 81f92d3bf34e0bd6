/*
 * Content URI for the exif path of the app's provider authority, with the _ID and _COUNT names
 * from BaseColumns.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface ExifColumns extends BaseColumns {
  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/exif");
}
