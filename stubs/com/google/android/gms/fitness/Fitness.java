// Stand-in for Google Play services fitness (not served here): keeps the subscriptions, sessions and data
// sets it is given in memory for the life of the process. Data inserted into the history (as the phone's
// own step counter does) is read with each session it falls within, for the data types the read asks for.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Every call answers at once from memory. The client argument is never read, so calls succeed
 * before or without a connection.
 */
public final class Fitness {

    public static final Api<Api.ApiOptions.NoOptions> RECORDING_API = new Api<>("Fitness.RECORDING_API");
    public static final Api<Api.ApiOptions.NoOptions> SESSIONS_API = new Api<>("Fitness.SESSIONS_API");
    public static final Api<Api.ApiOptions.NoOptions> HISTORY_API = new Api<>("Fitness.HISTORY_API");

    private static final int DEVELOPER_ERROR = 10;
    private static final TimeUnit MS = TimeUnit.MILLISECONDS;

    private static final Set<String> SUBSCRIPTIONS = new HashSet<>();
    /** Sessions by identifier, with the data sets inserted with them. */
    private static final Map<String, Session> SESSIONS = new LinkedHashMap<>();
    private static final Map<String, List<DataSet>> SESSION_DATA = new LinkedHashMap<>();
    /** Data inserted outside sessions. */
    private static final List<DataSet> HISTORY = new ArrayList<>();

    public static final RecordingApi RecordingApi = new RecordingApi() {
        @Override
        public PendingResult<Status> subscribe(GoogleApiClient client, DataType dataType) {
            synchronized (SUBSCRIPTIONS) {
                // Only the type's name is recorded. Unlike Google Fit, nothing is collected in the
                // background, so such data appears only through insertData.
                boolean added = SUBSCRIPTIONS.add(dataType.getName());
                return PendingResults.immediatePendingResult(
                        new Status(added ? 0 : FitnessStatusCodes.SUCCESS_ALREADY_SUBSCRIBED));
            }
        }
    };

    public static final SessionsApi SessionsApi = new SessionsApi() {
        @Override
        public PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
            Session session = request.getSession();
            if (session.getEndTime(MS) < session.getStartTime(MS)) {
                return PendingResults.immediatePendingResult(new Status(DEVELOPER_ERROR, "session ends before it starts"));
            }
            for (DataSet dataSet : request.getDataSets()) {
                for (DataPoint point : dataSet.getDataPoints()) {
                    if (point.getStartTime(MS) < session.getStartTime(MS) || point.getEndTime(MS) > session.getEndTime(MS)) {
                        return PendingResults.immediatePendingResult(
                                new Status(DEVELOPER_ERROR, "data point outside the session's interval"));
                    }
                }
            }
            synchronized (SESSIONS) {
                SESSIONS.put(session.getIdentifier(), session);
                SESSION_DATA.put(session.getIdentifier(), new ArrayList<>(request.getDataSets()));
            }
            return PendingResults.immediatePendingResult(new Status(0));
        }

        @Override
        public PendingResult<SessionReadResult> readSession(GoogleApiClient client, SessionReadRequest request) {
            List<Session> sessions = new ArrayList<>();
            Map<Session, List<DataSet>> data = new LinkedHashMap<>();
            synchronized (SESSIONS) {
                for (Session session : SESSIONS.values()) {
                    if (request.getSessionId() != null && !request.getSessionId().equals(session.getIdentifier())) continue;
                    if (session.getEndTime(MS) < request.getStartTime(MS) || session.getStartTime(MS) > request.getEndTime(MS)) {
                        continue;
                    }
                    sessions.add(session);
                    List<DataSet> wanted = new ArrayList<>();
                    for (DataSet dataSet : SESSION_DATA.get(session.getIdentifier())) {
                        if (request.getDataSources().isEmpty() || readsType(request, dataSet.getDataType())) {
                            wanted.add(dataSet);
                        }
                    }
                    for (DataSet dataSet : HISTORY) {
                        if (readsType(request, dataSet.getDataType())) {
                            DataSet within = DataSet.create(dataSet.getDataSource());
                            for (DataPoint point : dataSet.getDataPoints()) {
                                if (point.getStartTime(MS) >= session.getStartTime(MS) && point.getEndTime(MS) <= session.getEndTime(MS)) {
                                    within.add(point);
                                }
                            }
                            if (!within.getDataPoints().isEmpty()) wanted.add(within);
                        }
                    }
                    data.put(session, wanted);
                }
            }
            return PendingResults.immediatePendingResult(new SessionReadResult(sessions, data, new Status(0)));
        }
    };

    public static final HistoryApi HistoryApi = new HistoryApi() {
        @Override
        public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
            synchronized (SESSIONS) {
                HISTORY.add(dataSet);
            }
            return PendingResults.immediatePendingResult(new Status(0));
        }

        @Override
        public PendingResult<Status> deleteData(GoogleApiClient client, DataDeleteRequest request) {
            long start = request.getStartTime(MS);
            long end = request.getEndTime(MS);
            synchronized (SESSIONS) {
                for (Session session : request.getSessions()) {
                    SESSIONS.remove(session.getIdentifier());
                    SESSION_DATA.remove(session.getIdentifier());
                }
                if (request.deleteAllData()) {
                    List<List<DataSet>> all = new ArrayList<>(SESSION_DATA.values());
                    all.add(HISTORY);
                    for (List<DataSet> dataSets : all) {
                        for (int i = 0; i < dataSets.size(); i++) {
                            DataSet kept = DataSet.create(dataSets.get(i).getDataSource());
                            for (DataPoint point : dataSets.get(i).getDataPoints()) {
                                if (point.getStartTime(MS) < start || point.getEndTime(MS) > end) kept.add(point);
                            }
                            dataSets.set(i, kept);
                        }
                    }
                }
            }
            return PendingResults.immediatePendingResult(new Status(0));
        }
    };

    private static boolean readsType(SessionReadRequest request, DataType type) {
        for (DataSource source : request.getDataSources()) {
            // Only the data type is compared, so asking for one source also returns every other
            // source's data of that type, unlike Google Fit.
            if (source.getDataType().equals(type)) return true;
        }
        return false;
    }

    private Fitness() {
    }
}
