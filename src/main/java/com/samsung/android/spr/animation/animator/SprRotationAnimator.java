/*
 * Rotates a document over time: a float animator runs from a start angle to that angle plus a
 * rotate amount. A 2D rotate evaluator, which shares a transformer built on the source and
 * animating documents, applies each angle. With usePrevDegree on, start() and each repeat move the
 * start angle forward by the rotate amount, so runs continue from the previous end. The object
 * listens to itself and forwards every event to one outside listener.
 */
package com.samsung.android.spr.animation.animator;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.samsung.android.spr.animation.translator.SprRotationTransformer;
import com.samsung.android.spr.drawable.document.SprDocument;

public class SprRotationAnimator extends ValueAnimator implements Animator.AnimatorListener {
    private final SprRotationTransformer m2DConverter;
    private final SprAnimationPath2DRotateEvaluator mEvaluator;

    private final SprDocument mSrcDocument;
    private SprDocument mAnimationDocument = null;

    /**
     * Start angle of the current run in degrees; start() and repeats may advance it by
     * mRotateDegree.
     */
    private double mDegree;
    /**
     * Signed angle covered in one run; the end angle is mDegree plus this.
     */
    private double mRotateDegree;
    private boolean mUsePrevDegree;
    /**
     * Set by setStartDegree so that the next start() uses that angle as given instead of advancing
     * it; every start() clears it.
     */
    private boolean mStartDegreePending;

    private AnimatorListener mListener;

    public SprRotationAnimator(final SprDocument srcDoc, final SprDocument animatingDoc, double degree, double rotateDegree, long duration, boolean usePrevDegree) {
        mDegree = degree;
        mRotateDegree = rotateDegree;
        mSrcDocument = srcDoc;
        mAnimationDocument = animatingDoc;

        mUsePrevDegree = usePrevDegree;

        setInterpolator(new LinearInterpolator());
        setDuration(duration);

        m2DConverter = new SprRotationTransformer(mSrcDocument, mAnimationDocument);
        mEvaluator = new SprAnimationPath2DRotateEvaluator(mSrcDocument, mAnimationDocument, m2DConverter);

        // start() recomputes this range from the fields, so these values only hold until then.
        setFloatValues((float) mDegree, (float) (mDegree + mRotateDegree));
        setEvaluator(mEvaluator);
    }

    /**
     * Animation start
     */
    @Override
    public void start() {
        // With usePrevDegree the angle advances before it is used (unless setStartDegree has just
        // set it), so each run begins where the
        // last one ended. For example, degree 300 and rotate 90 give 390 % 360 = 30, and the
        // animation runs from 30 to 120. A negative sum stays negative under %.
        if (mUsePrevDegree && !mStartDegreePending) {
            mDegree += mRotateDegree;
            mDegree %= 360f;
        }
        mStartDegreePending = false;
        float startRotate = (float) mDegree;
        float totalRoate = (float) (startRotate + mRotateDegree);

        // The animator and the evaluator both get this run's range so they agree on the angles.
        setFloatValues(startRotate, totalRoate);
        mEvaluator.setValues(startRotate, totalRoate);
        super.start();
    }

    /**
     * Set rotate info.
     *
     * @param degree       value for start rotation
     * @param rotateDegree value for rotation
     */
    public void setDegree(double degree, double rotateDegree) {
        // Does not change the animator's own float range; start() derives that from these fields.
        mDegree = degree;
        mRotateDegree = rotateDegree;

        mEvaluator.setValues((float) mDegree, (float) (mDegree + mRotateDegree));
    }

    /**
     * Set start rotate angle.
     *
     * @param startDegree value for start rotation
     */
    public void setStartDegree(double startDegree) {
        // Turns the transformer to this angle at once and marks it pending, so the next start()
        // does not move past it.
        mDegree = startDegree;
        mStartDegreePending = true;
        m2DConverter.rotate(mDegree);

        mEvaluator.setStartDegree(mDegree);
        mEvaluator.setValues((float) mDegree, (float) (mDegree + mRotateDegree));
    }

    /**
     * Set rotate angle.
     *
     * @param rotateDegree value for rotation
     */
    public void setRotateDegree(double rotateDegree) {
        mRotateDegree = rotateDegree;

        mEvaluator.setValues((float) mDegree, (float) (mDegree + mRotateDegree));
    }

    public void setUsePrevValue(boolean usePrevDegree) {
        mUsePrevDegree = usePrevDegree;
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

    @Override
    public void addListener(AnimatorListener listener) {
        // Keeps one forwarding target; removing this object before adding it back keeps it
        // registered on itself once, however many times this is called.
        mListener = listener;
        super.removeListener(this);
        super.addListener(this);
    }

    @Override
    public void removeListener(AnimatorListener listener) {
        // Passing this object instead removes the self-registration, which stops all forwarding.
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
        // Advances the start angle as start() does, so degree 30 with rotate 90 repeats from 120
        // to 210. Only the evaluator's range is updated here; the animator keeps the float values
        // set in start().
        if (mUsePrevDegree) {
            mDegree += mRotateDegree;
            mDegree %= 360;
        }
        float startRotate = (float) mDegree;
        float totalRoate = (float) (startRotate + mRotateDegree);
        mEvaluator.setValues(startRotate, totalRoate);
        if (mListener != null)
            mListener.onAnimationRepeat(animation);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (mListener != null)
            mListener.onAnimationStart(animation);
    }
}
