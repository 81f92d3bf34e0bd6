package edu.evralix.android.apps.traveler.objects;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

/**
 * A palette that is derived from a bitmap.
 */
public class PaletteBitmap {

    public final Bitmap bitmap;
    public final Palette palette;

    /**
     * Stores both values as passed, without null checks; neither can change afterwards.
     */
    public PaletteBitmap(Bitmap bitmap, Palette palette) {
        this.bitmap = bitmap;
        this.palette = palette;
    }
}
