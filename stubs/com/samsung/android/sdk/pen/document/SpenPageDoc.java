// Stand-in for the Samsung S Pen SDK (not on these machines; written from the first commit's
// com/samsung files): a page of a note, with its size.
package com.samsung.android.sdk.pen.document;

public class SpenPageDoc {
    private final int width;
    private final int height;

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
