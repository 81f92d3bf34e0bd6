/*
 * Shows one trip's details in three swipeable tabs (info, duration and distance), each a fragment
 * built from the trip guid taken from the launching intent. A loading dialog opens in onCreate.
 * Whichever fragment first reports back through its listener callback dismisses it, once, guarded
 * by the loading flag. Meanwhile a loader fetches the Trip and puts its name in the toolbar's
 * custom title view. Until then that view shows the saved "pref_title" or the app name.
 */
package edu.evralix.android.apps.traveler.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TripLoaders;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.fragment.TripActivityDistanceFragment;
import edu.evralix.android.apps.traveler.ui.fragment.TripActivityDurationFragment;
import edu.evralix.android.apps.traveler.ui.fragment.TripInfoFragment;
import edu.evralix.android.apps.traveler.ui.view.ZoomOutPageTransformer;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.ViewUtils;

public class TripInfoActivity extends BaseActivity implements TripActivityDistanceFragment.DistanceListener,
		                                                              TripActivityDurationFragment.DurationListener,
		                                                              TripInfoFragment.InfoListener {
	
	private MaterialDialog loadingDialog = null;
	private Toolbar toolbar;
	private String tripGuid;
	private boolean loading = false;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
	  // floatingWindow is set before super.onCreate, and setupToolbar later reads it to choose the
	  // close icon instead of the up arrow.
	  floatingWindow = isFloatingWindow();
	  if (floatingWindow) {
		  setDialogSize(R.dimen.floating_window_width);
	  }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_trip_info);
    // The dialog stays up until the first of the three fragment callbacks clears the loading flag.
    loadingDialog = DialogHelper.showConfirmDialog(this, -1, R.string.dialog_loading, true);
    loadingDialog.show();
    loading = true;
    // Order matters: tripGuid must be read before setupViewPager and initTripLoader, which both
    // hand it on. With no extras it stays null.
    readTripGuidFromIntent();
    setupToolbar();
    setupViewPager();
	  initTripLoader();
  }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		activity.getMenuInflater().inflate(R.menu.charts, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The info item shows the chart disclaimer dialog and consumes the event; every other item
		// goes to the base class.
		if (item.getItemId() == R.id.menu_info) {
			DialogHelper.showDialog(this, R.string.dialog_activity_info_disclaimer_title, R.string.content_activity_chart_info, R.string.dialog_ok, -1, true).show();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onDestroy() {
		// A dialog still showing is dismissed here so it does not outlive the activity window.
		if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onInfoLoaded() {
		// The flag is cleared before dismissing, so whichever fragment reports first closes the
		// dialog and later callbacks do nothing.
		if (loading && loadingDialog != null && loadingDialog.isShowing()) {
			loading = false;
			loadingDialog.dismiss();
		}
	}
	
	@Override
	public void onTripDurationLoaded() {
		if (loading && loadingDialog != null && loadingDialog.isShowing()) {
			loading = false;
			loadingDialog.dismiss();
		}
	}
	
	@Override
	public void onTripDistanceLoaded() {
		Logger.log("***> onTripDistanceLoaded", "here");
		// Same one-time dismissal as the other callbacks, with a log line added.
		if (loading && loadingDialog.isShowing()) {
			loading = false;
			loadingDialog.dismiss();
		}
	}
  
  private void readTripGuidFromIntent() {
    Bundle arguments = getIntent().getExtras();
    if (arguments != null) {
      tripGuid = arguments.getString("edu.evralix.android.apps.traveler.extra.TRIP_GUID");
    }
  }
  
	private void initTripLoader(){
		// Id 8 keys this loader in the support LoaderManager; initLoader reconnects to an existing
		// loader with that id rather than creating another.
		getSupportLoaderManager().initLoader(8, null, loaderCallbacks);
	}
  
  private void setupToolbar() {
	  toolbar = initToolbar();
    toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_toolbar));
    toolbar.setNavigationIcon(floatingWindow ? R.drawable.ic_action_clear : R.drawable.ic_action_up);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
	  // Deferred with post. setTitle("") hides the built-in title so only the custom toolbar_title
	  // view shows text: the saved "pref_title", or the app name when that is empty or unset.
	  // Runnables posted to the toolbar run in posting order, so a trip name posted later by
	  // onLoadFinished replaces this one.
	  toolbar.post(new Runnable() {
		  @Override
		  public void run() {
			  toolbar.setTitle("");
			  ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(
			  		TextUtils.isEmpty(PreferenceUtils.getStringPreference(activity, "pref_title", "")) ?
							activity.getString(R.string.app_name) :
							PreferenceUtils.getStringPreference(activity, "pref_title", ""));
		  }
	  });
  }
  
  private void setupViewPager() {
	  ViewPager pager = (ViewPager) findViewById(R.id.pager);
    final TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
	  // If the layout lacks either view, the adapter, tabs and tab font are all left unset.
	  if (pager == null || tabs == null) return;
    pager.setAdapter(new TripInfoActivity.TripPagerAdapter(getSupportFragmentManager()));
    pager.setPageTransformer(true, new ZoomOutPageTransformer());
    // Keeps one page on each side of the current one alive: on tab 0, tabs 0 and 1 exist, and tab
    // 2 is created only after moving right.
    pager.setOffscreenPageLimit(1);
	  tabs.setupWithViewPager(pager);
	  tabs.setSmoothScrollingEnabled(true);
	  // falls back to the bundled font when the downloadable one cannot be fetched
	  requestFont("Montserrat", 400, new android.support.v4.provider.FontsContractCompat.FontRequestCallback() {
		  @Override
		  public void onTypefaceRetrieved(Typeface typeface) {
			  ViewUtils.setTabTypeface(tabs, typeface);
		  }
		  
		  @Override
		  public void onTypefaceRequestFailed(int errorCode) {
			  Typeface typeface = ResourcesCompat.getFont(activity, R.font.local_montserrat);
			  ViewUtils.setTabTypeface(tabs, typeface);
		  }
	  });
  }
  
	private LoaderManager.LoaderCallbacks<Trip> loaderCallbacks = new LoaderManager.LoaderCallbacks<Trip>() {
		@Override
		public Loader<Trip> onCreateLoader(int id, Bundle args) {
			// Runs when the loader is first created and uses the tripGuid read in onCreate.
			return new TripLoaders.TripLoader(activity, contentStore, tripGuid, false);
		}
		
		@Override
		public void onLoadFinished(Loader<Trip> loader, final Trip trip) {
			// A null trip keeps the title set in setupToolbar.
			if (trip != null) {
				toolbar.post(new Runnable() {
					@Override
					public void run() {
						toolbar.setTitle("");
						((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(trip.getTripName());
					}
				});
			}
		}
		@Override
		public void onLoaderReset(Loader<Trip> loader) {}
	};
	
	/**
	 * Fixed three-page adapter: position 0 is trip info, 1 is duration and 2 is distance, each
	 * built from tripGuid. FragmentPagerAdapter calls getItem only when no fragment exists yet for
	 * a position.
	 */
	private class TripPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
		TripPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public CharSequence getPageTitle(int position) {
			switch(position) {
				case 0:
					return activity.getString(R.string.title_trip_info);
				case 1:
					return activity.getString(R.string.title_activity_duration);
				case 2:
					return activity.getString(R.string.title_activity_distance);
				default:
					return "";
			}
		}
		@Override
		public Fragment getItem(int position) {
			switch(position) {
				case 0:
					return TripInfoFragment.newInstance(tripGuid);
				case 1:
					return TripActivityDurationFragment.newInstance(tripGuid);
				case 2:
					return TripActivityDistanceFragment.newInstance(tripGuid);
				default:
					return TripInfoFragment.newInstance(tripGuid);
			}
		}
		@Override
		public int getCount() {
			return 3;
		}
	}
}
