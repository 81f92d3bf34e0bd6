// Stand-in for the Samsung SPR animation library (not on these machines; written from the first
// commit's com/samsung files): morphs a path from start to end while turning it about
// the pivot: mode 0 a quarter and 1 a half turn clockwise, 4 and 5 the same counter-clockwise.
package com.samsung.android.spr.animation.animator;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

import com.samsung.android.spr.drawable.document.shape.SprObjectShapePath;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapePath.PathInfo;

public class SprAnimationPathRotateEvaluator implements TypeEvaluator<SprObjectShapePath> {
    private final SprObjectShapePath mWorkPath;
    private final float mPivotX;
    private final float mPivotY;
    private final float mDegrees;

    public SprAnimationPathRotateEvaluator(SprObjectShapePath workPath, float pivotX, float pivotY, byte mode) {
        mWorkPath = workPath;
        mPivotX = pivotX;
        mPivotY = pivotY;
        switch (mode) {
            case 0:
                mDegrees = 90f;
                break;
            case 1:
                mDegrees = 180f;
                break;
            case 4:
                mDegrees = -90f;
                break;
            case 5:
                mDegrees = -180f;
                break;
            default:
                mDegrees = 0f;
                break;
        }
    }

    @Override
    public SprObjectShapePath evaluate(float fraction, SprObjectShapePath start, SprObjectShapePath end) {
        SprAnimationPathEvaluator.interpolate(mWorkPath, start, end, fraction);
        Matrix matrix = new Matrix();
        matrix.setRotate(mDegrees * fraction, mPivotX, mPivotY);
        float[] pts = new float[6];
        for (PathInfo p : mWorkPath.mPathInfoList) {
            pts[0] = p.x;
            pts[1] = p.y;
            pts[2] = p.x1;
            pts[3] = p.y1;
            pts[4] = p.x2;
            pts[5] = p.y2;
            matrix.mapPoints(pts);
            p.x = pts[0];
            p.y = pts[1];
            p.x1 = pts[2];
            p.y1 = pts[3];
            p.x2 = pts[4];
            p.y2 = pts[5];
        }
        mWorkPath.drawPath();
        return mWorkPath;
    }
}
