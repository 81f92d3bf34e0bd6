// Stand-in for the Samsung SPR animation library (not on these machines; written from the first
// commit's com/samsung files): moves the work stroke width from the start to the end width.
package com.samsung.android.spr.animation.animator;

import android.animation.TypeEvaluator;

import com.samsung.android.spr.drawable.document.attribute.SprAttributeStrokeWidth;

public class SprAnimationStrokeWidthEvaluator implements TypeEvaluator<SprAttributeStrokeWidth> {
    private final SprAttributeStrokeWidth mWorkWidth;

    public SprAnimationStrokeWidthEvaluator(SprAttributeStrokeWidth workWidth) {
        mWorkWidth = workWidth;
    }

    @Override
    public SprAttributeStrokeWidth evaluate(float fraction, SprAttributeStrokeWidth start, SprAttributeStrokeWidth end) {
        mWorkWidth.strokeWidth = start.strokeWidth + (end.strokeWidth - start.strokeWidth) * fraction;
        return mWorkWidth;
    }
}
