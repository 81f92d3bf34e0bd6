// Stand-in for the Samsung SPR animation library (not on these machines; written from the first
// commit's com/samsung files): builds the key documents of a morph from src to dst (two documents
// of matching paths): src, the in-between shapes of the chosen effect, then dst.
package com.samsung.android.spr.animation.converter;

import android.graphics.PointF;
import android.graphics.RectF;

import com.samsung.android.spr.drawable.document.SprDocument;
import com.samsung.android.spr.drawable.document.shape.SprObjectBase;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeGroup;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapePath;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapePath.PathInfo;

import java.util.ArrayList;

public final class SprMidDocumentGenerator {
    private SprMidDocumentGenerator() {
    }

    /** Moves a point of the path with the given index. */
    private interface PointMap {
        void map(int pathIndex, PointF point);
    }

    /** [src, the shapes half way, dst]. */
    public static ArrayList<SprDocument> createHalfSkipDocument(SprDocument src, SprDocument dst) {
        SprDocument mid = copy(src);
        SprObjectShapeGroup to = dst.getObject();
        SprObjectShapeGroup group = mid.getObject();
        for (int i = 0; i < group.getObjectCount() && i < to.getObjectCount(); i++) {
            SprObjectBase a = group.getObject(i), b = to.getObject(i);
            if (a.mType != 4 || b.mType != 4) {
                continue;
            }
            ArrayList<PathInfo> pa = ((SprObjectShapePath) a).mPathInfoList;
            ArrayList<PathInfo> pb = ((SprObjectShapePath) b).mPathInfoList;
            for (int j = 0; j < pa.size() && j < pb.size(); j++) {
                PathInfo p = pa.get(j), q = pb.get(j);
                p.x = (p.x + q.x) / 2f;
                p.y = (p.y + q.y) / 2f;
                p.x1 = (p.x1 + q.x1) / 2f;
                p.y1 = (p.y1 + q.y1) / 2f;
                p.x2 = (p.x2 + q.x2) / 2f;
                p.y2 = (p.y2 + q.y2) / 2f;
            }
            ((SprObjectShapePath) a).drawPath();
        }
        return list(src, dst, mid);
    }

    /** [src, src shrunk to the document's centre, dst shrunk to it, dst]. */
    public static ArrayList<SprDocument> createDotDocument(SprDocument src, SprDocument dst) {
        final PointF c = center(src);
        PointMap dot = new PointMap() {
            @Override
            public void map(int pathIndex, PointF point) {
                point.set(c.x, c.y);
            }
        };
        return list(src, dst, mapped(src, dot), mapped(dst, dot));
    }

    /** [src, each path shrunk to a dot, each path of dst shrunk to the same dot, dst]. */
    public static ArrayList<SprDocument> createMultiDotDocument(SprDocument src, SprDocument dst) {
        final ArrayList<PointF> dots = new ArrayList<>();
        SprObjectShapeGroup a = src.getObject(), b = dst.getObject();
        for (int i = 0; i < a.getObjectCount(); i++) {
            RectF ra = bounds(a.getObject(i));
            RectF rb = i < b.getObjectCount() ? bounds(b.getObject(i)) : ra;
            dots.add(new PointF((ra.centerX() + rb.centerX()) / 2f, (ra.centerY() + rb.centerY()) / 2f));
        }
        PointMap dot = new PointMap() {
            @Override
            public void map(int pathIndex, PointF point) {
                if (pathIndex < dots.size()) {
                    point.set(dots.get(pathIndex));
                }
            }
        };
        return list(src, dst, mapped(src, dot), mapped(dst, dot));
    }

    /** [src, its points pushed onto a circle round the centre, the same for dst, dst]. */
    public static ArrayList<SprDocument> createCircleDocument(SprDocument src, SprDocument dst) {
        final PointF c = center(src);
        final float radius = Math.min(Math.abs(src.mRight - src.mLeft), Math.abs(src.mBottom - src.mTop)) / 4f;
        PointMap circle = new PointMap() {
            @Override
            public void map(int pathIndex, PointF point) {
                double angle = Math.atan2(point.y - c.y, point.x - c.x);
                point.set(c.x + (float) (radius * Math.cos(angle)), c.y + (float) (radius * Math.sin(angle)));
            }
        };
        return list(src, dst, mapped(src, circle), mapped(dst, circle));
    }

    /** [src, flattened onto the horizontal middle line, dst flattened, dst]. */
    public static ArrayList<SprDocument> createHorizontalLineDocument(SprDocument src, SprDocument dst) {
        final PointF c = center(src);
        PointMap line = new PointMap() {
            @Override
            public void map(int pathIndex, PointF point) {
                point.y = c.y;
            }
        };
        return list(src, dst, mapped(src, line), mapped(dst, line));
    }

    /** [src, flattened onto the vertical middle line, dst flattened, dst]. */
    public static ArrayList<SprDocument> createVerticalLineDocument(SprDocument src, SprDocument dst) {
        final PointF c = center(src);
        PointMap line = new PointMap() {
            @Override
            public void map(int pathIndex, PointF point) {
                point.x = c.x;
            }
        };
        return list(src, dst, mapped(src, line), mapped(dst, line));
    }

    private static ArrayList<SprDocument> list(SprDocument src, SprDocument dst, SprDocument... mids) {
        ArrayList<SprDocument> docs = new ArrayList<>();
        docs.add(src);
        for (SprDocument mid : mids) {
            docs.add(mid);
        }
        docs.add(dst);
        return docs;
    }

    private static PointF center(SprDocument doc) {
        return new PointF((doc.mLeft + doc.mRight) / 2f, (doc.mTop + doc.mBottom) / 2f);
    }

    private static SprDocument copy(SprDocument doc) {
        try {
            return doc.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of doc with every point of its top-level paths moved by map. */
    private static SprDocument mapped(SprDocument doc, PointMap map) {
        SprDocument copy = copy(doc);
        SprObjectShapeGroup group = copy.getObject();
        PointF point = new PointF();
        for (int i = 0; i < group.getObjectCount(); i++) {
            if (group.getObject(i).mType != 4) {
                continue;
            }
            SprObjectShapePath path = (SprObjectShapePath) group.getObject(i);
            for (PathInfo p : path.mPathInfoList) {
                point.set(p.x, p.y);
                map.map(i, point);
                p.x = point.x;
                p.y = point.y;
                point.set(p.x1, p.y1);
                map.map(i, point);
                p.x1 = point.x;
                p.y1 = point.y;
                point.set(p.x2, p.y2);
                map.map(i, point);
                p.x2 = point.x;
                p.y2 = point.y;
            }
            path.drawPath();
        }
        return copy;
    }

    private static RectF bounds(SprObjectBase object) {
        RectF bounds = new RectF();
        if (object.mType == 4) {
            boolean first = true;
            for (PathInfo p : ((SprObjectShapePath) object).mPathInfoList) {
                if (p.type == PathInfo.TYPE_CLOSE) {
                    continue;
                }
                if (first) {
                    bounds.set(p.x, p.y, p.x, p.y);
                    first = false;
                } else {
                    bounds.union(p.x, p.y);
                }
            }
        }
        return bounds;
    }
}
