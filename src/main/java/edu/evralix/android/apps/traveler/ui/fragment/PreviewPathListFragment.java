/*
 * Lists the current trip's tracks and reports the chosen track to the host activity, with layout
 * and behaviour split by whether the device is a 10-inch tablet. On tablets the list is a
 * horizontal strip with a highlighted selection that is restored from preferences after each load.
 * On other devices it is a grid, and a content observer on the preview tracks URI reloads it when
 * the data changes. Loading runs through a loader whose results go to onTracksLoaded. The
 * autoSelect flag, set by loadTracks, decides whether a tablet load or tap also notifies the host.
 * The host must implement TrackListCallbacks, and a no-op listener stands in while the fragment is
 * detached.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.contract.PreviewTracksColumns;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.Analytics;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.adapters.SimplePathAdapter;

import java.util.List;

public class PreviewPathListFragment extends BaseFragment {

    /**
     * Tag built from this class; in this fragment it only appears in the ClassCastException
     * message for a host without the callbacks.
     */
    private static final String logTag = Logger.makeLogTag(PreviewPathListFragment.class);

    /**
     * No-op callbacks used before attach and after detach, so load results and taps that arrive
     * then reach no activity.
     */
    private static TrackListCallbacks emptyListener = new TrackListCallbacks() {

        @Override
        public void onTrackSelected(int position, String trackGuid) {
            // Do nothing
        }

        @Override
        public void onTrackListLoaded() {
            // Do nothing
        }
    };

    /**
     * Trip whose tracks are listed, read from the pref_trip_guid preference with an empty-string
     * default and captured by the loader when it is created.
     */
    private String tripGuid;

    private ContentObserver observer;
    private RecyclerView trackList;
    private SimplePathAdapter adapter;
    /**
     * Layout manager state from the saved bundle, applied after the next non-empty load and then
     * cleared.
     */
    private Parcelable savedRecyclerState;

    private MaterialDialog progressDialog = null;

    /**
     * When true, tablet loads and tablet taps also report the selected track to the host; phone
     * taps report it regardless.
     */
    private boolean autoSelect = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the observer, adapter and autoSelect across activity
        // recreation; onDestroy runs only when the fragment is finally removed.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = (ViewGroup) inflater.inflate(R.layout.fragment_path_list, parent, false);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Read here, before onViewCreated creates the loader, so the loader queries the current
        // trip.
        tripGuid = PreferenceUtils.getStringPreference(activity, "pref_trip_guid", "");

        return container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up RecyclerView
        setupRecyclerView();

        // Restore the state of the Activity
        restoreState(savedInstanceState);

        // Only non-tablet devices watch the tracks table for changes; on tablets the list is
        // loaded through loadTracks.
        if (!device.getIs10InchTablet())
            registerObserver();

        // The first load always asks for automatic selection.
        loadTracks(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the Activity has implemented the callback interface. If not, it
        // throws an exception
        if (!(context instanceof TrackListCallbacks)) {
            // The message names this fragment's log tag so the host missing the interface can be
            // found.
            throw new ClassCastException(context.toString() + " must implement " + logTag);
        }
        listener = (TrackListCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Falling back to the no-op listener drops the reference to the detached activity.
        listener = emptyListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the key that restoreState reads back.
        outState.putParcelable("edu.evralix.android.apps.traveler.extra.RECYCLER_VIEW_STATE",
                trackList.getLayoutManager().onSaveInstanceState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Remove the dialog if it's showing
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // Unregisters only when an observer was created, which happens only on non-tablet devices,
        // and a context is still available.
        if (observer != null && getContext() != null)
            getContext().getContentResolver().unregisterContentObserver(observer);

        super.onDestroy();
    }

    /**
     * Load tracks for current trip
     */
    public void loadTracks(boolean selectTrack) {
        // The flag is stored before initLoader because a loader with id 1 that already exists
        // redelivers its last result, and onTracksLoaded reads the flag.
        autoSelect = selectTrack;
        getLoaderManager().initLoader(1, null, loaderCallbacks);
    }

    /**
     * Handle tracks loaded callback
     */
    private void onTracksLoaded(List<Track> trackList) {
        // With no tracks the list is cleared; a tablet with autoSelect set tells the host that
        // position 0 with an empty guid is selected, so it can clear its detail view.
        if (trackList == null || trackList.isEmpty()) {
            adapter.clearTracks();
            // Phones get no selection call on an empty list; the host only hears
            // onTrackListLoaded.
            if (autoSelect && device.getIs10InchTablet())
                listener.onTrackSelected(0, "");

        } else {
            adapter.setTracks(trackList);

            if (device.getIs10InchTablet()) {
                // Get the track ID for the last path visited from preferences
                long lastTrackId = PreferenceUtils.getLongPreference(activity, "pref_track_id", -1L);

                if (lastTrackId < 0L) {
                    // If there's no selected path, select first in list
                    PreferenceUtils.setLongPreference(activity, "pref_track_id", trackList.get(0).getId());
                    adapter.setSelectedPosition(0);
                    adapter.notifyItemChanged(0);

                    if (autoSelect)
                        listener.onTrackSelected(0, trackList.get(0).getTrackGuid());

                } else {
                    // Otherwise, get the position in the list of the path
                    int pos = (int) PreferenceUtils.getLongPreference(activity, "pref_track_position", 0L);

                    if (pos >= trackList.size())
                        pos = 0;

                    adapter.setSelectedPosition(pos);
                    adapter.notifyItemChanged(pos);
                    // Scrolls the strip so the restored selection is visible.
                    this.trackList.scrollToPosition(pos);

                    if (autoSelect)
                        listener.onTrackSelected(pos, trackList.get(pos).getTrackGuid());
                }
            }

            // The saved state is applied after setTracks and after any tablet scroll, so it is the
            // last thing to set the scroll position; it is then cleared so later loads do not
            // reapply it.
            if (savedRecyclerState != null) {
                this.trackList.getLayoutManager().onRestoreInstanceState(savedRecyclerState);
                savedRecyclerState = null;
            }
        }

        // Called after every load, empty or not.
        listener.onTrackListLoaded();
    }

    /**
     * Restore the state of the Activity
     *
     * @param savedInstanceState Bundle containing the Activity's previous state
     */
    private void restoreState(Bundle savedInstanceState) {
        // The bundle is null on a first creation, leaving savedRecyclerState null.
        if (savedInstanceState != null) {
            savedRecyclerState = savedInstanceState.getParcelable("edu.evralix.android.apps.traveler.extra.RECYCLER_VIEW_STATE");
        }
    }

    /**
     * Creates and registers a service observer for the preview tracks table
     */
    private void registerObserver() {
        // The null check prevents a second registration when a retained instance rebuilds its
        // view.
        if (observer == null) {
            // The Handler binds to the thread running onViewCreated, so onChange runs there.
            observer = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);

                    try {
                        Logger.log("***> Observer", selfChange + "|" + uri.toString());

                        // Restarting builds a new loader, which queries the tracks again with the
                        // current tripGuid.
                        getLoaderManager().restartLoader(1, null, loaderCallbacks);

                    } catch (Exception e) {
                        // Failures are printed and dropped, so an exception here does not
                        // propagate out of the observer callback.
                        e.printStackTrace();
                    }
                }
            };

            if (getContext() != null)
                getContext().getContentResolver().registerContentObserver(
                        PreviewTracksColumns.contentUri, true, observer);
        }
    }

    /**
     * Loader callbacks
     */
    private LoaderManager.LoaderCallbacks<List<Track>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<Track>>() {
        @Override
        public Loader<List<Track>> onCreateLoader(int id, Bundle args) {
            return new TrackLoaders.TripTrackLoader(
                    activity, contentStore, tripGuid);
        }

        @Override
        public void onLoadFinished(Loader<List<Track>> loader, List<Track> data) {
            // All handling of results, including empty and null ones, happens in onTracksLoaded.
            onTracksLoaded(data);
        }

        @Override
        public void onLoaderReset(Loader<List<Track>> loader) {
            // Empties the adapter so it no longer holds the reset loader's data.
            adapter.clearTracks();
        }
    };

    /**
     * Initialize and populate the list
     */
    private void setupRecyclerView() {
        adapter = new SimplePathAdapter();
        adapter.setClickListener(itemClickListener);

        trackList = (RecyclerView) container.findViewById(R.id.path_list);
        // Tells RecyclerView that content changes do not alter its own size, so it can skip
        // re-measuring itself.
        trackList.setHasFixedSize(true);

        // Tablets show a single horizontal row; other devices show a grid with paths_per_row
        // columns.
        if (device.getIs10InchTablet()) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(
                    activity, LinearLayoutManager.HORIZONTAL, false);
            trackList.setLayoutManager(layoutManager);

        } else {
            final GridLayoutManager layoutManager = new GridLayoutManager(
                    activity, activity.getResources().getInteger(R.integer.paths_per_row));
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Every item takes one span, so each row holds paths_per_row paths; with a
                    // value of 2, positions 0 and 1 share the first row.
                    return 1;
                }
            });

            trackList.setLayoutManager(layoutManager);
        }

        trackList.setAdapter(adapter);
    }

    /**
     * Path item click listener
     */
    private SimplePathAdapter.SimplePathClickListener itemClickListener = new SimplePathAdapter.SimplePathClickListener() {
        @Override
        public void onPathClick(View v, int position) {
            // Get the selected track
            final Track track = adapter.getTrackAt(position);

            // A position with no track behind it is ignored, before any analytics event is logged.
            if (track == null)
                return;

            // Send an analytics event
            Analytics.logEvent(analytics, "preview_path", login.getUserGuid(), track.getTrackGuid(), "Preview");

            if (device.getIs10InchTablet()) {
                // Select the track
                adapter.setSelectedPosition(position);
                adapter.notifyItemChanged(position);
            }

            // On tablets the tapped item is highlighted and the host is told only while autoSelect
            // is true; on other devices every tap is reported to the host.
            if (device.getIs10InchTablet()) {
                // Select the track
                adapter.setSelectedPosition(position);
                adapter.notifyItemChanged(position);

                if (autoSelect)
                    listener.onTrackSelected(position, track.getTrackGuid());

            } else
                listener.onTrackSelected(position, track.getTrackGuid());
        }
    };

    /**
     * This interface must be implemented by any Activity that uses this Fragment, in order to allow the
     * Fragment to communicate its events to its parent Activity.
     */
    private TrackListCallbacks listener = emptyListener;

    /**
     * Host-side callbacks: the selected track's position and guid, and a signal after each load.
     */
    public interface TrackListCallbacks {
        void onTrackSelected(int orderIndex, String trackGuid);

        void onTrackListLoaded();
    }
}
