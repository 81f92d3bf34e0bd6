// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): a rectangle, with round corners when rx or ry is set.
package com.samsung.android.spr.drawable.document.shape;

public class SprObjectShapeRectangle extends SprObjectBase {
    public float left;
    public float top;
    public float right;
    public float bottom;
    public float rx;
    public float ry;

    public SprObjectShapeRectangle() {
        super((byte) 5);
    }
}
