// Stand-in for the Samsung SPR animation library (not on these machines; written from the first
// commit's com/samsung files): turns the animating document from the start to the end
// angle (degrees): about its centre through the rotation transformer, or about a pivot set here
// through the matrix attribute of its root group.
package com.samsung.android.spr.animation.animator;

import android.animation.TypeEvaluator;

import com.samsung.android.spr.animation.translator.SprRotationTransformer;
import com.samsung.android.spr.drawable.document.SprDocument;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeMatrix;

public class SprAnimationPath2DRotateEvaluator implements TypeEvaluator<Float> {
    private final SprRotationTransformer mTransformer;
    private final SprAttributeMatrix mMatrix;
    private float mStart;
    private float mEnd;
    private boolean mPivotSet;
    private float mPivotX, mPivotY;

    public SprAnimationPath2DRotateEvaluator(SprDocument srcDocument, SprDocument animationDocument,
            SprRotationTransformer transformer) {
        mTransformer = transformer;
        mMatrix = SprAnimationPathScaleEvaluator.rootMatrix(animationDocument);
    }

    public void setValues(float start, float end) {
        mStart = start;
        mEnd = end;
    }

    public void setStartDegree(double degree) {
        mStart = (float) degree;
    }

    public void setPivot(float px, float py) {
        mPivotSet = true;
        mPivotX = px;
        mPivotY = py;
    }

    @Override
    public Float evaluate(float fraction, Float startValue, Float endValue) {
        float degree = mStart + (mEnd - mStart) * fraction;
        if (mPivotSet) {
            mMatrix.matrix.setRotate(degree, mPivotX, mPivotY);
        } else {
            mTransformer.rotate(degree);
        }
        return degree;
    }
}
