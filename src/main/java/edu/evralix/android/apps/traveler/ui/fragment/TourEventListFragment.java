/*
 * Lists tour events in a sectioned RecyclerView fed by a Loader. onViewCreated reads the optional
 * tour type GUID, builds the adapter and list, keeps any saved scroll state, then starts the
 * loader. Loaded data fills the adapter, applies the pending scroll state once and notifies the
 * host. Clicks on non-header rows go to the host through Callbacks, and a no-op Callbacks replaces
 * the host while detached. setRetainInstance keeps the fields across configuration changes, but
 * the views are rebuilt each time.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tonicartos.superslim.LayoutManager;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TourEventLoaders;
import edu.evralix.android.apps.traveler.objects.TourEvent;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.adapters.TourEventAdapter;

import java.util.List;

public class TourEventListFragment extends BaseFragment {
    private static final String logTag = Logger.makeLogTag(TourEventListFragment.class);

    /**
     * No-op Callbacks used while detached, so click and load notifications are silently dropped
     * instead of dereferencing null.
     */
    private static Callbacks EMPTY_CALLBACKS = new Callbacks() {
        @Override
        public void onEventClicked(int position, TourEvent event, AppConstants.ScreenId source, String tourTypeGuid) {
        }

        @Override
        public void onEventsLoaded() {
        }
    };

    /**
     * Dismissed in onDestroy if it is showing, so its window is not leaked.
     */
    private MaterialDialog progressDialog = null;
    /**
     * Scroll state from the saved bundle, waiting for the first non-empty load; it is null once
     * applied.
     */
    private Parcelable listState;
    /**
     * Read from the pref_organization_guid preference, empty when unset, and passed to the loader.
     */
    private String organizationGuid;
    /**
     * Null when no tour type was given, which makes the loader fetch every event rather than one
     * category.
     */
    private String tourTypeGuid;
    private RecyclerView eventList;
    private TourEventAdapter adapter;
    private Callbacks callbacks = EMPTY_CALLBACKS;

    private TourEventAdapter.OnEventClickListener itemClickListener = new TourEventAdapter.OnEventClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Header rows are section titles rather than events, so clicks on them are ignored.
            if (!adapter.isHeader(position)) {
                // Notify the activity of the selected event
                TourEvent tourEvent = adapter.getEvent(position);
                // Tells the host the click came from this list, along with the tour type in
                // effect.
                callbacks.onEventClicked(position, tourEvent, AppConstants.ScreenId.TourEventListFragment, tourTypeGuid);
            }
        }
    };

    public interface Callbacks {
        void onEventClicked(int position, TourEvent event, AppConstants.ScreenId source, String tourTypeGuid);

        void onEventsLoaded();
    }

    public static TourEventListFragment newInstance(String tourTypeGuid) {
        TourEventListFragment frag = new TourEventListFragment();
        Bundle args = new Bundle();
        args.putString("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID", tourTypeGuid);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance skips onCreate after a configuration change, but onCreateView and
        // onViewCreated run again and rebuild the adapter and list.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_tour_event_list, container, false);
        this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        organizationGuid = PreferenceUtils.getStringPreference(activity, "pref_organization_guid", "");

        return this.container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readArguments(getArguments());
        setupEventList();
        restoreListState(savedInstanceState);
        checkServerPurchase();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            callbacks = (Callbacks) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + logTag);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = EMPTY_CALLBACKS;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Relies on eventList having been set by setupEventList.
        outState.putParcelable(("edu.evralix.android.apps.traveler.extra.RECYCLER_VIEW_STATE"), eventList.getLayoutManager().onSaveInstanceState());
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    public void checkServerPurchase() {
        // initLoader reuses a running loader with id 27 if there is one, delivering its last
        // result to the new callbacks instead of starting a fresh load.
        getLoaderManager().initLoader(27, null, loaderCallbacks);
    }

    private void readArguments(Bundle args) {
        Intent intent = BaseActivity.intentFromBundle(args);
        // With no extras, tourTypeGuid stays null and every event is listed.
        Bundle extras = intent.getExtras();

        if (extras != null) {
            tourTypeGuid = extras.getString("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID");
        }
    }

    private void restoreListState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("edu.evralix.android.apps.traveler.extra.RECYCLER_VIEW_STATE");
        }
    }

    private void setupEventList() {
        // Events live in a RecyclerView
        adapter = new TourEventAdapter(activity, activity.getResources().getInteger(R.integer.tour_events_per_row));
        // The column count comes from an integer resource, so it can vary with screen
        // configuration.
        adapter.setOnEventClickListener(itemClickListener);
        eventList = (RecyclerView) container.findViewById(R.id.event_list);
        eventList.setHasFixedSize(true);
        // The SuperSLiM LayoutManager lays out the section headers the adapter reports.
        eventList.setLayoutManager(new LayoutManager(activity));

        eventList.setAdapter(adapter);
    }

    private LoaderManager.LoaderCallbacks<List<TourEvent>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<TourEvent>>() {
        @Override
        public Loader<List<TourEvent>> onCreateLoader(int id, Bundle args) {
            // A tab of TourEventListActivity lists the events of its tour type (the events'
            // category); without one (TourOrganizationActivity's tab) every event is listed.
            return (tourTypeGuid == null)
                    ? new TourEventLoaders.TourEventLoader(activity, login.getLoginGuid(), organizationGuid)
                    : new TourEventLoaders.TourEventLoader(activity, login.getLoginGuid(), organizationGuid, tourTypeGuid);
        }

        @Override
        public void onLoadFinished(Loader<List<TourEvent>> loader, List<TourEvent> data) {
            // A null or empty result leaves the adapter as it is and does not notify the host.
            if (data != null && !data.isEmpty()) {
                adapter.setEvents(data);

                // The scroll state is applied after the events are set so that its positions
                // exist. listState is cleared once applied, so later loads keep the current position.
                if (listState != null) {
                    eventList.getLayoutManager().onRestoreInstanceState(listState);
                    listState = null;
                }

                callbacks.onEventsLoaded();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<TourEvent>> loader) {
            // The loader's data is going away, so the adapter drops its copy.
            adapter.clearEvents();
        }
    };
}
