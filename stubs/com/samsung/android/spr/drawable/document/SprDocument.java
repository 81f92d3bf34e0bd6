// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): a vector document: its bounds, density, root group and the objects
// that use and clip-path attributes refer to by name.
package com.samsung.android.spr.drawable.document;

import com.samsung.android.spr.drawable.document.shape.SprObjectBase;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeGroup;

import java.util.HashMap;
import java.util.Map;

public class SprDocument implements Cloneable {
    public float mLeft;
    public float mTop;
    public float mRight;
    public float mBottom;
    public float mDensity = 1f;
    private boolean mNinePatch;
    private SprObjectShapeGroup mObject = new SprObjectShapeGroup();
    private HashMap<String, SprObjectBase> mReferences = new HashMap<>();

    public boolean isNinePatch() {
        return mNinePatch;
    }

    public SprObjectShapeGroup getObject() {
        return mObject;
    }

    public SprObjectBase getReference(String name) {
        return name == null ? null : mReferences.get(name);
    }

    public int getTotalAttributeCount() {
        return mObject.getTotalAttributeCount();
    }

    /** A deep copy: the object tree and the referenced objects are cloned too. */
    @Override
    public SprDocument clone() throws CloneNotSupportedException {
        SprDocument copy = (SprDocument) super.clone();
        copy.mObject = (SprObjectShapeGroup) mObject.clone();
        copy.mReferences = new HashMap<>();
        for (Map.Entry<String, SprObjectBase> e : mReferences.entrySet()) {
            copy.mReferences.put(e.getKey(), e.getValue().clone());
        }
        return copy;
    }
}
