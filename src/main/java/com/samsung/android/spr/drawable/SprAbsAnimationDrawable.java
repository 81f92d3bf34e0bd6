package com.samsung.android.spr.drawable;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.animation.AnimationUtils;

import com.samsung.android.spr.drawable.document.SprDocument;
import com.samsung.android.spr.drawable.engine.SprRendererFactory;

import java.lang.reflect.Method;

/***
 * An Abstract class for implementation of animations for Stretchable (*.spr) drawables.
 */
abstract public class SprAbsAnimationDrawable extends Drawable implements Animatable
{
    /**
     * The dafault duration of an animation in milli-seconds(ms).
     */
    protected static final long DEFAULT_DURATION = 1000;
    
    /**
     * The duration between frames in milli-seconds(ms).
     */
    protected static final long FRAME_DURATION = 1000 / 60;
    
    public static final int REPEAT_COUNT_INFINITE = -1;
    
    /**
     * The animation will start from the initial frame every repetition.
     */
    public static final int REPEAT_MODE_RESTART = ValueAnimator.RESTART;
    
    /**
     * The animation will play backward(from final state to initial state) every other repetition.
     */
    public static final int REPEAT_MODE_REVERSE = ValueAnimator.REVERSE;
    
    // The animator driving the animation, set by subclasses
    protected Animator mAnimator = null;
    
    /**
     * Checks whether the animation is currently in progress or not.
     */
    protected boolean mIsRunning = false;
    
    /**
     * Checks whether the animation is played reversely or not.
     */
    protected boolean mIsReverse = false;
    
    /**
     * Gets/Sets the total duration of an animation.
     */
    protected long mDuration = DEFAULT_DURATION;
    
    protected Handler mHandler = new Handler();
    
    /**
     * The number of times the animation to repeat.
     */
    protected int mRepeatCount = 0;
    
    /**
     * The behaviour of the animation when it repeats.
     */
    protected int mRepeatMode = REPEAT_MODE_RESTART;
    
    /**
     * The instance of the paint object used for drawing the animation.
     */
    protected Paint mPaint = new Paint();
    
    /**
     * Whether the renderer has to be prepared again before the next draw.
     */
    protected boolean mViewDirty = true;
    
    /**
     * The document containing all animation attributes.
     */
    protected SprDocument mAnimationDocument;
    
    /**
     * Check if the animation target is NinePatch image or not.
     */
    protected boolean mNinePatch;
    
    /**
     * Store the start time of the animation.
     */
    protected long mStartTime;
    
    private ColorFilter mColorFilter;
    private ColorStateList mColorStateList;
    
    private PorterDuffColorFilter mTintFilter;
    private PorterDuff.Mode mTintMode = PorterDuff.Mode.SRC_IN;
    
    private Bitmap mCacheBitmap = null;
    
    private Canvas mCacheCanvas = null;
    
    private boolean mCacheEnabled = false;
    
    // To store cache region's size
    private int mCacheWidth = 0;
    
    private int mCacheHeight = 0;
    
    // To store cache region's start position
    private int mCacheStartX = 0;
    
    private int mCacheStartY = 0;
    
    // The listener attached to observe the animation process
    private SprAnimationListener mListener;
    
    // The density scale of the device on which the app is running.
    private static float mDeviceDensity;
    
    /**
     * Tracks the running state and forwards animator events to the registered listener.
     */
    protected class OnAnimatorListener implements Animator.AnimatorListener
    {
        @Override
        public void onAnimationCancel(Animator animation)
        {
            mIsRunning = false;
            if (mListener != null)
            {
                mListener.onAnimationCancel(animation);
            }
        }
        
        @Override
        public void onAnimationEnd(Animator animation)
        {
            mIsRunning = false;
            if (mListener != null)
            {
                mListener.onAnimationEnd(animation);
            }
        }
        
        @Override
        public void onAnimationRepeat(Animator animation)
        {
            mIsRunning = true;
            if (mListener != null)
            {
                mListener.onAnimationRepeat(animation);
            }
        }
        
        @Override
        public void onAnimationStart(Animator animation)
        {
            mIsRunning = true;
            if (mListener != null)
            {
                mListener.onAnimationStart(animation);
            }
        }
    }
    
