// Stand-in for the Samsung SPR animation library (not on these machines; written from the first
// commit's com/samsung files): gives two paths matching points so one can be morphed
// into the other: both become move-to plus cubic commands (lines, quads and closes turned into
// cubics), with as many contours and as many cubics per contour, the shorter padded with still
// points at its own end (or, for an empty path, at the other path's centre).
package com.samsung.android.spr.animation.converter;

import android.graphics.RectF;

import com.samsung.android.spr.drawable.document.shape.SprObjectBase;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapePath;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapePath.PathInfo;

import java.util.ArrayList;
import java.util.List;

public final class SprPathGenerator {
    private SprPathGenerator() {
    }

    public static void convertPath(SprObjectBase src, SprObjectBase dst) {
        if (src.mType != 4 || dst.mType != 4) {
            return;
        }
        SprObjectShapePath a = (SprObjectShapePath) src;
        SprObjectShapePath b = (SprObjectShapePath) dst;
        List<List<PathInfo>> ca = contours(a.mPathInfoList);
        List<List<PathInfo>> cb = contours(b.mPathInfoList);
        pad(ca, cb);
        pad(cb, ca);
        for (int i = 0; i < ca.size(); i++) {
            List<PathInfo> x = ca.get(i), y = cb.get(i);
            while (x.size() < y.size()) {
                PathInfo last = x.get(x.size() - 1);
                x.add(cubic(last.x, last.y, last.x, last.y, last.x, last.y));
            }
            while (y.size() < x.size()) {
                PathInfo last = y.get(y.size() - 1);
                y.add(cubic(last.x, last.y, last.x, last.y, last.x, last.y));
            }
        }
        write(a, ca);
        write(b, cb);
    }

    /** Adds still contours to list until it has as many as other. */
    private static void pad(List<List<PathInfo>> list, List<List<PathInfo>> other) {
        while (list.size() < other.size()) {
            float x, y;
            if (list.isEmpty()) {
                RectF bounds = bounds(other);
                x = bounds.centerX();
                y = bounds.centerY();
            } else {
                List<PathInfo> last = list.get(list.size() - 1);
                x = last.get(last.size() - 1).x;
                y = last.get(last.size() - 1).y;
            }
            List<PathInfo> contour = new ArrayList<>();
            contour.add(point(PathInfo.TYPE_MOVE, x, y));
            list.add(contour);
        }
    }

    private static RectF bounds(List<List<PathInfo>> contours) {
        RectF bounds = null;
        for (List<PathInfo> contour : contours) {
            for (PathInfo p : contour) {
                if (bounds == null) {
                    bounds = new RectF(p.x, p.y, p.x, p.y);
                } else {
                    bounds.union(p.x, p.y);
                }
            }
        }
        return bounds == null ? new RectF() : bounds;
    }

    /** Splits a point list into contours of one move-to followed by cubics. */
    private static List<List<PathInfo>> contours(List<PathInfo> points) {
        List<List<PathInfo>> result = new ArrayList<>();
        List<PathInfo> current = null;
        float startX = 0, startY = 0, lastX = 0, lastY = 0;
        for (PathInfo p : points) {
            if (p.type == PathInfo.TYPE_MOVE) {
                current = new ArrayList<>();
                current.add(point(PathInfo.TYPE_MOVE, p.x, p.y));
                result.add(current);
                startX = lastX = p.x;
                startY = lastY = p.y;
                continue;
            }
            if (current == null) {
                current = new ArrayList<>();
                current.add(point(PathInfo.TYPE_MOVE, lastX, lastY));
                result.add(current);
                startX = lastX;
                startY = lastY;
            }
            switch (p.type) {
                case PathInfo.TYPE_LINE:
                    current.add(line(lastX, lastY, p.x, p.y));
                    break;
                case PathInfo.TYPE_QUAD:
                    current.add(cubic(lastX + 2f / 3f * (p.x1 - lastX), lastY + 2f / 3f * (p.y1 - lastY),
                            p.x + 2f / 3f * (p.x1 - p.x), p.y + 2f / 3f * (p.y1 - p.y), p.x, p.y));
                    break;
                case PathInfo.TYPE_CUBIC:
                    current.add(cubic(p.x1, p.y1, p.x2, p.y2, p.x, p.y));
                    break;
                case PathInfo.TYPE_CLOSE:
                    if (lastX != startX || lastY != startY) {
                        current.add(line(lastX, lastY, startX, startY));
                    }
                    current = null;
                    lastX = startX;
                    lastY = startY;
                    continue;
                default:
                    continue;
            }
            lastX = p.x;
            lastY = p.y;
        }
        return result;
    }

    private static void write(SprObjectShapePath path, List<List<PathInfo>> contours) {
        path.mPathInfoList.clear();
        for (List<PathInfo> contour : contours) {
            path.mPathInfoList.addAll(contour);
        }
    }

    private static PathInfo point(int type, float x, float y) {
        PathInfo p = new PathInfo();
        p.type = type;
        p.x = x;
        p.y = y;
        return p;
    }

    private static PathInfo line(float x0, float y0, float x, float y) {
        return cubic(x0 + (x - x0) / 3f, y0 + (y - y0) / 3f, x0 + 2f * (x - x0) / 3f, y0 + 2f * (y - y0) / 3f, x, y);
    }

    private static PathInfo cubic(float x1, float y1, float x2, float y2, float x, float y) {
        PathInfo p = point(PathInfo.TYPE_CUBIC, x, y);
        p.x1 = x1;
        p.y1 = y1;
        p.x2 = x2;
        p.y2 = y2;
        return p;
    }
}
