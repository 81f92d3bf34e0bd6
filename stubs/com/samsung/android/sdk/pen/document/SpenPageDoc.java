// Stand-in for the Samsung S Pen SDK (not on these machines; written from the first commit's
// com/samsung files and SketchEditActivity): a page of a note, with its size; here the page's
// content is a bitmap, which the stand-in SpenSurfaceView draws the strokes on.
package com.samsung.android.sdk.pen.document;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

public class SpenPageDoc {
    private final int width;
    private final int height;
    private Bitmap page;

    /** Puts the image file on the page, fitted inside it; an unreadable file leaves the page as it is. */
    public void setBackgroundImage(String filePath) {
        Bitmap image = filePath == null ? null : BitmapFactory.decodeFile(filePath);
        if (image == null) {
            return;
        }
        float scale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
        int w = Math.round(image.getWidth() * scale);
        int h = Math.round(image.getHeight() * scale);
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        new Canvas(getPageBitmap()).drawBitmap(image, null, new Rect(left, top, left + w, top + h), null);
        image.recycle();
    }

    /** Clears the page. */
    public void removeAllObject() {
        getPageBitmap().eraseColor(Color.WHITE);
    }

    /** Stand-in only: the page's pixels, white until drawn on. */
    public Bitmap getPageBitmap() {
        if (page == null) {
            page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);
        }
        return page;
    }

    public SpenPageDoc(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
