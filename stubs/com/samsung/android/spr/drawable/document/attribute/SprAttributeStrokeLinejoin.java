// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): the stroke join: 1 miter, 2 round, 3 bevel.
package com.samsung.android.spr.drawable.document.attribute;

public class SprAttributeStrokeLinejoin extends SprAttributeBase {
    public int linejoin = 1;

    public SprAttributeStrokeLinejoin() {
        super((byte) 38);
    }
}
