/*
 * Shows one or more tour events as swipeable pages, one TourEventInfoFragment per event. onCreate
 * reads the intent extras and then any saved state, sets up the toolbar, and calls verifyPurchase,
 * which chooses how the event list is filled. For one source the list comes from the
 * organization's events through a loader. For two other sources it is just the event passed in the
 * intent. setUpPager then either builds the pager from that list or hides it. The field position
 * is shared by restoreState, the loader callback and the page listener, and onSaveInstanceState
 * writes it back out.
 */
package edu.evralix.android.apps.traveler.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TourEventLoaders;
import edu.evralix.android.apps.traveler.objects.TourEvent;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.fragment.TourEventInfoFragment;
import edu.evralix.android.apps.traveler.ui.view.ZoomOutPageTransformer;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class TourEventInfoActivity extends BaseActivity
		implements TourEventInfoFragment.Callbacks {
	
    private String eventGuid;
    private String categoryGuid;
    
    private TourEvent tourEvent;
    private String organizationGuid;

    private AppConstants.ScreenId source;
    private List<TourEvent> tourEvents;
    private int position;
    private int restoredPosition = -1;
	private double latitude;
	private double longitude;
	private long distance = AppConstants.SearchRadius.NEARBY.getValue();
	private Toolbar toolbar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// Decided before super.onCreate, so the dialog size is applied ahead of the base class
		// setup.
		floatingWindow = isFloatingWindow();
		
		if (floatingWindow)
			setDialogSize(R.dimen.floating_window_width);
		
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_basic_pager_toolbar);
	    readExtras();
	    // Runs after readExtras, so a saved source replaces the one from the intent;
	    // verifyPurchase comes last because it branches on source and its pager reads position.
	    restoreState(savedInstanceState);
	    setUpToolbar();
	    verifyPurchase();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Source and page index are stored so that after recreation restoreState can send the
        // pager back to the same event.
        outState.putSerializable("edu.evralix.android.apps.traveler.extra.SOURCE", source);
        outState.putInt("edu.evralix.android.apps.traveler.extra.TOUR_EVENT_POSITION", position);
        super.onSaveInstanceState(outState);
    }

	public Toolbar getToolbar() {
		return toolbar;
	}

	private void readExtras() {
	    // Empty string when no organization is stored; this value goes straight into the loader.
	    organizationGuid = PreferenceUtils.getStringPreference(context, "pref_organization_guid", "");
        
        Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	        // When the key is absent, categoryGuid stays null and onCreateLoader picks the
	        // organization-only loader.
	        if (extras.containsKey("edu.evralix.android.apps.traveler.extra.TOUR_CATEGORY_GUID"))
	            categoryGuid = extras.getString("edu.evralix.android.apps.traveler.extra.TOUR_CATEGORY_GUID");
            
	        eventGuid = extras.getString("edu.evralix.android.apps.traveler.extra.TOUR_EVENT_GUID");
	        source = (AppConstants.ScreenId) extras.getSerializable("edu.evralix.android.apps.traveler.extra.SOURCE");
	        tourEvent = extras.getParcelable("edu.evralix.android.apps.traveler.extra.TOUR_EVENT");
	        // Missing coordinates read as 0.0, while a missing distance keeps the NEARBY default
	        // given to the field.
	        latitude = extras.getDouble("edu.evralix.android.apps.traveler.extra.LATITUDE");
			longitude = extras.getDouble("edu.evralix.android.apps.traveler.extra.LONGITUDE");
			distance = extras.getLong("edu.evralix.android.apps.traveler.extra.DISTANCE", distance);
        }
	}

	/**
	 * For TourOrganizationActivity the organization's events are loaded, and the pager is built
	 * when loading finishes. For TourEventListFragment and TourFeatureListFragment (a featured
	 * event) only the event passed in the intent is shown. Any other source, including null,
	 * leaves the pager unconfigured.
	 */
	private void verifyPurchase() {
	    if (source != null && source.equals(AppConstants.ScreenId.TourOrganizationActivity)) {
            // initLoader reuses an existing loader after recreation, so onLoadFinished can be
            // delivered again with the cached list.
            getSupportLoaderManager().initLoader(27, null, loaderCallbacks);
        } else if (source != null && (source.equals(AppConstants.ScreenId.TourEventListFragment)
                || source.equals(AppConstants.ScreenId.TourFeatureListFragment))) {
            tourEvents = new ArrayList<>();
	        tourEvents.add(tourEvent);
            setUpPager();
        }
	}

	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			source = (AppConstants.ScreenId) savedInstanceState.getSerializable("edu.evralix.android.apps.traveler.extra.SOURCE");
			position = savedInstanceState.getInt("edu.evralix.android.apps.traveler.extra.TOUR_EVENT_POSITION");
			// Kept apart from position because onLoadFinished would otherwise replace it with the
			// index found by guid.
			restoredPosition = position;
		}
	}

	private void setUpToolbar() {
    	toolbar = initToolbar();
    	toolbar.setNavigationIcon(floatingWindow ?  R.drawable.ic_action_clear :
			    R.drawable.ic_action_up);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			finish();
    		}
    	});
    	
    	// Posted, so the blank title is set after messages already queued for the toolbar rather
    	// than immediately.
    	toolbar.post(new Runnable(){
    		@Override
    	    public void run() {
    			toolbar.setTitle("");
    		}
    	});
    }
    
    private void setUpPager() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        
        if (viewPager != null) {
            // For example, source TourEventListFragment with a one-element list passes, while a
            // null source or a null or empty list hides the pager.
            boolean validTourEvents = source != null && 
                    (source.equals(AppConstants.ScreenId.TourOrganizationActivity)  ||
                    source.equals(AppConstants.ScreenId.TourEventListFragment) ||
                    source.equals(AppConstants.ScreenId.TourFeatureListFragment)) &&
                    tourEvents != null && !tourEvents.isEmpty();
            if (validTourEvents) {
                viewPager.setAdapter(new TourEventPagerAdapter(
                        getSupportFragmentManager(), tourEvents));
            }
            
            if (validTourEvents) {
                // position indexes tourEvents; for the single-event sources it is 0 unless a saved
                // value was restored.
                viewPager.setCurrentItem(position);
                viewPager.setOffscreenPageLimit(3);
                viewPager.setCurrentItem(position, true);
                viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, 
                            float positionOffset, int positionOffsetPixels) {
                        // ViewPager reports the index of the leftmost visible page here, so
                        // position follows scrolling and is what onSaveInstanceState stores.
                        TourEventInfoActivity.this.position = position;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {}
                    @Override
                    public void onPageSelected(int position) {}
                });
            } else {
                viewPager.setVisibility(View.GONE);
            }
        }
    }

    /**
     * FragmentPagerAdapter keeps created fragments in the FragmentManager and calls getItem only
     * for positions that have no fragment yet.
     */
    private class TourEventPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        private final List<TourEvent> tourEvents;

        TourEventPagerAdapter(FragmentManager fm, List<TourEvent> tourEvents) {
            super(fm);
            this.tourEvents = tourEvents;
        }

        @Override
        public int getCount() {
            return tourEvents.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Every page gets the same source and search location, plus its own index.
            return TourEventInfoFragment.newInstance(tourEvents.get(position), source, 
                    position, latitude, longitude, distance);
        }
    }
    
    private LoaderManager.LoaderCallbacks<List<TourEvent>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<TourEvent>>() {
        
        @Override
        public Loader<List<TourEvent>> onCreateLoader(int loaderId, Bundle args) {
            // A null or empty category guid selects the organization-wide loader; otherwise
            // results are narrowed to that category.
            if (TextUtils.isEmpty(categoryGuid))
            	return new TourEventLoaders.TourEventLoader(context, login.getLoginGuid(),
                        organizationGuid);
            else
            	return new TourEventLoaders.TourEventLoader(context, login.getLoginGuid(),
                        organizationGuid, categoryGuid);
        }
 
        @Override
        public void onLoadFinished(Loader<List<TourEvent>> loader, List<TourEvent> events) {
        	// If eventGuid is empty or the result is null or empty, tourEvents keeps its previous
        	// value (null on a first load) and setUpPager hides the pager. With events [A, B, C]
        	// and eventGuid matching B, position becomes 1. With no match, position keeps its
        	// earlier value.
        	if (!TextUtils.isEmpty(eventGuid) && events != null && !events.isEmpty()) {
        		tourEvents = events;
        	
	        	// Start the pager on the entry matching the requested guid
	        	for (int i = 0; i< tourEvents.size(); i++) {
		        	if (tourEvents.get(i).getEventGuid().equals(eventGuid)) {
		        		position = i;
		        		break;
		        	}
	        	}
        	}

			// The page saved before recreation wins over the intent's event, once
			if (restoredPosition >= 0) {
				position = restoredPosition;
				restoredPosition = -1;
			}
			setUpPager();
        }

        @Override
        public void onLoaderReset(Loader<List<TourEvent>> loader) {}
    };

}
