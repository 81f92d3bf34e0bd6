/*
 * Renders a parsed SPR object tree onto an Android Canvas in two passes. preDraw walks the tree
 * and builds or reuses a fill Paint and a stroke Paint for each shape, starting from the paints
 * inherited from its parent and then applying the object's fill, stroke and stroke-style
 * attributes; it also sets each object's visibility flags. draw walks the same tree and wraps each
 * object in a canvas save/restore. Inside that it applies the object's matrix, clip and clip-path
 * attributes and paints shapes with the paints and flags that preDraw stored. Both passes descend
 * into group children and resolve use and clip-path links through the document held in mDocument.
 */
package com.samsung.android.spr.drawable.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;

import com.samsung.android.spr.drawable.document.SprDocument;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeBase;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeClip;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeClipPath;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeFill;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeMatrix;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeStroke;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeStrokeLinecap;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeStrokeLinejoin;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeStrokeMiterlimit;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeStrokeWidth;
import com.samsung.android.spr.drawable.document.shape.SprObjectBase;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeCircle;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeEllipse;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeGroup;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeLine;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapePath;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeRectangle;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeUse;

class SprRendererImpl extends SprRenderer {

    private final static String TAG = "SPRRenderer";

    /**
     * Indexed by an attribute's linecap value minus one, so 1, 2 and 3 select BUTT, ROUND and
     * SQUARE; any other value makes applyPreAttribute throw ArrayIndexOutOfBoundsException.
     */
    private static final Paint.Cap[] sCapArray = {Paint.Cap.BUTT, Paint.Cap.ROUND, Paint.Cap.SQUARE};
    /**
     * Indexed by linejoin minus one, so 1, 2 and 3 select MITER, ROUND and BEVEL; other values
     * throw the same way.
     */
    private static final Paint.Join[] sJoinArray = {Paint.Join.MITER, Paint.Join.ROUND, Paint.Join.BEVEL};
    /**
     * Document against which use links and clip-path links are resolved. Each call to the
     * document-level draw or preDraw replaces it; preDraw(SprObjectBase) does not set it, so that
     * overload resolves links against whatever document was set last.
     */
    private SprDocument mDocument = null;

    public SprRendererImpl() {
    }

    /**
     * When isSprFit is false, left and top serve as target width and height: scaleX is left
     * divided by the document width, so left 200 over a document spanning 0 to 100 gives scaleX 2.
     * Otherwise both axes use density. The clip is set before the scale, so its rectangle is in
     * unscaled canvas units, while everything drawn afterwards is multiplied by the scale. The
     * outer save/restore returns the caller's canvas to its prior state.
     */
    @Override
    public void draw(Canvas canvas, SprDocument document, boolean isSprFit, float density, int left,
            int top) {
        float scaleX = density;
        float scaleY = density;
        mDocument = document;
        if (!isSprFit) {
            scaleX = left / (mDocument.mRight - mDocument.mLeft);
            scaleY = top / (mDocument.mBottom - mDocument.mTop);
        }
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.clipRect(document.mLeft, document.mTop, document.mLeft + left,
                document.mTop + top,
                Region.Op.INTERSECT);

        canvas.scale(scaleX, scaleY);
        draw(canvas, document.getObject(), scaleX, scaleY);
        canvas.restore();
    }

    /**
     * Each object gets its own save/restore around its attributes, so a matrix or clip on a group
     * reaches all its descendants but never leaks to siblings; every branch, including the early
     * returns, restores exactly once.
     */
    private void draw(Canvas canvas, SprObjectBase object, float density, float scaleY) {
        canvas.save(Canvas.ALL_SAVE_FLAG);

        if (object.mAttributeList.size() > 0) {
            applyAttribute(canvas, object);
        }

        // These type codes are the same ones preDraw uses; for an unsupported type the code only
        // writes a log line and draws nothing.
        switch (object.mType) {
            case 1: // circle
                draw(canvas, (SprObjectShapeCircle) object);
                break;
            case 2: // ellipse
                draw(canvas, (SprObjectShapeEllipse) object);
                break;
            case 3: // line
                draw(canvas, (SprObjectShapeLine) object);
                break;
            case 4: // path
                draw(canvas, (SprObjectShapePath) object, density, scaleY);
                break;
            case 5: // rectangle
                draw(canvas, (SprObjectShapeRectangle) object);
                break;
            case 16: // group
                // Children are drawn inside this object's saved state, so they inherit its
                // transform and clip; each child then saves and restores its own state.
                SprObjectShapeGroup groupObj = (SprObjectShapeGroup) object;
                int count = groupObj.getObjectCount();
                for (int i = 0; i < count; i++) {
                    SprObjectBase child = groupObj.getObject(i);
                    draw(canvas, child, density, scaleY);
                }
                canvas.restore();
                return;
            case 17: // use
                SprObjectShapeUse useObj = (SprObjectShapeUse) object;
                // The referenced object is drawn in place under this object's transform and clip;
                // a link that does not resolve draws nothing and logs nothing.
                SprObjectBase child = mDocument.getReference(useObj.link);
                if (child != null) {
                    draw(canvas, child, density, scaleY);
                }
                canvas.restore();
                return;
            default:
                Log.d(TAG, "Object type = " + object.mType + "is not supported type");
                canvas.restore();
                return;
        }
        canvas.restore();
    }