    /**
     * Forwards animator pause and resume events to the registered listener.
     */
    protected class OnAnimatorPauseListener implements Animator.AnimatorPauseListener
    {
        @Override
        public void onAnimationPause(Animator animator)
        {
            if (mListener != null)
            {
                mListener.onAnimationPause(animator);
            }
        }
        
        @Override
        public void onAnimationResume(Animator animator)
        {
            if (mListener != null)
            {
                mListener.onAnimationResume(animator);
            }
        }
    }
    
    /**
     * Interface definition for a callback to be invoked when an animation process starts or ends.
     */
    public interface SprAnimationListener
    {
        void onAnimationStart(Animator animator);
        
        void onAnimationEnd(Animator animator);
        
        void onAnimationCancel(Animator animator);
        
        void onAnimationRepeat(Animator animator);
        
        void onAnimationPause(Animator animator);
        
        void onAnimationResume(Animator animator);
    }
    
    /**
     * This method is invoked in this class inside its draw() method, and can be overrided by subclasses to apply
     * theirown drawing implementation. In other word, the body of this method can be empty.
     * 
     * @param canvas The canvas where animation is drawn.
     */
    protected void predrawRenderer(Canvas canvas, int w, int h)
    {
        SprRendererFactory.getInstance().preDraw(mAnimationDocument, mPaint, w, h);
    }
    
    /**
     * This method is invoked in this class inside its draw() method, and can be overrided by subclasses to apply
     * theirown drawing implementation. In other word, the body of this method can be empty.
     * 
     * @param canvas The canvas where animation is drawn.
     */
    protected void drawRenderer(Canvas canvas, int w, int h)
    {
        SprRendererFactory.getInstance().draw(canvas, mAnimationDocument, mAnimationDocument.isNinePatch(),
                mAnimationDocument.mDensity, w, h);
    }
    
    /**
     * The method in which this class's own drawing is implemented. It renders the animation frame by frame and, when
     * caching is enabled, draws through a cache bitmap.
     */
    @Override
    public void draw(Canvas canvas)
    {
        Rect r = getBounds();
        
        if (r.width() <= 0 || r.height() <= 0) return;
        
        if (mCacheEnabled && (mCacheWidth == 0 || mCacheHeight == 0)) return;
        
        if (mColorFilter == null)
        {
            mPaint.setColorFilter(mTintFilter);
        }
        else
        {
            mPaint.setColorFilter(mColorFilter);
        }
        
        canvas.save();
        
        canvas.translate(r.left, r.top);
        int w = r.width();
        int h = r.height();
        if (!mCacheEnabled)
        { // when no cache
            if (mViewDirty)
            { // when canvas invalid
                predrawRenderer(canvas, r.width(), r.height());
                mViewDirty = false;
            }
            drawRenderer(canvas, w, h);
        }
        else
        { // when cache
            if (mViewDirty)
            { // when first time or canvas invalid
                predrawRenderer(canvas, r.width(), r.height());
                int tmpWidth = mCacheWidth;
                int tmpHeight = mCacheHeight;
                
                if (tmpWidth <= 0 || tmpHeight <= 0)
                { // invalid
                    canvas.restore(); // restore back to original canvas
                    mViewDirty = false;
                    return;
                }
                
                if (mCacheBitmap == null || tmpWidth != mCacheBitmap.getWidth() || tmpHeight != mCacheBitmap.getHeight())
                { // the first time or bitmap size changed
                  // re-create bitmap
                  // recycle old bitmap
                    if (mCacheBitmap != null && !mCacheBitmap.isRecycled())
                    {
                        mCacheBitmap.recycle();
                    }
                    mCacheBitmap = Bitmap.createBitmap(tmpWidth, tmpHeight, Bitmap.Config.ARGB_8888);
                }
                mCacheCanvas = new Canvas(mCacheBitmap);
                // to get proper area, translate cache canvas to minus cache's region start pos
                mCacheCanvas.translate(-mCacheStartX, -mCacheStartY);
                mViewDirty = false;
            }
            // clear shadow canvas before drawing cavas
            mCacheCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            // draw to cache canvas
            drawRenderer(mCacheCanvas, r.width(), r.height());
            // move top-left position to cache start point to get proper area from mCacheBitmap
            canvas.translate(mCacheStartX, mCacheStartY);
            // draw cache image to current canvas
            if (mCacheBitmap != null && !mCacheBitmap.isRecycled())
            {
                canvas.drawBitmap(mCacheBitmap, 0, 0, mPaint);
            }
        }
        
        canvas.restore();
    }
    
