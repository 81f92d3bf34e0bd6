// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): what a document renderer does: resolve paints, then draw.
package com.samsung.android.spr.drawable.engine;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.samsung.android.spr.drawable.document.SprDocument;
import com.samsung.android.spr.drawable.document.shape.SprObjectBase;

public abstract class SprRenderer {
    /** With isSprFit false, left and top are the target width and height. */
    public abstract void draw(Canvas canvas, SprDocument document, boolean isSprFit, float density, int left, int top);

    public abstract void preDraw(SprDocument document, Paint workStrokePaint, int left, int top);

    public abstract void preDraw(SprObjectBase object);
}
