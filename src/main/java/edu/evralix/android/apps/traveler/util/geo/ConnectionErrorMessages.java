/*
 * Translates a Google Play services ConnectionResult error code into a user-facing message from
 * the app's string resources. Each listed code has its own string. Any other code, success
 * included, falls to the unknown-error string, so a message is returned for any code.
 */
package edu.evralix.android.apps.traveler.util.geo;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;

import edu.evralix.android.apps.traveler.R;

public class ConnectionErrorMessages {

  /**
   * Needs a non-null context, since resources are read before the switch. Example:
   * ConnectionResult.NETWORK_ERROR returns the content_connection_error_network string in the
   * current locale.
   */
  public static String getConnectionErrorMessage(Context context, int errorCode) {
    // This empty start is always replaced, because the default branch covers every code not
    // listed.
    String errorMessage = "";
    Resources resources = context.getResources();
    switch (errorCode) {
      case ConnectionResult
              .SERVICE_MISSING:
        errorMessage = resources.getString(R.string.content_connection_error_missing);
        break;

      case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
        errorMessage = resources.getString(R.string.content_connection_error_outdated);
        break;

      case ConnectionResult.SERVICE_DISABLED:
        errorMessage = resources.getString(R.string.content_connection_error_disabled);
        break;

      case ConnectionResult.SIGN_IN_REQUIRED:
        errorMessage = resources.getString(R.string.content_connection_error_sign_in_required);
        break;

      case ConnectionResult.INVALID_ACCOUNT:
        errorMessage = resources.getString(R.string.content_connection_error_invalid_account);
        break;

      case ConnectionResult.RESOLUTION_REQUIRED:
        errorMessage = resources.getString(R.string.content_connection_error_needs_resolution);
        break;

      case ConnectionResult.NETWORK_ERROR:
        errorMessage = resources.getString(R.string.content_connection_error_network);
        break;

      case ConnectionResult.INTERNAL_ERROR:
        errorMessage = resources.getString(R.string.content_connection_error_internal);
        break;

      case ConnectionResult.SERVICE_INVALID:
        errorMessage = resources.getString(R.string.content_connection_error_invalid);
        break;

      case ConnectionResult.DEVELOPER_ERROR:
        errorMessage = resources.getString(R.string.content_connection_error_misconfigured);
        break;

      case ConnectionResult.LICENSE_CHECK_FAILED:
        errorMessage = resources.getString(R.string.content_connection_error_license_check_failed);
        break;
      // Codes not named above, including ones added to ConnectionResult later, land here rather
      // than yielding an empty string.
      default:
        errorMessage = resources.getString(R.string.content_connection_error_unknown);
        break;
    }
    return errorMessage;
  }
}
