// Stand-in for MPAndroidChart 2.0.x (not served here): turns a chart value into its label.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
    String getFormattedValue(float value);
}
