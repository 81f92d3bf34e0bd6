// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): the base of a gradient colour, with the shader it is
// painted with.
package com.samsung.android.spr.drawable.document.attribute.impl;

import android.graphics.Shader;

public abstract class SprGradientBase implements Cloneable {
    public Shader shader;

    @Override
    public SprGradientBase clone() throws CloneNotSupportedException {
        return (SprGradientBase) super.clone();
    }
}
