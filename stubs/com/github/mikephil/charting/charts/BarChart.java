// Stand-in for MPAndroidChart 2.0.x (not served here): a bar chart drawn plainly: one slot per x
// label, the data sets' bars side by side in it, value labels, axis labels, axis and grid lines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.Highlight;

import java.util.List;

public class BarChart extends Chart<BarData> {
    /**
     * The value axis is always cut into four equal steps from min to max, which gives five labels
     * and grid lines at uneven numbers such as 0, 2.5, 5, 7.5 and 10. The library picks rounded
     * steps from the axis's label count instead.
     */
    private static final int TICKS = 4;
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis();
    protected boolean mDrawBarShadow;
    protected boolean mDrawValueAboveBar = true;
    protected boolean mPinchZoom;
    protected boolean mDrawGridBackground = true;
    protected boolean mHighlightIndicatorEnabled = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    /**
     * The flag is stored, but drawChart never reads it, so it changes nothing here. In the library
     * it decides whether a pinch zooms both axes together.
     */
    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setHighlightIndicatorEnabled(boolean enabled) {
        mHighlightIndicatorEnabled = enabled;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    /**
     * Only this left value axis exists and is drawn. The library's bar chart also has a right
     * value axis, which is shown by default.
     */
    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    /** Bars grow to the right from labels on the left when true, upwards otherwise. */
    protected boolean isHorizontal() {
        return false;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        List<BarDataSet> sets = mData.getDataSets();
        int count = mData.getXValCount();
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (BarDataSet set : sets) {
            for (BarEntry e : set.getYVals()) {
                count = Math.max(count, e.getXIndex() + 1);
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        }
        if (count == 0 || min > max) {
            return;
        }
        if (mAxisLeft.isStartAtZeroEnabled()) {
            min = Math.min(0f, min);
            max = Math.max(0f, max);
        }
        if (max == min) {
            max = min + 1f;
        }
        boolean horizontal = isHorizontal();
        boolean xLabels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        boolean yLabels = mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled();
        boolean xBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;

        RectF plot = new RectF(area);
        axisTextPaint(mXAxis.getTextSize(), mXAxis.getTextColor(), mXAxis);
        float xTextHeight = mTextPaint.getTextSize();
        if (xLabels) {
            if (horizontal) {
                float widest = 0;
                for (String label : mData.getXVals()) {
                    widest = Math.max(widest, mTextPaint.measureText(label == null ? "" : label));
                }
                plot.left += widest + dp(mXAxis.getXOffset());
            } else if (xBottom) {
                plot.bottom -= xTextHeight + dp(4f);
            } else {
                plot.top += xTextHeight + dp(4f);
            }
        }
        axisTextPaint(mAxisLeft.getTextSize(), mAxisLeft.getTextColor(), mAxisLeft);
        if (yLabels) {
            if (horizontal) {
                plot.top += mTextPaint.getTextSize() + dp(4f);
            } else {
                plot.left += Math.max(mTextPaint.measureText(mAxisLeft.getFormattedLabel(min)),
                        mTextPaint.measureText(mAxisLeft.getFormattedLabel(max))) + dp(mAxisLeft.getXOffset());
            }
        }
        float valueRoom = 0;
        for (BarDataSet set : sets) {
            if (set.isDrawValuesEnabled() && mDrawValueAboveBar) {
                valueTextPaint(set);
                for (BarEntry e : set.getYVals()) {
                    valueRoom = Math.max(valueRoom, horizontal
                            ? mTextPaint.measureText(set.getFormattedValue(e.getVal())) + dp(4f)
                            : mTextPaint.getTextSize() + dp(4f));
                }
            }
        }
        if (horizontal) {
            plot.right -= valueRoom;
        } else {
            plot.top += valueRoom;
        }
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }
        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(plot, mPaint);
        }

        // value axis: ticks, grid lines and labels
        axisTextPaint(mAxisLeft.getTextSize(), mAxisLeft.getTextColor(), mAxisLeft);
        mTextPaint.setTextAlign(horizontal ? Paint.Align.CENTER : Paint.Align.RIGHT);
        for (int i = 0; i <= TICKS; i++) {
            float value = min + (max - min) * i / TICKS;
            float p = position(value, min, max, plot, horizontal);
            if (mAxisLeft.isEnabled() && mAxisLeft.isDrawGridLinesEnabled() && mAxisLeft.getGridLineWidth() > 0f) {
                mPaint.setColor(Color.LTGRAY);
                mPaint.setStrokeWidth(dp(mAxisLeft.getGridLineWidth()));
                if (horizontal) {
                    canvas.drawLine(p, plot.top, p, plot.bottom, mPaint);
                } else {
                    canvas.drawLine(plot.left, p, plot.right, p, mPaint);
                }
            }
            if (yLabels) {
                String label = mAxisLeft.getFormattedLabel(value);
                if (horizontal) {
                    canvas.drawText(label, p, plot.top - dp(4f), mTextPaint);
                } else {
                    canvas.drawText(label, plot.left - dp(mAxisLeft.getXOffset()), p + mTextPaint.getTextSize() / 3f,
                            mTextPaint);
                }
            }
        }

        // x axis: one slot per x index
        float slot = (horizontal ? plot.height() : plot.width()) / count;
        axisTextPaint(mXAxis.getTextSize(), mXAxis.getTextColor(), mXAxis);
        mTextPaint.setTextAlign(horizontal ? Paint.Align.RIGHT : Paint.Align.CENTER);
        for (int i = 0; i < count; i++) {
            float center = (horizontal ? plot.top : plot.left) + slot * (i + 0.5f);
            if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled() && mXAxis.getGridLineWidth() > 0f && i > 0) {
                mPaint.setColor(Color.LTGRAY);
                mPaint.setStrokeWidth(dp(mXAxis.getGridLineWidth()));
                float edge = center - slot / 2f;
                if (horizontal) {
                    canvas.drawLine(plot.left, edge, plot.right, edge, mPaint);
                } else {
                    canvas.drawLine(edge, plot.top, edge, plot.bottom, mPaint);
                }
            }
            // Every x label is drawn centred in its slot however narrow the slot is, so long
            // labels can overlap. The library skips labels, drawing only every n-th one, when they
            // would not fit.
            if (xLabels && i < mData.getXValCount()) {
                String label = mData.getXVals().get(i);
                label = label == null ? "" : label;
                if (horizontal) {
                    canvas.drawText(label, plot.left - dp(mXAxis.getXOffset()), center + xTextHeight / 3f, mTextPaint);
                } else {
                    canvas.drawText(label, center, xBottom ? plot.bottom + xTextHeight + dp(2f)
                            : plot.top - valueRoom - dp(4f), mTextPaint);
                }
            }
        }
        mPaint.setColor(Color.GRAY);
        mPaint.setStrokeWidth(dp(1f));
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            if (horizontal) {
                canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, mPaint);
            } else {
                float y = xBottom ? plot.bottom : plot.top;
                canvas.drawLine(plot.left, y, plot.right, y, mPaint);
            }
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            if (horizontal) {
                canvas.drawLine(plot.left, plot.top, plot.right, plot.top, mPaint);
            } else {
                canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, mPaint);
            }
        }

        // bars
        float base = position(Math.max(min, Math.min(max, 0f)), min, max, plot, horizontal);
        float groupWidth = slot * 0.8f;
        float barWidth = groupWidth / Math.max(1, sets.size());
        mPaint.setStyle(Paint.Style.FILL);
        for (int k = 0; k < sets.size(); k++) {
            BarDataSet set = sets.get(k);
            valueTextPaint(set);
            mTextPaint.setTextAlign(horizontal ? Paint.Align.LEFT : Paint.Align.CENTER);
            List<BarEntry> entries = set.getYVals();
            for (int j = 0; j < entries.size(); j++) {
                BarEntry e = entries.get(j);
                if (e.getXIndex() >= count * mPhaseX) {
                    continue;
                }
                float start = (horizontal ? plot.top : plot.left) + slot * (e.getXIndex() + 0.5f)
                        - groupWidth / 2f + k * barWidth;
                float end = start + barWidth;
                float p = position(e.getVal() * mPhaseY, min, max, plot, horizontal);
                if (mDrawBarShadow) {
                    mPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(horizontal ? new RectF(plot.left, start, plot.right, end)
                            : new RectF(start, plot.top, end, plot.bottom), mPaint);
                }
                RectF bar = horizontal ? new RectF(Math.min(p, base), start, Math.max(p, base), end)
                        : new RectF(start, Math.min(p, base), end, Math.max(p, base));
                mPaint.setColor(set.getColor(j));
                canvas.drawRect(bar, mPaint);
                if (isHighlighted(e.getXIndex(), k)) {
                    mPaint.setColor(Color.argb(120, 0, 0, 0));
                    canvas.drawRect(bar, mPaint);
                }
                if (set.isDrawValuesEnabled()) {
                    String text = set.getFormattedValue(e.getVal());
                    float size = mTextPaint.getTextSize();
                    if (horizontal) {
                        float x = mDrawValueAboveBar ? bar.right + dp(3f)
                                : bar.right - mTextPaint.measureText(text) - dp(3f);
                        canvas.drawText(text, x, (start + end) / 2f + size / 3f, mTextPaint);
                    } else {
                        float y = mDrawValueAboveBar ? bar.top - dp(3f) : bar.top + size + dp(2f);
                        canvas.drawText(text, (start + end) / 2f, y, mTextPaint);
                    }
                }
            }
        }
    }

    private boolean isHighlighted(int xIndex, int dataSetIndex) {
        if (!mHighlightEnabled || mIndicesToHighlight == null) {
            return false;
        }
        for (Highlight h : mIndicesToHighlight) {
            if (h != null && h.getXIndex() == xIndex && h.getDataSetIndex() == dataSetIndex) {
                return true;
            }
        }
        return false;
    }

    private static float position(float value, float min, float max, RectF plot, boolean horizontal) {
        float fraction = (value - min) / (max - min);
        return horizontal ? plot.left + fraction * plot.width() : plot.bottom - fraction * plot.height();
    }

    private void axisTextPaint(float sizeDp, int color, ComponentBase axis) {
        mTextPaint.setTextSize(dp(sizeDp));
        mTextPaint.setColor(color);
        mTextPaint.setTypeface(axis.getTypeface());
    }
}
