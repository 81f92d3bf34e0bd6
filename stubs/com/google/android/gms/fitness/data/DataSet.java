// Stand-in for Google Play services fitness (not served here): data points of one data source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataSet {

    private final DataSource dataSource;
    private final List<DataPoint> points = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static DataSet create(DataSource dataSource) {
        if (dataSource == null) throw new NullPointerException("DataSource should be specified");
        return new DataSet(dataSource);
    }

    public DataPoint createDataPoint() {
        return new DataPoint(dataSource);
    }

    public void add(DataPoint dataPoint) {
        // Only the data types are compared here, so a point from another source of the same type
        // is accepted; Play services rejects a point whose data source differs from the set's.
        if (!dataPoint.getDataType().equals(dataSource.getDataType())) {
            throw new IllegalArgumentException("Conflicting data types: " + dataPoint.getDataType() + " in " + this);
        }
        if (dataPoint.getEndTime(java.util.concurrent.TimeUnit.NANOSECONDS) == 0) {
            throw new IllegalArgumentException("Data point has no time interval: " + dataPoint);
        }
        points.add(dataPoint);
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(points);
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public String toString() {
        return "DataSet{" + dataSource + ", " + points.size() + " points}";
    }
}
