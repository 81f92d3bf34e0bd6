// Stand-in for Google Play services fitness (not served here): a session and its data sets to insert.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SessionInsertRequest {

    private final Session session;
    private final List<DataSet> dataSets;

    private SessionInsertRequest(Session session, List<DataSet> dataSets) {
        this.session = session;
        this.dataSets = Collections.unmodifiableList(dataSets);
    }

    public Session getSession() {
        return session;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    public static class Builder {
        private Session session;
        private final List<DataSet> dataSets = new ArrayList<>();

        public Builder setSession(Session session) {
            this.session = session;
            return this;
        }

        /**
         * Any non-null data set is added, even a second one for the same data source, which Play
         * services rejects.
         */
        public Builder addDataSet(DataSet dataSet) {
            if (dataSet == null) throw new IllegalArgumentException("Must specify a valid data set.");
            dataSets.add(dataSet);
            return this;
        }

        public SessionInsertRequest build() {
            if (session == null) throw new IllegalStateException("Must specify a valid session.");
            if (session.getEndTime(java.util.concurrent.TimeUnit.MILLISECONDS) == 0) {
                throw new IllegalStateException("Must specify a valid end time, cannot insert a continuing session.");
            }
            return new SessionInsertRequest(session, new ArrayList<>(dataSets));
        }
    }
}
