/*
 * Lists the signed-in user's trips through a loader keyed by the user guid, and keeps that list
 * current with a content observer on the trip and membership tables that restarts the same loader.
 * onViewCreated builds the adapter before starting the loader, and the observer is unregistered in
 * onDestroyView. Opening a card's menu stores that card's trip in selectedTrip, which the edit
 * intent and the delete confirmation read afterwards. A delete marks the trip on a background
 * thread, then dismisses its progress dialog and reloads on the UI thread.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tonicartos.superslim.LayoutManager;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.contract.TripColumns;
import edu.evralix.android.apps.traveler.content.contract.TripToPersonColumns;
import edu.evralix.android.apps.traveler.content.loaders.TravelerLoaders;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.ui.TripEditActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.TripUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.TripListAdapter;

import java.util.List;

/**
 * The user's own trips (owned and shared with the user), as cards in a SuperSLiM grid. A tap hands
 * the trip to the host; a card's overflow menu edits or deletes a trip the user owns.
 */
public class TripListFragment extends BaseFragment {

    /**
     * Used in the ClassCastException text of onAttach and in the error log of deleteTrip.
     */
    private static final String logTag = Logger.makeLogTag(TripListFragment.class);

    /** Loader id of the trip list; the observer restarts the same id. */
    private static final int TRIP_LOADER_ID = 8;

    /**
     * The host must implement this; onAttach checks it.
     */
    public interface Callbacks {
        void onTripSelected(TripToPerson tripToPerson);
    }

    /** Stands in while detached, so the click handler can always call callbacks. */
    private static final Callbacks emptyCallbacks = new Callbacks() {
        @Override
        public void onTripSelected(TripToPerson tripToPerson) {
        }
    };

    private Callbacks callbacks = emptyCallbacks;
    /**
     * Created in setupTripList. All three loader callbacks use it, so it must exist before
     * initLoader is called.
     */
    private TripListAdapter tripAdapter;
    /**
     * Registered on two URIs in registerTripObserver and cleared in onDestroyView.
     */
    private ContentObserver tripObserver;
    /**
     * Replaced each time a card menu opens; the edit and delete actions read it afterwards.
     */
    private TripToPerson selectedTrip;
    /**
     * Both dialogs are kept so that onDestroy can dismiss any that is still showing.
     */
    private MaterialDialog deleteConfirmDialog;
    private MaterialDialog deletingDialog;

