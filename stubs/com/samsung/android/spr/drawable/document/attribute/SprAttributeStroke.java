// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): the stroke colour.
package com.samsung.android.spr.drawable.document.attribute;

public class SprAttributeStroke extends SprAttributeColor {
    public SprAttributeStroke() {
        super((byte) 35);
    }
}
