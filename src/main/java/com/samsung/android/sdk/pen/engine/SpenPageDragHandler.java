/*
 * Animates a horizontal page turn for a pen canvas by splitting the view into a left and a right
 * screenshot. Each screenshot pairs a list of bitmap layers with source and destination
 * rectangles. The caller first sets the screen size, canvas bounds, page documents with their
 * layers, the paint and the shadow. After that, onTouch and the animator move a drag offset that
 * calculateRect turns into rectangles, and drawAnimation paints them. On release, getDirection
 * picks the effect and whether to animate, and the Listener hears about release, each frame and
 * the finish. The public startAnimator runs a turn that touches and setWorking(false) cannot stop
 * until it ends.
 */
package com.samsung.android.sdk.pen.engine;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.interpolator.QuintOut80;

import com.samsung.android.sdk.pen.document.SpenPageDoc;

import java.util.ArrayList;

class SpenPageDragHandler {
	private static final String TAG = "SpenPageTurn";

	/**
	 * LEFT means a rightward drag that reveals the previous page, RIGHT a leftward drag toward the
	 * next page, and NONE staying on the current page.
	 */
	public static final int PAGE_TRANSITION_EFFECT_LEFT = 0;
	public static final int PAGE_TRANSITION_EFFECT_RIGHT = 1;
	public static final int PAGE_TRANSITION_EFFECT_NONE = 2;

	/**
	 * Animator durations in milliseconds: 300 for turns started with startAnimator(int), 200 for
	 * turns released by touch.
	 */
	private static final int PAGE_ADD_ANIMATION_DURATION = 300;
	private static final int PAGE_TURN_ANIMATION_DURATION = 200;

	/**
	 * Pixel distances in touch coordinates: the minimum drag for a snap-back animation, and the
	 * total travel below which a gesture counts as a tap.
	 */
	private static final float PAGE_TURN_ANIMATION_THRESHOLD = 50;
	private static final float PAGE_TURN_TAP_THRESHOLD = 50;

	private Paint mBackPaint;
	private Drawable mDrawableShadow;

	private int mCanvasWidth;
	private int mCanvasHeight;
	private int mStartX;
	private int mStartY;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mPageWidth;
	private int mPageHeight;
	private int mPanY;

	private float mDownX;
	/**
	 * Offset of the current finger or animated x from mDownX; getDirection uses it when a drag is
	 * aborted.
	 */
	private float mDx = 0;
	/**
	 * Sum of absolute x movements, so back-and-forth motion adds up: 20 px right then 20 px left
	 * gives 40 even though the offset is 0.
	 */
	private float mMoveSumX = 0;
	private float mPrevX;
	/**
	 * Canvas pixels per page unit; calculateRect divides by it to map screen offsets into page
	 * coordinates.
	 */
	private float mRatio;

	private boolean mNeedAnimation;
	private boolean mWorking = false;
	private boolean mTap = false;
	private boolean mAnimating = false;
	/**
	 * Set only by the public startAnimator; while true, touches are ignored and setWorking(false)
	 * returns early.
	 */
	private boolean mNoCancelAnimating = false;

	private ValueAnimator mAnimator = null;

	private SpenPageDoc mPageDoc;
	private SpenPageDoc mPrevPageDoc;
	private SpenPageDoc mNextPageDoc;
	private ArrayList<Bitmap> mCanvasLayer;
	private ArrayList<Bitmap> mPrevCanvasLayer;
	private ArrayList<Bitmap> mNextCanvasLayer;

	private final Screenshot mLeftScreen;
	private final Screenshot mRightScreen;

	private Listener mListener = null;

	private static class Screenshot {
		public Rect src;
		public Rect dst;
		public ArrayList<Bitmap> layer;

		public Screenshot() {
			src = new Rect();
			dst = new Rect();
		}

		/**
		 * Recycles each non-null bitmap of the assigned layer list and drops the rectangles and
		 * the list reference.
		 */
		public void clean() {
			if (layer != null) {
				for (Bitmap b : layer) {
					if ( b != null ) {
						b.recycle();
					}
					src.setEmpty();
					dst.setEmpty();
					layer = null;
				}
			}
		}
	};