    /**
     * Fill is drawn before stroke so the outline lies on top; each part is drawn only if preDraw
     * marked it visible.
     */
    private void draw(Canvas canvas, SprObjectShapeCircle circle) {
        if (circle.isVisibleFill) {
            canvas.drawCircle(circle.cx, circle.cy, circle.cr, circle.fillPaint);
        }
        if (circle.isVisibleStroke) {
            canvas.drawCircle(circle.cx, circle.cy, circle.cr, circle.strokePaint);
        }
    }

    private void draw(Canvas canvas, SprObjectShapeEllipse ellipse) {
        RectF rectF = new RectF(ellipse.left, ellipse.top, ellipse.right, ellipse.bottom);
        if (ellipse.isVisibleFill) {
            canvas.drawOval(rectF, ellipse.fillPaint);
        }
        if (ellipse.isVisibleStroke) {
            canvas.drawOval(rectF, ellipse.strokePaint);
        }
    }

    /**
     * A line has no interior, so only its stroke is drawn.
     */
    private void draw(Canvas canvas, SprObjectShapeLine line) {
        if (line.isVisibleStroke) {
            canvas.drawLine(line.x1, line.y1, line.x2, line.y2, line.strokePaint);
        }
    }

    private void draw(Canvas canvas, SprObjectShapePath path, float density, float scaleY) {
        if (path.isVisibleFill) {
            canvas.drawPath(path.path, path.fillPaint);
        }
        if (path.isVisibleStroke) {
            canvas.drawPath(path.path, path.strokePaint);
        }
    }

    private void draw(Canvas canvas, SprObjectShapeRectangle rectangle) {
        RectF rectF = new RectF(rectangle.left, rectangle.top, rectangle.right, rectangle.bottom);
        // A plain rectangle is drawn only when both corner radii are zero; any nonzero radius goes
        // through drawRoundRect with both radii.
        if (rectangle.rx == 0 && rectangle.ry == 0) {
            if (rectangle.isVisibleFill) {
                canvas.drawRect(rectF, rectangle.fillPaint);
            }
            if (rectangle.isVisibleStroke) {
                canvas.drawRect(rectF, rectangle.strokePaint);
            }
        } else {
            if (rectangle.isVisibleFill) {
                canvas.drawRoundRect(rectF, rectangle.rx, rectangle.ry, rectangle.fillPaint);
            }
            if (rectangle.isVisibleStroke) {
                canvas.drawRoundRect(rectF, rectangle.rx, rectangle.ry, rectangle.strokePaint);
            }
        }
    }

