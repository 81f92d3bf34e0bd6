package edu.evralix.android.apps.traveler.services;

import android.content.Context;
import android.os.AsyncTask;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Login;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.LoginProvider;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TripNotifications;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Daily job that shows a notification for a trip in progress. It reschedules itself only through
 * listener once a NotificationTask finishes.
 */
public class NotificationService extends JobService {

    // context
    private Context context;

    // notification task
    private NotificationTask notificationTask = null;

    /** {@inheritDoc} */
    @Override
    public boolean onStartJob(JobParameters params) {
        // store context
        context = this;

        // Last check time in UTC ms. Zero lets the first run pass at once.
        long lastCheck = PreferenceUtils.getLongPreference(context, "pref_trip_notification", 0);
        boolean notificationEnabled = SettingsPrefs.getBooleanSetting(context, R.string.settings_trip_notification_enabled_key, true);

        // if it has been at least 24 hours since the last check and notification is enabled
        if (lastCheck + 86400000 < DateTimeUtils.currentUtcMillis() && notificationEnabled) {
            // Reached once lastCheck plus 86400000 ms (24 × 60 × 60 × 1000) is in the past. A
            // check at 09:00 opens the gate at 09:00 the next day. A running task is left alone.
            if (notificationTask == null || notificationTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                notificationTask = new NotificationTask(context, listener);
                notificationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }
        }

        // The AsyncTask outlives this call. The listener schedules the next job and stops the
        // service.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /**
     * Schedule the trip notification job
     */
    private void scheduleNotificationJob() {
        // create a new job dispatcher
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        // build and schedule the job
        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(NotificationService.class)
                // uniquely identifies the job
                .setTag("edu.evralix.android.apps.traveler.job.NOTIFICATION_SERVICE")
                // execution window between 24 and 25 hours
                .setTrigger(Trigger.executionWindow(86400, 86400 + 3600))
                .setRecurring(true)
                .setLifetime(2)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .addConstraint(2)
                .build());
    }

    // listener for notification task events
    private NotificationTask.NotificationListener listener = new NotificationTask.NotificationListener() {
        @Override
        public void onNotificationShown() {
            // Stamped even when no trip matched, so the 24-hour gate restarts either way.
            PreferenceUtils.setLongPreference(context, "pref_trip_notification", DateTimeUtils.currentUtcMillis());

            scheduleNotificationJob();
            NotificationService.this.stopSelf();
        }

        @Override
        public void onNotificationSkipped() {
            PreferenceUtils.setLongPreference(context, "pref_trip_notification", DateTimeUtils.currentUtcMillis());

            scheduleNotificationJob();
            NotificationService.this.stopSelf();
        }
    };

    /**
     * A background task to show a notification for a trip in progress
     *
     */
    private static class NotificationTask extends AsyncTask<Void, Void, Void> {
        // interface to notify of task progress
        public interface NotificationListener {
            /**
             * Notifies the listener the trip notification will be shown
             */
            void onNotificationShown();

            /**
             * Notifies the listener the trip notification will be skipped
             */
            void onNotificationSkipped();
        }

        // listener for task events
        NotificationListener listener;

        // context reference
        private WeakReference<Context> contextRef;

        /**
         * Create a task with a listener to receive task completion notifications
         *
         * @param context Calling context
         * @param listener a listener to receive task completion notifications
         */

        NotificationTask(Context context, NotificationListener listener) {
            this.listener = listener;

            this.contextRef = new WeakReference<>(context);
        }

        /** {@inheritDoc} */
        @Override
        protected Void doInBackground(Void... params) {
            // Exceptions are only printed. onPostExecute still runs, so the job is rescheduled
            // after a failure.
            try {
                if (contextRef == null) {
                    return null;
                }

                // get authenticated user
                Login login = LoginProvider.getLogin(contextRef.get());

                if (login != null) {
                    //break immediately if the task is canceled
                    if (isCancelled()) {
                        return null;
                    }

                    // get the database
                    ContentQueries database = ContentQueries.ContentStoreProvider.get(contextRef.get());

                    // get a list of trips for the user and cycle through them, checking dates
                    List<TripToPerson> tripToPeople = database.getTripsForUser(login.getUserGuid());

                    // skip if there are no trips or no network connection
                    if (tripToPeople == null || !SystemUtils.isNetworkConnected(contextRef.get())) {
                        return null;
                    }

                    //break immediately if the task is canceled
                    if (isCancelled()) {
                        return null;
                    }

                    // loop through and check each trip
                    for (TripToPerson tripToPerson : tripToPeople) {
                        // Formatting to MM/dd/yyyy and parsing back drops the time of day in the
                        // default time zone. 14:30 on a given day becomes 00:00 of that day.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", AppConstants.defaultLocale);

                        Date today = dateFormat.parse(dateFormat.format(DateTimeUtils.currentUtcMillis()));
                        Date startDate = dateFormat.parse(dateFormat.format(tripToPerson.trip.getStartDate()));
                        Date endDate = dateFormat.parse(dateFormat.format(tripToPerson.trip.getEndDate()));

                        if (today.getTime() >= startDate.getTime()  && today.getTime() <= endDate.getTime()) {
                            // A trip counts as in progress when today lies within its start and
                            // end days, both inclusive.
                            TripNotifications.showTripStartedNotification(tripToPerson.getTripGuid(), contextRef.get());

                            // At most one trip notification is shown per run, for the first
                            // matching trip in list order.
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(Void result) {
            notifyFinished(result);
        }

        /** {@inheritDoc} */
        @Override
        protected void onCancelled(Void result) {
            notifyCancelled(result);
        }

        /**
         * Notifies the listener of task completion
         *
         * @param result Result passed from the task
         */
        protected void notifyFinished(Void result) {
            listener.onNotificationSkipped();
        }

        /**
         * Notifies the listener of task cancellation
         *
         * @param result Result passed from the task
         */
        protected void notifyCancelled(Void result) {
            listener.onNotificationShown();
        }
    }
}
