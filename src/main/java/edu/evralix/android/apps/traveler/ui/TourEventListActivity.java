/*
 * Lists an organization's tour events in tabs, one tab per tour type. onCreate shows a loading
 * dialog and reads the organization, palette colour and title from preferences, and a type guid
 * and header photo URL from the intent. It then styles the toolbar and header and starts two
 * loaders. The tour-type result builds a pager with one TourEventListFragment per type and binds
 * the tabs to it. The event result only closes the dialog. The fragments call back onEventsLoaded,
 * and onEventClicked opens TourEventInfoActivity for the chosen event. tourTypes, selectedTab and
 * typeGuid are shared by the adapter and the tab listener.
 */
package edu.evralix.android.apps.traveler.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TourEventLoaders;
import edu.evralix.android.apps.traveler.content.loaders.TourTypeLoaders;
import edu.evralix.android.apps.traveler.objects.TourEvent;
import edu.evralix.android.apps.traveler.objects.TourType;
import edu.evralix.android.apps.traveler.ui.base.BaseSearchActivity;
import edu.evralix.android.apps.traveler.ui.fragment.TourEventListFragment;
import edu.evralix.android.apps.traveler.ui.view.ZoomOutPageTransformer;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import java.util.List;

public class TourEventListActivity extends BaseSearchActivity implements TourEventListFragment.Callbacks {
	
	private String typeGuid;
	private int toolbarColor;
	
	private String title;
	private TabLayout tabLayout;
	private String organizationGuid;

	private List<TourType> tourTypes;
	private String tourTypeGuid;

	private MaterialDialog loadingDialog = null;
	private int selectedTab = 0;
	private boolean loading = false;
	
