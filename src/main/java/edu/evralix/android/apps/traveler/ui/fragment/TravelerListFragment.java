/*
 * Lists the travelers assigned to the trip whose GUID is stored in preferences, in a RecyclerView
 * with a sectioned layout manager. onViewCreated runs its setup in order: it builds the list and
 * adapter, reads any saved scroll state, registers a content observer, then starts loader 9. Each
 * load either fills the adapter and applies the pending scroll state once, or shows an empty
 * state. A change under the trip-to-person content URI restarts the loader, and the host activity,
 * which must implement TravelerListCallbacks, is told after every load.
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
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.tonicartos.superslim.LayoutManager;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.contract.TripToPersonColumns;
import edu.evralix.android.apps.traveler.content.loaders.TravelerLoaders;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.TravelerListAdapter;

import java.util.List;

/**
 * This fragment displays the list of Travelers currently assigned to this trip.
 */
public class TravelerListFragment extends BaseFragment {

    private static final String logTag = Logger.makeLogTag(TravelerListFragment.class);

    /**
     * Do-nothing callbacks used before attach and after detach, so onLoadFinished can always call
     * callbacks without a null check.
     */
    private static TravelerListCallbacks emptyCallbacks = new TravelerListCallbacks() {
        @Override
        public void onDataLoaded() {
        }
    };

    private String tripGuid;
    /**
     * Scroll state read from the saved bundle and held until the first non-empty load applies it.
     * It is then cleared, so later reloads keep the current position.
     */
    private Parcelable listState;
    private RecyclerView travelerList;
    private TravelerListAdapter travelerAdapter;

    private boolean isPreview = false;
    private ContentObserver travelerObserver;
    private TravelerListCallbacks callbacks = emptyCallbacks;

