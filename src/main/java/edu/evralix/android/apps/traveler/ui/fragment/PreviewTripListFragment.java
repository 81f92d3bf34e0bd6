/*
 * Lists preview trips in a grid and lets the user open or delete one. A loader over contentStore
 * fills the adapter. A content observer on PreviewMediaColumns.contentUri restarts that loader
 * after its first change. Tapping a trip records it in preferences and opens the single-pane or
 * multi-pane trip screen, depending on the device flag. The menu button asks for confirmation,
 * then a worker thread marks the trip deleted and the UI returns to TripListActivity. The host
 * context must implement Callbacks, which is told after each load.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.content.loaders.TripLoaders;
import edu.evralix.android.apps.traveler.content.contract.PreviewMediaColumns;
import edu.evralix.android.apps.traveler.objects.Trip;
import edu.evralix.android.apps.traveler.ui.TripListActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.ui.phone.TripActivity;
import edu.evralix.android.apps.traveler.ui.tablet.TripMultiPaneActivity;
import edu.evralix.android.apps.traveler.util.Analytics;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.Logger;
import edu.evralix.android.apps.traveler.util.PreferenceUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.TravelerIntents;
import edu.evralix.android.apps.traveler.util.ViewUtils;
import edu.evralix.android.apps.traveler.util.adapters.PreviewTripListAdapter;

import java.util.List;

/**
 * Shows the list of preview trips; a trip can be opened or deleted from here.
 */
