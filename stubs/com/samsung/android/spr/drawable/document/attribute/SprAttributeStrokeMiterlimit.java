// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): the stroke miter limit.
package com.samsung.android.spr.drawable.document.attribute;

public class SprAttributeStrokeMiterlimit extends SprAttributeBase {
    public float miterLimit = 4f;

    public SprAttributeStrokeMiterlimit() {
        super((byte) 41);
    }
}
