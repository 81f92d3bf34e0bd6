/*
 * Shows the signed-in user's purchases from the loader as a vertical list of passes, or an empty
 * message when there are none. The host must implement Callbacks; onAttach checks this and
 * onDetach swaps in no-ops, and onPassesLoaded fires after every finished load. onCreateView
 * builds the adapter and container before onViewCreated starts the loader, since onLoadFinished
 * uses both.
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
import edu.evralix.android.apps.traveler.content.loaders.PurchaseLoaders;
import edu.evralix.android.apps.traveler.objects.PersonToPurchase;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.adapters.PurchaseAdapter;

import java.util.List;

/**
 * Traveler pass tab of MyAccountActivity: the signed-in user's passes, each with its trip. The
 * host must implement Callbacks.
 */
public class TravelerPassListFragment extends BaseFragment {

    /** Told once the first load has finished, with or without passes. */
    public interface Callbacks {
        void onPassesLoaded();
    }

    private static final Callbacks emptyCallbacks = new Callbacks() {
        @Override
        public void onPassesLoaded() {
        }
    };

    private Callbacks callbacks = emptyCallbacks;
    private PurchaseAdapter adapter;

    private final LoaderManager.LoaderCallbacks<List<PersonToPurchase>> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<PersonToPurchase>>() {
        @Override
        public Loader<List<PersonToPurchase>> onCreateLoader(int id, Bundle args) {
            // An empty user GUID is passed when login is null, that is, when nobody has signed in.
            return new PurchaseLoaders.PurchaseListLoader(activity, contentStore,
                    login == null ? "" : login.getUserGuid());
        }

        @Override
        public void onLoadFinished(Loader<List<PersonToPurchase>> loader, List<PersonToPurchase> data) {
            // Empty covers both null and an empty list; clearing the adapter then removes the
            // passes of an earlier load.
            boolean empty = data == null || data.isEmpty();
            if (empty) {
                adapter.clearPurchases();
            } else {
                adapter.setPurchases(data);
            }
            container.findViewById(R.id.pass_list).setVisibility(empty ? View.GONE : View.VISIBLE);
            container.findViewById(R.id.empty_pass_list_message).setVisibility(empty ? View.VISIBLE : View.GONE);
            // Fires on every delivery, not only the first, so the host also hears of reloads.
            callbacks.onPassesLoaded();
        }

        @Override
        public void onLoaderReset(Loader<List<PersonToPurchase>> loader) {
            // Drops the rows when the loader's data is released.
            adapter.clearPurchases();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // After super.onAttach has filled the shared fields, a host that does not implement
        // Callbacks is rejected here.
        if (!(context instanceof Callbacks)) {
            throw new ClassCastException(context + " must implement TravelerPassListFragment.Callbacks");
        }
        callbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = emptyCallbacks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = (ViewGroup) inflater.inflate(R.layout.fragment_traveler_pass_list, parent, false);
        // The adapter is given this fragment itself, not the activity.
        adapter = new PurchaseAdapter(this);
        RecyclerView list = (RecyclerView) container.findViewById(R.id.pass_list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        ((TextView) container.findViewById(R.id.empty_pass_list_message)).setText(R.string.empty_traveler_passes);
        return container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loader id 1 is local to this fragment's LoaderManager; after recreation initLoader
        // reuses the existing loader.
        getLoaderManager().initLoader(1, null, loaderCallbacks);
    }
}
