package com.samsung.android.spr.drawable;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Matrix;

import com.samsung.android.spr.animation.animator.SprAnimationMatrixEvaluator;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeMatrix;

import java.util.ArrayList;

/***
 * Implementation of matrix(translate, scale and rotate) animation for Stretchable (*.spr) drawables.
 */
public class SprMatrixAnimationDrawable extends SprAbsAnimationDrawable
{
    /**
     * Option to start the animation from the state where the previous run ended.
     */
    public static final int OPTION_USE_END_STATE_TO_START = 1;
    
    // A Matrix animation operator which defines the rotation, scale and translation changes of an animation.
    public static class SprAnimationMatrix
    {
        ArrayList<Object> mTransforms = new ArrayList<Object>();
        
        /**
         * Post rotates the animation matrix with the pivot point defined.
         * 
         * @param degree the rotation degree
         * @param cx X coordinate of pivot point
         * @param cy Y coordinate of pivot point
         */
        public void postRotate(float degree, float cx, float cy)
        {
            SprAnimationMatrixEvaluator evaluator = new SprAnimationMatrixEvaluator(null);
            SprAnimationMatrixEvaluator.Rotation r = evaluator.new Rotation(degree, cx, cy);
            mTransforms.add(r);
        }
        
        /**
         * Post scales the animation matrix with the pivot point defined.
         * 
         * @param sx X-axis scale
         * @param sy Y-axis scale
         * @param cx X coordinate of pivot point
         * @param cy Y coordinate of pivot point
         */
        public void postScale(float sx, float sy, float cx, float cy)
        {
            SprAnimationMatrixEvaluator evaluator = new SprAnimationMatrixEvaluator(null);
            SprAnimationMatrixEvaluator.Scale s = evaluator.new Scale(sx, sy, cx, cy);
            mTransforms.add(s);
        }
        
        /**
         * Post translates the animation matrix.
         * 
         * @param dx The distance to translate in X
         * @param dy The distance to translate in Y
         */
        public void postTranslate(float dx, float dy)
        {
            SprAnimationMatrixEvaluator evaluator = new SprAnimationMatrixEvaluator(null);
            SprAnimationMatrixEvaluator.Translation t = evaluator.new Translation(dx, dy);
            mTransforms.add(t);
        }
        
        /**
         * Pre rotates the animation matrix with the pivot point defined.
         * 
         * @param degree the rotation degree
         * @param cx X coordinate of pivot point
         * @param cy Y coordinate of pivot point
         */
        public void preRotate(float degree, float cx, float cy)
        {
            SprAnimationMatrixEvaluator evaluator = new SprAnimationMatrixEvaluator(null);
            SprAnimationMatrixEvaluator.Rotation r = evaluator.new Rotation(degree, cx, cy);
            mTransforms.add(0, r);
        }
        
        /**
         * Pre scales the animation matrix with the pivot point defined.
         * 
         * @param sx X-axis scale
         * @param sy Y-axis scale
         * @param cx X coordinate of pivot point
         * @param cy Y coordinate of pivot point
         */
        public void preScale(float sx, float sy, float cx, float cy)
        {
            SprAnimationMatrixEvaluator evaluator = new SprAnimationMatrixEvaluator(null);
            SprAnimationMatrixEvaluator.Scale s = evaluator.new Scale(sx, sy, cx, cy);
            mTransforms.add(0, s);
        }
        
        /**
         * Pre translates the animation matrix.
         * 
         * @param dx The distance to translate in X
         * @param dy The distance to translate in Y
         */
        public void preTranslate(float dx, float dy)
        {
            SprAnimationMatrixEvaluator evaluator = new SprAnimationMatrixEvaluator(null);
            SprAnimationMatrixEvaluator.Translation t = evaluator.new Translation(dx, dy);
            mTransforms.add(0, t);
        }
        
        /** Resets the animation matrix to the identity which means no scale or rotate or translate. */
        public void reset()
        {
            mTransforms.clear();
        }
    }
    
    // The initial transformation state of the animation.
    private Matrix mStartMatrix = new Matrix();
    
    // The matrix animation operator which contains all the transormations of the animation drawable.
    private SprAnimationMatrix animationMatrix = null;
    
    // The attribute which stores the real transformations synced frame by frame with the animation.
    private final SprAttributeMatrix mMatrixAttr;
    
