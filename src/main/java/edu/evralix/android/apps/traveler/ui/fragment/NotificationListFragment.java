/*
 * Shows the signed-in user's notifications from the loader in a vertical RecyclerView, or an empty
 * message when there are none. onAttach checks that the host implements Callbacks, which are
 * replaced by no-ops on detach, and onNotificationsLoaded fires after each finished load.
 * onCreateView builds the adapter and container before onViewCreated starts the loader, because
 * onLoadFinished writes to both.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.NotificationLoaders;
import edu.evralix.android.apps.traveler.objects.Notification;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.adapters.NotificationAdapter;

import java.util.List;

/**
 * Notifications tab of MyAccountActivity: the signed-in user's notifications, newest as the store
 * orders them. The host must implement Callbacks.
 */
public class NotificationListFragment extends BaseFragment {

    /** Told once the first load has finished, with or without notifications. */
    public interface Callbacks {
        void onNotificationsLoaded();
    }

    private static final Callbacks emptyCallbacks = new Callbacks() {
        @Override
        public void onNotificationsLoaded() {
        }
    };

    private Callbacks callbacks = emptyCallbacks;
    private NotificationAdapter adapter;

    private final LoaderManager.LoaderCallbacks<List<Notification>> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Notification>>() {
        @Override
        public Loader<List<Notification>> onCreateLoader(int id, Bundle args) {
            // When login is null, the loader is given an empty user GUID.
            return new NotificationLoaders.NotificationListLoader(activity, contentStore,
                    login == null ? "" : login.getUserGuid());
        }

        @Override
        public void onLoadFinished(Loader<List<Notification>> loader, List<Notification> data) {
            // Null and empty lists are both handled as empty: the adapter is cleared so rows from
            // an earlier load do not remain, and the message replaces the list.
            boolean empty = data == null || data.isEmpty();
            if (empty) {
                adapter.clear();
            } else {
                adapter.setNotifications(data);
            }
            container.findViewById(R.id.notification_list).setVisibility(empty ? View.GONE : View.VISIBLE);
            container.findViewById(R.id.empty_notification_list_message).setVisibility(empty ? View.VISIBLE : View.GONE);
            callbacks.onNotificationsLoaded();
        }

        @Override
        public void onLoaderReset(Loader<List<Notification>> loader) {
            // The loader's data is being released, so the adapter drops its rows rather than keep
            // showing them.
            adapter.clear();
        }
    };

    @Override
    public void onAttach(Context context) {
        // Runs first so BaseFragment's fields are set; a host without Callbacks fails here, at
        // attach time, with a ClassCastException that names it.
        super.onAttach(context);
        if (!(context instanceof Callbacks)) {
            throw new ClassCastException(context + " must implement NotificationListFragment.Callbacks");
        }
        callbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Results that arrive after detach then reach the no-op callbacks instead of the old host.
        callbacks = emptyCallbacks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = (ViewGroup) inflater.inflate(R.layout.fragment_notification_list, parent, false);
        adapter = new NotificationAdapter();
        RecyclerView list = (RecyclerView) container.findViewById(R.id.notification_list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        ((TextView) container.findViewById(R.id.empty_notification_list_message)).setText(R.string.empty_notifications);
        return container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Id 1 belongs to this fragment's LoaderManager; on recreation initLoader reconnects to
        // the existing loader and delivers its list again.
        getLoaderManager().initLoader(1, null, loaderCallbacks);
    }
}
