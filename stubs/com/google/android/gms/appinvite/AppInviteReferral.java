// Stand-in for Google Play services app invites (not served here): copies the Play Store install
// referrer onto another intent.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {

    private static final String EXTRA_REFERRER = "referrer";

    private AppInviteReferral() {
    }

    public static Intent addPlayStoreReferrerToIntent(Intent referrerIntent, Intent updateIntent) {
        String referrer = referrerIntent == null ? null : referrerIntent.getStringExtra(EXTRA_REFERRER);
        if (referrer != null) updateIntent.putExtra(EXTRA_REFERRER, referrer);
        return updateIntent;
    }
}
