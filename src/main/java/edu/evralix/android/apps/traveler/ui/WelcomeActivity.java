/*
 * Runs a five-page intro pager with Next, Skip and Done buttons. The current page index lives in
 * introType, which is saved in and restored from instance state so a recreated screen reopens on
 * the same page. Swipes and Next both go through onPageSelected, which updates introType, the page
 * indicator and the buttons. Skip and Done log an analytics event, open the trip list and close
 * the intro; the transparent toolbar's navigation button only finishes.
 */
package edu.evralix.android.apps.traveler.ui;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.rd.PageIndicatorView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.fragment.WelcomeFragment;
import edu.evralix.android.apps.traveler.util.Analytics;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

public class WelcomeActivity extends BaseActivity {

    private ViewPager viewPager;
    private Button nextDoneButton, skipButton;
    /**
     * Page index from 0 to 4, matching the adapter's five pages.
     */
    private int introType = 0;

    // Advances the pager to the next intro page
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Moves one page forward and stops at 4: from 2 it becomes 3 and the pager goes to
            // page 3, while at 4 no case matches and the pager stays put.
            switch (introType) {
                case 0:
                    introType = 1;
                    break;
                case 1:
                    introType = 2;
                    break;
                case 2:
                    introType = 3;
                    break;
                case 3:
                    introType = 4;
                    break;
            }
            viewPager.setCurrentItem(introType, true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        if (savedInstanceState != null) {
            // Restored before the pager is built so that it can open on the saved page.
            introType = savedInstanceState.getInt("edu.evralix.android.apps.traveler.extra.INTRO_TYPE");
        }
        // Order matters: setupButtons uses skipButton without a null check, so initButtons must
        // assign the buttons first.
        checkServerPurchase();
        verifyPurchase();
        initButtons();
        setupButtons(0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        outState.putInt("edu.evralix.android.apps.traveler.extra.INTRO_TYPE", introType);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("edu.evralix.android.apps.traveler.extra.INTRO_TYPE", introType);
        super.onSaveInstanceState(outState);
    }

    private void setupButtons(int position) {
        // Each call replaces the previous skip listener, so it is set on every page change.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(analytics, "tutorial_skipped", login.getUserGuid(), "", "Account");
                openTripList();
            }
        });
        // Page 4 is the last page, where Done replaces Next and Skip is hidden.
        if (position == 4) {
            skipButton.setVisibility(View.GONE);
            nextDoneButton.setText(R.string.dialog_done);
            nextDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent(analytics, "tutorial_complete", login.getUserGuid(), "", "Account");
                    openTripList();
                }
            });
        } else {
            nextDoneButton.setText(R.string.dialog_next);
            // This puts back the advancing listener when the user swipes back from the last page,
            // replacing the Done listener.
            nextDoneButton.setOnClickListener(nextClickListener);
            skipButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the toolbar as a transparent bar with no title; elevation is cleared only from API
     * 21, where setElevation exists.
     */
    private void checkServerPurchase() {
        final Toolbar toolbar = initToolbar();
        if (SystemUtils.isSdkAtLeast21()) {
            toolbar.setElevation(0f);
        }
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
        toolbar.setNavigationIcon(floatingWindow ? R.drawable.ic_action_clear : R.drawable.ic_action_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle("");
            }
        });
    }

    private void initButtons() {
        nextDoneButton = (Button) findViewById(R.id.button_next_done);
        // Both buttons are null-checked here, but later code relies on them being set.
        if (nextDoneButton != null) {
            nextDoneButton.setText(R.string.dialog_next);
            nextDoneButton.setOnClickListener(nextClickListener);
        }
        skipButton = (Button) findViewById(R.id.button_skip);
        if (skipButton != null) {
            skipButton.setText(R.string.dialog_skip);
            skipButton.setVisibility(View.VISIBLE);
        }
    }

    private void verifyPurchase() {
        final FragmentManager fm = getSupportFragmentManager();
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            final PageIndicatorView pageIndicator = (PageIndicatorView) findViewById(R.id.pager_indicator);
            pageIndicator.setViewPager(viewPager);
            WelcomePagerAdapter welcomePagerAdapter = new WelcomePagerAdapter(fm);
            viewPager.setAdapter(welcomePagerAdapter);
            // The page-change listener is attached only after this jump, so restoring the page
            // does not run onPageSelected.
            viewPager.setCurrentItem(introType, true);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Keeps introType in step with swipes, so Next continues from the page the
                    // user swiped to and the saved state matches.
                    introType = position;
                    pageIndicator.setSelection(position);
                    setupButtons(position);
                }
            });
        }
    }

    private class WelcomePagerAdapter extends FragmentPagerAdapter {

        WelcomePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a WelcomeFragment told its own index; FragmentPagerAdapter calls this
            // only when no fragment for that position exists in the manager yet.
            return WelcomeFragment.newInstance(position, AppConstants.ScreenId.WelcomeActivity);
        }

        @Override
        public int getCount() {
            // Five pages, indices 0 to 4, which matches the cap on Next and the Done check.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    private void openTripList() {
        // Finishing after the start keeps Back on the trip list from returning to the intro.
        activity.startActivity(TravelerIntents.createActivityIntent(activity, TripListActivity.class));
        activity.finish();
    }
}
