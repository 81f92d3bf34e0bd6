/*
 * Shows two tabs for one track, its info and its time per activity, with a loading dialog over
 * them until either page reports its data. onCreate reads the track id from the intent, opens the
 * dialog, sets up the toolbar and hands a pager adapter to the tabs, and the adapter builds each
 * page from that id. Both fragment callbacks and onDestroy close the dialog through
 * dismissLoading, which does nothing when the dialog is already closed.
 */
package edu.evralix.android.apps.traveler.ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.fragment.PathActivityDurationFragment;
import edu.evralix.android.apps.traveler.ui.fragment.PathInfoFragment;
import edu.evralix.android.apps.traveler.util.DialogHelper;

/**
 * A path's info and its time per activity, as two tabs, for the track whose id arrives in the
 * TRACK_ID extra. The loading dialog closes when the first page reports its data.
 */
public class PathInfoActivity extends BaseActivity implements PathInfoFragment.InfoCallback,
        PathActivityDurationFragment.DurationCallback {

    private long trackId;
    private MaterialDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_path_info);
        // Without the extra the id is -1, and that value is passed as it is to both pages.
        trackId = getIntent().getLongExtra("edu.evralix.android.apps.traveler.extra.TRACK_ID", -1L);
        loadingDialog = DialogHelper.showConfirmDialog(this, -1, R.string.dialog_loading, true);
        loadingDialog.show();
        setupToolbar();

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PathPagerAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity when it closes before any
        // page has reported.
        dismissLoading();
        super.onDestroy();
    }

    @Override
    public void onTrackInfoLoaded() {
        dismissLoading();
    }

    @Override
    public void onDurationLoaded() {
        dismissLoading();
    }

    private void dismissLoading() {
        // The isShowing check lets both callbacks and onDestroy call this in any order and more
        // than once.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void setupToolbar() {
        final Toolbar toolbar = initToolbar();
        toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_toolbar));
        toolbar.setNavigationIcon(R.drawable.ic_action_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Runs once the toolbar's queued work has run, and clearing the built-in title leaves only
        // the toolbar_title text view showing the page title.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle("");
                ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(R.string.title_path_info);
            }
        });
    }

    private class PathPagerAdapter extends FragmentPagerAdapter {

        PathPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.title_path_info : R.string.title_activity_duration);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the info page and any other position is the duration page, while
            // getCount keeps positions to 0 and 1.
            return position == 0 ? PathInfoFragment.newInstance(trackId) : PathActivityDurationFragment.newInstance(trackId);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
