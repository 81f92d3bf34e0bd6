// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): a linear gradient from (x1, y1) to (x2, y2).
package com.samsung.android.spr.drawable.document.attribute.impl;

public class SprLinearGradient extends SprGradientBase {
    public float x1;
    public float y1;
    public float x2;
    public float y2;
}