    private final LoaderManager.LoaderCallbacks<List<TripToPerson>> tripLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<TripToPerson>>() {
        @Override
        public Loader<List<TripToPerson>> onCreateLoader(int id, Bundle args) {
            // Nobody signed in: no user, no trips.
            return new TravelerLoaders.TripToPersonsLoader(activity, contentStore, login != null ? login.getUserGuid() : "");
        }

        @Override
        public void onLoadFinished(Loader<List<TripToPerson>> loader, List<TripToPerson> trips) {
            // Null and empty results both clear the adapter and show the empty message, so no
            // cards remain after the last trip is gone.
            if (trips == null || trips.isEmpty()) {
                tripAdapter.clear();
                setEmptyVisible(true);
            } else {
                tripAdapter.setTrips(trips);
                setEmptyVisible(false);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<TripToPerson>> loader) {
            // The loader's data is being released, so the adapter drops the list it was given.
            tripAdapter.clear();
        }
    };

    private final TripListAdapter.OnItemClickListener tripClickListener = new TripListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Header rows give null.
            TripToPerson trip = position < 0 ? null : tripAdapter.getTrip(position);
            if (trip != null) {
                callbacks.onTripSelected(trip);
            }
        }
    };

    /** The card's overflow button opens the popup menu; the same object handles its items. */
    private final TripListAdapter.TripMenuListener tripMenuListener = new TripListAdapter.TripMenuListener() {
        @Override
        public void onClick(View v) {
            // The position comes from the button's tag under R.id.trip_list_menu_position; if no
            // trip is found there, no menu opens.
            selectedTrip = tripAdapter.getTrip((Integer) v.getTag(R.id.trip_list_menu_position));
            if (selectedTrip == null) {
                return;
            }
            PopupMenu popupMenu = new PopupMenu(activity, v);
            popupMenu.getMenuInflater().inflate(R.menu.card_trip_list, popupMenu.getMenu());
            // Travelers of a shared trip may neither edit nor delete the owner's trip.
            boolean owner = selectedTrip.getTypeId() != AppConstants.ResourceType.TRAVELER.getValue();
            // For example, a trip whose type id equals the TRAVELER value hides both the edit and
            // the delete item.
            popupMenu.getMenu().findItem(R.id.menu_edit_trip).setVisible(owner);
            popupMenu.getMenu().findItem(R.id.menu_delete_trip).setVisible(owner);
            // This same object handles the item clicks, and it reads the selectedTrip set above.
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The recording path is tied to its trip, so the trip stays as it is meanwhile.
            if (SettingsPrefs.getLongSetting(activity, R.string.recording_path_id_key) != -1L) {
                // Any stored id other than -1 counts as recording; the click is consumed with a
                // toast, so neither action runs.
                Toast.makeText(activity, R.string.toast_status_recording_path, Toast.LENGTH_LONG).show();
                return true;
            }
            switch (item.getItemId()) {
                case R.id.menu_edit_trip:
                    // The trip guid is sent under the same extra key that the trip fragments use
                    // for their arguments.
                    Intent intent = TravelerIntents.createActivityIntent(activity, TripEditActivity.class);
                    intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", selectedTrip.getTripGuid());
                    activity.startActivity(intent);
                    return true;
                case R.id.menu_delete_trip:
                    confirmDeleteTrip();
                    return true;
            }
            // Any other item id is reported as not handled.
            return false;
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host lacks Callbacks, rather than at the first tap.
        if (context instanceof Callbacks) {
            callbacks = (Callbacks) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + logTag);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = emptyCallbacks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false. The parameter is reused to hold the root, which is
        // also stored in the inherited container field that setupTripList and setEmptyVisible
        // search.
        container = (ViewGroup) inflater.inflate(R.layout.fragment_trip_list, container, false);
        this.container = container;
        return container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must exist before the first load arrives.
        setupTripList();
        // Registered here and unregistered in onDestroyView, so it follows the view lifecycle.
        registerTripObserver();
        getLoaderManager().initLoader(TRIP_LOADER_ID, null, tripLoaderCallbacks);
    }

    @Override
    public void onDestroyView() {
        // Unregisters only while a context is available; the field is cleared in every case, so a
        // second call does nothing.
        if (tripObserver != null && getContext() != null) {
            getContext().getContentResolver().unregisterContentObserver(tripObserver);
        }
        tripObserver = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Dialogs still showing when the fragment is destroyed are dismissed here.
        if (deleteConfirmDialog != null && deleteConfirmDialog.isShowing()) {
            deleteConfirmDialog.dismiss();
        }
        if (deletingDialog != null && deletingDialog.isShowing()) {
            deletingDialog.dismiss();
        }
        super.onDestroy();
    }

    private void setupTripList() {
        // The grid width comes from the trips_per_row integer resource; the adapter receives the
        // application context.
        tripAdapter = new TripListAdapter(this, activity.getApplicationContext(),
                activity.getResources().getInteger(R.integer.trips_per_row));
        tripAdapter.setOnItemClickListener(tripClickListener);
        tripAdapter.setOnMenuListener(tripMenuListener);

        RecyclerView recycler = (RecyclerView) container.findViewById(R.id.trip_list);
        recycler.setLayoutManager(new LayoutManager(activity));
        recycler.setAdapter(tripAdapter);
    }

    /** Reloads the list when trips or memberships change (edits, deletes, sync). */
    private void registerTripObserver() {
        // Handler() binds to the calling thread's looper, and onViewCreated runs on the main
        // thread, so onChange runs there and can use the LoaderManager.
        tripObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Skips changes that arrive after the fragment has left its activity.
                if (isAdded()) {
                    getLoaderManager().restartLoader(TRIP_LOADER_ID, null, tripLoaderCallbacks);
                }
            }
        };
        // notifyForDescendants is true, so a change to any URI under either table, such as a
        // single trip row, triggers a reload.
        activity.getContentResolver().registerContentObserver(TripColumns.contentUri, true, tripObserver);
        activity.getContentResolver().registerContentObserver(TripToPersonColumns.contentUri, true, tripObserver);
    }

    /**
     * The message text is set again each time the empty state is shown.
     */
    private void setEmptyVisible(boolean empty) {
        if (empty) {
            ViewUtils.setTextById(container, R.id.empty_trip_list_message, activity.getString(R.string.empty_trips));
            ViewUtils.showView(container, R.id.empty_trip_list_container);
            ViewUtils.hideView(container, R.id.trip_list);
        } else {
            ViewUtils.hideView(container, R.id.empty_trip_list_container);
            ViewUtils.showView(container, R.id.trip_list);
        }
    }

    private void confirmDeleteTrip() {
        // The guid is read from selectedTrip at the moment OK is pressed.
        MaterialDialog.SingleButtonCallback onDeleteConfirmed = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                deleteTrip(selectedTrip.getTripGuid());
            }
        };
        // The DialogHelper dialog is shown here and kept in a field for onDestroy.
        deleteConfirmDialog = DialogHelper.showDialog(activity, -1, R.string.dialog_delete_trip_confirm_message,
                R.string.dialog_ok, R.string.dialog_cancel, true, onDeleteConfirmed, null);
        deleteConfirmDialog.show();
    }

    /**
     * Marks the trip and everything in it deleted (the next sync deletes it on the server), then
     * reloads the list.
     */
    private void deleteTrip(final String tripGuid) {
        // Stays up while the worker thread runs, and is dismissed on the UI thread when the worker
        // ends.
        deletingDialog = DialogHelper.showConfirmDialog(activity, -1, R.string.dialog_deleting, false);
        deletingDialog.show();

        // The application context and the user guid are captured on the UI thread before the
        // worker starts, so the worker reads no fragment fields.
        final Context appContext = activity.getApplicationContext();
        final String userGuid = login.getUserGuid();
        new Thread(null, new Runnable() {
            @Override
            public void run() {
                // An exception is only logged; the finally block still dismisses the dialog and
                // restarts the loader.
                try {
                    TripUtils.markTripDeleted(appContext, tripGuid, userGuid);
                } catch (Exception e) {
                    Logger.error(logTag, "deleting trip " + tripGuid + ": " + e.getMessage());
                } finally {
                    // Dialogs and the LoaderManager are touched only on the UI thread; isAdded
                    // skips the reload if the fragment is already gone.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (deletingDialog != null && deletingDialog.isShowing()) {
                                deletingDialog.dismiss();
                            }
                            if (isAdded()) {
                                getLoaderManager().restartLoader(TRIP_LOADER_ID, null, tripLoaderCallbacks);
                            }
                        }
                    });
                }
            }
        }, "deleteTrip").start();
    }
}
