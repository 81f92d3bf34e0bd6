/*
 * Scales a document's matrix attribute about a pivot so that each call replaces the previous scale
 * instead of adding to it. The constructor reuses the object's first type-64 attribute, or appends
 * a new identity one, and puts the pivot at the centre of the document bounds.
 */
package com.samsung.android.spr.animation.translator;

import android.graphics.Matrix;

import com.samsung.android.spr.drawable.document.SprDocument;
import com.samsung.android.spr.drawable.document.attribute.SprAttributeMatrix;

public class SprScaleTransformer
{
    private final SprDocument mRotationDoc;
    
    private SprAttributeMatrix mAttributeMatrix;
    
    private float mPivotX, mPivotY;
    
    private float mPreScaleX = 1, mPreScaleY = 1;
    
    private float mScaleX, mScaleY;
    
    private final Matrix mUnscaledMatrix = new Matrix();
    
    public SprScaleTransformer(SprDocument gsuitedoc, SprDocument rotdoc)
    {
        mRotationDoc = rotdoc;
        mPivotX = (mRotationDoc.mRight + mRotationDoc.mLeft) / 2.0f;
        mPivotY = (mRotationDoc.mBottom + mRotationDoc.mTop) / 2.0f;
        int attListsize = rotdoc.getObject().mAttributeList.size();
        int i;
        for (i = 0; i < attListsize; i++)
        {
            // 64 is the matrix attribute type
            if (mRotationDoc.getObject().mAttributeList.get(i).mType == 64)
            {
                mAttributeMatrix = (SprAttributeMatrix)mRotationDoc.getObject().mAttributeList.get(i);
                break;
            }
        }
        // An index equal to the size means the loop ran without a break, so no matrix attribute
        // exists yet.
        if (i == attListsize)
        {
            mAttributeMatrix = new SprAttributeMatrix(new Matrix());
            rotdoc.getObject().mAttributeList.add(mAttributeMatrix);
        }
    }
    
    public SprScaleTransformer(SprDocument gsuitedoc, SprDocument rotdoc, float pivotX, float pivotY)
    {
        this(gsuitedoc, rotdoc);
        // Runs after the delegated constructor, so these values replace the computed centre.
        mPivotX = pivotX;
        mPivotY = pivotY;
    }
    
    public void setPivot(float x, float y)
    {
        mPivotX = x;
        mPivotY = y;
    }
    
    public void scale(float scalex, float scaley)
    {
        mScaleX = scalex;
        mScaleY = scaley;
        
        // A zero previous scale cannot be inverted, so the matrix saved on the last call is
        // restored instead.
        if (mPreScaleX == 0 || mPreScaleY == 0)
        {
            mAttributeMatrix.matrix.set(mUnscaledMatrix);
        }
        else
        {
            // Undoes the previous scale. For example, scale(2,2) and then scale(3,3) applies 1/2
            // and then 3, for a net scale of 3.
            mAttributeMatrix.matrix.postScale(1.0f / mPreScaleX, 1.0f / mPreScaleY, mPivotX, mPivotY);
        }
        mUnscaledMatrix.set(mAttributeMatrix.matrix);
        mAttributeMatrix.matrix.postScale(mScaleX, mScaleY, mPivotX, mPivotY);
        mPreScaleX = mScaleX;
        mPreScaleY = mScaleY;
    }
}
