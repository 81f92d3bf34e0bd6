// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): a line.
package com.samsung.android.spr.drawable.document.shape;

public class SprObjectShapeLine extends SprObjectBase {
    public float x1;
    public float y1;
    public float x2;
    public float y2;

    public SprObjectShapeLine() {
        super((byte) 3);
    }
}
