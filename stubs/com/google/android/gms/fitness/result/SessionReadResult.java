// Stand-in for Google Play services fitness (not served here): the sessions read and their data sets.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SessionReadResult implements Result {

    private final List<Session> sessions;
    private final Map<Session, List<DataSet>> dataSets;
    private final Status status;

    public SessionReadResult(List<Session> sessions, Map<Session, List<DataSet>> dataSets, Status status) {
        this.sessions = Collections.unmodifiableList(sessions);
        this.dataSets = dataSets;
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public List<Session> getSessions() {
        return sessions;
    }

    public List<DataSet> getDataSet(Session session) {
        if (!dataSets.containsKey(session)) {
            throw new IllegalArgumentException("Attempting to read data for session " + session.getName()
                    + " which was not returned");
        }
        return Collections.unmodifiableList(dataSets.get(session));
    }
}
