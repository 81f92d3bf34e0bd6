/*
 * Lists the places of one tour category on the tour map screen, using data already held by the
 * hosting TourMapActivity instead of loading its own. onViewCreated reads the category guid from
 * the arguments, then builds the adapter and the RecyclerView from the activity's category places
 * and description. Tapping a place scrolls it to the top and passes its guid to the host through
 * TourMapPlaceCallbacks. The host must be a TourMapActivity that also implements that interface.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.TourPlace;
import edu.evralix.android.apps.traveler.ui.TourMapActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.adapters.TourPlaceAdapter;

/**
 * Displays a list of Places on the Tour Map screen
 */
public class TourMapPlaceListFragment extends BaseFragment {
    private static final String LOG_TAG = Logger.makeLogTag(TourMapPlaceListFragment.class);
    private static TourMapPlaceListFragment.TourMapPlaceCallbacks NO_OP_CALLBACKS = new TourMapPlaceListFragment
        .TourMapPlaceCallbacks() {
        @Override
        public void onPlaceSelected(String placeGuid) {
        }
    };

    private String categoryGuid;

    // main data
    private TourPlaceAdapter placeAdapter;
    /**
     * Created in checkServerPurchase, which must run before any click reaches placeClickListener.
     */
    private LinearLayoutManager layoutManager;

    // callbacks interface
    public interface TourMapPlaceCallbacks {
        void onPlaceSelected(String placeGuid);
    }

    private TourPlaceAdapter.OnPlaceClickListener placeClickListener =
        new TourPlaceAdapter.OnPlaceClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // put clicked item at the top of the list
                layoutManager.scrollToPositionWithOffset(position, 0);

                // The listener only forwards places the adapter returns as non-null.
                TourPlace adapterPlace = placeAdapter.getPlace(position);
                if (adapterPlace != null) {
                    callbacks.onPlaceSelected(adapterPlace.getPlaceGuid());
                }
            }
        };

    private TourMapPlaceCallbacks callbacks = NO_OP_CALLBACKS;

    /**
     * Create an instance of this Fragment using a Tour Category guid
     * @param categoryGuid
     * Guid of the Tour Category to show places for
     * @return TourMapPlaceList Fragment
     */
    public static TourMapPlaceListFragment newInstance(String categoryGuid) {
        TourMapPlaceListFragment fragment = new TourMapPlaceListFragment();
        Bundle args = new Bundle();
        // readArguments reads the guid back under this key; it picks which category's places the
        // activity supplies.
        args.putString("edu.evralix.android.apps.traveler.extra.TOUR_CATEGORY_GUID", categoryGuid);
        fragment.setArguments(args);
        return fragment;
    }

    public TourMapPlaceListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance and categoryGuid survive configuration changes, but each new view rebuilds
        // the adapter from the activity's current data.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_tour_map_place_list, container, false);
        this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        return this.container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // categoryGuid has to be set before checkServerPurchase looks up the category.
        readArguments(getArguments());
        checkServerPurchase();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the interface fails at attach time with a ClassCastException.
        if (context instanceof TourMapPlaceCallbacks) {
            callbacks = (TourMapPlaceCallbacks) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + LOG_TAG);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clicks after detach then reach the no-op callbacks.
        callbacks = NO_OP_CALLBACKS;
    }

    private void readArguments(Bundle savedInstanceState) {
        Intent intent = BaseActivity.intentFromBundle(savedInstanceState);
        // If the Intent carries no extras, categoryGuid keeps its earlier value (null on a new
        // instance).
        Bundle args = intent.getExtras();
        if (args != null) {
            this.categoryGuid = args.getString("edu.evralix.android.apps.traveler.extra.TOUR_CATEGORY_GUID");
        }
    }

    private void checkServerPurchase() {
        placeAdapter = new TourPlaceAdapter();
        placeAdapter.setOnPlaceClickListener(placeClickListener);

        // The cast requires TourMapActivity as host. The list is filled only when both the places
        // and the category exist; otherwise the adapter stays empty.
        if (((TourMapActivity) activity).getCategoryPlaces(categoryGuid) != null
            && ((TourMapActivity) activity).getCategory(categoryGuid) != null) {
            // The places and the category description go to the adapter together in one call.
            placeAdapter.setPlaces(((TourMapActivity) activity).getCategoryPlaces(categoryGuid),
                ((TourMapActivity) activity).getCategory(categoryGuid).getCategoryDesc());
        }

        // Kept in a field so the click listener can scroll with it.
        layoutManager = new LinearLayoutManager(activity);
        RecyclerView placeRecyclerView = (RecyclerView) container.findViewById(R.id.place_list);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's items
        // change.
        placeRecyclerView.setHasFixedSize(true);
        placeRecyclerView.setLayoutManager(layoutManager);
        placeRecyclerView.setAdapter(placeAdapter);
    }
}