    // This handles the loader for this fragment
    private LoaderManager.LoaderCallbacks<List<TripToPerson>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<TripToPerson>>() {
        @Override
        public Loader<List<TripToPerson>> onCreateLoader(final int id,
                                                     final Bundle args) {
            // Loads by the current user GUID and the trip GUID read in onCreateView.
            return new TravelerLoaders.TripToPersonListLoader(activity, contentStore,
                    login.getUserGuid(), tripGuid);
        }

        @Override
        public void onLoadFinished(Loader<List<TripToPerson>> loader,
                      List<TripToPerson> data) {
            // A null or empty result shows the empty state instead; the host is notified in both
            // cases.
            if (data != null && !data.isEmpty()) {
                travelerAdapter.setTrips(data);
                if (listState != null) {
                    travelerList.getLayoutManager().onRestoreInstanceState(listState);
                    listState = null;
                }
                setEmptyVisible(false);
            } else {
                showEmptyState();
            }
            callbacks.onDataLoaded();
        }

        @Override
        public void onLoaderReset(Loader<List<TripToPerson>> loader) {
            travelerAdapter.clear();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so travelerObserver is kept. The null check
        // in registerTravelerObserver then prevents a second registration.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root replaces the container argument and is stored in the base class field,
        // which the other methods search for child views.
        container = (ViewGroup)
                layoutInflater.inflate(R.layout.fragment_traveler_list, container, false);
        super.container = container;
        container.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        );

        // Read here so both are set before onViewCreated starts the loader; an unset trip GUID
        // becomes an empty string.
        tripGuid = PreferenceUtils.getStringPreference(activity, "pref_trip_guid", "");
        isPreview = PreferenceUtils.getBooleanPreference(activity, "pref_is_preview", false);
        return container;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter must exist before the loader can deliver, and the saved state must be read
        // before the first delivery for it to be applied.
        verifyPurchase();
        restoreListState(savedInstanceState);
        registerTravelerObserver();
        checkServerPurchase();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Throws a ClassCastException naming this fragment's log tag when the host does not
        // implement the callbacks.
        if (context instanceof TravelerListCallbacks) {
            callbacks = (TravelerListCallbacks) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement " + logTag);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = emptyCallbacks;
    }

    @Override
    public void onDestroy() {
        Logger.debug("***> onDestroy", "fragment destroyed, unregister observer");
        if (travelerObserver != null) {
            // Removes the observer registered in registerTravelerObserver, through the context the
            // fragment is still attached to.
            if (getContext() != null) {
                getContext().getContentResolver().unregisterContentObserver(travelerObserver);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saved under the key that restoreListState reads back.
        outState.putParcelable("edu.evralix.android.apps.traveler.extra.RECYCLER_VIEW_STATE",
                travelerList.getLayoutManager().onSaveInstanceState());
        super.onSaveInstanceState(outState);
    }

    public interface TravelerListCallbacks {
        void onDataLoaded();
    }

    private void checkServerPurchase() {
        getLoaderManager().initLoader(9, null, loaderCallbacks);
    }

    private void restoreListState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("edu.evralix.android.apps.traveler.extra.RECYCLER_VIEW_STATE");
        }
    }

    private void registerTravelerObserver() {
        if (travelerObserver == null) {
            // The Handler is created on the main thread that calls this, so onChange runs there.
            // restartLoader discards the old result and queries again, unlike initLoader.
            travelerObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(final boolean selfChange, final Uri uri) {
                    super.onChange(selfChange, uri);
                    try {
                        Logger.debug("***> Observer", selfChange + "|" + uri.toString());
                        getLoaderManager().restartLoader(
                                9, null, loaderCallbacks);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            if (getContext() != null) {
                // The true flag also reports changes to URIs below the content URI.
                getContext().getContentResolver()
                            .registerContentObserver(TripToPersonColumns.contentUri, true,
                                                     travelerObserver);
            }
        }
    }

    private void verifyPurchase() {
        // The number of columns per row comes from a resource, so it can differ by screen
        // configuration; the adapter receives that count.
        int columns =
                activity.getResources().getInteger(R.integer.travelers_per_row);
        travelerAdapter = new TravelerListAdapter(columns);

        travelerList = (RecyclerView) container.findViewById(R.id.traveler_list);
        travelerList.setHasFixedSize(true);
        travelerList.setLayoutManager(new LayoutManager(activity));
        travelerList.setAdapter(travelerAdapter);
    }

    /**
     * Preview mode shows a static image loaded with Glide. Otherwise an invite button is shown,
     * and on a 10-inch tablet the list root gets the window background.
     */
    private void showEmptyState() {
        setEmptyVisible(true);
        if (isPreview) {
            ImageView travelerImage = (ImageView) container.findViewById(R.id.travelers);
            travelerImage.setVisibility(View.VISIBLE);
            Glide.with(this)
                                    .load(R.drawable.preview_explore)
                                    .crossFade()
                                    .dontAnimate()
                                    .centerCrop()
                                    .into(travelerImage);
        } else {
            ImageButton button = (ImageButton) container.findViewById(R.id.button_invite_travelers);
            button.setVisibility(View.VISIBLE);
            button.setImageResource(R.drawable.btn_add_media);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                }
            });
            if (device.getIs10InchTablet()) {
                container.findViewById(R.id.list_root).setBackgroundResource(R.color.background_window);
            }
        }
    }

    /**
     * Shows the empty container and hides the list when state is true, and the reverse when it is
     * false. The message is chosen by preview mode either way.
     */
    private void setEmptyVisible(boolean state) {

        View emptyLayout = container.findViewById(R.id.empty_traveler_list_container);
        int emptyState = (state ? View.VISIBLE : View.GONE);
        emptyLayout.setVisibility(emptyState);

        int tripState = (!state ? View.VISIBLE : View.GONE);
        travelerList.setVisibility(tripState);
        ViewUtils.setTextById(container, R.id.empty_traveler_list_message,
                (isPreview ? activity.getString(R.string.empty_travelers_preview)
                        : activity.getString(R.string.empty_travelers)));
    }

}