	SpenPageDragHandler(Listener listener) {
		mListener = listener;
		mLeftScreen = new Screenshot();
		mRightScreen = new Screenshot();
	}

	public void setScreenResolution(int width, int height) {
		mScreenWidth = width;
		mScreenHeight = height;
	}

	public void setCanvasInfo(int x, int y, int w, int h) {
		Log.d(TAG, "page drag: setCanvasInfo: x = " + x + ", y = " + y + ", w = " + w + ", h = " + h);
		mStartX = x;
		mStartY = y;
		mCanvasWidth = w;
		mCanvasHeight = h;
	}

	public void setPanY(float y) {
		mPanY = (int)y;
	}

	/**
	 * Needs setCanvasInfo called first, because the ratio uses mCanvasWidth, and pageDoc must not
	 * be null. Example: canvas width 1080 and page 720x1280 give ratio 1.5 and a scaled height of
	 * 1920; a canvas height of 1800 is then raised to 1920.
	 */
	public void setPageDoc(SpenPageDoc prevPageDoc, SpenPageDoc pageDoc, SpenPageDoc nextPageDoc,
			ArrayList<Bitmap> prevCanvasLayer, ArrayList<Bitmap> canvasLayer, ArrayList<Bitmap> nextCanvasLayer) {
		mPrevPageDoc = prevPageDoc;
		mPageDoc = pageDoc;
		mNextPageDoc = nextPageDoc;
		mPrevCanvasLayer = prevCanvasLayer;
		mCanvasLayer = canvasLayer;
		mNextCanvasLayer = nextCanvasLayer;

		mPageWidth = mPageDoc.getWidth();
		mPageHeight = mPageDoc.getHeight();
		mRatio = (float)mCanvasWidth / mPageWidth;

		int height = (int)(mPageHeight * mRatio);
		if ( height - mCanvasHeight > 1 ) {
			mCanvasHeight = height;
		}

		Log.d(TAG, "page drag: pageWidth = " + mPageWidth + ", pageHeight = " + mPageHeight + ", ratio = " + mRatio);
	}

	public void setPaint(Paint backPaint) {
		mBackPaint = backPaint;
	}

	public void setDrawableShadow(Drawable drawableShadow) {
		mDrawableShadow = drawableShadow;
	}

	public boolean isWorking() {
		return mWorking;
	}

	public boolean isTap() {
		return mTap;
	}

	public boolean isNoCancelAnimating() {
		return mNoCancelAnimating;
	}

	/**
	 * A stop request is dropped while a non-cancellable turn runs. Cancelling the animator fires
	 * onAnimationCancel before onAnimationEnd, so mAnimating is already false and onFinish is not
	 * sent twice. With animation true, the listener gets release and finish for the current
	 * offset.
	 */
	public void setWorking(boolean working, boolean animation) {
		if ( !working ) {
			if ( mNoCancelAnimating ) {
				return;
			}
			if ( mAnimating ) {
				mAnimator.cancel();
			}
		}
		mWorking = working;
		if ( animation && mListener != null ) {
			int effect = getDirection(mDx);
			mListener.onRelease(effect);
			mListener.onFinish(effect);
		}
		mDx = 0;
		mTap = false;
	}

	/**
	 * Recycles the bitmaps that the screenshots reference, which are lists passed to setPageDoc,
	 * and drops the listener.
	 */
	public void close() {
		if (mLeftScreen != null) {
			mLeftScreen.clean();
		}
		if (mRightScreen != null) {
			mRightScreen.clean();
		}
		mListener = null;
	}

