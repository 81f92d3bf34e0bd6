/*
 * Shows the tours of the organization saved in preferences as a vertical list, optionally narrowed
 * to a single tour type passed in the fragment arguments. Once the view exists, onViewCreated
 * reads the arguments, builds the RecyclerView and adapter, picks up any saved scroll state and
 * then starts a loader whose callbacks pick the TourLoader variant. When the loader finishes,
 * showTours fills the adapter or shows the empty state, then tells the host. The host activity
 * must implement TourListCallbacks; while detached, a no-op implementation stands in, so loader
 * results and clicks never reach a missing host.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TourLoaders;
import edu.evralix.android.apps.traveler.objects.Tour;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.Analytics;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.TourGroupAdapter;

import java.util.List;

/**
 * Displays a list of tours
 */
public class TourListFragment extends BaseFragment {
    private static final String LOG_TAG = Logger.makeLogTag(TourListFragment.class);
    private static TourListFragment.TourListCallbacks NO_OP_CALLBACKS = new TourListFragment.TourListCallbacks() {
        @Override
        public void onToursLoaded() {
        }

        @Override
        public void onTourSelected(int position, Tour tour, AppConstants.ScreenId screenId) {
        }
    };

    // dialogs
    private MaterialDialog dialog = null;

    private String tourTypeGuid;
    /**
     * Read in onCreateView and falls back to "" when the preference is absent; it must be set
     * before onViewCreated starts the loader.
     */
    private String organizationGuid; // used when loading tours
    /**
     * Scroll state from a saved bundle, held until the first non-empty result arrives and then
     * cleared.
     */
    private Parcelable recyclerState;

    // views
    private RecyclerView recyclerView;
    private TourGroupAdapter tourAdapter;

    private TourGroupAdapter.OnTourClickListener tourClickListener =
        new TourGroupAdapter.OnTourClickListener() {
            @Override public void onTourClick(int position, Tour tour) {
                // analytics is inherited from BaseFragment; the event is logged before the host is
                // notified.
                Analytics.logEvent(analytics, "select_content", tour.getTourGuid(),
                    tour.getTourName(), "Tour");
                // Passes null as the screen id; the host decides what to do with that.
                callbacks.onTourSelected(position, tour, null);
                Logger.debug("***> fragemnt", position + "|" + tour.getTourName());
            }
        };

    private LoaderManager.LoaderCallbacks<List<Tour>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<Tour>>() {
        @Override
        public Loader<List<Tour>> onCreateLoader(int id, Bundle args) {
            // A non-empty tourTypeGuid narrows the query to that type; newInstance(null) or ""
            // falls to the organization-wide loader.
            Loader<List<Tour>> loader = null;
            if (!TextUtils.isEmpty(tourTypeGuid)) {
                loader = new TourLoaders.TourLoader(activity, login.getLoginGuid(), organizationGuid,
                    tourTypeGuid);
            } else {
                loader = new TourLoaders.TourLoader(activity, login.getLoginGuid(), organizationGuid);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<Tour>> loader, List<Tour> tours) {
            // May arrive synchronously inside initLoader when the loader already holds data, so
            // the adapter must exist first.
            showTours(tours);
        }

        @Override
        public void onLoaderReset(Loader<List<Tour>> loader) {
            // Drops the adapter's reference to data the loader is about to release.
            tourAdapter.clearTours();
        }
    };

    // callbacks interface
    public interface TourListCallbacks {
        void onToursLoaded();

        void onTourSelected(int position, Tour selectedTour, AppConstants.ScreenId screenId);
    }

    private TourListCallbacks callbacks = NO_OP_CALLBACKS;

    /**
     * Create an instance of this Fragment using a Tour type guid
     * @param tourTypeGuid Guid of the type of tours to show
     * @return TourList Fragment
     */
    public static TourListFragment newInstance(String tourTypeGuid) {
        TourListFragment fragment = new TourListFragment();
        Bundle args = new Bundle();
        // Read back by readArguments under the same key; a null guid is stored as is and means all
        // tour types.
        args.putString("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID", tourTypeGuid);
        fragment.setArguments(args);
        return fragment;
    }

    public TourListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps tourTypeGuid, organizationGuid and recyclerState across
        // configuration changes, though the view and adapter are rebuilt each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_tour_list, container, false);
        this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        this.organizationGuid = PreferenceUtils.getStringPreference(activity, "pref_organization_guid", "");
        return this.container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: tourTypeGuid must be set before the loader is created, and the
        // adapter and recyclerState must be ready before results can be delivered.
        readArguments(getArguments());
        setupTourList();
        restoreRecyclerState(savedInstanceState);
        checkServerPurchase();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time rather than on the first callback if the host does not implement
        // the interface.
        if (context instanceof TourListCallbacks) {
            callbacks = (TourListCallbacks) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + LOG_TAG);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Late loader results or clicks after detach then go to the no-op callbacks.
        callbacks = NO_OP_CALLBACKS;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves only the layout manager's scroll position; the tours themselves are reloaded by
        // the loader.
        savedInstanceState.putParcelable("edu.evralix.android.apps.traveler.extra.RECYCLER_VIEW_STATE", recyclerView
            .getLayoutManager().onSaveInstanceState());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            this.dialog.dismiss();
        }
        super.onDestroy();
    }

    private void checkServerPurchase() {
        // Loader id 26 is reused on later calls, so an existing loader and its data are
        // reconnected instead of being created again.
        getLoaderManager().initLoader(26, null, loaderCallbacks);
    }

    private void showTours(List<Tour> tours) {
        // A null or empty list shows the empty state. The host still gets onToursLoaded either
        // way.
        if (tours != null && !tours.isEmpty()) {
            tourAdapter.setTours(tours);
            showEmptyState(false);

            if (recyclerState != null) {
                // restore scroll position
                recyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
                // Cleared so that later reloads of the same loader do not jump back to the old
                // position.
                recyclerState = null;
            }
        } else {
            tourAdapter.clearTours();
            showEmptyState(true);
        }
        // Called after the views are updated, including for empty results.
        callbacks.onToursLoaded();
    }

    private void readArguments(Bundle savedInstanceState) {
        // The Intent built from the arguments bundle is what supplies the extras here.
        Intent intent = BaseActivity.intentFromBundle(savedInstanceState);
        Bundle args = intent.getExtras();
        if (args != null) {
            this.tourTypeGuid = args.getString("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID");
        }
    }

    private void restoreRecyclerState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            recyclerState = savedInstanceState.getParcelable("edu.evralix.android.apps.traveler.extra.RECYCLER_VIEW_STATE");
        }
    }

    private void setupTourList() {
        // tour list
        tourAdapter = new TourGroupAdapter(activity, tourClickListener, AppConstants.ViewMode
            .TOUR_EXPLORE_ORGANIZATION.getValue());
        // Found in the view inflated by onCreateView, so this must run after it.
        recyclerView = (RecyclerView) container.findViewById(R.id.category_list);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity,
            LinearLayoutManager.VERTICAL,
            false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(tourAdapter);
    }

    private void showEmptyState(boolean hasEmptyTours) {
        // true shows the empty-message container and hides the list; false does the reverse.
        container.findViewById(R.id.empty_tour_list_container).setVisibility(hasEmptyTours ?
            View.VISIBLE : View.GONE);
        recyclerView.setVisibility(hasEmptyTours ? View.GONE : View.VISIBLE);
        ViewUtils.setTextById(container, R.id.empty_tour_list_message, activity.getString(R.string.empty_tour_list));
    }
}
