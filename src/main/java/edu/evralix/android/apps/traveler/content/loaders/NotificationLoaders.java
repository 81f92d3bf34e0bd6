/*
 * Loads a user's notifications from the repository on a worker thread and caches the list.
 * onStartLoading redelivers the cached list and reloads when content changed or nothing is cached,
 * and deliverResult stores each result through deliverNotifications.
 */
package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.Notification;

import java.util.List;

public class NotificationLoaders {
    public static class NotificationListLoader extends AsyncTaskLoader {
        private ContentQueries repository;
        private List<Notification> notifications;
        private String userGuid;

        public NotificationListLoader(Context context, ContentQueries repository, String userGuid) {
            super(context);
            this.repository = repository;
            this.userGuid = userGuid;
        }

        @Override
        protected void onStartLoading() {
            if (notifications != null) {
                deliverNotifications(notifications);
            }

            // A null list from listNotifications is cached as null, so every later start runs a
            // new load.
            if (takeContentChanged() || notifications == null) {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(Object data) {
            deliverNotifications((List<Notification>) data);
        }

        @Override
        public Object loadInBackground() {
            return loadNotifications();
        }

        /**
         * Also called by onStartLoading to redeliver the cached list without querying.
         */
        public void deliverNotifications(List<Notification> notifications) {
            this.notifications = notifications;
            super.deliverResult(notifications);
        }

        public List<Notification> loadNotifications() {
            List<Notification> notifications = repository.listNotifications(userGuid);
            return notifications;
        }
    }
}