	public void drawAnimation(Canvas canvas) {
		if (mPageDoc == null) {
			return;
		} else if (mLeftScreen.layer == null || mRightScreen.layer == null) {
			Log.e(TAG, "page drag: screen is null. left = " + mLeftScreen.layer + ", right = " + mRightScreen.layer);
			return;
		}

		// Clears the whole screen with the background paint when the canvas does not exactly cover
		// it, so no stale pixels show around the pages.
		if (mStartX != 0 || mStartY != 0 || mCanvasWidth != mScreenWidth || mCanvasHeight != mScreenHeight) {
			canvas.drawRect(new RectF(0, 0, mScreenWidth, mScreenHeight), mBackPaint);
		}

		for (Bitmap bitmap : mLeftScreen.layer) {
			canvas.drawBitmap(bitmap, mLeftScreen.src, mLeftScreen.dst, null);
		}

		for (Bitmap bitmap : mRightScreen.layer) {
			canvas.drawBitmap(bitmap, mRightScreen.src, mRightScreen.dst, null);
		}

		// The shadow covers the right screenshot's destination and is drawn last, so it lies on
		// top of both pages.
		mDrawableShadow.setBounds(mRightScreen.dst);
		mDrawableShadow.draw(canvas);
	}

	public void onTouch(MotionEvent event, float panY) {
		mPanY = (int)panY;
		mNeedAnimation = false;

		if (mNoCancelAnimating) {
			mDx = 0;
			mTap = false;
			return;
		}

		// ACTION_MASK strips the pointer index, so secondary pointer events match
		// ACTION_POINTER_DOWN.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if ( mAnimating ) {
					// Grabbing a running animation keeps the current offset: with mDx 300 and the
					// finger at 500, mDownX becomes 200, so a move to 520 continues at offset 320.
					mDownX = event.getX() - mDx;
					mAnimator.cancel();
				} else {
					mWorking = true;
					mMoveSumX = 0;
					mPrevX = mDownX = event.getX();
					mDx = 0;
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger aborts the drag and reports release and finish for the current
				// offset.
				setWorking(false, true);
				break;
			case MotionEvent.ACTION_MOVE:
				if ( !mWorking ) {
					return;
				}
				float x = event.getX();
				mMoveSumX += Math.abs(x - mPrevX);
				mDx = x - mDownX;
				// Until the total travel reaches 50 px the gesture stays a tap and the rectangles
				// are not recomputed.
				if ( mMoveSumX < PAGE_TURN_TAP_THRESHOLD && mMoveSumX > -PAGE_TURN_TAP_THRESHOLD) {
					mTap = true;
					mPrevX = x;
					break;
				}
				mTap = false;
				if ( mListener != null ) {
					mListener.onDrag();
				}
				calculateRect(event.getX());
				mPrevX = x;
				break;
			case MotionEvent.ACTION_UP:
				if (mWorking) {
					float x2 = event.getX();
					// getDirection also sets mNeedAnimation, which the next line reads.
					int effect = getDirection(x2 - mDownX);
					if (mNeedAnimation) {
						mListener.onRelease(effect);
						startAnimator(effect, x2, PAGE_TURN_ANIMATION_DURATION);
					} else {
						// Without animation, the rectangles are reset to zero offset. Taps finish
						// silently, while full-width drags or drags with no neighbour page still
						// report release and finish.
						calculateRect(mDownX);
						mWorking = false;
						if (!mTap) {
							mListener.onRelease(effect);
							mListener.onFinish(effect);
						}
						mDx = 0;
					}
					mTap = false;
				} else {
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Programmatic turn. The animation starts at zero offset, anchored at 0 for LEFT so
	 * calculateRect shows the current page on the right, or at the canvas right edge for RIGHT so
	 * it shows it on the left. It then runs a full canvas width over 300 ms.
	 */
	public void startAnimator(int direction) {
		switch (direction) {
			case SpenPageDragHandler.PAGE_TRANSITION_EFFECT_LEFT:
				mDownX = 0;
				break;
			case SpenPageDragHandler.PAGE_TRANSITION_EFFECT_RIGHT:
				mDownX = mStartX + mCanvasWidth;
				break;
			default:
				return;
		}
		mWorking = true;
		mNoCancelAnimating = true;
		if (mListener != null) {
			mListener.onRelease(direction);
		}
		startAnimator(direction, mDownX, PAGE_ADD_ANIMATION_DURATION);
	}

	/**
	 * Clamps the offset to one canvas width and chooses the page pair by its sign. At zero offset,
	 * an anchor of 0 picks the previous/current pair as startAnimator(LEFT) expects. It then maps
	 * the offset into page units for the source rectangles.
	 */
	private void calculateRect(float x) {
		float dx = x - mDownX;
		if (dx < -mCanvasWidth) {
			dx = -mCanvasWidth;
		} else if (dx > mCanvasWidth) {
			dx = mCanvasWidth;
		}

		if (dx > 0) {
			mLeftScreen.layer = mPrevCanvasLayer;
			mRightScreen.layer = mCanvasLayer;
		} else if (dx < 0) {
			mLeftScreen.layer = mCanvasLayer;
			mRightScreen.layer = mNextCanvasLayer;
		} else if (mDownX == 0) {
			mLeftScreen.layer = mPrevCanvasLayer;
			mRightScreen.layer = mCanvasLayer;
		} else {
			mLeftScreen.layer = mCanvasLayer;
			mRightScreen.layer = mNextCanvasLayer;
		}

		float pageDx = dx / mRatio;
		if ( dx > 0 ) {
			if ( mPrevPageDoc != null ) {
				// Example: ratio 1.5, page width 720, dx 300 give pageDx 200. The previous page's
				// strip 520..720 is drawn into 0..300 and the current page's 0..520 into
				// 300..1080, both at scale 1.5.
				mLeftScreen.src.set(mPageWidth - (int)pageDx, mPanY, mPageWidth, mPageHeight + mPanY);
				mLeftScreen.dst.set(mStartX, mStartY, (int)(mStartX + dx), mStartY + mCanvasHeight);
				mRightScreen.src.set(0, mPanY, mPageWidth - (int)pageDx, mPageHeight + mPanY);
				mRightScreen.dst.set((int)(mStartX + dx), mStartY, mStartX + mCanvasWidth, mStartY + mCanvasHeight);
			} else {
				// With no previous page, the anchor moves to the finger, so the page stays put and
				// later moves measure from here.
				mDownX = x;
				mLeftScreen.src.setEmpty();
				mLeftScreen.dst.setEmpty();
				mRightScreen.src.set(0, mPanY, mPageWidth, mPageHeight + mPanY);
				mRightScreen.dst.set(mStartX, mStartY, mStartX + mCanvasWidth, mStartY + mCanvasHeight);
			}
		} else if ( dx < 0 ) {
			if ( mNextPageDoc != null ) {
				// The current page's part right of -pageDx fills the narrowed left area, and the
				// next page's first -pageDx units fill the strip that opens at the right edge.
				mLeftScreen.src.set(-(int)pageDx, mPanY, mPageWidth, mPageHeight + mPanY);
				mLeftScreen.dst.set(mStartX, mStartY, mStartX + mCanvasWidth + (int)dx, mStartY + mCanvasHeight);
				mRightScreen.src.set(0, mPanY, -(int)pageDx, mPageHeight + mPanY);
				mRightScreen.dst.set(mStartX + mCanvasWidth + (int) dx, mStartY, mStartX + mCanvasWidth,
						mStartY + mCanvasHeight);
			} else {
				mDownX = x;
				mLeftScreen.src.set(0, mPanY, mPageWidth, mPageHeight + mPanY);
				mLeftScreen.dst.set(mStartX, mStartY, mStartX + mCanvasWidth, mStartY + mCanvasHeight);
				mRightScreen.src.setEmpty();
				mRightScreen.dst.setEmpty();
			}
		} else if (mDownX == 0) {
			mLeftScreen.src.setEmpty();
			mLeftScreen.dst.setEmpty();
			mRightScreen.src.set(0, mPanY, mPageWidth, mPageHeight + mPanY);
			mRightScreen.dst.set(mStartX, mStartY, mStartX + mCanvasWidth, mStartY + mCanvasHeight);
		} else {
			mLeftScreen.src.set(0, mPanY, mPageWidth, mPageHeight + mPanY);
			mLeftScreen.dst.set(mStartX, mStartY, mStartX + mCanvasWidth, mStartY + mCanvasHeight);
			mRightScreen.src.setEmpty();
			mRightScreen.dst.setEmpty();
		}
	}

	/**
	 * The end value is one canvas width past the anchor for a turn, or the anchor itself for NONE.
	 * Example: anchor 200 and release at 290 animate 290 back to 200. Each frame recomputes the
	 * rectangles and mDx before onUpdate.
	 */
	private void startAnimator(final int effect, float x, int duration) {
		float end = 0.f;
		final float dx = x - mDownX;
		switch (effect) {
			case SpenPageDragHandler.PAGE_TRANSITION_EFFECT_LEFT:
				end = mDownX + mCanvasWidth;
				break;
			case SpenPageDragHandler.PAGE_TRANSITION_EFFECT_RIGHT:
				end = mDownX - mCanvasWidth;
				break;
			case SpenPageDragHandler.PAGE_TRANSITION_EFFECT_NONE:
				end = x - dx;
				break;
		}

		mAnimator = ValueAnimator.ofFloat(x, end);
		mAnimator.setInterpolator(new QuintOut80());
		mAnimator.setDuration(duration);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override public void onAnimationUpdate(ValueAnimator animation) {
				final float value = (Float)animation.getAnimatedValue();
				calculateRect(value);
				mDx = value - mDownX;
				if ( mListener != null ) {
					mListener.onUpdate();
				}
			}
		});
		mAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				mAnimating = true;
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				// Only a natural end finishes the turn; a cancel has already cleared mAnimating,
				// so a grabbed animation stays working.
				if ( mAnimating ) {
					mWorking = false;
					mAnimating = false;
					if ( mListener != null ) {
						mListener.onFinish(effect);
					}
					mDx = 0;
				}
				mNoCancelAnimating = false;
			}

