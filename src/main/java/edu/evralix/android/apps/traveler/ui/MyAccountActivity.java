/*
 * Shows the account screen as a three-page pager with tabs, either full screen or as a floating
 * window. onCreate shows a loading dialog, sets up the toolbar, and then has setupViewPager wire
 * the pager, tabs and page listener. The pass and notification fragments report back through the
 * two Callbacks methods. The selected tab is saved in settings whenever a tab is selected or
 * reselected and is restored on the next launch.
 */
package edu.evralix.android.apps.traveler.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.fragment.NotificationListFragment;
import edu.evralix.android.apps.traveler.ui.fragment.ProfileFragment;
import edu.evralix.android.apps.traveler.ui.fragment.TravelerPassListFragment;
import edu.evralix.android.apps.traveler.ui.view.ZoomOutPageTransformer;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;

/**
 * Account screen with three tabs: profile, traveler pass and notifications. The loading dialog
 * shown at start is closed by whichever of onNotificationsLoaded or onPassesLoaded the fragments
 * call first.
 */
public class MyAccountActivity extends BaseActivity implements NotificationListFragment.Callbacks,
        TravelerPassListFragment.Callbacks {

    private Toolbar toolbar;
    private MaterialDialog loadingDialog = null;
    /**
     * True from onCreate until the first load callback; it also stops the dialog from being
     * dismissed twice.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // floatingWindow is read again in setupToolbar to pick a close icon instead of an up
        // arrow.
        floatingWindow = isFloatingWindow();
        if (floatingWindow) {
            setDialogSize(R.dimen.floating_window_width);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);

        loadingDialog = DialogHelper.showConfirmDialog(this, -1, R.string.dialog_loading, true);
        loadingDialog.show();
        isLoading = true;
        setupToolbar();
        setupViewPager();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a still-showing dialog from outliving the activity's window, for
        // example when the user leaves before either list loads.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onNotificationsLoaded() {
        if (isLoading && loadingDialog != null && loadingDialog.isShowing()) {
            isLoading = false;
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onPassesLoaded() {
        if (isLoading && loadingDialog != null && loadingDialog.isShowing()) {
            isLoading = false;
            loadingDialog.dismiss();
        }
    }

    /**
     * Returns the button_save view from the current layout, which is null when the layout has no
     * such id.
     */
    public Button verifyPurchase() {
        return (Button) findViewById(R.id.button_save);
    }

    private void setupToolbar() {
        toolbar = getToolbar();
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_toolbar));
        toolbar.setNavigationIcon((floatingWindow)
                ? R.drawable.ic_action_clear
                : R.drawable.ic_action_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On a 10-inch tablet the screen just closes; on other devices it opens
                // TripListActivity as the up destination.
                if (device.getIs10InchTablet()) {
                    finish();
                } else {
                    Intent intent = TravelerIntents.createActivityIntent(activity, TripListActivity.class);
                    activity.startActivity(intent);
                }
            }
        });

        /* Set title */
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
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Without both views nothing is wired, so no tab fragments are created here.
        if (pager == null || tabLayout == null) {
            return;
        }

        // Defaults to 1, the traveler pass page, when no tab has been saved.
        int selectedTab = SettingsPrefs.getIntSetting(activity, R.string.my_account_selected_tab_key, 1);
        pager.setAdapter(new AccountPagerAdapter(getSupportFragmentManager()));
        pager.setPageTransformer(true, new ZoomOutPageTransformer());
        pager.setCurrentItem(selectedTab, true);
        pager.setOffscreenPageLimit(1);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The button container is shown only on page 0, the profile page.
                setButtonContainerVisible((position == 0));
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { /* Ignore */ }

            @Override
            public void onPageScrollStateChanged(int state) { /* Ignore */ }
        });

        tabLayout.setupWithViewPager(pager);
        tabLayout.setSmoothScrollingEnabled(true);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Saving on every selection lets the next launch reopen on this tab through the
                // read near the top of this method.
                SettingsPrefs.setIntSetting(activity, R.string.my_account_selected_tab_key, tab.getPosition());
                pager.setCurrentItem(tab.getPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting also saves the index again, even though the page is already showing.
                SettingsPrefs.setIntSetting(activity, R.string.my_account_selected_tab_key, tab.getPosition());
            }
        });

        // getTabAt returns null for an index outside the tab range, so an out-of-range saved value
        // leaves the pager's own selection in place.
        TabLayout.Tab tab = tabLayout.getTabAt(selectedTab);
        if (tab != null) {
            tab.select();
        }

        // Requests the Montserrat font at weight 400 through the font-provider API. Either
        // callback applies a typeface to the tab labels, and the bundled local_montserrat resource
        // is used when the request fails.
        requestFont("Montserrat", 400, new android.support.v4.provider.FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                ViewUtils.setTabTypeface(tabLayout, typeface);
            }

            @Override
            public void onTypefaceRequestFailed(int reason) {
                Typeface typeface = android.support.v4.content.res.ResourcesCompat.getFont(activity, R.font.local_montserrat);
                ViewUtils.setTabTypeface(tabLayout, typeface);
            }
        });
    }

    private void setButtonContainerVisible(boolean visible) {
        View buttonContainer = findViewById(R.id.button_container);
        // GONE also frees the container's space, so the pages can use it.
        buttonContainer.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    private class AccountPagerAdapter extends FragmentPagerAdapter {

        AccountPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles and fragments use the same order: 0 profile, 1 traveler pass, 2
            // notifications. Positions outside that range get an empty title.
            switch (position) {
                case 0:
                    return activity.getString(R.string.title_profile);
                case 1:
                    return activity.getString(R.string.title_traveler_pass);
                case 2:
                    return activity.getString(R.string.title_notifications);
            }
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new ProfileFragment();
                case 1:
                    return new TravelerPassListFragment();
                case 2:
                    return new NotificationListFragment();
            }
            // Positions outside 0 to 2 fall back to a traveler pass list, the same page as the
            // default tab.
            return new TravelerPassListFragment();
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
