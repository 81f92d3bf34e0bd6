// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): clips the object to a rectangle.
package com.samsung.android.spr.drawable.document.attribute;

public class SprAttributeClip extends SprAttributeBase {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public SprAttributeClip() {
        super((byte) 1);
    }
}
