// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): the base of an object's attributes.
package com.samsung.android.spr.drawable.document.attribute;

public abstract class SprAttributeBase implements Cloneable {
    /** 1 clip, 3 clip path, 32 fill, 35 stroke, 37 line cap, 38 line join, 40 stroke width,
     *  41 miter limit, 64 matrix. */
    public final byte mType;

    protected SprAttributeBase(byte type) {
        mType = type;
    }

    @Override
    public SprAttributeBase clone() throws CloneNotSupportedException {
        return (SprAttributeBase) super.clone();
    }
}
