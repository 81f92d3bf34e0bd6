// Stand-in for Google Play services app invites (not served here): copies the Play Store install
// referrer onto another intent; an invitation's referrer is its (URL-encoded) link, which becomes
// that intent's data, as the dynamic-link stand-in reads it.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteReferral {

    private static final String EXTRA_REFERRER = "referrer";

    private AppInviteReferral() {
    }

    public static Intent addPlayStoreReferrerToIntent(Intent referrerIntent, Intent updateIntent) {
        String referrer = referrerIntent == null ? null : referrerIntent.getStringExtra(EXTRA_REFERRER);
        if (referrer != null) {
            updateIntent.putExtra(EXTRA_REFERRER, referrer);
            Uri link = Uri.parse(Uri.decode(referrer));
            if (link.getScheme() != null) updateIntent.setData(link);
        }
        return updateIntent;
    }
}
