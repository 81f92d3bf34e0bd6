// Stand-in for the Samsung SPR animation library (not on these machines; written from the first
// commit's com/samsung files): flips a path over the document's middle: the start path
// folds flat in the first half, the end path unfolds in the second. Modes 0 and 1 flip vertically,
// 2 and 3 horizontally; the clockwise and counter-clockwise modes are drawn alike here.
package com.samsung.android.spr.animation.animator;

import android.animation.TypeEvaluator;

import com.samsung.android.spr.drawable.document.shape.SprObjectShapePath;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapePath.PathInfo;

public class SprAnimationPathFlipEvaluator implements TypeEvaluator<SprObjectShapePath> {
    private final SprObjectShapePath mWorkPath;
    private final float mCenterX;
    private final float mCenterY;
    private final boolean mVertical;

    public SprAnimationPathFlipEvaluator(SprObjectShapePath workPath, float left, float top, float right,
            float bottom, int mode) {
        mWorkPath = workPath;
        mCenterX = (left + right) / 2f;
        mCenterY = (top + bottom) / 2f;
        mVertical = mode == 0 || mode == 1;
    }

    @Override
    public SprObjectShapePath evaluate(float fraction, SprObjectShapePath start, SprObjectShapePath end) {
        SprObjectShapePath shown = fraction < 0.5f ? start : end;
        float scale = Math.abs(1f - 2f * fraction);
        SprAnimationPathEvaluator.interpolate(mWorkPath, shown, shown, 0f);
        for (PathInfo p : mWorkPath.mPathInfoList) {
            if (mVertical) {
                p.y = mCenterY + (p.y - mCenterY) * scale;
                p.y1 = mCenterY + (p.y1 - mCenterY) * scale;
                p.y2 = mCenterY + (p.y2 - mCenterY) * scale;
            } else {
                p.x = mCenterX + (p.x - mCenterX) * scale;
                p.x1 = mCenterX + (p.x1 - mCenterX) * scale;
                p.x2 = mCenterX + (p.x2 - mCenterX) * scale;
            }
        }
        mWorkPath.drawPath();
        return mWorkPath;
    }
}
