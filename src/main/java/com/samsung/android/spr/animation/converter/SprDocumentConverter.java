/*
 * Builds the frame documents that morph one vector drawing into another, or through a chain of
 * drawings. Each pair goes through convertDocument, which works on copies: both sides are
 * flattened into one group of path objects with inherited attributes merged in, stray leading
 * points are dropped, bounds are brought to a common frame, object lists are padded to equal
 * length, points and attribute lists are matched index by index, and the result is checked before
 * SprMidDocumentGenerator makes the in-between documents. The steps edit the working copies in
 * place, so their order matters: later steps cast every object to SprObjectShapePath and expect
 * both groups to line up by index. makeRatingTable gives the timeline position of each produced
 * document, and the getters expose the list, the rates and a clone of the first document.
 */
package com.samsung.android.spr.animation.converter;

import android.graphics.RectF;

import com.samsung.android.spr.animation.SprAnimationLog;
import com.samsung.android.spr.drawable.document.SprDocument;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeBase;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeClip;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeClipPath;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeColor;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeFill;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeMatrix;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeStroke;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeStrokeLinecap;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeStrokeLinejoin;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeStrokeMiterlimit;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeStrokeWidth;
import com.samsung.android.spr.drawable.document.attribute.impl.SprLinearGradient;
import com.samsung.android.spr.drawable.document.attribute.impl.SprRadialGradient;
import com.samsung.android.spr.drawable.document.shape.SprObjectBase;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeCircle;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeEllipse;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeGroup;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapePath;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapePath.PathInfo;
import com.samsung.android.spr.drawable.document.shape.SprObjectShapeRectangle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SprDocumentConverter {
    private static final String TAG = "SPRDocumentConverter";
    /**
     * Frame documents in play order. In the chain constructor, each pair's generated list is added
     * without its last entry.
     */
    ArrayList<SprDocument> mDocList;
    /**
     * Timeline position in [0, 1] for each frame, built by makeRatingTable with a stride of
     * in-between count plus two per pair.
     */
    private final float[] mFloatValues;
    /**
     * Clone of the first frame, returned by getAnimationDocument; it stays null if cloning throws
     * CloneNotSupportedException.
     */
    private SprDocument mAnimationDoc;
    /**
     * When true, arrangeDocument pairs objects by size and position; when false, it only pads the
     * shorter group at its end.
     */
    private boolean mOptimize;

    /**
     * Converts a single source and destination pair. The rating table is built for one span, so
     * its rates run from 0 to 1.
     */
    public SprDocumentConverter(SprDocument srcDocument, SprDocument dstDocument, int type, boolean optimize) {
        ArrayList<SprDocument> result;
        mOptimize = optimize;
        result = convertDocument(srcDocument, dstDocument, type);
        mDocList = result;
        mFloatValues = makeRatingTable(type, 1);
        try {
            mAnimationDoc = (SprDocument) mDocList.get(0).clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a chain of documents, treating each neighbouring pair as one span of the timeline.
     */
    public SprDocumentConverter(ArrayList<SprDocument> docs, int type, boolean optimize) {
        mOptimize = optimize;
        mDocList = new ArrayList<SprDocument>();

        int count = docs.size();
        int i;
        // With n input documents there are n - 1 pairs; docs.get(i + 1) is the destination of pair
        // i.
        for (i = 0; i < count - 1; i++) {
            ArrayList<SprDocument> result = convertDocument(docs.get(i), docs.get(i + 1), type);
            int size = result.size();
            int j;
            // The last entry of every pair's list is skipped here, including that of the final
            // pair.
            for (j = 0; j < size - 1; j++) {
                mDocList.add(result.get(j));
            }
        }
        // count is the number of input documents, so count - 1 is the number of pairs.
        mFloatValues = makeRatingTable(type, count - 1);
        // If fewer than two documents were given, mDocList is empty and get(0) throws
        // IndexOutOfBoundsException.
        try {
            mAnimationDoc = (SprDocument) mDocList.get(0).clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

    }

    public SprDocument getAnimationDocument() {
        return mAnimationDoc;
    }

    public ArrayList<SprDocument> getDocumentList() {
        return mDocList;
    }

    /**
     * The field itself is returned, so callers share the array with this converter.
     */
    public float[] getDocumentRate() {
        return mFloatValues;
    }

    /**
     * Selects the SprMidDocumentGenerator method in convertDocument and the number of in-between
     * rates per pair in makeRatingTable: NONE gives one, every other listed type gives two.
     */
    public static final int INTERMEDIATE_TYPE_NONE = 0;
    public static final int INTERMEDIATE_TYPE_DOT = 1;
    public static final int INTERMEDIATE_TYPE_MULTIDOT = 2;
    public static final int INTERMEDIATE_TYPE_CIRCLE = 3;
    public static final int INTERMEDIATE_TYPE_HORIZONTAL_LINE = 4;
    public static final int INTERMEDIATE_TYPE_VERTICAL_LINE = 5;

    /**
     * Runs the whole pipeline on one pair and returns the generated documents. src and dst are
     * only used to seed working copies; every later step edits srcDoc and dstDoc in place and in a
     * fixed order.
     */
    private ArrayList<SprDocument> convertDocument(SprDocument src, SprDocument dst, int mType) {

        // Working copies keep the inputs' document data but start with empty groups, which
        // modifyShapeToPath then fills with flattened paths.
        SprDocument srcDoc = initNewDoc(src);
        SprDocument dstDoc = initNewDoc(dst);

        // The top object of each input must be a SprObjectShapeGroup, or the cast throws
        // ClassCastException.
        SprObjectShapeGroup srcGroup = (SprObjectShapeGroup) src.getObject();
        SprObjectShapeGroup dstGroup = (SprObjectShapeGroup) dst.getObject();

        // A null attribute list means there are no inherited attributes at the top level.
        modifyShapeToPath(srcDoc, srcGroup, null);
        modifyShapeToPath(dstDoc, dstGroup, null);

        // step 1-1. remove Wrong Point in document ( Missing Path )
        removeWrongPath(srcDoc);
        // Must run before arranging, because measureObjectRect seeds each bound from entry 0 of a
        // path's point list and would throw on an empty list.
        removeWrongPath(dstDoc);

        // step 2. resize documents to a common bound
        resizeDocument(srcDoc, dstDoc);

        // step 3. arrange document for converting
        arrangeDocument(srcDoc, dstDoc);

        // step 6. convert vector path for matching point
        convertAllPath(srcDoc, dstDoc);

        // step 7. arrange path attr for animation
        arrangeAttr(srcDoc, dstDoc);

        // step 8. build the path of each object
        drawPath(srcDoc);
        // Paths are built only after points and attribute lists have been matched, so each built
        // path uses the final lists.
        drawPath(dstDoc);

        // step 9. verification code
        verifyDoc(srcDoc, dstDoc);

        // step 10. make middle document for animation
        ArrayList<SprDocument> mList;

        // Any type outside the listed constants falls to the half-skip generator, which matches
        // makeRatingTable keeping one in-between rate for unknown types.
        switch (mType) {
            case INTERMEDIATE_TYPE_NONE:
            default:
                mList = SprMidDocumentGenerator.createHalfSkipDocument(srcDoc, dstDoc);
                break;
            case INTERMEDIATE_TYPE_DOT:
                mList = SprMidDocumentGenerator.createDotDocument(srcDoc, dstDoc);
                break;
            case INTERMEDIATE_TYPE_MULTIDOT:
                mList = SprMidDocumentGenerator.createMultiDotDocument(srcDoc, dstDoc);
                break;
            case INTERMEDIATE_TYPE_CIRCLE:
                mList = SprMidDocumentGenerator.createCircleDocument(srcDoc, dstDoc);
                break;
            case INTERMEDIATE_TYPE_HORIZONTAL_LINE:
                mList = SprMidDocumentGenerator.createHorizontalLineDocument(srcDoc, dstDoc);
                break;
            case INTERMEDIATE_TYPE_VERTICAL_LINE:
                mList = SprMidDocumentGenerator.createVerticalLineDocument(srcDoc, dstDoc);
                break;
        }
        return mList;
    }

    /**
     * Casting every object to SprObjectShapePath holds here because modifyShapeToPath appends only
     * path objects and the arrange steps pad only with new SprObjectShapePath instances.
     */
    private void drawPath(SprDocument mDocument) {
        SprObjectShapeGroup mGroup = (SprObjectShapeGroup) mDocument.getObject();
        int mObjectCount = mGroup.getObjectCount();

        for (int i = 0; i < mObjectCount; i++) {
            SprObjectShapePath mShapePath = (SprObjectShapePath) mGroup.getObject(i);
            mShapePath.drawPath();
        }
    }

    /**
     * Lays out start, in-between and end rates for each of count equal spans. Example: type DOT
     * with count 2 gives a stride of 4 and a span of 0.5, so the table is [0, 0.25, 0.25, 0.5,
     * 0.5, 0.75, 0.75, 1]. Type NONE with count 1 gives [0, 0.5, 1].
     */
    private float[] makeRatingTable(int mType, int count) {
        int mInterCount = 1;
        switch (mType) {
            case INTERMEDIATE_TYPE_NONE:
                mInterCount = 1;
                break;
            case INTERMEDIATE_TYPE_DOT:
            case INTERMEDIATE_TYPE_MULTIDOT:
            case INTERMEDIATE_TYPE_CIRCLE:
            case INTERMEDIATE_TYPE_HORIZONTAL_LINE:
            case INTERMEDIATE_TYPE_VERTICAL_LINE:
                mInterCount = 2;
                break;
        }

        // Each span takes mInterCount + 2 slots: its start, its in-betweens and its end.
        // Neighbouring spans repeat the shared boundary value.
        float[] mTable = new float[(count) * (mInterCount + 2)];

        // With count 0 the division gives infinity, but the table then has length 0 and the loop
        // writes nothing.
        float mMinRate = 1 / (float) count;
        for (int i = 0; i < count; i++) {
            float mStartRate = i * mMinRate;
            float mEndRate = mStartRate + mMinRate;
            mTable[i * (mInterCount + 2)] = mStartRate;
            for (int j = 1; j <= mInterCount; j++) {
                // Every in-between slot gets the midpoint of the span, so with two in-betweens
                // both slots hold the same value.
                mTable[i * (mInterCount + 2) + j] = (mStartRate + mEndRate) / 2;
            }
            mTable[i * (mInterCount + 2) + (mInterCount + 1)] = mEndRate;
        }

        return mTable;
    }

    /**
     * Clones a document and empties the top group of the clone, giving a shell with the source's
     * document data for flattened paths.
     */
    private SprDocument initNewDoc(SprDocument src) {
        SprDocument doc = null;
        try {
            doc = (SprDocument) src.clone();
            SprObjectShapeGroup group = (SprObjectShapeGroup) doc.getObject();
            int cnt = group.getObjectCount();
            for (int i = 0 ; i < cnt ; i++) {
                // The group shrinks on each removal, so index 0 is taken every time while cnt,
                // read once beforehand, bounds the loop.
                group.removeObject(group.getObject(0));
            }
            return doc;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Reached only when cloning fails, in which case null is returned.
        return doc;
    }

    // Drops a leading type 1 point that is directly followed by another type 1 point,
    // and removes objects that end up with no points.
    private void removeWrongPath(SprDocument mDocument) {
        // Every object is cast to SprObjectShapePath, so this must run after modifyShapeToPath has
        // flattened the group.
        SprObjectShapeGroup mGroup = (SprObjectShapeGroup) mDocument.getObject();
        int mObjectCount = mGroup.getObjectCount();
        int mPathCount = 0;

        for (int i = 0; i < mObjectCount; i++) {
            int mStart = 0;
            SprObjectShapePath mShapePath = (SprObjectShapePath) mGroup.getObject(i);
            mPathCount = mShapePath.mPathInfoList.size();
            int j = 0;
            while (j < mPathCount) {
                // At a type 1 entry, mStart becomes the index just before the next type 1 entry,
                // or the last index when no later type 1 exists. mStart is 0 only when j is 0 and
                // entry 1 is also type 1, or when entry 0 is the only entry.
                if (mShapePath.mPathInfoList.get(j).type == 1) {
                    int k = j + 1;
                    for (k = j + 1; k < mPathCount; k++) {
                        if (mShapePath.mPathInfoList.get(k).type == 1) {
                            mStart = k - 1;
                            break;
                        }
                    }
                    if (k == mPathCount) {
                        mStart = mPathCount - 1;
                    }

                    // Example: types [1, 1, 2, 2, 1, 2] drop entry 0 to become [1, 2, 2, 1, 2];
                    // the scan then finds the next type 1 at index 3, sets mStart to 2 and jumps j
                    // to 3. A list holding a single type 1 entry is emptied this way.
                    if (mStart == 0) {
                        mShapePath.mPathInfoList.remove(0);
                        mPathCount--;
                    } else {
                        // Jumps straight to the next type 1 entry, or past the end when there is
                        // none, ending the scan.
                        j = mStart + 1;
                    }
                } else {
                    j++;
                }
            }
            // Removing the object shifts the later ones down, so i-- and the smaller count keep
            // the loop on the object that slid into this slot.
            if (mPathCount == 0) {
                mGroup.removeObject(mShapePath);
                i--;
                mObjectCount--;
            }
        }
    }

    /**
     * Pairs an object's bounding rect with its area and a lookup key, so objects can be sorted by
     * size and found again after the group is reordered.
     */
    class ObjectRect implements Comparable<Object> {
        private final float val;
        private final RectF rect;
        /**
         * Holds the value of the object's hashCode(), used by getObjectIndex and getObjectRect as
         * its identity; if two objects report the same hash code, lookups resolve to the first
         * match.
         */
        private final int hashCode;

        ObjectRect(RectF rect, int hashCode) {
            this.rect = rect;
            this.val = (rect.width() * rect.height());
            this.hashCode = hashCode;
        }

        /**
         * Orders by area in descending order, so sorting puts the largest rect first; equal areas
         * compare as 0.
         */
        @Override
        public int compareTo(Object obj) {
            ObjectRect compare = (ObjectRect) obj;
            if (this.val > compare.val) {
                return -1;
            } else if (this.val < compare.val) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Here src is the group with many objects and dst the group with one. Empty paths are inserted
     * into dst so its single object ends up at the same index as src's largest object, and both
     * groups end with src's object count.
     */
    private void arrangeObject1vsN(SprObjectShapeGroup src, SprObjectShapeGroup dst) {
        List<ObjectRect> objRect = measureObjectRect(src);

        // measureObjectRect sorts by area in descending order, so entry 0 is the largest object in
        // src.
        int hashCode = objRect.get(0).hashCode;
        int count = src.getObjectCount();
        int i;
        int splitIdx = 0;
        for (i = 0; i < count; i++) {
            if (src.getObject(i).hashCode() == hashCode) {
                splitIdx = i;
                break;
            }
        }

        // Objects in src before the largest one get placeholders inserted at the same index in
        // dst, ahead of its original object.
        for (i = 0; i < splitIdx; i++) {
            SprObjectShapePath shapePath = new SprObjectShapePath();
            // ArrayList.clone makes a shallow copy, so the placeholder shares attribute objects
            // with the src object it copies.
            shapePath.mAttributeList = (ArrayList<SprAttributeBase>) src.getObject(i).mAttributeList.clone();
            dst.appendObject(i, shapePath);
        }
        // Objects after the largest one get placeholders appended after dst's original object.
        for (i = splitIdx + 1; i < count; i++) {
            SprObjectShapePath shapePath = new SprObjectShapePath();
            shapePath.mAttributeList = (ArrayList<SprAttributeBase>) src.getObject(i).mAttributeList.clone();
            dst.appendObject(shapePath);
        }
    }

    /**
     * Here src has at least as many objects as dst and both have more than one. Each group is
     * reordered by size, then both are padded with empty paths so their largest objects share an
     * index and their counts become equal.
     */
    private void arrangeObjectNvsN(SprObjectShapeGroup src, SprObjectShapeGroup dst) {
        List<ObjectRect> srcRect = measureObjectRect(src);

        int i, j;
        int count = srcRect.size();
        int srcIdx = 0;
        // Visits objects from largest to smallest and moves each one forward past earlier objects,
        // stopping at the first object that is larger or overlaps it. Removing the object at j and
        // inserting it at j + 1 moves the visited object from j + 1 to j.
        for (i = 0; i < count; i++) {
            srcIdx = getObjectIndex(src, srcRect.get(i).hashCode);
            RectF rectF = srcRect.get(i).rect;
            for (j = srcIdx - 1; j >= 0; j--) {
                RectF head = getObjectRect(srcRect, src.getObject(j).hashCode());
                // Only objects whose bounds do not intersect swap places, so overlapping objects
                // keep their relative order in the group.
                if (rectF.width() * rectF.height() >= head.width() * head.height() && !RectF.intersects(rectF, head)) {
                    SprObjectBase base = src.getObject(j);
                    src.removeObject(base);
                    src.appendObject(j + 1, base);
                } else {
                    break;
                }
            }
        }

        List<ObjectRect> destRect = measureObjectRect(dst);
        count = destRect.size();
        for (i = 0; i < count; i++) {
            srcIdx = getObjectIndex(dst, destRect.get(i).hashCode);
            RectF rectF = destRect.get(i).rect;
            for (j = srcIdx - 1; j >= 0; j--) {
                RectF head = getObjectRect(destRect, dst.getObject(j).hashCode());
                if (rectF.width() * rectF.height() >= head.width() * head.height() && !RectF.intersects(rectF, head)) {
                    SprObjectBase base = dst.getObject(j);
                    dst.removeObject(base);
                    dst.appendObject(j + 1, base);
                } else {
                    break;
                }
            }
        }

        // srcRect and destRect are still sorted by area, so entry 0 of each is its largest object;
        // the index lookups find where the largest objects sit after reordering.
        int srcFirstIdx = getObjectIndex(src, srcRect.get(0).hashCode);
        int destFirstIdx = getObjectIndex(dst, destRect.get(0).hashCode);
        // Example: with src's largest object at index 1 and dst's at index 3, two placeholders
        // copying the attributes of dst objects 0 and 1 are inserted at the front of src. At most
        // one of this loop and the next one runs.
        for (i = 0; i < destFirstIdx - srcFirstIdx; i++) {
            SprObjectShapePath shapePath = new SprObjectShapePath();
            shapePath.mAttributeList = (ArrayList<SprAttributeBase>) dst.getObject(i).mAttributeList.clone();
            src.appendObject(i, shapePath);
        }

        for (i = 0; i < srcFirstIdx - destFirstIdx; i++) {
            SprObjectShapePath shapePath = new SprObjectShapePath();
            shapePath.mAttributeList = (ArrayList<SprAttributeBase>) src.getObject(i).mAttributeList.clone();
            dst.appendObject(i, shapePath);
        }

        // After the heads are aligned, the shorter group is padded at its end, so both groups end
        // with the same object count.
        count = src.getObjectCount();
        for (i = dst.getObjectCount(); i < count; i++) {
            SprObjectShapePath shapePath = new SprObjectShapePath();
            shapePath.mAttributeList = (ArrayList<SprAttributeBase>) src.getObject(i).mAttributeList.clone();
            dst.appendObject(i, shapePath);
        }

        count = dst.getObjectCount();
        for (i = src.getObjectCount(); i < count; i++) {
            SprObjectShapePath shapePath = new SprObjectShapePath();
            shapePath.mAttributeList = (ArrayList<SprAttributeBase>) dst.getObject(i).mAttributeList.clone();
            src.appendObject(i, shapePath);
        }
    }

    /**
     * Makes both groups hold the same number of objects, using placeholder paths so later steps
     * can pair objects by index.
     */
    private void arrangeDocument(SprDocument src, SprDocument dst) {

        SprObjectShapeGroup srcGroup = (SprObjectShapeGroup) src.getObject();
        SprObjectShapeGroup dstGroup = (SprObjectShapeGroup) dst.getObject();

        int mSrcCount = srcGroup.getObjectCount();
        int mDstCount = dstGroup.getObjectCount();

        // In optimize mode nothing is done when both groups hold one object or either group is
        // empty. In the 1-versus-N cases the larger group is passed first, and in N-versus-N the
        // group with more objects is passed first.
        if (mOptimize) {
            if (mSrcCount == 1 && mDstCount > 1) {
                arrangeObject1vsN(dstGroup, srcGroup);
            } else if (mDstCount == 1 && mSrcCount > 1) {
                arrangeObject1vsN(srcGroup, dstGroup);
            } else if (mSrcCount >= mDstCount && mSrcCount > 1 && mDstCount > 1) {
                arrangeObjectNvsN(srcGroup, dstGroup);
            } else if (mSrcCount < mDstCount && mDstCount > 1 && mSrcCount > 1) {
                arrangeObjectNvsN(dstGroup, srcGroup);
            }
        } else {
            int i;
            // Without optimize, the shorter group gets placeholders appended at its end, each
            // copying the attributes of the longer group's object at the same loop index, starting
            // from object 0.
            if (mSrcCount > mDstCount) {
                for (i = 0; i < mSrcCount - mDstCount; i++) {
                    SprObjectShapePath shapePath = new SprObjectShapePath();
                    shapePath.mAttributeList = (ArrayList<SprAttributeBase>) srcGroup.getObject(i).mAttributeList
                            .clone();
                    dstGroup.appendObject(shapePath);
                }
            } else if (mSrcCount < mDstCount) {
                for (i = 0; i < mDstCount - mSrcCount; i++) {
                    SprObjectShapePath shapePath = new SprObjectShapePath();
                    shapePath.mAttributeList = (ArrayList<SprAttributeBase>) dstGroup.getObject(i).mAttributeList
                            .clone();
                    srcGroup.appendObject(shapePath);
                }
            }
        }
    }

    /**
     * Pairs objects by index and rebuilds each pair's attribute lists so they match.
     */
    private void arrangeAttr(SprDocument mSrc, SprDocument mDst) {
        SprObjectShapeGroup srcGroup = (SprObjectShapeGroup) mSrc.getObject();
        SprObjectShapeGroup dstGroup = (SprObjectShapeGroup) mDst.getObject();

        int srcObjectCount = srcGroup.getObjectCount();
        int dstObjectCount = dstGroup.getObjectCount();

        // A count mismatch is only logged; the loop still runs over the source count.
        if (srcObjectCount != dstObjectCount) {
            SprAnimationLog.d(TAG + " Error : srcObjectCount != dstObjectCount");
        }

        for (int i = 0; i < srcObjectCount; i++) {
            SprObjectShapePath srcPath = (SprObjectShapePath) srcGroup.getObject(i);
            SprObjectShapePath dstPath = (SprObjectShapePath) dstGroup.getObject(i);

            arrangePathAttr(srcPath.mAttributeList, dstPath.mAttributeList);
        }
    }

    /**
     * Rebuilds both lists so they have the same length and the same attribute type at every index,
     * filling gaps with default attributes from getAttr. Example: src [fill, stroke] and dst
     * [stroke, width] become src [fill, stroke, default width] and dst [default fill, stroke,
     * width].
     */
    private void arrangePathAttr(ArrayList<SprAttributeBase> srcAttr, ArrayList<SprAttributeBase> dstAttr) {
        ArrayList<SprAttributeBase> srcClone = (ArrayList<SprAttributeBase>) srcAttr.clone();
        ArrayList<SprAttributeBase> dstClone = (ArrayList<SprAttributeBase>) dstAttr.clone();

        int srcCount = srcClone.size();
        int dstCount = dstClone.size();

        int i;

        // new attr array to set.
        for (i = 0; i < srcCount; i++) {
            // The originals are emptied and refilled from the copies, so callers keep their list
            // objects while the contents are replaced with clones.
            srcAttr.remove(0);
        }
        for (i = 0; i < dstCount; i++) {
            dstAttr.remove(0);
        }

        // Each pass removes srcClone.get(i) and decrements i, so i stays at 0 and srcClone is used
        // from its front until it is empty.
        for (i = 0; i < srcCount; i++) {
            byte type = srcClone.get(i).mType;

            boolean isEqualType = false;
            int j;
            for (j = 0; j < dstCount; j++) {
                // The first dst attribute of the same type is the partner; both are removed from
                // the copies so neither can be paired twice.
                if (type == dstClone.get(j).mType) {
                    isEqualType = true;
                    break;
                }
            }
            if (isEqualType) {
                try {
                    srcAttr.add((SprAttributeBase) srcClone.get(i).clone());
                    dstAttr.add((SprAttributeBase) dstClone.get(j).clone());
                    srcClone.remove(i);
                    dstClone.remove(j);
                    srcCount--;
                    dstCount--;
                    i--;
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                    isEqualType = false;
                }
            }
            if (!isEqualType) {
                try {
                    srcAttr.add((SprAttributeBase) srcClone.get(i).clone());
                    srcClone.remove(i);
                    srcCount--;
                    i--;
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                // For a type getAttr does not list, this adds null to the dst side.
                SprAttributeBase mAttributeBase = getAttr(type);
                dstAttr.add(mAttributeBase);
            }
        }

        // By this point every dst attribute that had a src partner has been removed, so the ones
        // left are unpaired and get a default partner on the src side.
        for (i = 0; i < dstCount; i++) {
            byte type = dstClone.get(i).mType;
            boolean isEqualType = false;
            int j = 0;
            for (j = 0; j < srcCount; j++) {
                if (srcClone.get(j).mType == type) {
                    isEqualType = true;
                    break;
                }
            }
            if (isEqualType) {
                try {
                    dstAttr.add((SprAttributeBase) dstClone.get(i).clone());
                    srcAttr.add((SprAttributeBase) srcClone.get(j).clone());
                    dstClone.remove(i);
                    srcClone.remove(j);
                    dstCount--;
                    srcCount--;
                    i--;
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                    isEqualType = false;
                }
            }
            if (!isEqualType) {
                try {
                    dstAttr.add((SprAttributeBase) dstClone.get(i).clone());
                    dstClone.remove(i);
                    dstCount--;
                    i--;
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                SprAttributeBase mAttributeBase = getAttr(type);
                srcAttr.add(mAttributeBase);
            }
        }
    }

    /**
     * Creates a fresh default attribute for a type code: 32 fill, 35 stroke, 40 stroke width, 37
     * linecap, 38 linejoin, 41 miter limit, 3 clip path, 1 clip, 64 matrix. For any other code it
     * logs the code and returns null.
     */
    private SprAttributeBase getAttr(byte type) {
        SprAttributeBase mAttributeBase = null;
        switch (type) {

            case 32:
                mAttributeBase = new SprAttributeFill();
                break;
            case 35:
                mAttributeBase = new SprAttributeStroke();
                break;
            case 40:
                mAttributeBase = new SprAttributeStrokeWidth();
                break;
            case 37:
                mAttributeBase = new SprAttributeStrokeLinecap();
                break;
            case 38:
                mAttributeBase = new SprAttributeStrokeLinejoin();
                break;
            case 41:
                mAttributeBase = new SprAttributeStrokeMiterlimit();
                break;
            case 3:
                mAttributeBase = new SprAttributeClipPath();
                break;
            case 1:
                mAttributeBase = new SprAttributeClip();
                break;
            case 64:
                mAttributeBase = new SprAttributeMatrix();
                break;
            default:
                SprAnimationLog.d(TAG + " Unknown attribute : " + type);
                break;
        }

        return mAttributeBase;
    }

    /**
     * Linear lookup of a rect by its stored hash key; returns null when no entry matches.
     */
    private RectF getObjectRect(List<ObjectRect> allRect, int hashCode) {
        int size = allRect.size();
        int i = 0;
        for (i = 0; i < size; i++) {
            if (allRect.get(i).hashCode == hashCode) {
                return allRect.get(i).rect;
            }
        }
        return null;
    }

    /**
     * Current index of the object whose hashCode() equals the key, or -1 when none matches. When
     * the result is -1, the reorder loop in arrangeObjectNvsN does not run.
     */
    private int getObjectIndex(SprObjectShapeGroup objectGroup, int hashCode) {
        int count = objectGroup.getObjectCount();
        int i = 0;

        for (i = 0; i < count; i++) {
            if (hashCode == objectGroup.getObject(i).hashCode()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Hands each index-paired object pair to SprPathGenerator.convertPath, stopping at the shorter
     * group's count.
     */
    private void convertAllPath(SprDocument mSrcDoc, SprDocument mDstDoc) {
        SprObjectShapeGroup srcGroup = (SprObjectShapeGroup) mSrcDoc.getObject();
        SprObjectShapeGroup dstGroup = (SprObjectShapeGroup) mDstDoc.getObject();

        int srcCount = srcGroup.getObjectCount();
        int dstCount = dstGroup.getObjectCount();

        for (int i = 0; i < srcCount; i++) {
            if (i < dstCount) {
                SprPathGenerator.convertPath(srcGroup.getObject(i), dstGroup.getObject(i));
            } else {
                break;
            }
        }
    }

    /**
     * Flattens a group tree depth first into the top group of mDocument, turning each shape into a
     * path whose attribute list merges the inherited attributes with its own. mAttr holds the
     * attributes inherited from enclosing groups.
     */
    private void modifyShapeToPath(SprDocument mDocument, SprObjectShapeGroup mGroup,
            ArrayList<SprAttributeBase> mAttr) {
        int mObjectCount = mGroup.getObjectCount();
        ArrayList<SprAttributeBase> mAttrArray = new ArrayList<SprAttributeBase>();

        if (mAttr != null) {
            mAttrArray.addAll(mAttr);
        }
        // The group's own attributes are merged over the inherited ones, so an attribute type set
        // on this group replaces an inherited one.
        appendAttrList(mAttrArray, mGroup.mAttributeList);

        for (int i = 0; i < mObjectCount; i++) {
            SprObjectBase mBase = mGroup.getObject(i);
            // Each child gets its own copy, so attributes merged for one child do not reach its
            // siblings.
            ArrayList<SprAttributeBase> mClone = (ArrayList<SprAttributeBase>) mAttrArray.clone();
            SprObjectShapePath mShapePath = null;
            // Type 4 paths are cloned; types 1, 2 and 5 are converted by SprShapeConverter; type
            // 16 groups recurse with this child's inherited list; any other type is logged and
            // skipped.
            switch (mBase.mType) {
                case 4:
                    try {
                        mShapePath = (SprObjectShapePath) mBase.clone();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    mShapePath = SprShapeConverter.convertCircleToPath((SprObjectShapeCircle) mBase);
                    break;
                case 2:
                    mShapePath = SprShapeConverter.convertEllipseToPath((SprObjectShapeEllipse) mBase);
                    break;
                case 5:
                    mShapePath = SprShapeConverter.convertRectToPath((SprObjectShapeRectangle) mBase);
                    break;
                case 16:
                    // The nested group is not appended itself; only its flattened descendants
                    // reach the document.
                    modifyShapeToPath(mDocument, (SprObjectShapeGroup) mBase, mClone);
                    continue;
                default:
                    SprAnimationLog.d(TAG + "Wrong Type Object : " + mBase.mType);
                    continue;
            }
            // The shape's own attributes are merged last, so they override any inherited attribute
            // of the same type.
            appendAttrList(mClone, mShapePath.mAttributeList);
            mShapePath.mAttributeList = (ArrayList<SprAttributeBase>) mClone.clone();

            ((SprObjectShapeGroup) mDocument.getObject()).appendObject(mShapePath);
        }
    }

    /**
     * Merges dstAttrList into srcAttrList: each attribute in dstAttrList replaces every entry of
     * the same type in srcAttrList, and its clone is appended at the end. Example: [fill A, stroke
     * B] merged with [fill C] becomes [stroke B, clone of C].
     */
    private void appendAttrList(ArrayList<SprAttributeBase> srcAttrList, ArrayList<SprAttributeBase> dstAttrList) {
        int mSrcCount = srcAttrList.size();
        int mDstCount = dstAttrList.size();
        int i, j;
        for (i = 0; i < mDstCount; i++) {
            SprAttributeBase dAttr = dstAttrList.get(i);
            boolean isAttrSet = false;
            // The scan runs from the end; the first match found is replaced by the clone, and any
            // earlier match of the same type is removed, so each type appears once.
            for (j = mSrcCount - 1; j >= 0; j--) {
                SprAttributeBase sAttr = srcAttrList.get(j);
                if (dAttr.mType == sAttr.mType) {
                    if (!isAttrSet) {
                        try {
                            srcAttrList.remove(j);
                            srcAttrList.add((SprAttributeBase) dAttr.clone());
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                        isAttrSet = true;
                    } else {
                        srcAttrList.remove(j);
                    }
                }
            }
            if (!isAttrSet) {
                try {
                    srcAttrList.add((SprAttributeBase) dAttr.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                // The count grows with the appended clone, so a later attribute of the same type
                // in dstAttrList replaces it.
                mSrcCount++;
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException when the two documents differ in attribute count overall,
     * or, object by object, in element, segment or attribute count.
     */
    private void verifyDoc(SprDocument src, SprDocument dst) {

        // Compares totals for the whole documents before looking at individual objects.
        if (src.getTotalAttributeCount() != dst.getTotalAttributeCount()) {
            throw new IndexOutOfBoundsException(
                    "mismatch attribute count. src = " + src.getTotalAttributeCount() + ", dst = " + dst
                            .getTotalAttributeCount());
        }

        SprObjectShapeGroup srcGroup = (SprObjectShapeGroup) src.getObject();
        SprObjectShapeGroup dstGroup = (SprObjectShapeGroup) dst.getObject();
        int objectCount = srcGroup.getObjectCount();

        int srcElementTotal = srcGroup.getTotalElementCount();
        int dstElementTotal = dstGroup.getTotalElementCount();
        // The per-object scan runs only when the group totals differ, and it reports the first
        // index whose counts disagree. Objects are indexed by the source's object count on both
        // sides.
        if (srcElementTotal != dstElementTotal) {
            for (int i = 0; i < objectCount; i++) {
                SprObjectBase srcObjectBase = srcGroup.getObject(i);
                SprObjectBase dstObjectBase = dstGroup.getObject(i);

                if (srcObjectBase.getTotalElementCount() != dstObjectBase.getTotalElementCount()) {
                    throw new IndexOutOfBoundsException(
                            "mismatch element count. src = " + srcObjectBase.getTotalElementCount() + ", dst = "
                                    + dstObjectBase
                                    .getTotalElementCount());
                }
            }
        }

        int srcSegmentTotal = srcGroup.getTotalSegmentCount();
        int dstSegmentTotal = dstGroup.getTotalSegmentCount();
        if (srcSegmentTotal != dstSegmentTotal) {
            for (int i = 0; i < objectCount; i++) {
                SprObjectBase srcObjectBase = srcGroup.getObject(i);
                SprObjectBase dstObjectBase = dstGroup.getObject(i);

                if (srcObjectBase.getTotalSegmentCount() != dstObjectBase.getTotalSegmentCount()) {
                    throw new IndexOutOfBoundsException(
                            "mismatch segment count. src = " + srcObjectBase.getTotalSegmentCount() + ", dst = "
                                    + dstObjectBase
                                    .getTotalSegmentCount());
                }
            }
        }

        int srcAttrTotal = srcGroup.getTotalAttributeCount();
        int dstAttrTotal = dstGroup.getTotalAttributeCount();
        if (srcAttrTotal != dstAttrTotal) {
            for (int i = 0; i < objectCount; i++) {
                SprObjectBase srcObjectBase = srcGroup.getObject(i);
                SprObjectBase dstObjectBase = dstGroup.getObject(i);

                if (srcObjectBase.getTotalAttributeCount() != dstObjectBase.getTotalAttributeCount()) {
                    throw new IndexOutOfBoundsException(
                            "mismatch attribute count. src = " + srcObjectBase.getTotalAttributeCount() + ", dst = "
                                    + dstObjectBase
                                    .getTotalAttributeCount());
                }
            }
        }
    }

    /**
     * Brings both documents to one common bound. When one bound contains the other, the smaller
     * drawing is scaled up to fit inside the larger bound and centred; when neither contains the
     * other, both are shifted and their bounds widened without scaling.
     */
    private void resizeDocument(SprDocument mSrcDoc, SprDocument mDstDoc) {
        final boolean VERTIAL = true;
        final boolean HORIZONTAL = false;

        // Rect to document size
        RectF src = makeRectF(mSrcDoc);
        RectF dst = makeRectF(mDstDoc);

        // if src & dst is same, finish resizing document routine, just return
        if (src.equals(dst)) {
            return;
        }

        // when one bound contains the other, src becomes the larger bound
        // and mSrcDoc the document to scale
        boolean isChange = false;
        if (dst.contains(src)) {
            RectF changeRect = src;
            src = dst;
            dst = changeRect;
            isChange = true;
        } else if (src.contains(dst)) {
            SprDocument changeDoc = mSrcDoc;
            mSrcDoc = mDstDoc;
            mDstDoc = changeDoc;
            isChange = true;
        }

        boolean type = HORIZONTAL;
        if (isChange) {
            float ratio;
            // The ratio is the reciprocal of the larger of the two shrink factors, so the scaled
            // drawing fits inside the large bound. Example: small 100x50 and large 200x200 give
            // hRatio 0.25 and wRatio 0.5, so ratio = 200 / 100 = 2 and the scaled bound is
            // 200x100.
            float hRatio = dst.height() / src.height();
            float wRatio = dst.width() / src.width();
            if (hRatio < wRatio) {
                type = VERTIAL;
                ratio = src.width() / dst.width();
            } else {
                ratio = src.height() / dst.height();
            }

            // The rect is scaled about the origin, matching how scaleDocument scales the points.
            dst.left *= ratio;
            dst.top *= ratio;
            dst.right *= ratio;
            dst.bottom *= ratio;

            // When the scaled rect fills the larger bound exactly, no centring offset is needed.
            if (src.equals(dst)) {
                scaleDocument(mSrcDoc, ratio, 0.0f, 0.0f);
            } else {
                float xPos = 0.0f;
                float yPos = 0.0f;
                // Centres along the axis that did not fill. In the example above, yPos = (200 -
                // 100) / 2 = 50.
                if (type == HORIZONTAL) {
                    xPos = (src.width() - dst.width()) / 2;
                } else {
                    yPos = (src.height() - dst.height()) / 2;
                }
                scaleDocument(mSrcDoc, ratio, xPos, yPos);
            }
            // mDstDoc here holds the larger bound, so after the swap in either branch the scaled
            // document takes the larger document's bounds.
            mSrcDoc.mLeft = mDstDoc.mLeft;
            mSrcDoc.mRight = mDstDoc.mRight;
            mSrcDoc.mTop = mDstDoc.mTop;
            mSrcDoc.mBottom = mDstDoc.mBottom;

            // Gradient geometry and stroke widths are scaled by the same ratio as the points.
            scaleAttribute(mSrcDoc, ratio);

        } else {
            // Crossing bounds are handled by shifting alone. Example: src 200x100 and dst 100x200
            // at the same origin shift src down 50 and dst right 50, then the edges are copied so
            // both bounds cover 200x200.
            if (src.width() > dst.width()) {
                float xPos = (src.width() - dst.width()) / 2;
                float yPos = (dst.height() - src.height()) / 2;
                scaleDocument(mSrcDoc, 1.0f, 0.0f, yPos);
                scaleDocument(mDstDoc, 1.0f, xPos, 0.0f);
                mSrcDoc.mBottom = mDstDoc.mBottom;
                mDstDoc.mRight = mSrcDoc.mRight;
            } else {
                float xPos = (dst.width() - src.width()) / 2;
                float yPos = (src.height() - dst.height()) / 2;
                scaleDocument(mSrcDoc, 1.0f, xPos, 0.0f);
                scaleDocument(mDstDoc, 1.0f, 0.0f, yPos);
                mDstDoc.mBottom = mSrcDoc.mBottom;
                mSrcDoc.mRight = mDstDoc.mRight;
            }
        }
    }

    /**
     * Scales size-dependent attributes of every path: gradient coordinates and radius of fill
     * colours, and stroke width.
     */
    private void scaleAttribute(SprDocument mDoc, float ratio) {
        SprObjectShapeGroup mGroup = (SprObjectShapeGroup) mDoc.getObject();
        int objectCount = mGroup.getObjectCount();

        for (int i = 0; i < objectCount; i++) {
            SprObjectShapePath mPath = (SprObjectShapePath) mGroup.getObject(i);
            int attrCount = mPath.mAttributeList.size();

            for (int j = 0; j < attrCount; j++) {
                SprAttributeBase base = mPath.mAttributeList.get(j);
                switch (base.mType) {
                    case 32:
                        SprAttributeColor mAttrColor = (SprAttributeColor) base;
                        // Only colour types 3 and 4 are scaled, as linear and radial gradients;
                        // other colour types are left unchanged.
                        switch (mAttrColor.colorType) {
                            case 3:
                                SprLinearGradient mLinearGradient = (SprLinearGradient) mAttrColor.gradient;
                                mLinearGradient.x1 *= ratio;
                                mLinearGradient.x2 *= ratio;
                                mLinearGradient.y1 *= ratio;
                                mLinearGradient.y2 *= ratio;
                                break;
                            case 4:
                                SprRadialGradient mRadialGradient = (SprRadialGradient) mAttrColor.gradient;
                                mRadialGradient.r *= ratio;
                                mRadialGradient.cx *= ratio;
                                mRadialGradient.cy *= ratio;
                                break;
                        }
                        break;
                    case 40:
                        SprAttributeStrokeWidth mStrokeWidthAttr = (SprAttributeStrokeWidth) base;
                        mStrokeWidthAttr.origStrokeWidth *= ratio;
                        // strokeWidth is reset from the scaled original, so any earlier value in
                        // strokeWidth is replaced.
                        mStrokeWidthAttr.strokeWidth = mStrokeWidthAttr.origStrokeWidth;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies point = point * ratio + offset to the control points and end point of every path
     * entry. Objects that are not type 4 paths are skipped.
     */
    private void scaleDocument(SprDocument mDoc, float ratio, float transX, float transY) {
        SprObjectShapeGroup mGroup = (SprObjectShapeGroup) mDoc.getObject();
        int objectCount = mGroup.getObjectCount();

        // A ratio of exactly 1 only adds the offsets, without multiplying.
        if (ratio == 1.0f) {
            for (int i = 0; i < objectCount; i++) {
                SprObjectBase base = mGroup.getObject(i);
                if (base.mType != 4) {
                    continue;
                } else {
                    SprObjectShapePath mPath = (SprObjectShapePath) base;
                    int pathCount = mPath.mPathInfoList.size();
                    for (int j = 0; j < pathCount; j++) {
                        PathInfo mPathInfo = mPath.mPathInfoList.get(j);
                        mPathInfo.x1 += transX;
                        mPathInfo.x2 += transX;
                        mPathInfo.x += transX;
                        mPathInfo.y1 += transY;
                        mPathInfo.y2 += transY;
                        mPathInfo.y += transY;
                    }
                }
            }

            return;
        }

        for (int i = 0; i < objectCount; i++) {
            SprObjectBase base = mGroup.getObject(i);
            if (base.mType != 4) {
                continue;
            } else {
                SprObjectShapePath mPath = (SprObjectShapePath) base;
                int pathCount = mPath.mPathInfoList.size();
                for (int j = 0; j < pathCount; j++) {
                    PathInfo mPathInfo = mPath.mPathInfoList.get(j);
                    // Example: x = 10 with ratio 2 and transX 5 becomes 25.
                    mPathInfo.x1 = mPathInfo.x1 * ratio + transX;
                    mPathInfo.x2 = mPathInfo.x2 * ratio + transX;
                    mPathInfo.x = mPathInfo.x * ratio + transX;
                    mPathInfo.y1 = mPathInfo.y1 * ratio + transY;
                    mPathInfo.y2 = mPathInfo.y2 * ratio + transY;
                    mPathInfo.y = mPathInfo.y * ratio + transY;
                }
            }
        }
    }

    /**
     * Copies the document's left, top, right and bottom into a new RectF.
     */
    private RectF makeRectF(SprDocument mDocument) {
        RectF mRectBound = new RectF();
        mRectBound.left = mDocument.mLeft;
        mRectBound.right = mDocument.mRight;
        mRectBound.top = mDocument.mTop;
        mRectBound.bottom = mDocument.mBottom;
        return mRectBound;
    }

    /*
     * Measures the bounding rect of each path object, sorted by area, largest first.
     */
    private List<ObjectRect> measureObjectRect(SprObjectShapeGroup objectGroup) {
        List<ObjectRect> mArray = new ArrayList<ObjectRect>();

        int mObjectCount = objectGroup.getObjectCount();

        for (int i = 0; i < mObjectCount; i++) {
            SprObjectShapePath mShapePath = (SprObjectShapePath) objectGroup.getObject(i);
            ArrayList<PathInfo> mPathInfoArray = mShapePath.mPathInfoList;
            int mPathCount = mPathInfoArray.size();

            // The bound is seeded from entry 0 of the path, so a path with no entries throws here.
            RectF mRectF = new RectF(mPathInfoArray.get(0).x, mPathInfoArray.get(0).y,
                    mPathInfoArray.get(0).x, mPathInfoArray.get(0).y);

            for (int j = 0; j < mPathCount; j++) {
                PathInfo mPathInfo = mPathInfoArray.get(j);
                // Type 6 entries are left out, and only end points are used; control points x1,
                // y1, x2 and y2 do not widen the bound.
                if (mPathInfo.type == 6) {
                    continue;
                } else {
                    if (mPathInfo.x < mRectF.left) {
                        mRectF.left = mPathInfo.x;
                    }
                    if (mPathInfo.x > mRectF.right) {
                        mRectF.right = mPathInfo.x;
                    }
                    if (mPathInfo.y < mRectF.top) {
                        mRectF.top = mPathInfo.y;
                    }
                    if (mPathInfo.y > mRectF.bottom) {
                        mRectF.bottom = mPathInfo.y;
                    }
                }
            }
            // The stored key is the object's hashCode() value, read now and used to find the
            // object again after the group is reordered.
            mArray.add(new ObjectRect(mRectF, ((SprObjectShapePath) objectGroup.getObject(i)).hashCode()));
        }

        // Collections.sort is stable, so objects with equal area keep their group order.
        Collections.sort(mArray);

        return mArray;
    }
}
