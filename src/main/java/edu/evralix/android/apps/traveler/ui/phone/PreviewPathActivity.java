/*
 * Full-screen preview of one track's path: a map fragment draws the path, and the toolbar shows
 * the app name until the track loads, then the track name. onCreate runs four steps in order: read
 * the track guid from the launching intent, set up the toolbar, add the map fragment with that
 * guid, and start the loader that fetches the track. The guid field and the toolbar's title view
 * are shared between these steps and the loader callbacks. Tapping media in the map fragment opens
 * the media preview screen.
 */
package edu.evralix.android.apps.traveler.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TrackLoaders.SingleTrackLoader;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.ui.PreviewMediaActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseActivity;
import edu.evralix.android.apps.traveler.ui.fragment.PreviewMapPathFragment;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.TravelerIntents;

public class PreviewPathActivity extends BaseActivity implements PreviewMapPathFragment.OnMediaClickListener
{
	private TextView titleView;
	private Toolbar toolbar;
	private String trackGuid;
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_path);
		
		// Must run first, because the fragment arguments and the loader both read trackGuid, which
		// stays null until this sets it.
		checkServerPurchase();
		
		verifyPurchase();
		
		showMapPathFragment(savedInstanceState);
		
		// Started after the toolbar setup, so onLoadFinished always finds the toolbar assigned.
		loadTrack();
	}
	
	
	/**
	 * Called by the map fragment; opens PreviewMediaActivity with the media guid and the item's
	 * index as extras.
	 */
	@Override public void onMediaClicked(String mediaGuid, long playPosition, int index)
	{
		Intent intent = TravelerIntents.createActivityIntent(activity, PreviewMediaActivity.class);
		intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_GUID", mediaGuid);
		intent.putExtra("edu.evralix.android.apps.traveler.extra.MEDIA_POSITION", index);
		activity.startActivity(intent);
	}
	
	private void checkServerPurchase()
	{
		// Get extras from intent
		Bundle extras = getIntent().getExtras();
		// Without extras, trackGuid stays null and is passed on as null to the fragment and the
		// loader.
		if (extras != null)
		{
			trackGuid = extras.getString("edu.evralix.android.apps.traveler.extra.TRACK_GUID");
		}
	}
	
	private void loadTrack()
	{
		// Uses loader id 1; after a configuration change, initLoader reuses the existing loader
		// with this id instead of starting a new load.
		getSupportLoaderManager().initLoader(1, null, trackLoaderCallbacks);
	}
	
	private void showMapPathFragment(Bundle savedInstanceState)
	{
		findViewById(R.id.shadow).setVisibility(View.GONE);
		findViewById(R.id.bottom_sheet_container).setVisibility(View.GONE);

		// After recreation, the fragment manager restores the fragment added earlier, so adding
		// another here would stack a duplicate. The two views above are hidden again on every call
		// because setContentView builds them fresh.
		if(savedInstanceState != null)
		{
			return;
		}
		// The guid and source are put into an Intent and turned into the fragment's arguments with
		// bundleFromIntent, with the source fixed to PathActivity.
		Intent trackIntent = new Intent();
		trackIntent.putExtra("edu.evralix.android.apps.traveler.extra.TRACK_GUID", trackGuid);
		trackIntent.putExtra("edu.evralix.android.apps.traveler.extra.SOURCE", AppConstants.ScreenId.PathActivity);
		Bundle arguments = bundleFromIntent(trackIntent);
		Fragment fragment = new PreviewMapPathFragment();
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction().replace(R.id.map_path_placeholder, fragment, PreviewMapPathFragment.TAG).commit();
	}
	
	private void verifyPurchase()
	{
		toolbar = getToolbar();
		toolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
		toolbar.setNavigationIcon(R.drawable.ic_action_up);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				finish();
			}
		});
		
		// Posting defers this to the UI thread after onCreate returns. It clears the toolbar's own
		// title and writes the app name into the custom toolbar_title view, which onLoadFinished
		// reuses later.
		toolbar.post(new Runnable()
		{
			@Override public void run()
			{
				toolbar.setTitle("");
				titleView = (TextView)toolbar.findViewById(R.id.toolbar_title);
				titleView.setTextColor(ContextCompat.getColor(activity,
					R.color.text_light));
				titleView.setText(getString(R.string.app_name));
			}
		});
	}
	
	
	private LoaderManager.LoaderCallbacks<Track> trackLoaderCallbacks = new LoaderManager.LoaderCallbacks<Track>()
	{
		@Override public Loader<Track> onCreateLoader(int id, Bundle args)
		{
			return new SingleTrackLoader(activity, contentStore, trackGuid);
		}
		
		@Override public void onLoadFinished(Loader<Track> loader, final Track track)
		{
			if (track != null)
			{
				// This runnable is queued behind the one posted in verifyPurchase, so titleView is
				// already set when it runs and the track name replaces the app name; a null track
				// leaves the app name showing.
				toolbar.post(new Runnable()
				{
					@Override public void run()
					{
						toolbar.setTitle("");
						titleView.setText(track.getTrackName());
					}
				});
			}
		}
		
		@Override public void onLoaderReset(Loader<Track> loader)
		{
		}
	};
}
