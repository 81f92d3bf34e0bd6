/*
 * Builds and drives a morph across a list of key documents by writing interpolated values into a
 * separate working document. Nothing is built until the first start(), which may pre-rotate clones
 * of the documents, collects each document's root object and walks the working tree in step with
 * them. That walk creates a ValueAnimator for each changing path and for each color or
 * stroke-width attribute, and joins them all into one AnimatorSet that plays them together.
 * Interpolator, start delay, repeat values, evaluator, sequential mode and frame fractions only
 * take effect if set before that first start(); later starts replay the same set.
 */
package com.samsung.android.spr.animation.animator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

import com.samsung.android.spr.animation.translator.SprMatrixTransformer;
import com.samsung.android.spr.drawable.document.SprDocument;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeBase;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeColor;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeStrokeWidth;
import com.samsung.android.spr.drawable.document.shape.SprObjectBase;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeGroup;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapePath;

import java.util.ArrayList;

/**
 * Implements Animator by passing run-state calls to the AnimatorSet built on the first start;
 * before it exists, pause, resume and end do nothing, and isRunning and isPaused report false.
 */
public class SprMorphingAnimator extends Animator {
    public static final int EVALUATOR_NONE = 0;
    /**
     * Every flip and rotate mode is at or above EVALUATOR_FLIP_VERTICAL_CW, which setObjectValues
     * uses to keep only the first and last document; only the rotate modes are at or above
     * EVALUATOR_ROTATE_CW_90, which start() uses to pre-rotate the documents.
     */
    public static final int EVALUATOR_FLIP_VERTICAL_CW = 256;
    public static final int EVALUATOR_FLIP_HORIZONTAL_CW = 768;
    public static final int EVALUATOR_FLIP_VERTICAL_CCW = 512;
    public static final int EVALUATOR_FLIP_HORIZONTAL_CCW = 1024;
    public static final int EVALUATOR_ROTATE_CW_90 = 1280;
    public static final int EVALUATOR_ROTATE_CW_180 = 1536;
    public static final int EVALUATOR_ROTATE_CCW_90 = 1792;
    public static final int EVALUATOR_ROTATE_CCW_180 = 2048;
    private int mEvaluator = EVALUATOR_NONE;

    public static final int PATHEFFECT_NONE = 0;
    public static final int PATHEFFECT_LINEAR = 1;
    public static final int PATHEFFECT_BOUNCE = 2;
    public static final int PATHEFFECT_ACCELERATE = 3;
    public static final int PATHEFFECT_DECELERATE = 4;
    public static final int PATHEFFECT_ACCELERATEDECELERATE = 5;
    public static final int PATHEFFECT_ANTICIPATE = 6;
    public static final int PATHEFFECT_OVERSHOOT = 7;
    public static final int PATHEFFECT_ANTICIPATEOVERSHOOT = 8;
    public static final int PATHEFFECT_BEND = 10;
    public static final int PATHEFFECT_WIGGLE = 11;
    public static final int PATHEFFECT_BOOM = 12;

    public static final int OBJECTEFFECT_NONE = 0;
    public static final int OBJECTEFFECT_SEQUENCE = 1;

    /**
     * When true, each path animator's start delay grows by mObjectGap for each path scheduled
     * before it, so the objects start one after another.
     */
    private boolean mSequential = false; // default none

    /**
     * These are handed unchanged to each child ValueAnimator's setRepeatCount and setRepeatMode,
     * so they must match that class's own values.
     */
    public static final int INFINITE = -1;
    public static final int RESTART = 1;
    public static final int REVERSE = 2;

    private int mRepeatMode = RESTART; // default RESTART
    private int mRepeatCount = 0; // default 0

    // start delay and duration
    private long mStartDelay;
    private long mDuration;

    // selected document
    private final SprDocument mWorkDoc;
    /**
     * Key documents in playing order; each must mirror the working document's tree, because
     * objects and attributes are matched by position.
     */
    private ArrayList<SprDocument> mDocs;

    private TimeInterpolator mInterpolator;
    private AnimatorListener mAnimatorListener;
    /**
     * Created by addAnimator for the first child; while it is null, start() still has to walk the
     * documents.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * Builder returned by play() for the first child; every later child joins it through with() so
     * all start together.
     */
    private AnimatorSet.Builder mBuilder;

    // morphing time and interval
    private long mObjectGap;
    /**
     * Count of path animators given a sequential delay so far; start() resets it before the walk.
     */
    private int mObjectSequence;

