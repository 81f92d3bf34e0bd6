// Stand-in for MPAndroidChart 2.0.x (not served here): the axis of the values.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;

/**
 * Keeps the start-at-zero flag and a formatter; without a formatter, labels use a one-decimal
 * DecimalFormat.
 */
public class YAxis extends AxisBase {
    private boolean mStartAtZero = true;
    private ValueFormatter mFormatter;

    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
    }

    public boolean isStartAtZeroEnabled() {
        return mStartAtZero;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mFormatter = formatter;
    }

    public String getFormattedLabel(float value) {
        return mFormatter != null ? mFormatter.getFormattedValue(value) : new DecimalFormat("###,###,##0.#").format(value);
    }
}
