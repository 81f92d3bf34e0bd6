package edu.evralix.android.apps.traveler.ui;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.objects.TripToPerson;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.fragment.PreviewTripListFragment;
import edu.evralix.android.apps.traveler.ui.fragment.TripListFragment;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

/**
 * The trip-list home section: the user's trips and the preview trips as two tabs (the chosen tab
 * is kept under trip_list_selected_tab_key), a button for a new trip, and a menu leading to the
 * other sections (explore, my account, fit, settings, search, help) and to sign-out.
 */
public class TripListActivity extends BaseActivity
        implements TripListFragment.Callbacks, PreviewTripListFragment.Callbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_list);
        setupToolbar();
        setupViewPager();

        View newTripButton = findViewById(R.id.fab_new_trip);
        newTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a TRIP_GUID the edit screen creates a new trip.
                startActivity(TravelerIntents.createActivityIntent(activity, TripEditActivity.class));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trip_list, menu);
        // The search box hands its query to SearchActivity, the app's searchable screen.
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem != null && searchItem.getActionView() instanceof SearchView) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            ((SearchView) searchItem.getActionView()).setSearchableInfo(
                    searchManager.getSearchableInfo(new ComponentName(this, SearchActivity.class)));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_explore:
                // Explore becomes the home section; its tour comes first, once.
                SettingsPrefs.setIntSetting(activity, R.string.default_section, AppConstants.ViewMode.TOUR_EXPLORE.getValue());
                startActivity(TravelerIntents.createActivityIntent(activity,
                        SettingsPrefs.getBooleanSetting(activity, R.string.initial_explore_preview_key, false)
                                ? TourOrganizationListActivity.class : TourWelcomeActivity.class));
                return true;
            case R.id.menu_my_account:
                startActivity(TravelerIntents.createActivityIntent(activity, MyAccountActivity.class));
                return true;
            case R.id.menu_fit:
                startActivity(TravelerIntents.createActivityIntent(activity, FitActivity.class));
                return true;
            case R.id.menu_settings:
                startActivity(TravelerIntents.createActivityIntent(activity, SettingsActivity.class));
                return true;
            case R.id.menu_help:
                Intent help = TravelerIntents.createActivityIntent(activity, WebViewActivity.class);
                help.putExtra("edu.evralix.android.apps.traveler.extra.URL", WebViewActivity.HELP_URL);
                startActivity(help);
                return true;
            case R.id.menu_sign_out:
                startActivity(TravelerIntents.createActivityIntent(activity, AccountActivity.class)
                        .putExtra("edu.evralix.android.apps.traveler.extra.ACTION", AppConstants.Action.LOGOUT));
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens one of the user's trips: the trip screens read the current trip from the preferences.
     */
    @Override
    public void onTripSelected(TripToPerson tripToPerson) {
        PreferenceUtils.setStringPreference(activity, "pref_trip_guid", tripToPerson.getTripGuid());
        PreferenceUtils.setStringPreference(activity, "pref_trip_to_person_guid", tripToPerson.getTripToPersonGuid());
        PreferenceUtils.setStringPreference(activity, "pref_title", tripToPerson.trip.getTripName());
        PreferenceUtils.setBooleanPreference(activity, "pref_is_preview", false);
        SettingsPrefs.setIntSetting(activity, R.string.default_section, AppConstants.ViewMode.TRIP_INFO.getValue());

        Intent intent = TravelerIntents.createActivityIntent(activity,
                device.getIs10InchTablet() ? TripMultiPaneActivity.class : TripActivity.class);
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", tripToPerson.getTripGuid());
        intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_TO_PERSON_GUID", tripToPerson.getTripToPersonGuid());
        startActivity(intent);
    }

    /**
     * Called by PreviewTripListFragment after each load of the preview trips; nothing to do here.
     */
    @Override
    public void onPreviewTripsLoaded() {
    }

    private void setupToolbar() {
        final Toolbar toolbar = initToolbar();
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_toolbar));
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle("");
                TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
                toolbarTitle.setText(activity.getString(R.string.app_name));
            }
        });
    }

    private void setupViewPager() {
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        pager.setAdapter(new TripListPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(pager);
        int selectedTab = SettingsPrefs.getIntSetting(activity, R.string.trip_list_selected_tab_key, 0);
        pager.setCurrentItem(selectedTab < 2 ? selectedTab : 0, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                SettingsPrefs.setIntSetting(activity, R.string.trip_list_selected_tab_key, position);
            }
        });
    }

    private class TripListPagerAdapter extends FragmentPagerAdapter {

        TripListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? new TripListFragment() : new PreviewTripListFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return activity.getString(position == 0 ? R.string.title_trips : R.string.title_preview_trips);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
