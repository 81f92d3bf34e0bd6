/*
 * Shows the current trip's preview media as a grid in a RecyclerView and passes taps on media
 * items to the host activity. The trip guid is read from preferences when the view is created.
 * onViewCreated then builds the adapter and layout manager, picks up any saved scroll state,
 * registers a content observer on the preview media URI and starts the loader. Each result,
 * whether from the first load or from a restart triggered by the observer, replaces the adapter's
 * contents and switches between the list and the empty-state view. The host must implement
 * MediaListCallbacks, and while the fragment is detached a no-op listener receives the events.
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
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tonicartos.superslim.LayoutManager;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.contract.PreviewMediaColumns;
import edu.evralix.android.apps.traveler.content.loaders.MediaLoaders;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.Analytics;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.MediaGridAdapter;

import java.util.List;

public class PreviewMediaListFragment extends BaseFragment {

    /**
     * Tag built from this class; in this fragment it only appears in the ClassCastException
     * message thrown when the host lacks the callbacks.
     */
    private static final String logTag = Logger.makeLogTag(PreviewMediaListFragment.class);

    /**
     * No-op callbacks used before attach and after detach, so loader results and clicks that
     * arrive then call into nothing instead of a stale or null activity.
     */
    private static MediaListCallbacks emptyListener = new MediaListCallbacks() {

        @Override
        public void onMediaOpened(int position, String mediaGuid, long type) {
            // Do nothing
        }

        @Override
        public void onMediaListLoaded() {
            // Do nothing
        }
    };

    /**
     * Trip whose media is listed, read from the pref_trip_guid preference with an empty-string
     * default; the loader captures whatever value it holds when onCreateLoader runs.
     */
    private String tripGuid;

    private ContentObserver mediaObserver;
    private MediaGridAdapter mediaAdapter;
    private RecyclerView recyclerView;
    /**
     * Layout manager state from the saved bundle, kept until the first non-empty load, because
     * scroll position can only be restored once the adapter has items.
     */
    private Parcelable savedRecyclerState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives activity recreation, so the observer, adapter and pending
        // scroll state carry over, and onDestroy runs only when the fragment is finally removed.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = (ViewGroup) inflater.inflate(R.layout.fragment_media_list, parent, false);
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        tripGuid = PreferenceUtils.getStringPreference(activity, "pref_trip_guid", "");

        return container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The order matters: onLoadFinished writes into mediaAdapter and recyclerView, so they are
        // set up before loading, and the saved scroll state is read before a cached result can be
        // delivered.
        super.onViewCreated(view, savedInstanceState);

        // Set up RecyclerView
        setupRecyclerView();

        // Restore the state
        restoreState(savedInstanceState);

        // Register media observer
        registerObserver();

        // Load media
        loadMedia();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the Activity has implemented the callback interface. If not, it
        // throws an exception
        if (!(context instanceof MediaListCallbacks)) {
            // The message names this fragment's log tag so the host that forgot the interface can
            // be found.
            throw new ClassCastException(context.toString() + " must implement " + logTag);
        }
        listener = (MediaListCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Falling back to the no-op listener drops the reference to the detached activity.
        listener = emptyListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key that restoreState reads, so the scroll position survives
        // recreation.
        outState.putParcelable("edu.evralix.android.apps.traveler.extra.RECYCLER_VIEW_STATE",
                recyclerView.getLayoutManager().onSaveInstanceState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Unregisters only when registerObserver actually created an observer and a context is
        // still available to reach the content resolver.
        if (mediaObserver != null && getContext() != null)
            getContext().getContentResolver().unregisterContentObserver(mediaObserver);
        super.onDestroy();
    }

    /**
     * Load media for current trip
     */
    public void loadMedia() {
        // initLoader with id 2 reuses an existing loader and redelivers its last result, or
        // creates one through onCreateLoader; the observer restarts the same id.
        getLoaderManager().initLoader(2, null, loaderCallbacks);
    }

    /**
     * Restore the state of the Activity
     *
     * @param savedInstanceState Bundle containing the Activity's previous state
     */
    private void restoreState(Bundle savedInstanceState) {
        // The bundle is null on a first creation, and savedRecyclerState then stays null.
        if (savedInstanceState != null)
            savedRecyclerState = savedInstanceState.getParcelable("edu.evralix.android.apps.traveler.extra.RECYCLER_VIEW_STATE");
    }

    /**
     * Creates and registers a service observer for the preview media table
     */
    private void registerObserver() {
        // The null check keeps a retained instance from creating and registering a second observer
        // when its view is rebuilt.
        if (mediaObserver == null) {
            // The Handler binds to the thread that runs onViewCreated, so onChange and the loader
            // restart run there.
            mediaObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);

                    try {
                        Logger.log("***> Observer", selfChange + "|" + uri.toString());

                        // Restarting discards the old loader and builds a new one, which queries
                        // again with the current tripGuid.
                        getLoaderManager().restartLoader(2, null, loaderCallbacks);

                    } catch (Exception e) {
                        // Failures are printed and dropped, so an exception here does not
                        // propagate out of the observer callback.
                        e.printStackTrace();
                    }
                }
            };

            if (getContext() != null)
                getContext().getContentResolver().registerContentObserver(
                        PreviewMediaColumns.contentUri, true, mediaObserver);
        }
    }

    /**
     * Loader callbacks
     */
    private LoaderManager.LoaderCallbacks<List<Media>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<Media>>() {
        @Override
        public Loader<List<Media>> onCreateLoader(int id, Bundle args) {
            return new MediaLoaders.MediaListLoader(
                    activity, contentStore, tripGuid);
        }

        @Override
        public void onLoadFinished(Loader<List<Media>> loader, List<Media> data) {

            // A null or empty result clears the list and shows the empty-state view. The listener
            // is still told that loading finished.
            if (data != null && !data.isEmpty()) {
                mediaAdapter.setMedia(data);

                // The state is applied after setMedia so the positions it refers to exist, and
                // then cleared so later reloads keep the user's current scroll.
                if (savedRecyclerState != null) {
                    recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerState);
                    savedRecyclerState = null;
                }

                ViewUtils.hideView(container, R.id.empty_media_list_container);
                ViewUtils.showView(container, R.id.media_list);
            } else {
                mediaAdapter.clearMedia();
                ViewUtils.hideView(container, R.id.media_list);
                ViewUtils.showView(container, R.id.empty_media_list_container);
            }

            // Called for both empty and non-empty results.
            listener.onMediaListLoaded();
        }

        @Override
        public void onLoaderReset(Loader<List<Media>> loader) {
            // Empties the adapter so it stops holding the old list once the loader's data is
            // reset.
            mediaAdapter.clearMedia();
        }
    };

    /**
     * Initialize and populate the list
     */
    private void setupRecyclerView() {
        // The adapter gets this fragment and the media_per_row integer resource as its per-row
        // count.
        mediaAdapter = new MediaGridAdapter(
                PreviewMediaListFragment.this, activity.getResources().getInteger(R.integer.media_per_row));
        mediaAdapter.setClickListener(itemClickListener);

        recyclerView = (RecyclerView) container.findViewById(R.id.media_list);

        // Uses the SuperSLiM LayoutManager instead of a platform layout manager.
        final LayoutManager layoutManager = new LayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mediaAdapter);
    }

    /**
     * Media item click listener
     */
    private MediaGridAdapter.MediaClickListener itemClickListener = new MediaGridAdapter.MediaClickListener() {
        @Override
        public void onMediaClick(View v, int position) {
            try {
                // Taps on header positions are ignored; only real media items are opened.
                if (!mediaAdapter.isHeaderAt(position)) {
                    Media m = mediaAdapter.getMediaAt(position);

                    // Send an analytics event
                    Analytics.logEvent(analytics, "preview_media", login.getUserGuid(), m.getMediaGuid(), "Preview");

                    // The host receives the adapter position together with the item's guid and
                    // media type id.
                    listener.onMediaOpened(position, m.getMediaGuid(), m.getMediaTypeId());
                }
            } catch (Exception e) {
                // Any failure while reading the item or notifying the host is reported to the user
                // as a toast instead of crashing.
                e.printStackTrace();
                Toast.makeText(activity, R.string.toast_error_opening_media, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * This interface must be implemented by any Activity that uses this Fragment,
     * in order to allow the Fragment to communicate its events to its parent Activity.
     */
    private MediaListCallbacks listener = emptyListener;

    public interface MediaListCallbacks {
        void onMediaOpened(int position, String mediaGuid, long type);

        void onMediaListLoaded();
    }
}
