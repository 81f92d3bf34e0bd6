/*
 * Shows an intro screen whose background image, title and description depend on an integer intro
 * type passed as an argument. It also makes the layout's toolbar the activity's action bar. Of the
 * three arguments newInstance stores, only the intro type is read back. An in-app billing helper
 * is created in onViewCreated, a failed setup is reported with a toast, and onDestroy disposes the
 * helper.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.iab.IabHelper;
import edu.evralix.android.apps.traveler.util.iab.IabResult;

public class TripSyncPurchaseFragment extends BaseFragment {
	private static final String TAG = Logger.makeLogTag(TripSyncPurchaseFragment.class);

	/**
	 * type selects the intro in showIntro (0 to 3); date and source are stored under their own
	 * extra keys.
	 */
	public static TripSyncPurchaseFragment newInstance(int type, long date, AppConstants.ScreenId source) {
		TripSyncPurchaseFragment f = new TripSyncPurchaseFragment();

		Bundle args = new Bundle();
		args.putInt("edu.evralix.android.apps.traveler.extra.INTRO_TYPE", type);
		args.putLong("edu.evralix.android.apps.traveler.extra.TRIP_DATE", date);
		args.putSerializable("edu.evralix.android.apps.traveler.extra.SOURCE", source);
		f.setArguments(args);

		return f;
	}

	private TextView introTitle;
	private TextView introDesc;

	private ImageView introBackground;

	private int introType;

	public TripSyncPurchaseFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		container = (ViewGroup) inflater.inflate(
				R.layout.fragment_trip_sync_purchase, parent, false);
		container.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return container;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The arguments are read before showIntro, because its switch depends on introType.
		readArguments(getArguments());
		showIntro();
		setupToolbar();

		// Created after the views are set up; the setup callback below runs later, so onDestroy
		// may clear the field before it fires.
		iabHelper = new IabHelper(activity,
				"YOUR_BASE64_ENCODED_PUBLIC_KEY");

		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// A failed setup shows a long toast, logs, and stops there.
				if (!result.isSuccess()) {
					Toast.makeText(activity,
							R.string.toast_error_setting_up_iab,
							Toast.LENGTH_LONG).show();
					Logger.debug(TAG,
							"iabsetupfinished: !result.isSuccess()");
					return;
				}

				// Guards against a callback that arrives after onDestroy has disposed of and
				// cleared the helper.
				if (iabHelper == null) {
					Logger.debug(TAG,
							"iabsetupfinished: mHelper == null");
					return;
				}

				Logger.debug(TAG, "iabsetupfinished: queryInventoryAsync");
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Logger.info(TAG, "Destroying helper.");
		// Disposing and nulling the helper lets a late setup callback detect the teardown through
		// its null check.
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
	}

	private void readArguments(Bundle args) {
		final Intent intent = BaseActivity.intentFromBundle(args);
		final Bundle extras = intent.getExtras();

		if (extras != null) {
			// Missing extras or a missing key leave introType at 0, which selects the trip sync
			// intro.
			introType = extras.getInt("edu.evralix.android.apps.traveler.extra.INTRO_TYPE");
		}
	}

	private void showIntro() {
		introBackground = (ImageView) container
				.findViewById(R.id.intro_background);
		introTitle = (TextView) container
				.findViewById(R.id.intro_title);
		introDesc = (TextView) container
				.findViewById(R.id.intro_desc);

		// A value outside 0 to 3 matches no case, so the image and texts stay as the layout
		// defines them.
		switch (introType) {
		case 0:
			verifyPurchase();
			break;
		case 1:
			showInviteIntro();
			break;
		case 2:
			showWebIntro();
			break;
		case 3:
			showPassIntro();
			break;
		}
	}

	/**
	 * Intro type 0 shows the cloud sync background with the trip sync title and summary.
	 */
	private void verifyPurchase() {
		introBackground.setImageResource(R.drawable.bg_pass_cloud_sync);
		ViewUtils.setTextOrHide(introTitle,
				activity.getString(R.string.content_trip_sync));
		ViewUtils.setTextOrHide(introDesc,
				activity.getString(R.string.content_trip_sync_summary));
	}

	private void showInviteIntro() {
		introBackground.setImageResource(R.drawable.bg_pass_invite);
		ViewUtils.setTextOrHide(introTitle,
				activity.getString(R.string.content_trip_sync_invite));
		ViewUtils.setTextOrHide(introDesc,
				activity.getString(R.string.content_trip_sync_invite_summary));

	}

	private void showWebIntro() {
		introBackground.setImageResource(R.drawable.bg_pass_web);
		ViewUtils.setTextOrHide(introTitle,
				activity.getString(R.string.content_trip_sync_web_site));
		ViewUtils.setTextOrHide(
				introDesc,
				activity.getString(R.string.content_trip_sync_web_site_summary));
	}

	private void showPassIntro() {
		introBackground.setImageResource(R.drawable.bg_pass_buy);
		ViewUtils.setTextOrHide(introTitle, activity.getString(R.string.content_trip_sync_traveler_pass));
		ViewUtils.setTextOrHide(
				introDesc,
				activity.getString(R.string.content_trip_sync_traveler_pass_summary));

	}

	private void setupToolbar() {
		// The casts assume the host is an AppCompatActivity; the layout's toolbar becomes its
		// action bar, and the title is hidden only when that action bar is non-null.
		Toolbar toolbar = (Toolbar) container
				.findViewById(R.id.toolbar_actionbar);
		((AppCompatActivity) activity).setSupportActionBar(toolbar);
		ActionBar supportActionBar = ((AppCompatActivity) activity)
				.getSupportActionBar();

		if (supportActionBar != null) {
			supportActionBar.setDisplayShowTitleEnabled(false);
		}
	}
}
