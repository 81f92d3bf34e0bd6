// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): the stroke width, and the width the document was
// made with.
package com.samsung.android.spr.drawable.document.attribute;

public class SprAttributeStrokeWidth extends SprAttributeBase {
    public float strokeWidth = 1f;
    public float origStrokeWidth = 1f;

    public SprAttributeStrokeWidth() {
        super((byte) 40);
    }
}
