package edu.evralix.android.apps.traveler.objects;

import android.graphics.Bitmap;
import android.support.v7.d.b_2;

/**
 * A palette that is derived from a bitmap.
 */
public class PaletteBitmap {

    public final Bitmap bitmap;
    public final b_2 palette;

    /**
     * Stores both values as passed, without null checks; neither can change afterwards.
     */
    public PaletteBitmap(Bitmap bitmap, b_2 palette) {
        this.bitmap = bitmap;
        this.palette = palette;
    }
}