			@Override public void onAnimationRepeat(Animator animation) {}

			@Override
			public void onAnimationCancel(Animator animation) {
				mAnimating = false;
			}
		});
		mAnimator.start();
	}

	/**
	 * The cutoff is an integer eighth of the canvas width, 135 for 1080. Offsets of a full width
	 * or more need no animation because the target page already fills the canvas. Past the cutoff,
	 * the page turns only if the neighbour exists; otherwise nothing moved, because calculateRect
	 * kept re-anchoring.
	 */
	private int getDirection(final float dx) {
		if (dx >= mCanvasWidth) {
			mNeedAnimation = false;
			return SpenPageDragHandler.PAGE_TRANSITION_EFFECT_LEFT;
		} else if (dx <= -mCanvasWidth) {
			mNeedAnimation = false;
			return SpenPageDragHandler.PAGE_TRANSITION_EFFECT_RIGHT;
		}

		if (dx == 0) {
			mNeedAnimation = false;
			return SpenPageDragHandler.PAGE_TRANSITION_EFFECT_NONE;
		} else if (dx > mCanvasWidth / 8) {
			if (mPrevPageDoc != null) {
				mNeedAnimation = true;
				return SpenPageDragHandler.PAGE_TRANSITION_EFFECT_LEFT;
			} else {
				mNeedAnimation = false;
				return SpenPageDragHandler.PAGE_TRANSITION_EFFECT_NONE;
			}
		} else if (dx < -mCanvasWidth / 8) {
			if (mNextPageDoc != null) {
				mNeedAnimation = true;
				return SpenPageDragHandler.PAGE_TRANSITION_EFFECT_RIGHT;
			} else {
				mNeedAnimation = false;
				return SpenPageDragHandler.PAGE_TRANSITION_EFFECT_NONE;
			}
		} else if (dx > PAGE_TURN_ANIMATION_THRESHOLD || dx < -PAGE_TURN_ANIMATION_THRESHOLD) {
			// Short drag: animate back to the current page
			mNeedAnimation = true;
			return SpenPageDragHandler.PAGE_TRANSITION_EFFECT_NONE;
		}
		mNeedAnimation = false;
		return SpenPageDragHandler.PAGE_TRANSITION_EFFECT_NONE;
	}


	/**
	 * onDrag fires per move past the tap threshold, onRelease when the effect is decided, onUpdate
	 * per animation frame, and onFinish with the final effect.
	 */
	public interface Listener {
		void onFinish(int effect);
		void onDrag();
		void onRelease(int effect);
		void onUpdate();
	}
}