    /**
     * Share of the duration over which a group's child starts are spread; the gap per child is
     * duration times this share divided by the child count.
     */
    private static final float OBJECT_START_MAX_GAP = 0.5f;

    // frame fraction for key frame
    private float[] mFrameFraction;

    /**
     * Two-document form: builds a list of just src then dst, replacing the null list the main
     * constructor stored.
     */
    public SprMorphingAnimator(SprDocument workDoc, SprDocument src, SprDocument dst, long duration) {
        this(workDoc, null, duration);
        mDocs = new ArrayList<>();
        mDocs.add(src);
        mDocs.add(dst);
    }

    /**
     * Stores the list as given without copying; no animators are built here.
     */
    public SprMorphingAnimator(SprDocument workDoc, ArrayList<SprDocument> docs, long duration) {
        mWorkDoc = workDoc;
        mDuration = duration;

        setEvaluator(EVALUATOR_NONE);
        setDocuments(docs);
    }

    public void setDocuments(ArrayList<SprDocument> docs) {
        mDocs = docs;
    }

    /**
     * One time fraction per document, in order, such as 0, 0.3 and 1 for three documents;
     * setObjectValues and rotateObjects index it by document position, so it needs at least as
     * many entries as documents.
     */
    public void setFrameFraction(float... frames) {
        mFrameFraction = frames;
    }

    /**
     * Recursive walk in which workObj is a node of the working tree and srcList holds the node at
     * the same position in every key document. Groups recurse into each child index, paths get
     * attribute animators plus one path animator, and any other type adds nothing.
     */
    private void createObjectAnimator(SprObjectBase workObj, ArrayList<SprObjectBase> srcList) {
        byte type = workObj.mType;
        switch (type) {
            case 4: // path object
                // Attribute animators are added before the unchanged-path check below, so a path
                // with the same shape can still animate its color or stroke width.
                createAttributeAnimator(workObj, srcList);

                ValueAnimator objAnimator = new ValueAnimator();
                SprObjectShapePath workPath = (SprObjectShapePath) workObj;

                // One value per document, in order; setObjectValues may cut this to first and
                // last, or turn it into keyframes.
                setObjectValues(objAnimator, srcList.toArray());

                // set path evaluator
                if (mEvaluator == EVALUATOR_FLIP_VERTICAL_CW) {
                    // Flip evaluators receive the working document's bounds along with a byte that
                    // tells the four flip modes apart.
                    objAnimator.setEvaluator(new SprAnimationPathFlipEvaluator(workPath, mWorkDoc.mLeft, mWorkDoc.mTop,
                            mWorkDoc.mRight, mWorkDoc.mBottom, 0));
                } else if (mEvaluator == EVALUATOR_FLIP_VERTICAL_CCW) {
                    objAnimator.setEvaluator(new SprAnimationPathFlipEvaluator(workPath, mWorkDoc.mLeft, mWorkDoc.mTop,
                            mWorkDoc.mRight, mWorkDoc.mBottom, 1));
                } else if (mEvaluator == EVALUATOR_FLIP_HORIZONTAL_CW) {
                    objAnimator.setEvaluator(new SprAnimationPathFlipEvaluator(workPath, mWorkDoc.mLeft, mWorkDoc.mTop,
                            mWorkDoc.mRight, mWorkDoc.mBottom, 2));
                } else if (mEvaluator == EVALUATOR_FLIP_HORIZONTAL_CCW) {
                    objAnimator.setEvaluator(new SprAnimationPathFlipEvaluator(workPath, mWorkDoc.mLeft, mWorkDoc.mTop,
                            mWorkDoc.mRight, mWorkDoc.mBottom, 3));
                } else if (mEvaluator == EVALUATOR_ROTATE_CW_90) {
                    // Rotate evaluators get half the working document's width and height as the
                    // pivot; bounds 0, 0, 200, 100 give 100 and 50.
                    objAnimator.setEvaluator(new SprAnimationPathRotateEvaluator(workPath, (mWorkDoc.mRight - mWorkDoc.mLeft) / 2.0f,
                            (mWorkDoc.mBottom - mWorkDoc.mTop) / 2.0f, (byte) 0));
                } else if (mEvaluator == EVALUATOR_ROTATE_CW_180) {
                    objAnimator.setEvaluator(new SprAnimationPathRotateEvaluator(workPath, (mWorkDoc.mRight - mWorkDoc.mLeft) / 2.0f,
                            (mWorkDoc.mBottom - mWorkDoc.mTop) / 2.0f, (byte) 1));
                } else if (mEvaluator == EVALUATOR_ROTATE_CCW_90) {
                    objAnimator.setEvaluator(new SprAnimationPathRotateEvaluator(workPath, (mWorkDoc.mRight - mWorkDoc.mLeft) / 2.0f,
                            (mWorkDoc.mBottom - mWorkDoc.mTop) / 2.0f, (byte) 4));
                } else if (mEvaluator == EVALUATOR_ROTATE_CCW_180) {
                    objAnimator.setEvaluator(new SprAnimationPathRotateEvaluator(workPath, (mWorkDoc.mRight - mWorkDoc.mLeft) / 2.0f,
                            (mWorkDoc.mBottom - mWorkDoc.mTop) / 2.0f, (byte) 5));
                } else {
                    // Only the plain evaluator skips a path whose first and last shapes match, and
                    // it ignores any middle documents; in flip and rotate modes the path is always
                    // animated.
                    objAnimator.setEvaluator(new SprAnimationPathEvaluator(workPath));
                    // if same object, not used object animator
                    if (isSameObjectPath((SprObjectShapePath) srcList.get(0), (SprObjectShapePath) srcList.get(srcList.size() - 1)))
                        return;
                }

                // set the start delay
                long startDelay = mStartDelay;
                // With a duration of 1000 and a group of 4 children, the gap is 125, so the third
                // path scheduled (sequence 2) starts 250 ms after mStartDelay.
                if (mSequential) {
                    startDelay += mObjectGap * mObjectSequence;
                    mObjectSequence++;
                }
                // Path animators share duration and interpolator; in sequential mode only their
                // start delays differ.
                objAnimator.setDuration(mDuration);
                objAnimator.setInterpolator(mInterpolator);
                objAnimator.setStartDelay(startDelay);
                addAnimator(objAnimator);
                break;
            case 16: // group object
                SprObjectShapeGroup workGroup = (SprObjectShapeGroup) workObj;
                // Overwritten by each group entered, nested ones included, so a path uses the gap
                // of the last group visited before it.
                mObjectGap = (long) (mDuration * OBJECT_START_MAX_GAP / workGroup.getObjectCount());
                int count = workGroup.getObjectCount();
                for (int i = 0; i < count; i++) {
                    ArrayList<SprObjectBase> docList = new ArrayList<>();
                    for (SprObjectBase doc : srcList) {
                        // Each key document must hold a group here with at least count children;
                        // the cast and index rely on matching tree shapes.
                        docList.add(((SprObjectShapeGroup) doc).getObject(i));
                    }
                    createObjectAnimator(workGroup.getObject(i), docList);
                }
                break;
        }
    }

