// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): the stroke cap: 1 butt, 2 round, 3 square.
package com.samsung.android.spr.drawable.document.attribute;

public class SprAttributeStrokeLinecap extends SprAttributeBase {
    public int linecap = 1;

    public SprAttributeStrokeLinecap() {
        super((byte) 37);
    }
}
