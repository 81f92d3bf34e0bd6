// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): hands out the one renderer (SprRendererImpl).
package com.samsung.android.spr.drawable.engine;

public final class SprRendererFactory {
    private static SprRenderer sInstance;

    private SprRendererFactory() {
    }

    public static synchronized SprRenderer getInstance() {
        if (sInstance == null) {
            sInstance = new SprRendererImpl();
        }
        return sInstance;
    }
}
