// Stand-in for MPAndroidChart 2.0.x (not served here): the x labels and data sets of a chart; the
// value settings given here apply to every data set.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the x labels and data sets, turning null lists into empty ones, and copies each value
 * setting onto every set; unlike MPAndroidChart, it computes no value ranges or counts.
 */
public abstract class ChartData<T extends DataSet<? extends Entry>> {
    private final List<String> mXVals;
    private final List<T> mDataSets;

    public ChartData(List<String> xVals, List<T> dataSets) {
        mXVals = xVals == null ? new ArrayList<String>() : xVals;
        mDataSets = dataSets == null ? new ArrayList<T>() : dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public int getXValCount() {
        return mXVals.size();
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        for (T set : mDataSets) {
            set.setValueFormatter(formatter);
        }
    }

    public void setValueTextColor(int color) {
        for (T set : mDataSets) {
            set.mValueTextColor = color;
        }
    }

    public void setValueTextSize(float size) {
        for (T set : mDataSets) {
            set.mValueTextSize = size;
        }
    }

    public void setValueTypeface(Typeface typeface) {
        for (T set : mDataSets) {
            set.mValueTypeface = typeface;
        }
    }

    public void setDrawValues(boolean enabled) {
        for (T set : mDataSets) {
            set.mDrawValues = enabled;
        }
    }
}
