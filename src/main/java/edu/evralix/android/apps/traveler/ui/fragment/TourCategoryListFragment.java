/*
 * Shows the tours of the organization stored under "pref_organization_guid" in a vertical
 * RecyclerView, loads them through a TourLoader and reports events to the hosting context.
 * onViewCreated builds the adapter and list, reads any saved scroll state, then starts the loader.
 * Each load result goes to showTours, which fills the list or shows the empty state, restores the
 * saved scroll position once and calls onToursLoaded. Tour clicks are logged to Analytics and
 * passed to the host's onTourSelected; the host must implement TourSelectionListener, and while no
 * host is attached, a no-op listener absorbs the calls.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TourLoaders;
import edu.evralix.android.apps.traveler.objects.Tour;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.adapters.TourGroupAdapter;
import edu.evralix.android.apps.traveler.util.Analytics;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.List;

public class TourCategoryListFragment extends BaseFragment {

  private String organizationGuid;
  private RecyclerView recyclerView;
  /**
   * Never null: it holds the no-op EMPTY_LISTENER whenever no host is attached.
   */
  private TourSelectionListener listener = EMPTY_LISTENER;
  private static TourSelectionListener EMPTY_LISTENER = new TourSelectionListener() {
    @Override
    public void onTourSelected(int position, Tour tour, AppConstants.ScreenId screen) {}

    @Override
    public void onToursLoaded() {}
  };
  private static final String TAG = Logger.makeLogTag(TourCategoryListFragment.class);
  /**
   * Kept until the first non-empty load applies it, then cleared.
   */
  private Parcelable savedRecyclerState;
  private MaterialDialog dialog = null;
  private TourGroupAdapter adapter;

  protected static final String SAVED_RECYCLER_VIEW_STATE =
      "edu.evralix.android.apps.traveler.extra.RECYCLER_VIEW_STATE";

  public interface TourSelectionListener {

    public void onTourSelected(int position, Tour tour, AppConstants.ScreenId screen);

    public void onToursLoaded();
  }

  private TourGroupAdapter.OnTourClickListener tourClickListener =
      new TourGroupAdapter.OnTourClickListener() {

        @Override
        public void onTourClick(int position, Tour tour) {
          Analytics.logEvent(analytics, "select_content",
              tour.getTourGuid(),
              tour.getTourName(),
              "Tour");
          // This list always passes a null screen.
          listener.onTourSelected(position, tour, null);
          Logger.debug("***> fragemnt", position + "|" + tour.getTourName());
        }
      };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // retain this fragment across configuration changes
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.container =
        (ViewGroup) inflater.inflate(R.layout.fragment_tour_list, container, false);
    this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    // Read here, before onViewCreated starts the loader, because onCreateLoader passes it to
    // TourLoader; it is an empty string when none is stored.
    organizationGuid =
        PreferenceUtils.getStringPreference(activity, "pref_organization_guid",
            "");

    return this.container;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The adapter and RecyclerView must exist before a load result reaches showTours, and the
    // saved scroll state must be read before that result arrives.
    setupTourList();
    restoreState(savedInstanceState);
    checkServerPurchase();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    if (!(context instanceof TourSelectionListener)) {
      // Fails at attach time when the host cannot receive tour selections.
      throw new ClassCastException(context.toString() + " must implement " + TAG);
    }

    listener = (TourSelectionListener) context;
  }

  @Override
  public void onDetach() {
    super.onDetach();

    listener = EMPTY_LISTENER;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves the layout manager's scroll position so that restoreState can hand it to the first
    // non-empty load after re-creation.
    outState.putParcelable(SAVED_RECYCLER_VIEW_STATE, recyclerView.getLayoutManager()
        .onSaveInstanceState());

    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDestroy() {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    super.onDestroy();
  }

  private void checkServerPurchase() {
    // initLoader reuses an existing loader with id 26 and redelivers its data, so onCreateLoader
    // runs only when no such loader exists yet.
    getLoaderManager().initLoader(26, null, loaderCallbacks);
  }

  private void showTours(List<Tour> tours) {
    // A null or empty list shows the empty state. onToursLoaded is still called.
    if ((tours != null) && !tours.isEmpty()) {
      // there are tours in the database so update the screen
      adapter.setTours(tours);

      showEmptyState(false);
      if (savedRecyclerState != null) {
        recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerState);
        // Cleared so that later results keep the current scroll position instead of jumping back.
        savedRecyclerState = null;
      }
    } else {
      adapter.clearTours();
      showEmptyState(true);
    }

    listener.onToursLoaded();
  }

  private void restoreState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      savedRecyclerState =
          savedInstanceState.getParcelable(TourCategoryListFragment.SAVED_RECYCLER_VIEW_STATE);
    }
  }

  private void setupTourList() {
    adapter = new TourGroupAdapter(activity,
        tourClickListener, AppConstants.ViewMode.TOUR_EXPLORE_ORGANIZATION.getValue());

    recyclerView = (RecyclerView) container.findViewById(R.id.category_list);
    recyclerView.setHasFixedSize(true);

    LinearLayoutManager layoutManager =
        new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);
  }

  private void showEmptyState(boolean isEmpty) {
    (container.findViewById(R.id.empty_tour_list_container)).setVisibility(isEmpty ? View.VISIBLE
        : View.GONE);

    recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    ViewUtils.setTextById(container, R.id.empty_tour_list_message,
        activity.getString(R.string.empty_tour_list));
  }

  private LoaderManager.LoaderCallbacks<List<Tour>> loaderCallbacks =
      new LoaderManager.LoaderCallbacks<List<Tour>>() {

        @Override
        public Loader<List<Tour>> onCreateLoader(int id, Bundle args) {
          // Each new loader gets the login guid and the organization guid read in onCreateView.
          return new TourLoaders.TourLoader(activity, login.getLoginGuid(), organizationGuid);
        }

        @Override
        public void onLoadFinished(Loader<List<Tour>> loader, List<Tour> tours) {
          showTours(tours);
        }

        @Override
        public void onLoaderReset(Loader<List<Tour>> loader) {
          // Drops the tours so that the adapter keeps no data from a reset loader.
          adapter.clearTours();
        }
      };
}
