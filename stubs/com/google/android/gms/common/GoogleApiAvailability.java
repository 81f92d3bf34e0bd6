// Stand-in for Google Play services base (not served here): the stand-in services run inside the app, so
// they are always available; an error dialog only explains the code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, whatever the device holds, unlike Play services, which checks the
        // installed services.
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED
                || errorCode == ConnectionResult.SERVICE_INVALID;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return getErrorDialog(activity, errorCode, requestCode, null);
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode,
                                 DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == ConnectionResult.SUCCESS) return null;
        // The dialog only names the code: requestCode is ignored, and nothing is started to
        // install or update anything.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage("Google Play services: " + ConnectionResult.codeName(errorCode))
                .setPositiveButton(android.R.string.ok, null);
        if (cancelListener != null) builder.setOnCancelListener(cancelListener);
        return builder.create();
    }
}
