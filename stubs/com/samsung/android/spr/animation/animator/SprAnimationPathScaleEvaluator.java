// Stand-in for the Samsung SPR animation library (not on these machines; written from the first
// commit's com/samsung files): scales the animating document, through the matrix
// attribute of its root group, from the start scale to the target scale about the pivot (by
// default the source document's centre).
package com.samsung.android.spr.animation.animator;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

import com.samsung.android.spr.drawable.document.SprDocument;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeBase;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeMatrix;

public class SprAnimationPathScaleEvaluator implements TypeEvaluator<SprAnimationPathScaleEvaluator.ScaleFactor> {
    public static class ScaleFactor {
        public float sx;
        public float sy;

        public ScaleFactor(float sx, float sy) {
            this.sx = sx;
            this.sy = sy;
        }
    }

    private final SprAttributeMatrix mMatrix;
    private float mStartX = 1f, mStartY = 1f;
    private float mEndX = 1f, mEndY = 1f;
    private float mPivotX, mPivotY;

    public SprAnimationPathScaleEvaluator(SprDocument srcDocument, SprDocument animationDocument) {
        mPivotX = (srcDocument.mLeft + srcDocument.mRight) / 2f;
        mPivotY = (srcDocument.mTop + srcDocument.mBottom) / 2f;
        mMatrix = rootMatrix(animationDocument);
    }

    static SprAttributeMatrix rootMatrix(SprDocument document) {
        for (SprAttributeBase attribute : document.getObject().mAttributeList) {
            if (attribute.mType == 64) {
                return (SprAttributeMatrix) attribute;
            }
        }
        SprAttributeMatrix matrix = new SprAttributeMatrix(new Matrix());
        document.getObject().appendAttribute(matrix);
        return matrix;
    }

    public void setScale(float sx, float sy) {
        mEndX = sx;
        mEndY = sy;
    }

    public void setStartScale(float sx, float sy) {
        mStartX = sx;
        mStartY = sy;
    }

    public void setPivot(float px, float py) {
        mPivotX = px;
        mPivotY = py;
    }

    @Override
    public ScaleFactor evaluate(float fraction, ScaleFactor startValue, ScaleFactor endValue) {
        float sx = mStartX + (mEndX - mStartX) * fraction;
        float sy = mStartY + (mEndY - mStartY) * fraction;
        mMatrix.matrix.setScale(sx, sy, mPivotX, mPivotY);
        return new ScaleFactor(sx, sy);
    }
}
