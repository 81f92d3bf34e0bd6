// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): debug logging of the animation classes.
package com.samsung.android.spr.animation;

import android.util.Log;

public final class SprAnimationLog {
    private static final String TAG = "SprAnimation";

    private SprAnimationLog() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
