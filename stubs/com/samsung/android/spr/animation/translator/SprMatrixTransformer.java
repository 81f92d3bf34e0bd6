// Stand-in for the Samsung SPR animation library (not on these machines; written from the first
// commit's com/samsung files): collects transformations and moves a document's shapes
// by them (rectangles and ellipses take the bounds of their moved corners).
package com.samsung.android.spr.animation.translator;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.samsung.android.spr.drawable.document.SprDocument;
import com.samsung.android.spr.drawable.document.shape.SprObjectBase;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeCircle;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeEllipse;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeGroup;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeLine;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapePath;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeRectangle;

public class SprMatrixTransformer {
    private final Matrix mMatrix = new Matrix();

    public void postRotate(float degree, float px, float py) {
        mMatrix.postRotate(degree, px, py);
    }

    public void mapDocument(SprDocument document) {
        map(document.getObject());
    }

    private void map(SprObjectBase object) {
        float[] pts = new float[6];
        switch (object.mType) {
            case 1: {
                SprObjectShapeCircle c = (SprObjectShapeCircle) object;
                pts[0] = c.cx;
                pts[1] = c.cy;
                mMatrix.mapPoints(pts, 0, pts, 0, 1);
                c.cx = pts[0];
                c.cy = pts[1];
                c.cr = mMatrix.mapRadius(c.cr);
                break;
            }
            case 2: {
                SprObjectShapeEllipse e = (SprObjectShapeEllipse) object;
                RectF r = new RectF(e.left, e.top, e.right, e.bottom);
                mMatrix.mapRect(r);
                e.left = r.left;
                e.top = r.top;
                e.right = r.right;
                e.bottom = r.bottom;
                break;
            }
            case 3: {
                SprObjectShapeLine l = (SprObjectShapeLine) object;
                pts[0] = l.x1;
                pts[1] = l.y1;
                pts[2] = l.x2;
                pts[3] = l.y2;
                mMatrix.mapPoints(pts, 0, pts, 0, 2);
                l.x1 = pts[0];
                l.y1 = pts[1];
                l.x2 = pts[2];
                l.y2 = pts[3];
                break;
            }
            case 4: {
                SprObjectShapePath p = (SprObjectShapePath) object;
                for (SprObjectShapePath.PathInfo info : p.mPathInfoList) {
                    pts[0] = info.x;
                    pts[1] = info.y;
                    pts[2] = info.x1;
                    pts[3] = info.y1;
                    pts[4] = info.x2;
                    pts[5] = info.y2;
                    mMatrix.mapPoints(pts);
                    info.x = pts[0];
                    info.y = pts[1];
                    info.x1 = pts[2];
                    info.y1 = pts[3];
                    info.x2 = pts[4];
                    info.y2 = pts[5];
                }
                p.drawPath();
                break;
            }
            case 5: {
                SprObjectShapeRectangle r = (SprObjectShapeRectangle) object;
                RectF rect = new RectF(r.left, r.top, r.right, r.bottom);
                mMatrix.mapRect(rect);
                r.left = rect.left;
                r.top = rect.top;
                r.right = rect.right;
                r.bottom = rect.bottom;
                break;
            }
            case 16: {
                SprObjectShapeGroup g = (SprObjectShapeGroup) object;
                for (int i = 0; i < g.getObjectCount(); i++) {
                    map(g.getObject(i));
                }
                break;
            }
            default:
                break;
        }
    }
}
