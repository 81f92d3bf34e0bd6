// Stand-in for the Samsung S Pen SDK (not on these machines; written from its callers): the
// surface a note page is drawn and written on; here a SurfaceView on which a finger or stylus
// draws black strokes onto the page (SpenPageDoc's bitmap), shown fitted inside the view.
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.samsung.android.sdk.pen.document.SpenPageDoc;

public class SpenSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix toView = new Matrix();
    private final Matrix toPage = new Matrix();
    private SpenPageDoc pageDoc;
    private float lastX;
    private float lastY;

    public SpenSurfaceView(Context context) {
        this(context, null);
    }

    public SpenSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The pen is fixed in this stub: black, round-capped and 6 dp wide, with no way to change
        // it. The SDK's SpenSurfaceView instead takes its pen type, colour and size from the
        // settings passed to setPenSettingInfo.
        pen.setColor(Color.BLACK);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeWidth(6f * context.getResources().getDisplayMetrics().density);
        getHolder().addCallback(this);
    }

    /** The page shown and drawn on. */
    public void setPageDoc(SpenPageDoc pageDoc, boolean isUpdate) {
        this.pageDoc = pageDoc;
        if (isUpdate) {
            update();
        }
    }

    /** A copy of the page, scaled by ratio. */
    public Bitmap capturePage(float ratio) {
        if (pageDoc == null) {
            return null;
        }
        Bitmap page = pageDoc.getPageBitmap();
        return Bitmap.createScaledBitmap(page, Math.max(1, Math.round(page.getWidth() * ratio)),
                Math.max(1, Math.round(page.getHeight() * ratio)), true);
    }

    /** Redraws the page on the surface. */
    public void update() {
        if (pageDoc == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / pageDoc.getWidth(), (float) getHeight() / pageDoc.getHeight());
        toView.setScale(scale, scale);
        toView.postTranslate((getWidth() - pageDoc.getWidth() * scale) / 2, (getHeight() - pageDoc.getHeight() * scale) / 2);
        toView.invert(toPage);
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.GRAY);
            canvas.drawBitmap(pageDoc.getPageBitmap(), toView, null);
            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    public void close() {
        pageDoc = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pageDoc == null) {
            return super.onTouchEvent(event);
        }
        float[] point = {event.getX(), event.getY()};
        toPage.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = point[0];
                lastY = point[1];
                new Canvas(pageDoc.getPageBitmap()).drawPoint(lastX, lastY, pen);
                break;
            case MotionEvent.ACTION_MOVE:
                new Canvas(pageDoc.getPageBitmap()).drawLine(lastX, lastY, point[0], point[1], pen);
                lastX = point[0];
                lastY = point[1];
                break;
            case MotionEvent.ACTION_UP:
                performClick();
                break;
            default:
                return true;
        }
        update();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        update();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
