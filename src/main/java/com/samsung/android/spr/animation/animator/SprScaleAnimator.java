/*
 * Scales a document over time: a ValueAnimator holds one shared ScaleFactor and drives a path
 * scale evaluator built on the source and animating documents. The target scale is kept both in
 * that factor and in the evaluator, and setScale updates both. With usePrevValue on, each start()
 * first makes the current target the start scale and then doubles the target. The object listens
 * to itself and forwards events to one outside listener.
 */
package com.samsung.android.spr.animation.animator;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.samsung.android.spr.drawable.document.SprDocument;

public class SprScaleAnimator extends ValueAnimator implements Animator.AnimatorListener {
    private final SprAnimationPathScaleEvaluator mEvaluator;
    private final SprDocument mSrcDocument;
    /**
     * The one mutable target scale, starting at 1, 1 and passed as the animator's only object
     * value.
     */
    private final SprAnimationPathScaleEvaluator.ScaleFactor mScale;
    private SprDocument mAnimationDocument = null;

    private AnimatorListener mListener;
    private boolean mUsePrevDegree;

    public SprScaleAnimator(SprDocument srcDocument, SprDocument animatingDocument, long duration) {
        mSrcDocument = srcDocument;
        mAnimationDocument = animatingDocument;

        mScale = new SprAnimationPathScaleEvaluator.ScaleFactor(1.0f, 1.0f);
        mEvaluator = new SprAnimationPathScaleEvaluator(mSrcDocument, mAnimationDocument);
        mEvaluator.setScale(mScale.sx, mScale.sy);
        setInterpolator(new LinearInterpolator());
        setDuration(duration);

        setObjectValues(mScale);
        setEvaluator(mEvaluator);
    }

    @Override
    public void start() {
        // The current target becomes the start scale and then doubles, so 1.5, 1 gives start 1.5,
        // 1 and target 3, 2.
        if (mUsePrevDegree) {
            mEvaluator.setStartScale(mScale.sx, mScale.sy);
            mScale.sx += mScale.sx;
            mScale.sy += mScale.sy;
        }

        setObjectValues(mScale);
        if (mEvaluator != null)
            mEvaluator.setScale(mScale.sx, mScale.sy);
        super.start();
    }

    /**
     * Updates the shared factor and the evaluator together so they agree on the target.
     */
    public void setScale(float sx, float sy) {
        if (mEvaluator != null) {
            mScale.sx = sx;
            mScale.sy = sy;
            mEvaluator.setScale(sx, sy);
        }
    }

    /**
     * Sets only the evaluator's start scale and leaves the shared factor as it is.
     */
    public void setStartScale(float sx, float sy) {
        if (mEvaluator != null) {
            mEvaluator.setStartScale(sx, sy);
        }
    }

    /**
     * Set pivot point.
     *
     * @param px pivot point x
     * @param py pivot point y
     */
    public void setPivot(float px, float py) {
        if (mEvaluator != null)
            mEvaluator.setPivot(px, py);
    }

    public void setUsePrevValue(boolean usePrevDegree) {
        mUsePrevDegree = usePrevDegree;
    }

    @Override
    public void addListener(AnimatorListener listener) {
        // Keeps one forwarding target; removing this object first keeps its self-registration to
        // one.
        mListener = listener;
        super.removeListener(this);
        super.addListener(this);
    }

    @Override
    public void removeListener(AnimatorListener listener) {
        // Passing this object removes the self-registration and stops all forwarding.
        if (listener == mListener)
            mListener = null;
        super.removeListener(listener);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        if (mListener != null)
            mListener.onAnimationCancel(animation);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (mListener != null)
            mListener.onAnimationEnd(animation);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        if (mListener != null)
            mListener.onAnimationRepeat(animation);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (mListener != null)
            mListener.onAnimationStart(animation);
    }

}
