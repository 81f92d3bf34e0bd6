// Stand-in for MPAndroidChart 2.0.x (not served here): a pie (or ring, with a hole) drawn plainly:
// one slice per entry from the rotation angle on, value and label text on each slice, and a
// centre text in the hole.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

/**
 * Draws each entry as a slice starting at mRotationAngle, whose sweep is its share of the summed
 * absolute values times mPhaseY, and puts the value and x label text at the slice's middle angle.
 * A white disc then covers the hole unless the hole is transparent. setRotationEnabled only stores
 * a flag and highlights are never drawn, so the pie neither turns by drag nor shifts a selected
 * slice, unlike MPAndroidChart.
 */
public class PieChart extends Chart<PieData> {
    private boolean mHoleTransparent;
    /** Hole radius in percent of the pie's radius. */
    private float mHoleRadius = 50f;
    private boolean mDrawHole = true;
    private boolean mDrawCenterText = true;
    private boolean mDrawSliceText = true;
    private boolean mUsePercentValues;
    private boolean mRotationEnabled = true;
    private float mRotationAngle = 270f;
    private String mCenterText;
    private Typeface mCenterTextTypeface;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHoleColorTransparent(boolean enabled) {
        mHoleTransparent = enabled;
    }

    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setDrawSliceText(boolean enabled) {
        mDrawSliceText = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    public void setCenterText(String text) {
        mCenterText = text;
        invalidate();
    }

    public void setCenterTextTypeface(Typeface typeface) {
        mCenterTextTypeface = typeface;
        invalidate();
    }

    @Override
    protected List<String> legendLabels() {
        return mData.getXVals();
    }

    @Override
    protected int legendColor(int index) {
        PieDataSet set = mData.getDataSet();
        return set == null ? Color.GRAY : set.getColor(index);
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        PieDataSet set = mData.getDataSet();
        if (set == null) {
            return;
        }
        List<Entry> entries = set.getYVals();
        float total = 0f;
        for (Entry e : entries) {
            total += Math.abs(e.getVal());
        }
        float radius = Math.min(area.width(), area.height()) / 2f - dp(4f);
        if (total <= 0f || radius <= 0f) {
            return;
        }
        float cx = area.centerX();
        float cy = area.centerY();
        float inner = mDrawHole ? radius * mHoleRadius / 100f : 0f;
        RectF outerOval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        RectF innerOval = new RectF(cx - inner, cy - inner, cx + inner, cy + inner);
        float angle = mRotationAngle;
        float space = set.getSliceSpace();
        mPaint.setStyle(Paint.Style.FILL);
        valueTextPaint(set);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float sweep = Math.abs(e.getVal()) / total * 360f * mPhaseY;
            float drawn = Math.max(0f, sweep - space);
            Path slice = new Path();
            if (inner > 0f) {
                slice.arcTo(outerOval, angle + space / 2f, drawn);
                slice.arcTo(innerOval, angle + space / 2f + drawn, -drawn);
            } else {
                slice.moveTo(cx, cy);
                slice.arcTo(outerOval, angle + space / 2f, drawn);
            }
            slice.close();
            mPaint.setColor(set.getColor(i));
            canvas.drawPath(slice, mPaint);

            double mid = Math.toRadians(angle + sweep / 2f);
            float r = inner > 0f ? (radius + inner) / 2f : radius * 0.6f;
            float tx = cx + (float) (r * Math.cos(mid));
            float ty = cy + (float) (r * Math.sin(mid));
            if (set.isDrawValuesEnabled()) {
                float value = mUsePercentValues ? Math.abs(e.getVal()) / total * 100f : e.getVal();
                canvas.drawText(set.getFormattedValue(value), tx, ty, mTextPaint);
                ty += mTextPaint.getTextSize();
            }
            if (mDrawSliceText && e.getXIndex() >= 0 && e.getXIndex() < mData.getXValCount()) {
                String label = mData.getXVals().get(e.getXIndex());
                canvas.drawText(label == null ? "" : label, tx, ty, mTextPaint);
            }
            angle += sweep;
        }
        if (mDrawHole && !mHoleTransparent && inner > 0f) {
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, inner, mPaint);
        }
        if (mDrawHole && mDrawCenterText && !TextUtils.isEmpty(mCenterText)) {
            mTextPaint.setTypeface(mCenterTextTypeface);
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextSize(dp(12f));
            String[] lines = mCenterText.split("\n");
            float lineHeight = mTextPaint.getTextSize() * 1.2f;
            float y = cy - lineHeight * (lines.length - 1) / 2f + mTextPaint.getTextSize() / 3f;
            for (String line : lines) {
                canvas.drawText(line, cx, y, mTextPaint);
                y += lineHeight;
            }
        }
    }
}
