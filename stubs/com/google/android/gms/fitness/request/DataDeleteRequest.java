// Stand-in for Google Play services fitness (not served here): sessions and data to delete in an interval.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataDeleteRequest {

    private final long startMillis;
    private final long endMillis;
    private final List<Session> sessions;
    private final boolean deleteAllData;

    private DataDeleteRequest(Builder builder) {
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
        sessions = Collections.unmodifiableList(new ArrayList<>(builder.sessions));
        deleteAllData = builder.deleteAllData;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public List<Session> getSessions() {
        return sessions;
    }

    public boolean deleteAllData() {
        return deleteAllData;
    }

    public static class Builder {
        private long startMillis;
        private long endMillis;
        private final List<Session> sessions = new ArrayList<>();
        private boolean deleteAllData;

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
            startMillis = timeUnit.toMillis(startTime);
            endMillis = timeUnit.toMillis(endTime);
            return this;
        }

        public Builder addSession(Session session) {
            if (session.getEndTime(TimeUnit.MILLISECONDS) <= 0) {
                throw new IllegalArgumentException("Must specify a valid end time, cannot delete an ongoing session.");
            }
            sessions.add(session);
            return this;
        }

        public Builder deleteAllData() {
            deleteAllData = true;
            return this;
        }

        public DataDeleteRequest build() {
            if (startMillis <= 0 || endMillis < startMillis) throw new IllegalStateException("Must specify a valid time interval");
            // Only deleteAllData or an added session passes this check here; the library's builder
            // also accepts added data sources or data types, which this stub cannot take.
            if (!deleteAllData && sessions.isEmpty()) throw new IllegalStateException("No data or session marked for deletion");
            return new DataDeleteRequest(this);
        }
    }
}
