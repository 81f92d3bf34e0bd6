package edu.evralix.android.apps.traveler.ui.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.util.AppConstants;

/**
 * Single-pane activity hosting the fragment made by createFragment. The fragment gets the
 * intent's extras as arguments, overlaid with any arguments createFragment set itself.
 */
@SuppressLint("Registered")
public abstract class BaseMediaActivity extends BaseActivity {

    /** Extra SOURCE: the screen that opened this one; null when absent. */
    protected AppConstants.ScreenId source;
    /** Extra ACTION; null when absent. */
    protected AppConstants.Action action;
    /** Extra MEDIA_TYPE_ID; -1 when absent. */
    protected long mediaTypeId = -1L;

    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singlepane_empty);
        initToolbar();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            source = (AppConstants.ScreenId) extras.getSerializable("edu.evralix.android.apps.traveler.extra.SOURCE");
            action = (AppConstants.Action) extras.getSerializable("edu.evralix.android.apps.traveler.extra.ACTION");
            mediaTypeId = extras.getLong("edu.evralix.android.apps.traveler.extra.MEDIA_TYPE_ID", -1L);
        }

        // After recreation the fragment comes back from the saved state.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment();
            Bundle args = bundleFromIntent(getIntent());
            if (fragment.getArguments() != null) {
                args.putAll(fragment.getArguments());
            }
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.root_container, fragment).commit();
        }
    }
}
