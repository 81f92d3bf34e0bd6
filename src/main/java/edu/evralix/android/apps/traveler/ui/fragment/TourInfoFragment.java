/*
 * Shows a tour's description. newInstance stores the tour under KEY_TOUR. onViewCreated reads it
 * back through BaseActivity.intentFromBundle and writes its description into the about view; with
 * no tour, the view stays as inflated.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.Tour;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.ViewUtils;

/**
 * Displays the details of a tour.
 */
public class TourInfoFragment extends BaseFragment {
    /**
     * Null until readArguments finds it, which leaves the about view untouched.
     */
    private Tour tour;

    // Keys used for reading args
    private static final String KEY_TOUR = "edu.evralix.android.apps.traveler.extra.TOUR";

    public static TourInfoFragment newInstance(Tour tour) {
        TourInfoFragment fragment = new TourInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_TOUR, tour);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_tour_info, container, false);
        this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return this.container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readArguments(getArguments());
        checkServerPurchase();
    }

    private void checkServerPurchase(){
        // Only the description is shown; a missing tour is skipped rather than failing.
        if (tour != null) {
            ViewUtils.setTextById(container, R.id.about, tour.getTourDesc());
        }
    }

    private void readArguments(Bundle args) {
        Intent intent = BaseActivity.intentFromBundle(args);
        Bundle extras = intent.getExtras();

        // Missing extras leave tour null.
        if (extras != null) {
            tour = extras.getParcelable(KEY_TOUR);
        }
    }
}
