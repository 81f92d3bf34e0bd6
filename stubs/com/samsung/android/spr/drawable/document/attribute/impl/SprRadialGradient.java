// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): a radial gradient around (cx, cy) of radius r.
package com.samsung.android.spr.drawable.document.attribute.impl;

public class SprRadialGradient extends SprGradientBase {
    public float cx;
    public float cy;
    public float r;
}