public class PreviewTripListFragment
		extends BaseFragment
{
	
	/**
	 * Used for logging and in the onAttach error message.
	 */
	private final static String logTag = Logger.makeLogTag(PreviewTripListFragment.class);
	/**
	 * Stands in before attach and after detach, so callbacks is never null when onLoadFinished
	 * calls it without a check.
	 */
	private static Callbacks noOpCallbacks = new Callbacks()
	{
		@Override
		public void onPreviewTripsLoaded()
		{
		}
	};
	private Callbacks callbacks = noOpCallbacks;
	
	/**
	 * Set by both click listeners and read later by the delete worker thread, so deletion acts on
	 * whichever trip was chosen last.
	 */
	private Trip selectedTrip;
	/**
	 * Kept in a field so onDestroy can dismiss it if it is still showing.
	 */
	private MaterialDialog deleteConfirmDialog;
	
	private PreviewTripListAdapter tripAdapter;
	private ContentObserver tripObserver;
	
	public interface Callbacks
	{
		void onPreviewTripsLoaded();
	}
	
	/**
	 * The progress dialog shown while a delete runs; it is dismissed here or in onDestroy.
	 */
	private MaterialDialog deletingDialog = null;
	/**
	 * Posted to the UI thread after the delete worker finishes, whether the update succeeded or
	 * threw. It sets the initial-preview flag, resets the selected list tab to 0 and opens
	 * TripListActivity.
	 */
	private final Runnable returnToListRunnable = new Runnable()
	{
		
		@Override
		public void run()
		{
			if (deletingDialog != null && deletingDialog.isShowing())
			{
				deletingDialog.dismiss();
			}
			
			SettingsPrefs.setBooleanSetting(activity, R.string.initial_trip_preview_key, true);
			SettingsPrefs.setIntSetting(activity, R.string.trip_list_selected_tab_key, 0);
			activity.startActivity(TravelerIntents.createActivityIntent(activity, TripListActivity.class));
		}
	};
	
	//region:FragmentManagement
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(logTag, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with attachToRoot false because the returned view is attached by the fragment
		// manager; -1 is MATCH_PARENT for both sides. It is kept in container because
		// setupTripList and the loader callbacks look up views in it.
		container = (ViewGroup) inflater.inflate(R.layout.fragment_trip_list, container, false);
		container.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
		this.container = container;
		return container;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// setupTripList must run before initTripLoader. onLoadFinished and onLoaderReset use
		// tripAdapter without a null check.
		setupTripList();
		verifyPurchase();
		initTripLoader();
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Attaching to a host that does not implement Callbacks fails at once with
		// ClassCastException.
		if (context instanceof Callbacks)
		{
			callbacks = (Callbacks) context;
		} else
		{
			throw new ClassCastException(context.toString() + " must implement " + logTag);
		}
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		callbacks = noOpCallbacks;
	}
	
	@Override
	public void onDestroy()
	{
		if (deletingDialog != null && deletingDialog.isShowing())
		{
			deletingDialog.dismiss();
		}
		if (deleteConfirmDialog != null && deleteConfirmDialog.isShowing())
		{
			deleteConfirmDialog.dismiss();
		}
		// Unregisters the observer when no change arrived to unregister it first.
		if (tripObserver != null && getContext() != null)
		{
			getContext().getContentResolver().unregisterContentObserver(tripObserver);
		}
		super.onDestroy();
	}
	
	//endregion
	
	private void checkServerPurchase()
	{
		// Shown before the worker starts, so the user sees progress until returnToListRunnable
		// dismisses it.
		deletingDialog = DialogHelper.showConfirmDialog(activity, -1, R.string.dialog_deleting, false);
		deletingDialog.show();
		
		final Runnable deleteRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The trip is not removed. It is marked deleted and stamped with the current
					// UTC time, then written back through updatePreviewTrip.
					selectedTrip.setDeleted(true);
					selectedTrip.setUpdatedDate(DateTimeUtils.currentUtcMillis());
					contentStore.updatePreviewTrip(selectedTrip);
				} catch (Exception e)
				{
					e.printStackTrace();
				} finally
				{
					
					// Runs in finally, so the user returns to the list even when the update
					// throws; the exception is only printed.
					activity.runOnUiThread(returnToListRunnable);
				}
			}
		};
		// The store write runs on its own thread, named "deleteTrip", to keep it off the UI
		// thread.
		new Thread(null, deleteRunnable, "deleteTrip").start();
	}
	
	private PreviewTripListAdapter.TripClickListener tripClickListener = new PreviewTripListAdapter.TripClickListener()
	{
		@Override
		public void onTripClick(View view, int position)
		{
			if (tripAdapter != null)
			{
				selectedTrip = tripAdapter.getTripAt(position);
				// A null trip at this position ends the click without logging or navigation.
				if (selectedTrip == null)
				{
					return;
				}
				
				Analytics.logEvent(analytics, "preview_trip", login.getUserGuid(), selectedTrip.getTripGuid(), "Preview");
				// The chosen trip's guid and name are stored with an empty person guid and the
				// preview flag, before the trip screen starts.
				PreferenceUtils.setStringPreference(activity, "pref_trip_guid", selectedTrip.getTripGuid());
				PreferenceUtils.setStringPreference(activity, "pref_trip_to_person_guid", "");
				PreferenceUtils.setStringPreference(activity, "pref_title", selectedTrip.getTripName());
				PreferenceUtils.setBooleanPreference(activity, "pref_is_preview", true);
				
				
				Intent intent;
				// device.getIs10InchTablet() chooses the multi-pane activity; every other device
				// gets the single-pane TripActivity.
				if (device.getIs10InchTablet())
				{
					intent = TravelerIntents.createActivityIntent(activity, TripMultiPaneActivity.class);
				} else
				{
					intent = TravelerIntents.createActivityIntent(activity, TripActivity.class);
				}
				intent.putExtra("edu.evralix.android.apps.traveler.extra.IS_PREVIEW", true);
				intent.putExtra("edu.evralix.android.apps.traveler.extra.TRIP_GUID", selectedTrip.getTripGuid());
				
				activity.startActivity(intent);
			}
		}
	};
	
	private PreviewTripListAdapter.TripMenuListener deleteClickListener = new PreviewTripListAdapter.TripMenuListener()
	{
		@Override
		public void onClick(View v)
		{
			// The adapter must have stored the row position under R.id.trip_list_menu_position;
			// the cast unboxes it to an int.
			int position = (Integer) v.getTag(R.id.trip_list_menu_position);
			selectedTrip = tripAdapter.getTripAt(position);
			confirmDeleteTrip();
		}
	};
	
	private LoaderManager.LoaderCallbacks<List<Trip>> tripLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Trip>>()
	{
		
		@Override
		public Loader<List<Trip>> onCreateLoader(int id, Bundle args)
		{
			return new TripLoaders.TripListLoader(activity, contentStore);
		}
		
		@Override
		public void onLoadFinished(Loader<List<Trip>> loader, List<Trip> trips)
		{
			// A null or empty result shows the empty-list container and hides the grid; the
			// adapter is not touched on this branch.
			if (trips == null || trips.isEmpty())
			{
				ViewUtils.showView(container, R.id.empty_trip_list_container);
				ViewUtils.hideView(container, R.id.trip_list);
			} else
			{
				tripAdapter.setTrips(trips);
				ViewUtils.hideView(container, R.id.empty_trip_list_container);
				ViewUtils.showView(container, R.id.trip_list);
			}
			
			// The host is notified after every load, empty or not.
			callbacks.onPreviewTripsLoaded();
		}
		
		@Override
		public void onLoaderReset(Loader<List<Trip>> loader)
		{
			tripAdapter.clearTrips();
		}
	};
	
	private void initTripLoader()
	{
		// Id 22 must match the id the observer passes to restartLoader, so the restart reuses
		// these callbacks.
		getLoaderManager().initLoader(22, null, tripLoaderCallbacks);
	}
	
	private void verifyPurchase()
	{
		// Creates and registers the observer only when this instance has none yet.
		if (tripObserver == null)
		{
			// new Handler() binds to the calling thread's looper, here the main thread, so
			// onChange and restartLoader run there.
			tripObserver = new ContentObserver(new Handler())
			{
				@Override
				public void onChange(boolean selfChange, Uri uri)
				{
					super.onChange(selfChange, uri);
					
					// Listens for a single change only, then reloads the list
					if (tripObserver != null)
					{
						if (getContext() != null)
						{
							getContext()
									.getContentResolver()
										.unregisterContentObserver(tripObserver);
						}
					}
					try
					{
						Logger.debug("***> Observer", selfChange + "|" + uri.toString());
						// The restart is wrapped in try because it may run when getLoaderManager()
						// is no longer usable; any exception is only printed.
						getLoaderManager().restartLoader(22, null, tripLoaderCallbacks);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			};
			
			if (getContext() != null) {
				// notifyForDescendants is true, so a change to any URI under
				// PreviewMediaColumns.contentUri fires the observer.
				getContext()
						.getContentResolver()
							.registerContentObserver(PreviewMediaColumns.contentUri, true, tripObserver);
			}
		}
	}
	
	//region:ListSetup
	
	private void setupTripList()
	{
		tripAdapter = new PreviewTripListAdapter(this, activity.getApplicationContext());
		tripAdapter.setMenuListener(deleteClickListener);
		tripAdapter.setClickListener(tripClickListener);
		
		RecyclerView recycler = (RecyclerView) container.findViewById(R.id.trip_list);
		if (recycler != null)
		{
			// The column count comes from the R.integer.trips_per_row resource, and the span
			// lookup gives every item one cell. For example, 3 per row puts trips 0–2 on the first
			// row.
			GridLayoutManager layoutManager = new GridLayoutManager(activity, activity.getResources().getInteger(R.integer.trips_per_row));
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
			{
				@Override
				public int getSpanSize(int position)
				{
					return 1;
				}
			});
			
			recycler.setHasFixedSize(true);
			recycler.setLayoutManager(layoutManager);
			recycler.setAdapter(tripAdapter);
		}
		
		// The grid starts visible; onLoadFinished swaps in the empty container when nothing loads.
		ViewUtils.hideView(container, R.id.empty_trip_list_container);
		ViewUtils.showView(container, R.id.trip_list);
	}
	
	private void confirmDeleteTrip()
	{
		MaterialDialog.SingleButtonCallback onDeleteConfirmed = new MaterialDialog.SingleButtonCallback()
		{
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which)
			{
				// Deletion starts only from the OK button; cancel passes a null callback.
				PreviewTripListFragment.this.checkServerPurchase();
			}
		};
		
		deleteConfirmDialog = DialogHelper.showDialog(activity, -1, R.string.dialog_delete_preview_trip_confirm_message,
				R.string.dialog_ok, R.string.dialog_cancel, true, onDeleteConfirmed, null);
		deleteConfirmDialog.show();
	}
	
	//endregion
}
