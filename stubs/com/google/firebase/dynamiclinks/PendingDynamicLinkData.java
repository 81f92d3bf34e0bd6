// Stand-in for Google Play services Firebase Dynamic Links (not served here): the link an app was opened
// with; its "amv" query parameter is the minimum app version.
package com.google.firebase.dynamiclinks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PendingDynamicLinkData {

    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }

    public int getMinimumAppVersion() {
        String version = link.isHierarchical() ? link.getQueryParameter("amv") : null;
        try {
            return version == null ? 0 : Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Intent getUpdateAppIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }
}
