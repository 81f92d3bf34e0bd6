/*
 * Shows one page of an intro tutorial: a background image, a title and sometimes a description,
 * chosen from the intro type and source screen passed in as arguments. newInstance stores both
 * values in the arguments bundle, and onViewCreated reads them back and then picks the page, so
 * the layout inflated in onCreateView must exist before any page method runs. The page methods
 * write into the views bound in checkServerPurchase, and two of them also log a tutorial-start
 * analytics event.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.Analytics;
import edu.evralix.android.apps.traveler.util.AppConstants.ScreenId;
import edu.evralix.android.apps.traveler.util.ViewUtils;

public class WelcomeFragment extends BaseFragment
{
	private ImageView introBackground;
	private TextView description;
	/**
	 * Index of the page to show, read against the source: 2 is the path page for WelcomeActivity
	 * but the events page for TourWelcomeActivity.
	 */
	private int introType;
	/**
	 * Screen hosting this page; it decides which switch in checkServerPurchase reads introType.
	 */
	private ScreenId source;
	private TextView title;
	
	
	/**
	 * Stores the two inputs under the same keys that readArguments reads later, so a key changed
	 * here must be changed there as well.
	 */
	public static WelcomeFragment newInstance(int introType, ScreenId source)
	{
		WelcomeFragment fragment = new WelcomeFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("edu.evralix.android.apps.traveler.extra.INTRO_TYPE", introType);
		arguments.putSerializable("edu.evralix.android.apps.traveler.extra.SOURCE", source);
		fragment.setArguments(arguments);
		return fragment;
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without attaching, since the fragment manager adds the returned view to the
		// container itself; the result is kept in the inherited container field, which the page
		// methods search for their views.
		this.container = (ViewGroup)inflater.inflate(R.layout.fragment_welcome, container, false);
		// Replaces the inflated layout params so the page fills its parent in both directions.
		this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return this.container;
	}
	
	@Override public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Arguments must be read before the page is chosen, because checkServerPurchase branches
		// on introType and source.
		readArguments(getArguments());
		
		checkServerPurchase();
	}
	
	
	private void readArguments(Bundle arguments)
	{
		// The arguments bundle is rebuilt as an Intent and the values are read from its extras;
		// with no extras, both fields keep their default values.
		Intent intent = BaseActivity.intentFromBundle(arguments);
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			introType = extras.getInt("edu.evralix.android.apps.traveler.extra.INTRO_TYPE");
			source = (ScreenId)extras.getSerializable("edu.evralix.android.apps.traveler.extra.SOURCE");
		}
	}
	
	
	/**
	 * Binds the three page views, then maps source and introType to one page method. For
	 * WelcomeActivity, 0 to 4 give the welcome, trip, path, media and explore pages; for
	 * TourWelcomeActivity, 0 to 2 give tours, places and events. Any other type or source runs no
	 * page method, so the views keep their layout contents.
	 */
	private void checkServerPurchase()
	{
		introBackground = (ImageView)container.findViewById(R.id.intro_background);
		title = (TextView)container.findViewById(R.id.intro);
		description = (TextView)container.findViewById(R.id.intro_desc);
		
		if (source.equals(ScreenId.WelcomeActivity))
		{
			switch (introType)
			{
				case 0:
					showWelcomeIntro();
					break;
				case 1:
					showTripIntro();
					break;
				case 2:
					showPathIntro();
					break;
				case 3:
					showMediaIntro();
					break;
				case 4:
					showExploreIntro();
					break;
			}
		}
		else if (source.equals(ScreenId.TourWelcomeActivity))
		{
			switch (introType)
			{
				case 0:
					showExploreToursIntro();
					break;
				case 1:
					showExplorePlacesIntro();
					break;
				case 2:
					showExploreEventsIntro();
					break;
			}
		}
	}
	
	
	private void showWelcomeIntro()
	{
		// Track the start of the tutorial; AccountActivity shows this page before anyone signed in.
		Analytics.logEvent(analytics, "tutorial_begin", login == null ? "" : login.getUserGuid(), "", "Account");
		
		introBackground.setImageResource(R.drawable.bg_intro_logo);
		ViewUtils.setTextOrHide(title, activity.getString(R.string.app_name));
		// Only this page and the explore page show a description; every other page hides
		// intro_desc.
		ViewUtils.setTextById(container, R.id.intro_desc, activity.getString(R.string.tagline));
	}
	
	private void showTripIntro()
	{
		introBackground.setImageResource(R.drawable.bg_intro_trip);
		ViewUtils.setTextOrHide(title, activity.getString(R.string.content_intro_trip));
		// Title-only pages hide the description view entirely rather than leaving it empty.
		ViewUtils.hideView(container, R.id.intro_desc);
	}
	
	private void showPathIntro()
	{
		introBackground.setImageResource(R.drawable.bg_intro_path);
		ViewUtils.setTextOrHide(title, activity.getString(R.string.content_intro_path));
		ViewUtils.hideView(container, R.id.intro_desc);
	}
	
	private void showMediaIntro()
	{
		introBackground.setImageResource(R.drawable.bg_intro_media);
		ViewUtils.setTextOrHide(title, activity.getString(R.string.content_intro_media));
		ViewUtils.hideView(container, R.id.intro_desc);
	}
	
	private void showExploreIntro()
	{
		introBackground.setImageResource(R.drawable.bg_intro_explore);
		ViewUtils.setTextOrHide(title, activity.getString(R.string.content_intro_explore));
		ViewUtils.setTextOrHide(description, activity.getString(R.string.content_intro_explore_desc));
	}
	
	private void showExploreEventsIntro()
	{
		introBackground.setImageResource(R.drawable.bg_explore_events);
		ViewUtils.setTextOrHide(title, activity.getString(R.string.content_intro_explore_events));
		ViewUtils.hideView(container, R.id.intro_desc);
	}
	
	private void showExplorePlacesIntro()
	{
		introBackground.setImageResource(R.drawable.bg_explore_places);
		ViewUtils.setTextOrHide(title, activity.getString(R.string.content_intro_explore_places));
		ViewUtils.hideView(container, R.id.intro_desc);
	}
	
	private void showExploreToursIntro()
	{
		// Track the start of the explore tutorial
		Analytics.logEvent(analytics, "tutorial_explore_begin", login.getUserGuid(), "", "Tour");
		
		introBackground.setImageResource(R.drawable.bg_explore_tours);
		ViewUtils.setTextOrHide(title, activity.getString(R.string.content_intro_explore_tours));
		ViewUtils.hideView(container, R.id.intro_desc);
	}
}
