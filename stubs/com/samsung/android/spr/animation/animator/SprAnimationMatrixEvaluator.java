// Stand-in for the Samsung SPR animation library (not on these machines; written from the first
// commit's com/samsung files): turns a list of rotations, scalings and translations
// into the matrix attribute's value at each fraction, applied after the matrix the run began with.
package com.samsung.android.spr.animation.animator;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

import com.samsung.android.spr.drawable.document.attribute.SprAttributeMatrix;

import java.util.ArrayList;

public class SprAnimationMatrixEvaluator implements TypeEvaluator<Object> {
    private final SprAttributeMatrix mAttribute;
    private final ArrayList<Object> mTransforms = new ArrayList<>();
    private final Matrix mBase = new Matrix();
    private float mLastFraction = -1f;

    public class Rotation {
        final float degree, cx, cy;

        public Rotation(float degree, float cx, float cy) {
            this.degree = degree;
            this.cx = cx;
            this.cy = cy;
        }
    }

    public class Scale {
        final float sx, sy, cx, cy;

        public Scale(float sx, float sy, float cx, float cy) {
            this.sx = sx;
            this.sy = sy;
            this.cx = cx;
            this.cy = cy;
        }
    }

    public class Translation {
        final float dx, dy;

        public Translation(float dx, float dy) {
            this.dx = dx;
            this.dy = dy;
        }
    }

    public SprAnimationMatrixEvaluator(SprAttributeMatrix attribute) {
        mAttribute = attribute;
        if (attribute != null) {
            mBase.set(attribute.matrix);
        }
    }

    public void setAnimation(ArrayList<Object> transforms) {
        mTransforms.clear();
        mTransforms.addAll(transforms);
    }

    public void reset() {
        mTransforms.clear();
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        if (mAttribute == null) {
            return startValue;
        }
        // A run starts at fraction 0 after a finished one (which ends at exactly 0 or 1): the
        // matrix found then is the base the transforms apply to.
        if (fraction == 0f && (mLastFraction < 0f || mLastFraction == 0f || mLastFraction == 1f)) {
            mBase.set(mAttribute.matrix);
        }
        mLastFraction = fraction;
        Matrix m = new Matrix(mBase);
        for (Object t : mTransforms) {
            if (t instanceof Rotation) {
                Rotation r = (Rotation) t;
                m.postRotate(r.degree * fraction, r.cx, r.cy);
            } else if (t instanceof Scale) {
                Scale s = (Scale) t;
                m.postScale(1f + (s.sx - 1f) * fraction, 1f + (s.sy - 1f) * fraction, s.cx, s.cy);
            } else if (t instanceof Translation) {
                Translation tr = (Translation) t;
                m.postTranslate(tr.dx * fraction, tr.dy * fraction);
            }
        }
        mAttribute.matrix.set(m);
        return mAttribute;
    }
}
