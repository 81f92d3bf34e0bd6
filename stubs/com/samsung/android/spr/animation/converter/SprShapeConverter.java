// Stand-in for the Samsung SPR animation library (not on these machines; written from the first
// commit's com/samsung files): turns circles, ellipses and rectangles into paths of
// the same outline (curves as cubic Beziers), keeping copies of their attributes.
package com.samsung.android.spr.animation.converter;

import com.samsung.android.spr.drawable.document.attribute.SprAttributeBase;
import com.samsung.android.spr.drawable.document.shape.SprObjectBase;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeCircle;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeEllipse;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapePath;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapePath.PathInfo;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeRectangle;

public final class SprShapeConverter {
    /** Control point distance of a quarter ellipse drawn as one cubic, per unit radius. */
    private static final float KAPPA = 0.5522848f;

    private SprShapeConverter() {
    }

    public static SprObjectShapePath convertCircleToPath(SprObjectShapeCircle circle) {
        SprObjectShapePath path = withAttributes(circle);
        addEllipse(path, circle.cx, circle.cy, circle.cr, circle.cr);
        path.drawPath();
        return path;
    }

    public static SprObjectShapePath convertEllipseToPath(SprObjectShapeEllipse ellipse) {
        SprObjectShapePath path = withAttributes(ellipse);
        addEllipse(path, (ellipse.left + ellipse.right) / 2f, (ellipse.top + ellipse.bottom) / 2f,
                Math.abs(ellipse.right - ellipse.left) / 2f, Math.abs(ellipse.bottom - ellipse.top) / 2f);
        path.drawPath();
        return path;
    }

    public static SprObjectShapePath convertRectToPath(SprObjectShapeRectangle rect) {
        SprObjectShapePath path = withAttributes(rect);
        float l = rect.left, t = rect.top, r = rect.right, b = rect.bottom;
        float rx = Math.min(Math.abs(rect.rx), Math.abs(r - l) / 2f);
        float ry = Math.min(Math.abs(rect.ry), Math.abs(b - t) / 2f);
        if (rx == 0f || ry == 0f) {
            add(path, PathInfo.TYPE_MOVE, l, t);
            add(path, PathInfo.TYPE_LINE, r, t);
            add(path, PathInfo.TYPE_LINE, r, b);
            add(path, PathInfo.TYPE_LINE, l, b);
        } else {
            float kx = rx * KAPPA, ky = ry * KAPPA;
            add(path, PathInfo.TYPE_MOVE, l + rx, t);
            add(path, PathInfo.TYPE_LINE, r - rx, t);
            cubic(path, r - rx + kx, t, r, t + ry - ky, r, t + ry);
            add(path, PathInfo.TYPE_LINE, r, b - ry);
            cubic(path, r, b - ry + ky, r - rx + kx, b, r - rx, b);
            add(path, PathInfo.TYPE_LINE, l + rx, b);
            cubic(path, l + rx - kx, b, l, b - ry + ky, l, b - ry);
            add(path, PathInfo.TYPE_LINE, l, t + ry);
            cubic(path, l, t + ry - ky, l + rx - kx, t, l + rx, t);
        }
        add(path, PathInfo.TYPE_CLOSE, 0f, 0f);
        path.drawPath();
        return path;
    }

    private static SprObjectShapePath withAttributes(SprObjectBase shape) {
        SprObjectShapePath path = new SprObjectShapePath();
        try {
            for (SprAttributeBase attribute : shape.mAttributeList) {
                path.mAttributeList.add(attribute.clone());
            }
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        return path;
    }

    private static void addEllipse(SprObjectShapePath path, float cx, float cy, float rx, float ry) {
        float kx = rx * KAPPA, ky = ry * KAPPA;
        add(path, PathInfo.TYPE_MOVE, cx + rx, cy);
        cubic(path, cx + rx, cy + ky, cx + kx, cy + ry, cx, cy + ry);
        cubic(path, cx - kx, cy + ry, cx - rx, cy + ky, cx - rx, cy);
        cubic(path, cx - rx, cy - ky, cx - kx, cy - ry, cx, cy - ry);
        cubic(path, cx + kx, cy - ry, cx + rx, cy - ky, cx + rx, cy);
        add(path, PathInfo.TYPE_CLOSE, 0f, 0f);
    }

    private static void add(SprObjectShapePath path, int type, float x, float y) {
        PathInfo p = new PathInfo();
        p.type = type;
        p.x = x;
        p.y = y;
        path.mPathInfoList.add(p);
    }

    private static void cubic(SprObjectShapePath path, float x1, float y1, float x2, float y2, float x, float y) {
        PathInfo p = new PathInfo();
        p.type = PathInfo.TYPE_CUBIC;
        p.x1 = x1;
        p.y1 = y1;
        p.x2 = x2;
        p.y2 = y2;
        p.x = x;
        p.y = y;
        path.mPathInfoList.add(p);
    }
}
