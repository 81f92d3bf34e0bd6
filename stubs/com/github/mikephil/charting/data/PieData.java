// Stand-in for MPAndroidChart 2.0.x (not served here): the slice labels and the data set of a pie.
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

public class PieData extends ChartData<PieDataSet> {
    public PieData(List<String> xVals, PieDataSet dataSet) {
        super(xVals, dataSet == null ? Collections.<PieDataSet>emptyList() : Collections.singletonList(dataSet));
    }

    public PieDataSet getDataSet() {
        return getDataSets().isEmpty() ? null : getDataSets().get(0);
    }
}
