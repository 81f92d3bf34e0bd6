/*
 * Runs a three-page introduction in a ViewPager before opening the organization list. pageIndex
 * tracks the shown page and is saved across recreation under the INTRO_TYPE key. onCreate styles a
 * transparent toolbar (checkServerPurchase), wires the pager and its indicator (verifyPurchase),
 * finds the buttons, and then sets their state. Swipes and the Next button both end in
 * onPageSelected, which syncs pageIndex, the indicator and the buttons. Skip, or Done on the last
 * page, marks the preview as seen, logs an analytics event, opens the organization list and
 * finishes this screen.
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
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.Analytics;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.SystemUtils;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

public class TourWelcomeActivity extends BaseActivity
{

    private ViewPager  viewPager;
    private Button     nextButton, skipButton;
    /**
     * Ranges over 0 to 2, matching the three pages returned by getCount.
     */
    private int        pageIndex   = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        if (savedInstanceState != null)
        {
            pageIndex = savedInstanceState.getInt("edu.evralix.android.apps.traveler.extra.INTRO_TYPE");
        }

        // Order matters here. verifyPurchase positions the pager at pageIndex, and setupButtons
        // must find the buttons before updateButtons dereferences them.
        checkServerPurchase();
        verifyPurchase();
        setupButtons();
        // Attaches the Skip listener, which setupButtons leaves unset, and applies the button
        // state for page 0.
        updateButtons(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Storing the page lets onCreate reopen the pager where the user left it after a rotation.
        outState.putInt("edu.evralix.android.apps.traveler.extra.INTRO_TYPE", pageIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        // The persistable overload stores the same key so both save paths carry the page.
        outState.putInt("edu.evralix.android.apps.traveler.extra.INTRO_TYPE", pageIndex);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    private View.OnClickListener nextClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Pages 0 and 1 step forward by one; on page 2 the index is left unchanged, and there
            // updateButtons has replaced this listener with the Done listener.
            switch (pageIndex)
            {
                case 0:
                    pageIndex = 1;
                    break;
                case 1:
                    pageIndex = 2;
                    break;
            }
            // Smooth scroll; the resulting onPageSelected call is what refreshes the buttons and
            // the indicator.
            viewPager.setCurrentItem(pageIndex, true);
        }
    };

    private class WelcomePagerAdapter extends FragmentPagerAdapter
    {
        WelcomePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Each position gets a new WelcomeFragment with its index and screen id;
            // FragmentPagerAdapter calls this only when it has no fragment stored for that
            // position.
            return WelcomeFragment.newInstance(position, AppConstants.ScreenId.TourWelcomeActivity);
        }

        @Override
        public int getCount()
        {
            // Three pages, so index 2 is the last one, the page updateButtons turns into the Done
            // state.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return "";
        }
    }

    /**
     * Sets Skip and Next for the given page; it runs on every page change, so each branch must
     * fully set the button state it needs.
     */
    private void updateButtons(int index)
    {
        skipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SettingsPrefs.setBooleanSetting(activity, R.string.initial_explore_preview_key, true);
                Analytics.logEvent(analytics, "tutorial_explore_skipped", login.getUserGuid(), "", "Tour");
                openOrganizationList();
            }
        });

        // Last page: Skip is hidden and Next becomes Done, which does what Skip does but logs a
        // completion event.
        if (index == 2)
        {
            skipButton.setVisibility(View.GONE);

            nextButton.setText(R.string.dialog_done);
            nextButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SettingsPrefs.setBooleanSetting(activity, R.string.initial_explore_preview_key, true);
                    Analytics.logEvent(analytics, "tutorial_explore_complete", login.getUserGuid(), "", "Tour");
                    openOrganizationList();
                }
            });
        }
        else
        {
            // Restores the Next label and listener and shows Skip, which undoes the Done state
            // when the user swipes back from page 2.
            nextButton.setText(R.string.dialog_next);
            nextButton.setOnClickListener(nextClickListener);
            skipButton.setVisibility(View.VISIBLE);
        }
    }

    private void checkServerPurchase()
    {
        final Toolbar toolbar = initToolbar();
        // Elevation exists only from API 21, so older devices keep the default.
        if (SystemUtils.isSdkAtLeast21())
        {
            toolbar.setElevation(0);
        }
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
        toolbar.setNavigationIcon(floatingWindow ? R.drawable.ic_action_clear : R.drawable.ic_action_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                TourWelcomeActivity.this.finish();
            }
        });

        // Posted so the blank title is applied after the toolbar setup has run.
        toolbar.post(new Runnable()
        {
            @Override
            public void run()
            {
                toolbar.setTitle("");
            }
        });
    }

    private void setupButtons()
    {
        // Both buttons are optional in the layout and are set up only when found.
        nextButton = (Button) findViewById(R.id.button_next_done);
        if (nextButton != null)
        {
            nextButton.setText(R.string.dialog_next);
            nextButton.setOnClickListener(nextClickListener);
        }

        skipButton = (Button) findViewById(R.id.button_skip);
        if (skipButton != null)
        {
            skipButton.setText(R.string.dialog_skip);
            skipButton.setVisibility(View.VISIBLE);
        }
    }

    private void verifyPurchase()
    {
        final FragmentManager manager = getSupportFragmentManager();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null)
        {
            WelcomePagerAdapter pagerAdapter = new WelcomePagerAdapter(manager);

            // The indicator is bound to the pager before the adapter is attached, and it is moved
            // explicitly in onPageSelected.
            final PageIndicatorView indicator = (PageIndicatorView) findViewById(R.id.pager_indicator);
            indicator.setViewPager(viewPager);

            viewPager.setAdapter(pagerAdapter);
            // Jumps to pageIndex, which is 0 on a first launch or the saved page after recreation.
            viewPager.setCurrentItem(pageIndex, true);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageSelected(int position)
                {
                    // Keeps pageIndex in step with swipes, so Next and the saved state always use
                    // the page on screen.
                    pageIndex = position;
                    indicator.setSelection(position);
                    updateButtons(position);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                }

                @Override
                public void onPageScrollStateChanged(int state)
                {
                }
            });
        }
    }

    /**
     * Finishing after starting the list means Back does not return to the introduction.
     */
    private void openOrganizationList()
    {
        activity.startActivity(TravelerIntents.createActivityIntent(activity, TourOrganizationListActivity.class));
        activity.finish();
    }

}
