/*
 * Content URIs for previewTrackpoints under the app's provider authority: the base path and a
 * trackguid sub-path one segment below it.
 */
package edu.evralix.android.apps.traveler.content.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public interface PreviewTrackpointsColumns extends BaseColumns {
  static final Uri contentUri = Uri.parse("content://edu.evralix.android.apps.traveler/previewTrackpoints");

  static final Uri trackGuidUri = Uri.parse("content://edu.evralix.android.apps.traveler/previewTrackpoints/trackguid");

}
