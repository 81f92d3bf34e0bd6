// Stand-in for Google Play services fitness (not served here): which sessions and data to read.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SessionReadRequest {

    private final String sessionId;
    private final long startMillis;
    private final long endMillis;
    private final List<DataSource> dataSources;

    private SessionReadRequest(Builder builder) {
        sessionId = builder.sessionId;
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
        dataSources = Collections.unmodifiableList(new ArrayList<>(builder.dataSources));
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public List<DataSource> getDataSources() {
        return dataSources;
    }

    public static class Builder {
        private String sessionId;
        private long startMillis;
        private long endMillis;
        private final List<DataSource> dataSources = new ArrayList<>();

        /**
         * Data sources are the only way to choose data here; the library's builder can also read
         * by data type.
         */
        public Builder read(DataSource dataSource) {
            if (dataSource == null) throw new IllegalArgumentException("Attempting to add a null data source");
            dataSources.add(dataSource);
            return this;
        }

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
            startMillis = timeUnit.toMillis(startTime);
            endMillis = timeUnit.toMillis(endTime);
            return this;
        }

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public SessionReadRequest build() {
            if (startMillis <= 0) throw new IllegalArgumentException("Invalid start time: " + startMillis);
            if (endMillis <= 0 || endMillis < startMillis) throw new IllegalArgumentException("Invalid end time: " + endMillis);
            return new SessionReadRequest(this);
        }
    }
}
