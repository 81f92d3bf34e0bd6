/*
 * Lists the user's paths from the loader in a sectioned RecyclerView, or shows an empty message
 * instead, and tells the host after each finished load. onAttach requires the host to implement
 * StatsListener, and onDetach swaps in the no-op listener, so a result that arrives while detached
 * calls nobody. The loader starts in onViewCreated, after onCreateView has built the adapter and
 * container that onLoadFinished uses.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tonicartos.superslim.LayoutManager;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.adapters.TrackStatsAdapter;

import java.util.List;

/**
 * Stats tab of FitActivity: all of the user's paths grouped by trip, with step counts and the
 * distance per activity. The host must implement StatsListener.
 */
public class FitStatsFragment extends BaseFragment {

    /** Told once the first load has finished, with or without paths. */
    public interface StatsListener {
        void onStatsLoaded();
    }

    /**
     * No-op listener used while the fragment is not attached.
     */
    private static final StatsListener emptyListener = new StatsListener() {
        @Override
        public void onStatsLoaded() {
        }
    };

    private StatsListener listener = emptyListener;
    private TrackStatsAdapter adapter;

    private final LoaderManager.LoaderCallbacks<List<Track>> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Track>>() {
        @Override
        public Loader<List<Track>> onCreateLoader(int id, Bundle args) {
            return new TrackLoaders.TrackListLoader(activity, contentStore,
                    login == null ? "" : login.getUserGuid());
        }

        @Override
        public void onLoadFinished(Loader<List<Track>> loader, List<Track> tracks) {
            // A null or empty list counts as empty; the adapter is then not updated and keeps any
            // earlier paths, but the list is hidden behind the message.
            boolean empty = tracks == null || tracks.isEmpty();
            if (!empty) {
                adapter.setTracks(tracks);
            }
            container.findViewById(R.id.fit_stats_list).setVisibility(empty ? View.GONE : View.VISIBLE);
            container.findViewById(R.id.empty_fit_stats_message).setVisibility(empty ? View.VISIBLE : View.GONE);
            // Called after every finished load, including reloads and empty results.
            listener.onStatsLoaded();
        }

        @Override
        public void onLoaderReset(Loader<List<Track>> loader) {
        }
    };

    @Override
    public void onAttach(Context context) {
        // Called first so that BaseFragment fills activity, contentStore and login before the host
        // is checked.
        super.onAttach(context);
        if (!(context instanceof StatsListener)) {
            throw new ClassCastException(context + " must implement FitStatsFragment.StatsListener");
        }
        listener = (StatsListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = emptyListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = (ViewGroup) inflater.inflate(R.layout.fragment_fit_stats, parent, false);
        // Defaults to false when the units setting is unset; the adapter gets this flag and the
        // typeface, which is null when the bundled font could not be loaded.
        boolean useMetric = SettingsPrefs.getBooleanSetting(activity, R.string.settings_preferred_units_key, false);
        adapter = new TrackStatsAdapter(activity, useMetric, typeface);
        RecyclerView list = (RecyclerView) container.findViewById(R.id.fit_stats_list);
        // SuperSLiM's LayoutManager, which lays out a list split into sections, here one per trip.
        list.setLayoutManager(new LayoutManager(activity));
        list.setAdapter(adapter);
        ((TextView) container.findViewById(R.id.empty_fit_stats_message)).setText(R.string.empty_fit_stats);
        return container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loader id 1 belongs to this fragment's own LoaderManager, so other fragments that also
        // use 1 do not clash with it.
        getLoaderManager().initLoader(1, null, loaderCallbacks);
    }
}
