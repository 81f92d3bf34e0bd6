package edu.evralix.android.apps.traveler.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.provider.FontsContractCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.fragment.FitMapFragment;
import edu.evralix.android.apps.traveler.ui.fragment.FitStatsFragment;
import edu.evralix.android.apps.traveler.ui.fragment.TripInfoFragment;
import edu.evralix.android.apps.traveler.ui.view.ZoomOutPageTransformer;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;

/**
 * Activity showing the fit map, stats and trip info in tabs.
 *
 */
public class FitActivity extends BaseActivity implements FitStatsFragment.StatsListener, TripInfoFragment.InfoListener {

    //region Fields

    private Toolbar toolbar;
    /**
     * The dialog and the flag together make sure only the first of onStatsLoaded or
     * onInfoLoaded dismisses the loading dialog.
     */
    private MaterialDialog loadingDialog = null;
    private boolean loadingShown = false;
    //endregion

    //region Activity methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // floatingWindow must be set here, before setupToolbar runs, because the navigation icon
        // is chosen from it.
        floatingWindow = isFloatingWindow();
        if (floatingWindow) {
            setDialogSize(R.dimen.floating_window_width);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fit);

        // The loading dialog stays up until one of the two listener callbacks dismisses it.
        loadingDialog = DialogHelper.showConfirmDialog(this, -1, R.string.dialog_loading, true);
        loadingDialog.show();
        loadingShown = true;

        // This call sets up the toolbar, and the next one builds the pager and tabs.
        setupToolbar();
        verifyPurchase();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here avoids leaking the dialog window when the activity closes while still
        // loading.
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        activity.getMenuInflater().inflate(R.menu.charts, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Show the chart info dialog for the info item
        if (item.getItemId() == R.id.menu_info) {
            DialogHelper.showDialog(this, R.string.dialog_activity_info_disclaimer_title, R.string.content_activity_chart_info, R.string.dialog_ok, -1, true, null, null).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region StatsListener Events

    /**
     * A <code>StatsListener</code> callback; dismisses the loading dialog if it is still shown.
     */
    @Override
    public void onStatsLoaded() {
        // The first callback clears loadingShown, so a later call to either callback does nothing.
        if (loadingShown && loadingDialog != null && loadingDialog.isShowing()) {
            loadingShown = false;
            loadingDialog.dismiss();
        }
    }
    //endregion

    /**
     * A <code>InfoListener</code> callback; dismisses the loading dialog if it is still shown.
     */
    @Override
    public void onInfoLoaded() {
        // Shares the flag with onStatsLoaded; whichever arrives first dismisses.
        if (loadingShown && loadingDialog != null && loadingDialog.isShowing()) {
            loadingShown = false;
            loadingDialog.dismiss();
        }
    }

    //region Private Methods

    /**
     * Sets up the toolbar with its navigation action and title.
     */
    private void setupToolbar() {
        // Set the support action bar
        toolbar = initToolbar();
        toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.background_toolbar));
        // Floating windows show a clear icon and full screens show an up arrow.
        toolbar.setNavigationIcon(floatingWindow ? R.drawable.ic_action_clear : R.drawable.ic_action_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // On 10-inch tablets just close, otherwise go to the trip list
                if (device.getIs10InchTablet()) {
                    // On phones the trip list is started, but this activity is not finished.
                    finish();
                } else {
                    final Intent intent = TravelerIntents.createActivityIntent(context, TripListActivity.class);
                    context.startActivity(intent);
                }
            }
        });

        // Set the title once the toolbar has been laid out
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                // The built-in title is cleared so only the custom toolbar_title view shows the
                // app name.
                toolbar.setTitle("");
                final TextView titleView = toolbar.findViewById(R.id.toolbar_title);
                titleView.setText(context.getString(R.string.app_name));
            }
        });
    }

    /**
     * Sets up the pager and tabs. The selected tab position is read from and saved to the
     * settings, and the tab font is requested.
     */
    private void verifyPurchase() {
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        final TabLayout layout = (TabLayout) findViewById(R.id.tabs);
        // If either view is missing, nothing is set up, including the tab font.
        if (pager != null && layout != null) {

            // Read current tab position if there
            final int savedPosition = SettingsPrefs.getIntSetting(context, R.string.fit_selected_tab_key, 0);
            // The adapter must be set before setCurrentItem, otherwise there are no pages for the
            // saved position to select.
            pager.setAdapter(new FitPagerAdapter(getSupportFragmentManager()));
            pager.setPageTransformer(true, new ZoomOutPageTransformer());
            pager.setCurrentItem(savedPosition, true);
            // A limit of 1 keeps the current page and one neighbour on each side. At position 1
            // all three pages stay alive, while from page 0 the trips page can be destroyed and
            // rebuilt.
            pager.setOffscreenPageLimit(1);

            // Tabs are built from the pager's adapter, so this has to follow setAdapter.
            layout.setupWithViewPager(pager);
            layout.setSmoothScrollingEnabled(true);
            layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Save the selected tab position
                    SettingsPrefs.setIntSetting(context, R.string.fit_selected_tab_key, tab.getPosition());
                    pager.setCurrentItem(tab.getPosition(), true);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                // Reselecting saves the position too, so the setting is written even when the tab
                // does not change.
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Save the selected tab position
                    SettingsPrefs.setIntSetting(context, R.string.fit_selected_tab_key, tab.getPosition());
                }
            });

            // Select the tab that matches the restored page.
            final TabLayout.Tab selectedTab = layout.getTabAt(savedPosition);
            // getTabAt returns null for a stored position outside 0–2, leaving the default tab
            // selected.
            if (selectedTab != null) {
                // Selecting fires the listener above, which writes the same position back to the
                // settings.
                selectedTab.select();
            }

            requestFont("Montserrat", 400, new FontsContractCompat.FontRequestCallback() {
                @Override
                public void onTypefaceRetrieved(Typeface typeface) {
                    ViewUtils.setTabTypeface(layout, typeface);
                }

                @Override
                public void onTypefaceRequestFailed(int reason) {
                    // Fall back to the bundled font
                    final Typeface typeface = ResourcesCompat.getFont(context, R.font.local_montserrat);
                    ViewUtils.setTabTypeface(layout, typeface);
                }
            });
        }
    }
    //endregion

    /**
     * Pager adapter for the map, stats and trip info fragments.
     */
    private class FitPagerAdapter extends FragmentPagerAdapter {

        FitPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns each page's tab title; any position other than 0–2 gives an empty string.
         */
        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {

                case 0:
                    return context.getString(R.string.title_map);

                case 1:
                    return context.getString(R.string.title_stats);

                case 2:
                    return context.getString(R.string.title_trips);

                default:
                    return "";
            }
        }

        /**
         * Page order must stay in step with the titles in c: 0 is map, 1 is stats, 2 is trips. Any
         * other position returns a map fragment.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {

                case 0:
                    return new FitMapFragment();

                case 1:
                    return new FitStatsFragment();

                case 2:
                    return new TripInfoFragment();

                default:
                    return new FitMapFragment();
            }
        }

        @Override
        public int getCount() {
            // The count must match the cases in a and c. Raising it alone would add pages with
            // blank titles that repeat the map fragment.
            return 3;
        }
    }
}
