// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): a circle.
package com.samsung.android.spr.drawable.document.shape;

public class SprObjectShapeCircle extends SprObjectBase {
    public float cx;
    public float cy;
    public float cr;

    public SprObjectShapeCircle() {
        super((byte) 1);
    }
}
