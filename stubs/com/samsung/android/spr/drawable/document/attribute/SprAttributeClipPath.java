// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): clips the object to the document object named by link.
package com.samsung.android.spr.drawable.document.attribute;

public class SprAttributeClipPath extends SprAttributeBase {
    public String link;

    public SprAttributeClipPath() {
        super((byte) 3);
    }
}
