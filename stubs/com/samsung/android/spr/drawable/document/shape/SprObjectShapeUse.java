// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): draws the document object named by link.
package com.samsung.android.spr.drawable.document.shape;

public class SprObjectShapeUse extends SprObjectBase {
    public String link;

    public SprObjectShapeUse() {
        super((byte) 17);
    }
}
