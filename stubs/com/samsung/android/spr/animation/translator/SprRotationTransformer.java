// Stand-in for the Samsung SPR animation library (not on these machines; written from the first
// commit's com/samsung files): sets the animating document's rotation about the source
// document's centre, through the matrix attribute of its root group.
package com.samsung.android.spr.animation.translator;

import android.graphics.Matrix;

import com.samsung.android.spr.drawable.document.SprDocument;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeBase;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeMatrix;

public class SprRotationTransformer {
    private final SprAttributeMatrix mMatrix;
    private final float mPivotX;
    private final float mPivotY;

    public SprRotationTransformer(SprDocument srcDocument, SprDocument rotationDocument) {
        mPivotX = (srcDocument.mLeft + srcDocument.mRight) / 2f;
        mPivotY = (srcDocument.mTop + srcDocument.mBottom) / 2f;
        SprAttributeMatrix found = null;
        for (SprAttributeBase attribute : rotationDocument.getObject().mAttributeList) {
            if (attribute.mType == 64) {
                found = (SprAttributeMatrix) attribute;
                break;
            }
        }
        if (found == null) {
            found = new SprAttributeMatrix(new Matrix());
            rotationDocument.getObject().appendAttribute(found);
        }
        mMatrix = found;
    }

    public void rotate(double degree) {
        mMatrix.matrix.setRotate((float) degree, mPivotX, mPivotY);
    }
}
