/*
 * Content URIs for previewMedia under the app's provider authority: the base path and a tripguid
 * sub-path one segment below it.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface PreviewMediaColumns extends BaseColumns {
  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/previewMedia");

  static final Uri tripGuidUri = Uri.parse("content://edu.evralix.android.apps.traveler/previewMedia/tripguid");

}
