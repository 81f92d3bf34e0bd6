// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): the fill colour.
package com.samsung.android.spr.drawable.document.attribute;

public class SprAttributeFill extends SprAttributeColor {
    public SprAttributeFill() {
        super((byte) 32);
    }
}
