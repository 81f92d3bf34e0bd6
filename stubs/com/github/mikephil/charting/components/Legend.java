// Stand-in for MPAndroidChart 2.0.x (not served here): the legend under a chart (a colour box and
// a label per entry); the chart draws it while it is enabled.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
