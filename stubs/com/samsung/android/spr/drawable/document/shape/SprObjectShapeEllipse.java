// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): an ellipse inside its bounds.
package com.samsung.android.spr.drawable.document.shape;

public class SprObjectShapeEllipse extends SprObjectBase {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public SprObjectShapeEllipse() {
        super((byte) 2);
    }
}