	/**
	 * The loading dialog is shown before the loaders start. It is closed by whichever comes first:
	 * onEventsLoaded, the event load finishing, or an empty tour-type result. readIntentExtras
	 * must run before setupToolbar and setUpRecyclerView, because they use title and toolbarColor.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		floatingWindow = isFloatingWindow();
		
		if ( floatingWindow )
			setDialogSize( R.dimen.floating_window_width );
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tour_event_list);
		
		// Shown before the loaders start, so it is already visible while they run.
		loadingDialog = DialogHelper.showConfirmDialog(this, -1, R.string.dialog_loading, true);
		loadingDialog.show();
		loading = true;
		readIntentExtras();
		setupToolbar();
		setUpRecyclerView();
		startLoaders();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Closes the dialog if no callback did, so it does not outlive the activity's window.
		if (loadingDialog != null) {
			if (loadingDialog.isShowing())
				loadingDialog.dismiss();
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated through the activity field from the base class; initSearchView then sets up the
        // search entry in this menu.
        activity.getMenuInflater().inflate(R.menu.tour_event, menu);
        initSearchView(menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
    	int menuItemId = menuItem.getItemId();
    	
		if (menuItemId == R.id.menu_map) {
            // Opens the map screen without passing any extras.
            Intent tourEventsIntent = TravelerIntents.createActivityIntent(
					TourEventListActivity.this.context,
                    TourPlaceMapActivity.class);
            context.startActivity(tourEventsIntent);
            return true;
    	}
    	
    	return super.onOptionsItemSelected(menuItem);
    }
    
    @Override
	public void onEventsLoaded() {
		// The loading flag makes only the first call close the dialog. The loader callbacks clear
		// it too, so later calls from fragments do nothing.
		if (loading && loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				loading = false;
				loadingDialog.dismiss();
			}	
		}
	}

	@Override
	public void onEventClicked(int position, TourEvent event, final AppConstants.ScreenId source, String tourTypeGuid) {
		Intent tourEventInfoIntent = TravelerIntents.createActivityIntent(
				TourEventListActivity.this.context, TourEventInfoActivity.class);
		
		// The category guid is added only when the event has a category; without it
		// TourEventInfoActivity uses its organization-only loader.
		if (event.category != null)
			tourEventInfoIntent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_CATEGORY_GUID",
					event.getCategoryGuid());
		
		tourEventInfoIntent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_EVENT", (Parcelable) event);
		tourEventInfoIntent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_EVENT_GUID", event.getEventGuid());
		tourEventInfoIntent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_TITLE", event.getEventTitle());
		tourEventInfoIntent.putExtra("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID", tourTypeGuid);
		
		// A null source becomes TourOrganizationActivity. TourEventInfoActivity then loads all of
		// the organization's events and starts on the one matching TOUR_EVENT_GUID, whereas the
		// list sources show only the parcelled event.
		tourEventInfoIntent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", source == null ? 
				AppConstants.ScreenId.TourOrganizationActivity : source);

		context.startActivity(tourEventInfoIntent);
	}

	@Override
	protected void setupToolbar() {		
		super.setupToolbar();
		// The transparent toolbar lets the collapsing header show through; when collapsed, the
		// scrim colours set in setUpRecyclerView fill the bar.
		toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));

		toolbar.setNavigationIcon(floatingWindow ?  R.drawable.ic_action_close :
				R.drawable.ic_action_up);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        toolbar.post(new Runnable(){
    		@Override
    	    public void run() {
				// The built-in title is cleared and the text goes into the layout's own
				// toolbar_title view instead.
				toolbar.setTitle("");
   				((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title);
    		}
    	});
	}

	private void readIntentExtras() {
		organizationGuid = PreferenceUtils.getStringPreference(context, "pref_organization_guid", "");
		// The palette is stored as a long and cast to an int colour; 0 means unset, and
		// setUpRecyclerView then gives the tabs the default toolbar colour.
		toolbarColor = (int) PreferenceUtils.getLongPreference(context, "pref_organization_palette", 0L);
		title = PreferenceUtils.getStringPreference(context, "pref_title",
				context.getString(R.string.title_explore));

		// Without a selected organization fall back to the trip list
		if (TextUtils.isEmpty(organizationGuid)) {
			// The rest of the setup still runs; the screen finishes, so its loaders never start.
			SettingsPrefs.setIntSetting(context, R.string.default_section,
					AppConstants.ViewMode.TRIP_LIST.getValue());
			Intent mainIntent = TravelerIntents.createActivityIntent(context, TripListActivity.class);
			context.startActivity(mainIntent);
			finish();
		}

		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
		    // May be null; it is passed as is to the tour-type loader.
		    tourTypeGuid = extras.getString("edu.evralix.android.apps.traveler.extra.TOUR_TYPE_GUID");	        
	        
	        String url = extras.getString("edu.evralix.android.apps.traveler.extra.URL");
			
	        // The header photo is loaded only when a URL was passed; otherwise the photo view is
	        // left as the layout set it.
	        if (!TextUtils.isEmpty(url)) {
		        Glide.with(this)
						.load(url)
				        .placeholder(R.drawable.ic_placeholder_organization)
				        .crossFade()
						.dontAnimate()
						.centerCrop()
						.into((ImageView) findViewById(R.id.photo));
	        }
		}
	}
	
	private void startLoaders() {
		// Both loaders start together, so their results can arrive in any order; initLoader reuses
		// existing loaders after recreation and delivers their cached results again.
		getSupportLoaderManager().initLoader(33,
				null, tourTypeLoaderCallbacks);
		getSupportLoaderManager().initLoader(28,
				null, eventLoaderCallbacks);
	}

	private void setUpRecyclerView() {
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.nearby_list);
		recyclerView.setHasFixedSize(true);
		// Nearby entries scroll sideways in a single row.
		recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

		CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		// The raw toolbarColor is used here even when it is 0; only the tab background falls back
		// to a resource colour.
		collapsingToolbarLayout.setContentScrimColor(toolbarColor);
		collapsingToolbarLayout.setStatusBarScrimColor(toolbarColor);
		
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		
		if (tabLayout != null)
			tabLayout.setBackgroundColor(toolbarColor != 0 ? toolbarColor :
					ContextCompat.getColor(context, R.color.background_toolbar));
	}
	
	private LoaderManager.LoaderCallbacks<List<TourEvent>> eventLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<TourEvent>>() {
		@Override
		public Loader<List<TourEvent>> onCreateLoader(int loaderId, Bundle args) {
			return new TourEventLoaders.TourEventLoader(context, login.getLoginGuid(),
					organizationGuid);
		}

		@Override
		public void onLoadFinished(Loader<List<TourEvent>> loader, List<TourEvent> events) {
			// Closes the dialog whatever the result, including a null or empty list; the events
			// shown come from the tab fragments, not from this list.
			if (loadingDialog != null) {
				if (loadingDialog.isShowing()) {
					loading = false;
					loadingDialog.dismiss();
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<List<TourEvent>> loader) {}
	};
	
	private LoaderManager.LoaderCallbacks<List<TourType>> tourTypeLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<TourType>>() {
		@Override
		public Loader<List<TourType>> onCreateLoader(int loaderId, Bundle args) {
			return new TourTypeLoaders.TourTypeLoader(context, login.getLoginGuid(),
	        		organizationGuid, tourTypeGuid);
		}

		@Override
		public void onLoadFinished(Loader<List<TourType>> loader, List<TourType> tourTypes) {
			// Only a non-empty type list builds the pager; otherwise no tabs appear and the dialog
			// is closed here.
			if (tourTypes != null && !tourTypes.isEmpty()) {
				TourEventListActivity.this.tourTypes = tourTypes;
				setUpViewPager();
			} else {			
				if (loadingDialog != null) {
					if (loadingDialog.isShowing()) {
						loading = false;
						loadingDialog.dismiss();
					}	
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<List<TourType>> loader) {}
	};
	
	private void setUpViewPager() {
		final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		// Every rebuild starts on the first tab, and typeGuid is kept equal to the selected type's
		// guid.
		selectedTab = 0;
		
		typeGuid = tourTypes.get(selectedTab).getTypeGuid();

		// The adapter reads the tourTypes field, so that field has to be set before this call.
		viewPager.setAdapter(new TourTypePagerAdapter(getSupportFragmentManager()));
		viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		viewPager.setCurrentItem(0, true);
		viewPager.setOffscreenPageLimit(2);
		
		tabLayout.setSmoothScrollingEnabled(true);
		// setupWithViewPager makes one tab per adapter page, titled by getPageTitle.
		tabLayout.setupWithViewPager(viewPager);
		
		if (selectedTab > tabLayout.getTabCount())
			selectedTab = 0;
		
		// Keeps selectedTab and typeGuid in step with the chosen tab, and rebuilds the options
		// menu through invalidateOptionsMenu.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				selectedTab = tab.getPosition();
				typeGuid = tourTypes.get(selectedTab).getTypeGuid();
				viewPager.setCurrentItem(tab.getPosition(), true);
				
				invalidateOptionsMenu();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				selectedTab = tab.getPosition();
				typeGuid = tourTypes.get(selectedTab).getTypeGuid();
				
				invalidateOptionsMenu();
			}
		});
		
		// The tab is usually already selected after setupWithViewPager, so select() reaches the
		// listener as onTabReselected and refreshes typeGuid and the menu.
		TabLayout.Tab tab = tabLayout.getTabAt(selectedTab);
		
		if (tab != null)
			tab.select();
		
		// Use the bundled font when the downloadable one can't be fetched
		requestFont("Montserrat", 400, new android.support.v4.provider.FontsContractCompat.FontRequestCallback() {
			
			@Override
			public void onTypefaceRetrieved(Typeface typeface) {
				ViewUtils.setTabTypeface(tabLayout, typeface);
			}

			@Override
			public void onTypefaceRequestFailed(int reason) {
				Typeface defaultTypeface = android.support.v4.content.res.ResourcesCompat.getFont(context, R.font.local_montserrat);
				ViewUtils.setTabTypeface(tabLayout, defaultTypeface);
			}
		});
	}
	
	/**
	 * A state adapter destroys fragments that leave the offscreen range (two pages on each side
	 * here) and keeps only their saved state.
	 */
	private class TourTypePagerAdapter extends FragmentStatePagerAdapter {

	    TourTypePagerAdapter(FragmentManager fm) {
	        super(fm);
	    }
	
	    @Override
	    public CharSequence getPageTitle(int position) {
	    	// Returns an empty title while the type list is unset or empty.
	    	return tourTypes != null && !tourTypes.isEmpty() ? tourTypes.get(position).getTypeName() : "";
	    }
	
	    @Override
	    public Fragment getItem(int position) {
			// Each page gets only its type guid and loads that type's events itself.
			return TourEventListFragment.newInstance(tourTypes.get(position).getTypeGuid());
	    }

		@Override
	    public int getCount() {
	        // The count is read from the shared tourTypes field, which setUpViewPager requires to
	        // be set before the adapter is attached.
	        return tourTypes.size();
	    }
	    
	}

}
