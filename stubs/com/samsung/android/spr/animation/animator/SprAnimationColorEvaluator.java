// Stand-in for the Samsung SPR animation library (not on these machines; written from the first
// commit's com/samsung files): blends a fill or stroke colour from start to end into the
// work attribute and the object's paint; gradients switch over at the half.
package com.samsung.android.spr.animation.animator;

import android.animation.TypeEvaluator;
import android.graphics.Color;
import android.graphics.Paint;

import com.samsung.android.spr.drawable.document.attribute.SprAttributeColor;
import com.samsung.android.spr.drawable.document.shape.SprObjectBase;
import com.samsung.android.spr.drawable.engine.SprColorTable;

public class SprAnimationColorEvaluator implements TypeEvaluator<SprAttributeColor> {
    private final SprAttributeColor mWorkColor;
    private final SprObjectBase mObject;

    public SprAnimationColorEvaluator(SprAttributeColor workColor, SprObjectBase object) {
        mWorkColor = workColor;
        mObject = object;
    }

    @Override
    public SprAttributeColor evaluate(float fraction, SprAttributeColor start, SprAttributeColor end) {
        if (start.gradient == null && end.gradient == null) {
            int from = argb(start, end);
            int to = argb(end, start);
            mWorkColor.colorType = start.colorType == 0 && end.colorType == 0 ? 0 : 1;
            mWorkColor.gradient = null;
            mWorkColor.color = Color.argb(blend(Color.alpha(from), Color.alpha(to), fraction),
                    blend(Color.red(from), Color.red(to), fraction),
                    blend(Color.green(from), Color.green(to), fraction),
                    blend(Color.blue(from), Color.blue(to), fraction));
        } else {
            SprAttributeColor shown = fraction < 0.5f ? start : end;
            mWorkColor.colorType = shown.colorType;
            mWorkColor.color = shown.color;
            mWorkColor.gradient = shown.gradient;
        }
        boolean fill = mWorkColor.mType == 32;
        Paint paint = fill ? mObject.fillPaint : mObject.strokePaint;
        boolean visible = mWorkColor.colorType != 0;
        if (fill) {
            mObject.isVisibleFill = visible;
        } else {
            mObject.isVisibleStroke = visible;
        }
        if (paint != null && visible) {
            if (mWorkColor.gradient != null) {
                paint.setAlpha(0xFF);
                paint.setShader(mWorkColor.gradient.shader);
            } else {
                paint.setShader(null);
                paint.setColor(argb(mWorkColor, mWorkColor));
            }
        }
        return mWorkColor;
    }

    /** The colour as ARGB; "none" is the other colour fully transparent. */
    private static int argb(SprAttributeColor color, SprAttributeColor other) {
        switch (color.colorType) {
            case 0:
                return other.colorType == 0 ? Color.TRANSPARENT : argb(other, other) & 0x00FFFFFF;
            case 2:
                return SprColorTable.colorThemeTable[color.color] | 0xFF000000;
            default:
                return color.color;
        }
    }

    private static int blend(int a, int b, float f) {
        return Math.round(a + (b - a) * f);
    }
}