    @Override
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);
        mViewDirty = true;
    }
    
    public void setOption(int optionId, Object value)
    {
        
    }
    
    /**
     * Sets the length of the animation. The default duration is 1000 milliseconds(ms).
     * 
     * @param duration The length of the animation, in milliseconds(ms).
     */
    public void setDuration(long duration)
    {
        mDuration = duration;
        if (mAnimator != null)
        {
            mAnimator.setDuration(duration);
        }
    }
    
    /**
     * Set the interpolator to be used by animation to set how a value changes over time.
     * 
     * @param interpolator Defined how a value changes over time.
     */
    public void setInterpolator(TimeInterpolator interpolator)
    {
        if (mAnimator != null)
        {
            mAnimator.setInterpolator(interpolator);
        }
    }
    
    /**
     * Checks whether the animation has been started and is now running.
     */
    @Override
    public boolean isRunning()
    {
        return mIsRunning;
    }
    
    /**
     * Starts the animation from beginning.
     */
    @Override
    public void start()
    {
        if (!isRunning())
        {
            mIsRunning = true;
            if (mAnimator != null)
            {
                mAnimator.start();
            }
            mStartTime = AnimationUtils.currentAnimationTimeMillis();
            
            // Shedule the next frame after the requested time to be updated.
            scheduleSelf(mUpdater, SystemClock.uptimeMillis() + FRAME_DURATION);
            invalidateSelf();
        }
    }
    
    /**
     * Stops the animation.
     */
    @Override
    public void stop()
    {
        if (isRunning())
        {
            mIsRunning = false;
            if (mAnimator != null)
            {
                mAnimator.end();
            }
        }
    }
    
    /**
     * Pauses the animation which is running currently.
     */
    public void pause()
    {
        if (mAnimator != null)
        {
            mAnimator.pause();
        }
    }
    
    public boolean isPaused()
    {
        if (mAnimator != null)
        {
            return mAnimator.isPaused();
        }
        return false;
    }
    
    /**
     * Resumes the paused animation.
     */
    public void resume()
    {
        if (mAnimator != null)
        {
            mAnimator.resume();
        }
    }
    
    /**
     * The Runnable which is invoked every frame of the schedule as its called.
     */
    protected Runnable mUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (isRunning())
            { // schedule the next frame after the requested time to be updated.
                scheduleSelf(mUpdater, SystemClock.uptimeMillis() + FRAME_DURATION);
            }
            invalidateSelf();
        }
    };
    
    /**
     * Returns the transparency level of this drawable, which is always PixelFormat.UNKNOWN.
     * 
     * @see android.graphics.PixelFormat
     */
    @Override
    public int getOpacity()
    {
        return PixelFormat.UNKNOWN;
    }
    
    @Override
    public void setAlpha(int alpha)
    {
    }
    
    /**
     * Sets the behaviour of the animation when repeats.
     * 
     * @param repeatmode REPEAT_MODE_RESTART or REPEAT_MODE_REVERSE
     */
    public void setRepeatMode(int repeatmode)
    {
        mRepeatMode = repeatmode;
    }
    
    /**
     * Gets the behaviour of the animation when it repeats.
     * 
     * @return {@link #REPEAT_MODE_RESTART} or {@link #REPEAT_MODE_REVERSE}
     */
    public int getRepeatMode()
    {
        return mRepeatMode;
    }
    
    /**
     * Defines the number of times the animation should repeat. The default value is 0.
     * 
     * @param repeatcount The number of times the animation should be repeated or
     *            {@link #REPEAT_COUNT_INFINITE} to loop the animation endlessly.
     */
    public void setRepeatCount(int repeatcount)
    {
        mRepeatCount = repeatcount < 0 ? -1 : repeatcount;
    }
    
    /**
     * Gets the number of times the animation to repeat.
     */
    public int getRepeatCount()
    {
        return mRepeatCount;
    }
    
    public void reverse()
    {
    }
    
    /**
     * Get the height of the canvas originally defined in the *.spr file, scaled to the device density.
     */
    @Override
    public int getIntrinsicHeight()
    {
        return Math.round(mAnimationDocument.mBottom * getDeviceDensityScale() / mAnimationDocument.mDensity)
                - Math.round(mAnimationDocument.mTop * getDeviceDensityScale() / mAnimationDocument.mDensity);
    }
    
    /**
     * Get the width of the canvas originally defined in the *.spr file, scaled to the device density.
     */
    @Override
    public int getIntrinsicWidth()
    {
        return Math.round(mAnimationDocument.mRight * getDeviceDensityScale() / mAnimationDocument.mDensity)
                - Math.round(mAnimationDocument.mLeft * getDeviceDensityScale() / mAnimationDocument.mDensity);
    }
    
    /**
     * Sets the listener which will be invoked when the animation starts or ends.
     * 
     * @param listener tool to observe the animation process.
     */
    public void setListener(SprAnimationListener listener)
    {
        mListener = listener;
    }
    
    public RectF getIntrinsicRect()
    {
        if (mAnimationDocument == null) return null;
        else return new RectF(mAnimationDocument.mLeft, mAnimationDocument.mTop,
                mAnimationDocument.mRight, mAnimationDocument.mBottom);
    }
    
    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        mColorFilter = colorFilter;
        invalidateSelf();
    }
    
    @Override
    public ColorFilter getColorFilter()
    {
        return mColorFilter;
    }
    
    @Override
    public void setTintList(ColorStateList tint)
    {
        mColorStateList = tint;
        mTintFilter = updateTintFilterInternal(mTintFilter, mColorStateList, mTintMode);
        invalidateSelf();
        
    }
    
    @Override
    public void setTintMode(PorterDuff.Mode tintMode)
    {
        mTintMode = tintMode;
        mTintFilter = updateTintFilterInternal(mTintFilter, mColorStateList, mTintMode);
        invalidateSelf();
    }
    
    public void setCacheEnabled(boolean enabled, Rect bound)
    {
        mCacheEnabled = enabled;
        mCacheWidth = bound.right - bound.left;
        mCacheHeight = bound.bottom - bound.top;
        mCacheStartX = bound.left;
        mCacheStartY = bound.top;
        mViewDirty = true;
    }
    
    public boolean isCacheEnabled()
    {
        return mCacheEnabled;
    }
    
    public void destroyDrawingCache()
    {
        if (mCacheBitmap != null && !mCacheBitmap.isRecycled())
        {
            mCacheBitmap.recycle();
            mCacheBitmap = null;
        }
        mViewDirty = true;
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        stop();
        unscheduleSelf(mUpdater);
        destroyDrawingCache();
        super.finalize();
    }
    
    // Hidden Drawable.updateTintFilter, looked up by reflection
    private static final Method mUpdateTintFilter;
    static
    {
        Method updateTintFilter;
        try
        {
            updateTintFilter = Drawable.class.getDeclaredMethod("updateTintFilter", PorterDuffColorFilter.class,
                    ColorStateList.class, PorterDuff.Mode.class);
        }
        catch (Exception e)
        {
            updateTintFilter = null;
        }
        mUpdateTintFilter = updateTintFilter;
    }
    
    private PorterDuffColorFilter updateTintFilterInternal(PorterDuffColorFilter f, ColorStateList tint, PorterDuff.Mode tintMode)
    {
        if (mUpdateTintFilter == null)
        {
            return null;
        }
        PorterDuffColorFilter result;
        mUpdateTintFilter.setAccessible(true);
        try
        {
            result = (PorterDuffColorFilter)mUpdateTintFilter.invoke(this, f, tint, tintMode);
        }
        catch (Exception e)
        {
            result = null;
        }
        mUpdateTintFilter.setAccessible(false);
        return result;
    }
    
    private static float getDeviceDensityScale()
    {
        if (mDeviceDensity == 0)
        {
            try
            {
                Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
                Method getInt = SystemPropertiesClass.getMethod("getInt", String.class, int.class);
                mDeviceDensity = (Integer)getInt.invoke(SystemPropertiesClass, "qemu.sf.lcd_density",
                        (Integer)getInt.invoke(SystemPropertiesClass, "ro.sf.lcd_density", DisplayMetrics.DENSITY_DEFAULT));
                mDeviceDensity = mDeviceDensity / DisplayMetrics.DENSITY_MEDIUM;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mDeviceDensity = 1f;
            }
            
        }
        return mDeviceDensity;
    }
}
