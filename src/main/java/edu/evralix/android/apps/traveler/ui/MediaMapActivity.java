/*
 * Shows media on a map by supplying a MapMediaFragment to BaseMediaActivity's createFragment hook.
 * After the base onCreate runs, it reads an optional title extra and styles the toolbar with it.
 * Permission results are passed on to the attached fragments.
 */
package edu.evralix.android.apps.traveler.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.TextView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.ui.base.BaseMediaActivity;
import edu.evralix.android.apps.traveler.ui.fragment.MapMediaFragment;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;

import java.util.List;

public class MediaMapActivity extends BaseMediaActivity {
	private String mediaTitle;

	@Override
	protected Fragment createFragment() {
		return checkServerPurchase();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readIntentExtras();
		setupToolbar();
	}

	/**
	 * Returns a new MapMediaFragment on each call; createFragment delegates here.
	 */
	protected MapMediaFragment checkServerPurchase() {
		return new MapMediaFragment();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Each fragment the support manager lists gets the result too; a null list forwards
		// nothing.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	private void readIntentExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mediaTitle = extras.getString("edu.evralix.android.apps.traveler.extra.MEDIA_TITLE");
		}
	}

	private void setupToolbar() {
		final Toolbar toolbar = getToolbar();
		// The base class may have no toolbar, in which case no styling is done.
		if (toolbar != null) {
			int id = (floatingWindow) ? R.drawable.ic_action_clear : R.drawable.ic_action_up;
			toolbar.setNavigationIcon(id);
			toolbar.setTitleTextColor(ContextCompat.getColor(activity, R.color.text_light));

			toolbar.post(new Runnable() {
				@Override
				public void run() {
					toolbar.setTitle("");
					TextView titleTextView = (TextView) toolbar.findViewById(R.id.toolbar_title);
					titleTextView.setTextColor(ContextCompat.getColor(activity, R.color.text_light));

					// A non-empty title extra wins; otherwise pref_title is shown, even when it is
					// empty, with no app-name fallback.
					String title = TextUtils.isEmpty(mediaTitle) ?
							PreferenceUtils.getStringPreference(activity, "pref_title", "") : mediaTitle;
					titleTextView.setText(title);
				}
			});
		}
	}
}