    // The custom matrix evaluator which calculates every matrix in the matrix animator in each frame.
    private final SprAnimationMatrixEvaluator mEvaluator;
    
    // When set true, the animation will start from the final state.
    private boolean mStartFromEnd = false;
    
    public SprMatrixAnimationDrawable(Resources res, int resId)
    {
        this(SprDrawable.createFromResourceStreamForAnimation(res, resId));
    }
    
    public SprMatrixAnimationDrawable(SprDrawable drawable)
    {
        mAnimationDocument = drawable.getDocument();
        
        mMatrixAttr = new SprAttributeMatrix(new Matrix());
        mAnimationDocument.getObject().appendAttribute(mMatrixAttr);
        
        mAnimator = new ValueAnimator();
        // set its ValueAnimator value as mMatrixAttr for initialization
        ((ValueAnimator)mAnimator).setObjectValues(mMatrixAttr, mMatrixAttr);
        mAnimator.addListener(new OnAnimatorListener());
        
        mAnimator.addPauseListener(new OnAnimatorPauseListener());
        
        // initialize the matrix evaluator
        mEvaluator = new SprAnimationMatrixEvaluator(mMatrixAttr);
        ((ValueAnimator)mAnimator).setEvaluator(mEvaluator);
    }
    
    /**
     * Sets the start matrix state of the animation and check the start state in this operation.
     * 
     * @param matrix the initial transformation
     */
    public void setStartMatrix(Matrix matrix)
    {
        if (matrix != null)
        {
            mStartMatrix = matrix;
        }
        else
        {
            mStartMatrix = new Matrix();
        }
        float[] origin = new float[9];
        mStartMatrix.getValues(origin);
        mMatrixAttr.matrix.setValues(origin);
    }
    
    /**
     * Gets the start matrix state of the animation.
     */
    public Matrix getStartMatrix()
    {
        return mStartMatrix;
    }
    
    /**
     * Sets the behaviour of the animation when repeats.
     * 
     * @param repeatmode REPEAT_MODE_RESTART or REPEAT_MODE_REVERSE
     */
    @Override
    public void setRepeatMode(int repeatmode)
    {
        super.setRepeatMode(repeatmode);
        if (mAnimator != null)
        {
            ((ValueAnimator)mAnimator).setRepeatMode(mRepeatMode);
        }
    }
    
    /**
     * Defines the number of times the animation should repeat. The default value is 0.
     * 
     * @param repeatcount The number of times the animation should be repeated or
     *            {@link #REPEAT_COUNT_INFINITE} to loop the animation endlessly.
     */
    @Override
    public void setRepeatCount(int repeatcount)
    {
        super.setRepeatCount(repeatcount);
        if (mAnimator != null)
        {
            ((ValueAnimator)mAnimator).setRepeatCount(mRepeatCount);
        }
    }
    
    /**
     * Starts the animation from beginning and its initial transformation state will be its start state. <br>
     * Besides, its final transformation state will be applied to its start transformation state if end-state-to-start
     * option enabled.
     */
    @Override
    public void start()
    {
        if (!mStartFromEnd)
        { // when end state to start not enabled, start transformation will be given whenever starts.
            float[] origin = new float[9];
            mStartMatrix.getValues(origin);
            mMatrixAttr.matrix.setValues(origin);
        }
        super.start();
    }
    
    /**
     * Plays the animation backwards.
     */
    @Override
    public void reverse()
    {
        if (mAnimator != null)
        {
            ((ValueAnimator)mAnimator).reverse();
        }
        mIsReverse = !mIsReverse;
    }
    
    @Override
    public void setOption(int optionId, Object value)
    {
        switch (optionId)
        {
            case OPTION_USE_END_STATE_TO_START:
                mStartFromEnd = (Boolean)value;
                break;
        }
    }
    
    /**
     * Sets an instance of the matrix animator list which contains the real transformations of the animation.<br>
     * Passing null resets the evaluator.
     * 
     * @param animation SprAnimationMatrix The instance of a matrix animator list
     */
    public void setAnimationMatrix(SprAnimationMatrix animation)
    {
        if (animation != null && mEvaluator != null)
        {
            animationMatrix = animation;
            mEvaluator.setAnimation(animation.mTransforms);
        }
        if (animation == null)
        {
            animationMatrix = null;
            mEvaluator.reset();
        }
    }
    
    public SprAnimationMatrix getAnimationMatrix()
    {
        return animationMatrix;
    }
}
