// Stand-in for the Samsung SPR animation library (not on these machines; written from the first
// commit's com/samsung files): moves the work path's points between the matching
// points of the start and end paths.
package com.samsung.android.spr.animation.animator;

import android.animation.TypeEvaluator;

import com.samsung.android.spr.drawable.document.shape.SprObjectShapePath;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapePath.PathInfo;

import java.util.ArrayList;

public class SprAnimationPathEvaluator implements TypeEvaluator<SprObjectShapePath> {
    private final SprObjectShapePath mWorkPath;

    public SprAnimationPathEvaluator(SprObjectShapePath workPath) {
        mWorkPath = workPath;
    }

    @Override
    public SprObjectShapePath evaluate(float fraction, SprObjectShapePath start, SprObjectShapePath end) {
        interpolate(mWorkPath, start, end, fraction);
        mWorkPath.drawPath();
        return mWorkPath;
    }

    /**
     * Gives work the points of start moved the fraction of the way to end's point of the same
     * index (start's own point where end has none). The command types are start's.
     */
    static void interpolate(SprObjectShapePath work, SprObjectShapePath start, SprObjectShapePath end, float f) {
        ArrayList<PathInfo> from = new ArrayList<>(start.mPathInfoList);
        ArrayList<PathInfo> to = new ArrayList<>(end.mPathInfoList);
        ArrayList<PathInfo> list = work.mPathInfoList;
        while (list.size() < from.size()) {
            list.add(new PathInfo());
        }
        while (list.size() > from.size()) {
            list.remove(list.size() - 1);
        }
        for (int i = 0; i < from.size(); i++) {
            PathInfo a = from.get(i);
            PathInfo b = i < to.size() ? to.get(i) : a;
            float x = lerp(a.x, b.x, f), y = lerp(a.y, b.y, f);
            float x1 = lerp(a.x1, b.x1, f), y1 = lerp(a.y1, b.y1, f);
            float x2 = lerp(a.x2, b.x2, f), y2 = lerp(a.y2, b.y2, f);
            PathInfo w = list.get(i);
            w.type = a.type;
            w.x = x;
            w.y = y;
            w.x1 = x1;
            w.y1 = y1;
            w.x2 = x2;
            w.y2 = y2;
        }
    }

    static float lerp(float a, float b, float f) {
        return a + (b - a) * f;
    }
}
