// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): a group of child objects, drawn in order.
package com.samsung.android.spr.drawable.document.shape;

import java.util.ArrayList;

public class SprObjectShapeGroup extends SprObjectBase {
    private ArrayList<SprObjectBase> mObjects = new ArrayList<>();

    public SprObjectShapeGroup() {
        super((byte) 16);
    }

    public int getObjectCount() {
        return mObjects.size();
    }

    public SprObjectBase getObject(int index) {
        return mObjects.get(index);
    }

    public void appendObject(SprObjectBase object) {
        mObjects.add(object);
    }

    public void appendObject(int index, SprObjectBase object) {
        mObjects.add(index, object);
    }

    public void removeObject(SprObjectBase object) {
        mObjects.remove(object);
    }

    @Override
    public int getTotalElementCount() {
        int count = 0;
        for (SprObjectBase object : mObjects) {
            count += object.getTotalElementCount();
        }
        return count;
    }

    @Override
    public int getTotalSegmentCount() {
        int count = 0;
        for (SprObjectBase object : mObjects) {
            count += object.getTotalSegmentCount();
        }
        return count;
    }

    @Override
    public int getTotalAttributeCount() {
        int count = super.getTotalAttributeCount();
        for (SprObjectBase object : mObjects) {
            count += object.getTotalAttributeCount();
        }
        return count;
    }

    @Override
    public SprObjectBase clone() throws CloneNotSupportedException {
        SprObjectShapeGroup copy = (SprObjectShapeGroup) super.clone();
        copy.mObjects = new ArrayList<>();
        for (SprObjectBase object : mObjects) {
            copy.mObjects.add(object.clone());
        }
        return copy;
    }
}
