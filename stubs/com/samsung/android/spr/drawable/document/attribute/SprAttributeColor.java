// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): a colour: colorType 0 none, 1 ARGB color, 2 index of
// the theme colour table, 3 linear and 4 radial gradient.
package com.samsung.android.spr.drawable.document.attribute;

import com.samsung.android.spr.drawable.document.attribute.impl.SprGradientBase;

public abstract class SprAttributeColor extends SprAttributeBase {
    public int colorType;
    public int color;
    public SprGradientBase gradient;

    protected SprAttributeColor(byte type) {
        super(type);
    }

    @Override
    public SprAttributeBase clone() throws CloneNotSupportedException {
        SprAttributeColor copy = (SprAttributeColor) super.clone();
        copy.gradient = gradient == null ? null : gradient.clone();
        return copy;
    }
}