    /**
     * Compares segments by index up to workPath's count, checking the type and all six coordinates
     * for exact equality; srcPath needs at least that many segments, and any extra segments it has
     * are not compared.
     */
    private boolean isSameObjectPath(SprObjectShapePath workPath, SprObjectShapePath srcPath) {
        int count = workPath.mPathInfoList.size();
        for (int i = 0; i < count; i++) {
            SprObjectShapePath.PathInfo workPathInfo = workPath.mPathInfoList.get(i);
            SprObjectShapePath.PathInfo srcPathInfo = srcPath.mPathInfoList.get(i);
            if (workPathInfo.type != srcPathInfo.type) {
                return false;
            } else if (workPathInfo.x != srcPathInfo.x) {
                return false;
            } else if (workPathInfo.x1 != srcPathInfo.x1) {
                return false;
            } else if (workPathInfo.x2 != srcPathInfo.x2) {
                return false;
            } else if (workPathInfo.y != srcPathInfo.y) {
                return false;
            } else if (workPathInfo.y1 != srcPathInfo.y1) {
                return false;
            } else if (workPathInfo.y2 != srcPathInfo.y2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pairs the i-th attribute of workObj with the i-th attribute of each document's object, so
     * attribute lists must line up. Only color and stroke-width types get animators, and these use
     * mStartDelay without the sequential offset.
     */
    private void createAttributeAnimator(SprObjectBase workObj, ArrayList<SprObjectBase> srcList) {
        ValueAnimator animator;
        ArrayList<SprAttributeBase> attrList = workObj.mAttributeList;
        int count = attrList.size();
        for (int i = 0; i < count; i++) {
            SprAttributeBase workAttr = attrList.get(i);
            animator = new ValueAnimator();
            ArrayList<Object> listValue = new ArrayList<>();
            switch (workAttr.mType) {
                case 32: // color
                case 35: // final color
                    // With exactly three documents, a color whose first and third values are the
                    // same solid color is skipped, whatever the middle one holds; with any other
                    // count, every color attribute is animated.
                    if (srcList.size() == 3) {
                        SprAttributeColor color00 = (SprAttributeColor) srcList.get(0).mAttributeList.get(i);
                        SprAttributeColor color09 = (SprAttributeColor) srcList.get(2).mAttributeList.get(i);
                        if (color00.gradient == null && color09.gradient == null && color00.color == color09.color) {
                            continue;
                        }
                    }

                    for (SprObjectBase doc : srcList) {
                        listValue.add(doc.mAttributeList.get(i));
                    }

                    // Values are set here directly, so frame fractions and the first-and-last cut
                    // in flip or rotate modes do not apply to attributes.
                    animator.setObjectValues(listValue.toArray());
                    animator.setEvaluator(new SprAnimationColorEvaluator((SprAttributeColor) workAttr, workObj));

                    animator.setDuration(mDuration);
                    animator.setInterpolator(mInterpolator);
                    animator.setStartDelay(mStartDelay);
                    addAnimator(animator);
                    break;
                case 40: // stroke width
                    for (SprObjectBase doc : srcList) {
                        listValue.add(doc.mAttributeList.get(i));
                    }

                    animator.setObjectValues(listValue.toArray());
                    animator.setEvaluator(new SprAnimationStrokeWidthEvaluator((SprAttributeStrokeWidth) workAttr));

                    animator.setDuration(mDuration);
                    animator.setInterpolator(mInterpolator);
                    animator.setStartDelay(mStartDelay);
                    addAnimator(animator);
                    break;
            }
        }
    }

    /**
     * Each child receives the shared repeat settings before it joins the set. A listener is
     * attached only when the set is created; listeners added later go through addListener.
     */
    private void addAnimator(ValueAnimator animator) {
        animator.setRepeatCount(mRepeatCount);
        animator.setRepeatMode(mRepeatMode);

        if (mAnimatorSet == null) {
            mAnimatorSet = new AnimatorSet();
            if (mAnimatorListener != null)
                mAnimatorSet.addListener(mAnimatorListener);
            mBuilder = mAnimatorSet.play(animator);
        } else {
            mBuilder.with(animator);
        }
    }

    /**
     * Flip and rotate modes keep only the first and last documents. With frame fractions, each
     * value becomes a keyframe at its fraction, so 0, 0.25 and 1 put the middle shape a quarter of
     * the way in. Otherwise ValueAnimator spaces the values evenly.
     */
    private void setObjectValues(ValueAnimator animator, Object... values) {
        if (mEvaluator >= EVALUATOR_FLIP_VERTICAL_CW) {
            animator.setObjectValues(values[0], values[values.length - 1]);
        } else if (mFrameFraction != null) {
            ArrayList<Keyframe> keyframes = new ArrayList<>();
            for (int frame = 0; frame < values.length; frame++) {
                keyframes.add(Keyframe.ofObject(mFrameFraction[frame], values[frame]));
            }
            // The property name can stay empty because a plain ValueAnimator with no target sets
            // no property.
            animator.setValues(PropertyValuesHolder.ofKeyframe("", keyframes.toArray(new Keyframe[0])));
        } else {
            animator.setObjectValues(values);
        }
    }

    /**
     * Clones each key document and turns the clone by a growing share of the full angle, leaving
     * mDocs unchanged. Document i uses i / count, or mFrameFraction[i] if set; three documents in
     * CW 90 mode (-90) turn by 0, -30 and -60.
     */
    private ArrayList<SprDocument> rotateObjects() {
        ArrayList<SprDocument> rotateDocs = new ArrayList<>();

        // set the rotate degree
        float degree = -180.0f;
        // Starts at -180 for CW 180; CW 90 halves it to -90, CCW 90 gives 90 and CCW 180 gives
        // 180, so clockwise angles are negative here.
        if (mEvaluator == EVALUATOR_ROTATE_CW_90) {
            degree = (float) (degree * 0.5);
        } else if (mEvaluator == EVALUATOR_ROTATE_CW_180) {
            // nothing
        } else if (mEvaluator == EVALUATOR_ROTATE_CCW_90) {
            degree = (float) (degree * -0.5);
        } else if (mEvaluator == EVALUATOR_ROTATE_CCW_180) {
            degree = -degree;
        }

        int count = mDocs.size();
        for (int i = 0; i < count; i++) {
            try {
                // A document that fails to clone is logged and left out, so the returned list can
                // be shorter than mDocs.
                SprDocument movedDoc = mDocs.get(i).clone();
                float ratio = (float) i / count;
                if (mFrameFraction != null)
                    ratio = mFrameFraction[i];


                // rotate the source object
                SprMatrixTransformer transform = new SprMatrixTransformer();
                transform.postRotate(degree * ratio, (mWorkDoc.mRight - mWorkDoc.mLeft) / 2.0f, (mWorkDoc.mBottom - mWorkDoc.mTop) / 2.0f);
                transform.mapDocument(movedDoc);

                rotateDocs.add(movedDoc);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return rotateDocs;
    }

    @Override
    public long getStartDelay() {
        return mStartDelay;
    }

    @Override
    public void setStartDelay(long startDelay) {
        mStartDelay = startDelay;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    /**
     * Once the set exists, this also pushes the duration onto it, which sets every child; before
     * that, the value is stored and applied as each animator is built.
     */
    @Override
    public SprMorphingAnimator setDuration(long duration) {
        mDuration = duration;
        if (mAnimatorSet != null) {
            mAnimatorSet.setDuration(duration);
        }
        return this;
    }

    @Override
    public TimeInterpolator getInterpolator() {
        return mInterpolator;
    }

    /**
     * Read only while animators are built, so a change after the first start() does not reach the
     * existing set.
     */
    @Override
    public void setInterpolator(TimeInterpolator value) {
        mInterpolator = value;
    }

    @Override
    public boolean isRunning() {
        if (mAnimatorSet != null)
            return mAnimatorSet.isRunning();
        return false;
    }

    /**
     * The first call builds the whole set; later calls replay it, so changes to documents or modes
     * after that are not applied. If the walk adds no animator, the set stays null, nothing plays,
     * and the next call walks again.
     */
    @Override
    public void start() {
        if (mAnimatorSet == null) {
            ArrayList<SprDocument> findDocs;
            // Rotate modes walk the rotated clones, while flip and plain modes walk mDocs
            // directly.
            if (mEvaluator >= EVALUATOR_ROTATE_CW_90) {
                findDocs = rotateObjects();
            } else {
                findDocs = mDocs;
            }

            ArrayList<SprObjectBase> docList = new ArrayList<>();
            for (SprDocument doc : findDocs) {
                docList.add(doc.getObject());
            }

            // Reset so sequential delays count from zero for this walk.
            mObjectSequence = 0;
            createObjectAnimator(mWorkDoc.getObject(), docList);
        }

        if (mAnimatorSet != null) {
            mAnimatorSet.start();
        }
    }

    @Override
    public void end() {
        if (mAnimatorSet != null) {
            mAnimatorSet.end();
        }
    }

    @Override
    public void pause() {
        if (mAnimatorSet != null)
            mAnimatorSet.pause();
    }

    @Override
    public boolean isPaused() {
        if (mAnimatorSet != null)
            return mAnimatorSet.isPaused();
        return false;
    }

    @Override
    public void resume() {
        if (mAnimatorSet != null)
            mAnimatorSet.resume();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    // ~end Animator

    public void setEvaluator(int evaluator) {
        mEvaluator = evaluator;
    }

    public void setSequentialMode(boolean use) {
        mSequential = use;
    }

    /**
     * The set made at the first start gets only the latest listener stored here; after that, each
     * call adds its listener to the existing set.
     */
    public void addListener(AnimatorListener listener) {
        mAnimatorListener = listener;
        if (mAnimatorSet != null)
            mAnimatorSet.addListener(mAnimatorListener);
    }

    /**
     * Copied onto each child as it is built, so it has no effect once the set exists.
     */
    public void setRepeatCount(int count) {
        mRepeatCount = count;
    }

    public void setRepeatMode(int mode) {
        mRepeatMode = mode;
    }

    public void reverse() {
        // nothing to reverse before the animators are created
        if (mAnimatorSet == null)
            return;
        // Each child is reversed on its own; the cast holds because addAnimator only ever adds
        // ValueAnimators.
        for (Animator temp : mAnimatorSet.getChildAnimations()) {
            ((ValueAnimator) temp).reverse();
        }
    }
}
