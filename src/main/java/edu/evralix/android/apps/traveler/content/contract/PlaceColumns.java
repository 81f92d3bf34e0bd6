/*
 * Content URI for the place path of the app's provider authority, with the _ID and _COUNT names
 * from BaseColumns.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface PlaceColumns extends BaseColumns {
  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/place");
}
