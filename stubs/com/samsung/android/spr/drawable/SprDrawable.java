// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): a drawable showing an SprDocument through the renderer.
// The .spr resource format is not available here, so a resource cannot be read into a document.
package com.samsung.android.spr.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.samsung.android.spr.drawable.document.SprDocument;
import com.samsung.android.spr.drawable.engine.SprRenderer;
import com.samsung.android.spr.drawable.engine.SprRendererFactory;

public class SprDrawable extends Drawable {
    private final SprDocument mDocument;
    private final Paint mPaint = new Paint();

    public SprDrawable(SprDocument document) {
        mDocument = document;
    }

    /** Reading .spr resources needs Samsung's document parser, which this stand-in lacks. */
    public static SprDrawable createFromResourceStreamForAnimation(Resources res, int resId) {
        throw new UnsupportedOperationException("SPR resources cannot be read by this stand-in (resource 0x"
                + Integer.toHexString(resId) + ")");
    }

    public SprDocument getDocument() {
        return mDocument;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        if (r.width() <= 0 || r.height() <= 0) {
            return;
        }
        SprRenderer renderer = SprRendererFactory.getInstance();
        canvas.save();
        canvas.translate(r.left, r.top);
        renderer.preDraw(mDocument, mPaint, r.width(), r.height());
        renderer.draw(canvas, mDocument, mDocument.isNinePatch(), mDocument.mDensity, r.width(), r.height());
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
