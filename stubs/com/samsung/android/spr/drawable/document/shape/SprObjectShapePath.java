// Stand-in for the Samsung SPR drawable library (not on these machines; written from the first
// commit's com/samsung files): a path kept as a list of points (PathInfo) and
// the android.graphics.Path drawPath() builds from them.
package com.samsung.android.spr.drawable.document.shape;

import android.graphics.Path;

import java.util.ArrayList;

public class SprObjectShapePath extends SprObjectBase {
    public Path path = new Path();
    public ArrayList<PathInfo> mPathInfoList = new ArrayList<>();

    /**
     * One path command: type 1 move to (x, y), 2 line to (x, y), 3 quad to (x, y) over (x1, y1),
     * 4 cubic to (x, y) over (x1, y1) and (x2, y2), 6 close.
     */
    public static class PathInfo implements Cloneable {
        public static final int TYPE_MOVE = 1;
        public static final int TYPE_LINE = 2;
        public static final int TYPE_QUAD = 3;
        public static final int TYPE_CUBIC = 4;
        public static final int TYPE_CLOSE = 6;

        public int type;
        public float x, y, x1, y1, x2, y2;

        @Override
        public PathInfo clone() {
            try {
                return (PathInfo) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public SprObjectShapePath() {
        super((byte) 4);
    }

    /** Rebuilds path from mPathInfoList. */
    public void drawPath() {
        path.reset();
        for (PathInfo p : mPathInfoList) {
            switch (p.type) {
                case PathInfo.TYPE_MOVE:
                    path.moveTo(p.x, p.y);
                    break;
                case PathInfo.TYPE_LINE:
                    path.lineTo(p.x, p.y);
                    break;
                case PathInfo.TYPE_QUAD:
                    path.quadTo(p.x1, p.y1, p.x, p.y);
                    break;
                case PathInfo.TYPE_CUBIC:
                    path.cubicTo(p.x1, p.y1, p.x2, p.y2, p.x, p.y);
                    break;
                case PathInfo.TYPE_CLOSE:
                    path.close();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int getTotalElementCount() {
        return mPathInfoList.size();
    }

    @Override
    public int getTotalSegmentCount() {
        int count = 0;
        for (PathInfo p : mPathInfoList) {
            if (p.type == PathInfo.TYPE_MOVE) {
                count++;
            }
        }
        return count;
    }

    @Override
    public SprObjectBase clone() throws CloneNotSupportedException {
        SprObjectShapePath copy = (SprObjectShapePath) super.clone();
        copy.mPathInfoList = new ArrayList<>();
        for (PathInfo p : mPathInfoList) {
            copy.mPathInfoList.add(p.clone());
        }
        copy.path = new Path(path);
        return copy;
    }
}
