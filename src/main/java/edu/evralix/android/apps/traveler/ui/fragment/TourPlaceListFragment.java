/*
 * Lists the tour places of the current organization, or of one category when a category GUID is
 * given, in a vertical RecyclerView backed by SectionAdapter. onViewCreated reads the category
 * GUID, builds the list and picks up any saved scroll state. Only then does it start loader 28,
 * whose callbacks fill the adapter, reapply the saved scroll position once and notify the host
 * through TourPlaceListListener. The instance is retained across configuration changes, and a tap
 * logs an analytics event and passes the place to the host.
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
import edu.evralix.android.apps.traveler.content.loaders.TourPlaceLoaders;
import edu.evralix.android.apps.traveler.objects.TourPlace;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.Analytics;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.adapters.SectionAdapter;

import java.util.List;

public class TourPlaceListFragment extends BaseFragment {
    private static final String TAG9 = Logger.makeLogTag(TourPlaceListFragment.class);

    /**
     * Selects the loader, type loader when non-empty and organization list loader otherwise. It is
     * also sent to the host in the tourGuid slot of onPlaceSelected.
     */
    private String tourTypeGuid;
    private SectionAdapter adapter;
    private RecyclerView recyclerView;
    private String organizationGuid;
    /**
     * Holds the saved layout state until the first non-empty load applies it, and is cleared right
     * after.
     */
    private Parcelable recyclerState;

    private MaterialDialog progressDialog = null;

    /**
     * Used between onDetach and the next onAttach, so calls to listener never hit null.
     */
    private static TourPlaceListListener NO_OP_LISTENER =
            new TourPlaceListListener() {
                @Override
                public void onPlaceSelected(int position, TourPlace place,
                                            AppConstants.ScreenId source,
                                            String tourGuid) {
                }

                @Override
                public void onListLoaded() {

                }
            };
    private TourPlaceListListener listener = NO_OP_LISTENER;

    private SectionAdapter.OnSectionPlaceClickListener itemClickListener
            = new SectionAdapter.OnSectionPlaceClickListener() {
        @Override
        public void onPlaceSelected(int position, TourPlace place) {
            //  Analytics
            Analytics.logEvent(analytics, "select_content",
                    place.getPlaceGuid(),
                    place.getPlaceName(),
                    "TourPlace");
            listener.onPlaceSelected(position, place, null, tourTypeGuid);
            Logger.debug("***> fragemnt", position + "|" + place.getPlaceName());
        }
    };

    public static TourPlaceListFragment newInstance(String categoryGuid) {
        TourPlaceListFragment fragment = new TourPlaceListFragment();
        Bundle args = new Bundle();
        args.putString("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID", categoryGuid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance and its fields survive a configuration change, but the view, list and
        // adapter are rebuilt in onCreateView and onViewCreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_tour_place_list, container, false);
        this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Read here so it is set before onViewCreated creates the loader. An empty string is used
        // when the preference is missing.
        this.organizationGuid = PreferenceUtils.getStringPreference(context, "pref_organization_guid", "");

        return this.container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter and RecyclerView must exist before the loader starts, because onLoadFinished
        // can run during initLoader when a retained loader already has data.
        readArguments(getArguments());
        setupPlaceList();
        restoreRecyclerState(savedInstanceState);

        checkServerPurchase();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TourPlaceListListener, or attaching throws a ClassCastException.
        if (!(context instanceof TourPlaceListListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement " + TAG9);
        }
        this.listener = (TourPlaceListListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = NO_OP_LISTENER;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Needs recyclerView, so this relies on the view having been created.
        outState.putParcelable("edu.evralix.android.apps.traveler.extra.RECYCLER_VIEW_STATE", recyclerView.getLayoutManager().onSaveInstanceState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog only if one exists and is showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    public void checkServerPurchase() {
        // Start loading the tour place data
        LoaderManager loaderManager = getLoaderManager();
        // Reuses loader 28 when it already exists. After a retained recreation its last result is
        // delivered again, without reloading.
        loaderManager.initLoader(28, null, loaderCallbacks);
    }


    private void readArguments(Bundle args) {
        Intent callingIntent = BaseActivity.intentFromBundle(args);
        Bundle extras = callingIntent.getExtras();
        // With no extras the category GUID stays null, which makes onCreateLoader use the
        // organization-wide list loader.
        if (extras != null) {
            tourTypeGuid = extras.getString("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID");
        }
    }

    private void restoreRecyclerState(Bundle savedState) {
        if (savedState != null) {
            // The state is only held here. It is applied after the adapter has data, since
            // restoring scroll on an empty list has no effect.
            recyclerState = savedState.getParcelable("edu.evralix.android.apps.traveler.extra.RECYCLER_VIEW_STATE");
        }
    }

    private void setupPlaceList() {
        adapter = new SectionAdapter(context, itemClickListener);

        recyclerView = (RecyclerView) container.findViewById(R.id.category_list);
        // Declares that adapter changes do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private LoaderManager.LoaderCallbacks<List<TourPlace>> loaderCallbacks
            = new LoaderManager.LoaderCallbacks<List<TourPlace>>() {
        @Override
        public Loader<List<TourPlace>> onCreateLoader(int id, Bundle args) {
            // For example, newInstance with a category GUID loads that category only, while null
            // or "" loads every place in the organization.
            if (!TextUtils.isEmpty(tourTypeGuid)) {
                return new TourPlaceLoaders.TourPlaceTypeLoader(
                    context,
                    login.getLoginGuid(),
                    organizationGuid,
                    tourTypeGuid);
            } else {
                return new TourPlaceLoaders.TourPlaceListLoader(
                        context,
                        login.getLoginGuid(),
                        organizationGuid);
            }
        }

        @Override
        public void onLoadFinished(Loader<List<TourPlace>> loader, List<TourPlace> fonts) {
            // A null or empty result returns early. The adapter keeps its previous places, the
            // scroll state stays pending and the host is not told.
            if (fonts == null || fonts.isEmpty()) {
                return;
            }
            adapter.setPlaces(fonts);
            // The scroll state is restored only after setPlaces, and is then cleared so later
            // reloads do not jump back.
            if (recyclerState != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
                recyclerState = null;
            }
            listener.onListLoaded();
        }

        @Override
        public void onLoaderReset(Loader<List<TourPlace>> loader) {
            // Empties the adapter when the loader is reset.
            adapter.clearPlaces();
        }
    };

    /**
     * Implemented by the host activity. onListLoaded fires only after a non-empty result.
     */
    public interface TourPlaceListListener {
        void onPlaceSelected(int position, TourPlace place, AppConstants.ScreenId source, String tourGuid);

        void onListLoaded();
    }
}
