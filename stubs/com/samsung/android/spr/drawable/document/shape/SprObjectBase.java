// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): the base of every shape: its type, attributes, and the
// stroke and fill paints and visibility the renderer resolves for it.
package com.samsung.android.spr.drawable.document.shape;

import android.graphics.Paint;

import com.samsung.android.spr.drawable.document.attribute.SprAttributeBase;

import java.util.ArrayList;

public abstract class SprObjectBase implements Cloneable {
    /** 1 circle, 2 ellipse, 3 line, 4 path, 5 rectangle, 16 group, 17 use. */
    public final byte mType;
    public ArrayList<SprAttributeBase> mAttributeList = new ArrayList<>();
    public Paint strokePaint;
    public Paint fillPaint;
    public boolean isVisibleStroke;
    public boolean isVisibleFill;

    protected SprObjectBase(byte type) {
        mType = type;
    }

    public void appendAttribute(SprAttributeBase attribute) {
        mAttributeList.add(attribute);
    }

    /** Drawing elements: points of a path, one for the other shapes. */
    public int getTotalElementCount() {
        return 1;
    }

    /** Contours: subpaths of a path, one for the other shapes. */
    public int getTotalSegmentCount() {
        return 1;
    }

    public int getTotalAttributeCount() {
        return mAttributeList.size();
    }

    /** A deep copy of the attributes and paints. */
    @Override
    public SprObjectBase clone() throws CloneNotSupportedException {
        SprObjectBase copy = (SprObjectBase) super.clone();
        copy.mAttributeList = new ArrayList<>();
        for (SprAttributeBase attribute : mAttributeList) {
            copy.mAttributeList.add(attribute.clone());
        }
        copy.strokePaint = strokePaint == null ? null : new Paint(strokePaint);
        copy.fillPaint = fillPaint == null ? null : new Paint(fillPaint);
        return copy;
    }
}
