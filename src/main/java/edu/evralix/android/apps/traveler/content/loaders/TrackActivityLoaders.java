/*
 * Two Android loaders read TrackActivity lists from a ContentQueries repository on a background
 * thread. The repository is passed in by the caller rather than created here, and each load is a
 * direct query with no file cache and no exception handling. Results flow from loadInBackground
 * through deliverResult into setActivities, which keeps the list. onStartLoading redelivers that
 * list on restart and reloads only when it is null or the content changed.
 */
package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.objects.TrackActivity;

import java.util.List;

public class TrackActivityLoaders {

	public static class TrackActivityLoader extends AsyncTaskLoader
	{
		private ContentQueries repository;
		private List<TrackActivity> activities;
		
		// query params
		private String tripId;
		/**
		 * Used only in mode 3.
		 */
		private String fromKey, toKey;
		private boolean includeDeleted;
		// selects the query run by loadActivities
		private int loadMode; 
		
		@Override
		public void deliverResult(Object data) 
		{
			setActivities((List<TrackActivity>)data);
		}
		
		@Override
		public Object loadInBackground() 
		{
			return loadActivities();
		}
		
		/**
		 * Mode 1: the trip's syncable activities, queried with false as the second argument.
		 */
		public TrackActivityLoader(Context context, ContentQueries repository, String tripId) 
		{
			super(context);
			
			this.repository = repository;
			this.tripId = tripId;
			this.loadMode = 1;
		}
		
		/**
		 * Mode 2: the same query as mode 1, but with the caller's includeDeleted passed through.
		 */
		public TrackActivityLoader(Context context, ContentQueries repository, String tripId, boolean includeDeleted) 
		{
			super(context);
			
			this.repository = repository;

			this.tripId = tripId;
			this.includeDeleted = includeDeleted;
			this.loadMode = 2;
		}
		


		/**
		 * Mode 3: activities between two keys through getTrackActivitiesForTrip; tripId stays
		 * null.
		 */
		public TrackActivityLoader(Context context, ContentQueries repository, String fromKey, String toKey) 
		{
			super(context);
			
			this.repository = repository;
			this.fromKey = fromKey;
			this.toKey = toKey;
			this.loadMode = 3;
		}
		
		@Override
        protected void onStartLoading() 
		{
            if (activities != null) {
                // Deliver any previously loaded data immediately.
                setActivities(activities);
            }

            if (takeContentChanged() || activities == null) 
            {
            	// If the data has changed since the last time it was loaded
            	// or is not currently available, start a load.
            	forceLoad();
            }
        }

        public void setActivities(List<TrackActivity> activities) 
        {
            
            this.activities = activities; 
            super.deliverResult(activities);
        }
        

		public List<TrackActivity> loadActivities()
		{
			List<TrackActivity> activities = this.activities;
			// loadMode is fixed at construction, so one loader instance always runs the same
			// query; a value matching no case returns the held list.
			switch (loadMode)
			{
			case 1:
				activities = this.repository.listSyncableTrackActivities(tripId, false);
				break;
			case 2:
				activities = this.repository.listSyncableTrackActivities(tripId, includeDeleted);
				break;
			case 3:
				activities = this.repository.getTrackActivitiesForTrip(fromKey, toKey);
				break;
			}

			return activities;
		}
	}


    
	/**
	 * Loads per-trip totals through getTrackActivityTotals; with only one query it needs no
	 * loadMode.
	 */
	public static class TripTrackActivityLoader extends AsyncTaskLoader
	{
		private ContentQueries repository;
		
		private List<TrackActivity> activities;
		
		// query params
		private String tripId;
		
		@Override
		public void deliverResult(Object data) 
		{
			setActivities((List<TrackActivity>)data);
		}
		
		@Override
		public Object loadInBackground() 
		{
			return loadActivities();
		}
		
		public TripTrackActivityLoader(Context context, ContentQueries repository, String tripId) 
		{
			super(context);
			
			this.repository = repository;
			this.tripId = tripId;
		}
		
		@Override
        protected void onStartLoading() 
		{
            if (activities != null) {
                // Deliver any previously loaded data immediately.
                setActivities(activities);
            }

            if (takeContentChanged() || activities == null) 
            {
            	// If the data has changed since the last time it was loaded
            	// or is not currently available, start a load.
            	forceLoad();
            }
        }

        public void setActivities(List<TrackActivity> activities) 
        {
            
            this.activities = activities; 
            super.deliverResult(activities);
        }
        

		public List<TrackActivity> loadActivities()
		{
			List<TrackActivity> activities = this.repository.getTrackActivityTotals(tripId);
			
			return activities;
		}

	}

}