    /**
     * Attributes are applied in list order. A clip listed after a matrix is therefore in the
     * matrix's transformed coordinates, and each clip intersects the earlier ones, so the visible
     * area can only shrink.
     */
    private void applyAttribute(Canvas canvas, SprObjectBase object) {
        SprAttributeBase attribute;

        for (SprAttributeBase attr : object.mAttributeList) {
            attribute = attr;
            switch (attribute.mType) {
                case 64: // matrix
                    canvas.concat(((SprAttributeMatrix) attribute).matrix);
                    break;
                case 1: // clip
                    SprAttributeClip clip = (SprAttributeClip) attribute;
                    canvas.clipRect(clip.left, clip.top, clip.right, clip.bottom, Region.Op.INTERSECT);
                    break;
                case 3: // clip path
                    SprAttributeClipPath clipPathAttribute = (SprAttributeClipPath) attribute;
                    // Only path and rectangle references clip; circle, ellipse and line
                    // references, other types and unresolved links leave the clip unchanged.
                    SprObjectBase clipPath = mDocument.getReference(clipPathAttribute.link);
                    if (clipPath != null) {
                        switch (clipPath.mType) {
                            case 1: // circle
                            case 2: // ellipse
                            case 3: // line
                                break;
                            case 4: // path
                                canvas.clipPath(((SprObjectShapePath) clipPath).path, Region.Op.INTERSECT);
                                break;
                            case 5: // rectangle
                                SprObjectShapeRectangle rect = (SprObjectShapeRectangle) clipPath;
                                canvas.clipRect(rect.left, rect.top, rect.right, rect.bottom,
                                        Region.Op.INTERSECT);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // paint attributes are applied in preDraw
                case 32:
                case 35:
                case 37:
                case 38:
                case 40:
                case 41:
                    break;
                default:
                    Log.d(TAG, "Attribute type = " + attribute.mType + "is not supported type");
                    break;
            }
        }
    }

    /**
     * Both starting paints are copies of workStrokePaint, so fill and stroke inherit its shader,
     * color filter and other settings. Each then gets anti-aliasing and its own style, and the
     * stroke gets width 1 in document units. The root starts with stroke and fill hidden, so a
     * shape shows only after a fill or stroke attribute on it or on an ancestor turns them on.
     */
    @Override
    public void preDraw(SprDocument document, Paint workStrokePaint, int left, int top) {
        // color->setShader / setColor change,
        // applyPreAttribute by document
        Paint temporaryStroke = new Paint(workStrokePaint);
        Paint temporaryFill = new Paint(workStrokePaint);

        mDocument = document;

        // default paint settings
        temporaryStroke.setAntiAlias(true);
        temporaryStroke.setStyle(Paint.Style.STROKE);
        temporaryStroke.setStrokeWidth(1f);
        temporaryFill.setAntiAlias(true);
        temporaryFill.setStyle(Paint.Style.FILL);

        preDraw(temporaryStroke, temporaryFill, document.getObject(), false, false);
    }

    /**
     * Reapplies an object's own attributes to the paints it already holds. Because no parent
     * paints are passed, an object with attributes reuses its own paints and copies no shader or
     * color filter, and an object without attributes keeps its paints; the result is then pushed
     * down to children or to a linked object. An object missing either paint is skipped.
     */
    @Override
    public void preDraw(SprObjectBase object) {
        if (object.strokePaint == null || object.fillPaint == null) {
            return;
        }

        preDraw(null, null, object,
                object.isVisibleStroke,
                object.isVisibleFill);
    }

    /**
     * The flags from the parent are set first and applyPreAttribute may change them, so children
     * and linked objects inherit this object's final flags.
     */
    protected void preDraw(Paint temporaryStroke, Paint temporaryFill, SprObjectBase object,
            boolean isVisibleStroke, boolean isVisibleFill) {
        Paint strokePaint, fillPaint;

        object.isVisibleStroke = isVisibleStroke;
        object.isVisibleFill = isVisibleFill;

        if (object.mAttributeList.size() > 0) {
            // The identity check matters because an object without attributes stores its parent's
            // Paint instance (see the else branch). If that instance arrives as temporaryStroke,
            // it is copied instead of modified, since changing it would also change the parent. A
            // distinct paint owned by the object is reused, and only the parent's shader and color
            // filter are carried over; its color stays as last set until its own attributes
            // override it.
            if (object.strokePaint != null && object.strokePaint != temporaryStroke) {
                strokePaint = object.strokePaint;
                if (temporaryStroke != null) {
                    strokePaint.setShader(temporaryStroke.getShader());
                    strokePaint.setColorFilter(temporaryStroke.getColorFilter());
                }
            } else
                strokePaint = new Paint(temporaryStroke);

            if (object.fillPaint != null && object.fillPaint != temporaryFill) {
                fillPaint = object.fillPaint;
                if (temporaryFill != null) {
                    fillPaint.setShader(temporaryFill.getShader());
                    fillPaint.setColorFilter(temporaryFill.getColorFilter());
                }
            } else
                fillPaint = new Paint(temporaryFill);

            // Attributes are applied after the inherited settings, so the object's own fill,
            // stroke and stroke style win over what it inherited.
            applyPreAttribute(strokePaint, fillPaint, object);

        } else {
            // Objects without attributes share the parent's Paint instances, or keep their own
            // when no parent paints are passed.
            strokePaint = temporaryStroke != null ? temporaryStroke : object.strokePaint;
            fillPaint = temporaryFill != null ? temporaryFill : object.fillPaint;
        }

        // Only shape types keep the paints; group and use objects pass them on without storing
        // them.
        switch (object.mType) {
            case 16: // group
                SprObjectShapeGroup groupObj = (SprObjectShapeGroup) object;
                int count = groupObj.getObjectCount();
                for (int i = 0; i < count; i++) {
                    SprObjectBase child = groupObj.getObject(i);
                    preDraw(strokePaint, fillPaint, child,
                            object.isVisibleStroke,
                            object.isVisibleFill);
                }
                break;
            case 1: // circle
            case 2: // ellipse
            case 3: // line
            case 4: // path
            case 5: // rectangle
                object.fillPaint = fillPaint;
                object.strokePaint = strokePaint;
                break;
            case 17: // use
                SprObjectShapeUse useObj = (SprObjectShapeUse) object;
                // On every traversal the referenced object's paints and flags are overwritten. An
                // object reached by several use objects, or also placed directly in the tree,
                // keeps whatever the last traversal gave it. A missing link is logged and ends
                // this branch.
                if (mDocument.getReference(useObj.link) == null) {
                    Log.e(TAG, "can't find link object!!!" + object);
                    return;
                }
                preDraw(strokePaint, fillPaint, mDocument.getReference(useObj.link),
                        object.isVisibleStroke, object.isVisibleFill);
                break;
            default:
                Log.d(TAG, "Object type = " + object.mType + "is not supported type");
                break;
        }
    }

    private void applyPreAttribute(Paint temporyStrokePaint, Paint temporyFillPaint,
            SprObjectBase object) {
        SprAttributeBase attribute;

        // Attributes run in list order, so a later attribute overrides an earlier one on the same
        // paint.
        for (SprAttributeBase attr : object.mAttributeList) {
            attribute = attr;
            switch (attribute.mType) {
                // clip, clip path and matrix are applied at draw time
                case 1:
                case 3:
                case 64:
                    break;
                case 32: // fill
                    SprAttributeFill fillAttribute = (SprAttributeFill) attribute;
                    switch (fillAttribute.colorType) {
                        // The RGB value is used as given, alpha included. The shader is cleared
                        // because a gradient shader, whether set earlier or inherited from the
                        // parent, would otherwise take the place of the color.
                        case 1: // RGB color
                            object.isVisibleFill = true;

                            temporyFillPaint.setShader(null);
                            temporyFillPaint.setColor(fillAttribute.color);
                            break;
                        case 2: // theme color
                            object.isVisibleFill = true;

                            temporyFillPaint.setShader(null);
                            // The theme value is an index into colorThemeTable and must be in
                            // range; OR-ing with 0xFF000000 forces full opacity whatever alpha the
                            // table entry holds.
                            temporyFillPaint.setColor(SprColorTable.colorThemeTable[fillAttribute.color] | 0xFF000000);
                            break;
                        case 3: // gradient
                        case 4:
                            object.isVisibleFill = true;

                            // Alpha is reset to 0xFF because a paint's alpha still scales its
                            // shader; a translucent color from an earlier attribute or from the
                            // parent would otherwise fade the gradient.
                            temporyFillPaint.setAlpha(0xFF);
                            temporyFillPaint.setShader(fillAttribute.gradient.shader);
                            break;
                        // Any colorType outside 0 to 4 matches no case and leaves both the flag
                        // and the paint as they were.
                        case 0: // none
                            object.isVisibleFill = false;
                            break;
                    }
                    break;
                case 35: // stroke
                    SprAttributeStroke strokeAttribute = (SprAttributeStroke) attribute;
                    // The stroke follows the same color-type rules as the fill above, applied to
                    // the stroke paint and the stroke visibility flag.
                    switch (strokeAttribute.colorType) {
                        case 1: // RGB color
                            object.isVisibleStroke = true;

                            temporyStrokePaint.setShader(null);
                            temporyStrokePaint.setColor(strokeAttribute.color);
                            break;
                        case 2: // theme color
                            object.isVisibleStroke = true;

                            temporyStrokePaint.setShader(null);
                            temporyStrokePaint.setColor(SprColorTable.colorThemeTable[strokeAttribute.color] | 0xFF000000);
                            break;
                        case 3: // gradient
                        case 4:
                            object.isVisibleStroke = true;

                            temporyStrokePaint.setAlpha(0xFF);
                            temporyStrokePaint.setShader(strokeAttribute.gradient.shader);
                            break;
                        case 0: // none
                            object.isVisibleStroke = false;
                            break;
                    }
                    break;
                case 37: // stroke linecap
                    temporyStrokePaint
                            .setStrokeCap(sCapArray[((SprAttributeStrokeLinecap) attribute).linecap - 1]);
                    break;
                case 38: // stroke linejoin
                    temporyStrokePaint
                            .setStrokeJoin(sJoinArray[((SprAttributeStrokeLinejoin) attribute).linejoin - 1]);
                    break;
                case 41: // stroke miter limit
                    // The miter limit sets how long a sharp MITER corner may extend before it is
                    // drawn beveled.
                    temporyStrokePaint.setStrokeMiter(((SprAttributeStrokeMiterlimit) attribute).miterLimit);
                    break;
                case 40: // stroke width
                    // Width is in document units, and the canvas scale set in draw multiplies it:
                    // width 2 at scale 3 draws a 6-pixel stroke.
                    temporyStrokePaint.setStrokeWidth(((SprAttributeStrokeWidth) attribute).strokeWidth);
                    break;
                default:
                    Log.d(TAG, "Attribute type = " + attribute.mType + "is not supported type");
                    break;
            }
        }
    }
}
