package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import edu.evralix.android.apps.traveler.content.ContentQueries;
import edu.evralix.android.apps.traveler.content.contract.TracksColumns;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.MediaToTripPerson;
import edu.evralix.android.apps.traveler.objects.Track;
import edu.evralix.android.apps.traveler.objects.TrackActivity;

import java.util.List;

public class TrackLoaders {


	/**
	 * Loads tracks with their activities attached, either for a trip and user (mode 1) or for a
	 * user alone (mode 2).
	 */
	public static class TrackListLoader extends AsyncTaskLoader
	{
		private ContentQueries repository;
		
		private List<Track> tracks;
		
		// query params
		private String tripId;
		private String userId;
		// selects the query run by loadTracks
		private int loadMode; 
		
		@Override
		public void deliverResult(Object data) 
		{
			setTracks((List<Track>)data);
		}
		
		@Override
		public Object loadInBackground() 
		{
			return loadTracks();
		}
		
		public TrackListLoader(Context context, ContentQueries repository, String tripId, String userId) 
		{
			super(context);
			
			this.repository = repository;
			this.tripId = tripId;
			this.userId = userId;
			this.loadMode = 1;
		}
		

		public TrackListLoader(Context context, ContentQueries repository, String userId) 
		{
			super(context);
			
			this.repository = repository;
			this.userId = userId;
			this.loadMode = 2;
		}
		
		@Override
        protected void onStartLoading() 
		{
            if (tracks != null) {
                // Deliver any previously loaded data immediately.
                setTracks(tracks);
            }

            if (takeContentChanged() || tracks == null) 
            {
            	// If the data has changed since the last time it was loaded
            	// or is not currently available, start a load.
            	forceLoad();
            }
        }

        public void setTracks(List<Track> tracks) 
        {
            
            this.tracks = tracks; 
            super.deliverResult(tracks);
        }
        

		public List<Track> loadTracks()
		{
			List<Track> tracks = this.tracks;
			switch (loadMode)
			{
			case 1:
				tracks = this.repository.listTracksForTrip(tripId, userId);

				// A null or empty list skips enrichment and is returned as it is.
				if (tracks != null && !tracks.isEmpty())
				{
					for (int i = 0; i < tracks.size(); i++)
					{
						// Keyed by each track's guid with false as the flag, so three tracks mean
						// four repository calls in all.
						List<TrackActivity> activities = this.repository.listSyncableTrackActivities(tracks.get(i).getTrackGuid(), false);
						tracks.get(i).setTrackActivities(activities);
					}
				}
				
				break;
			case 2:
				// false is passed as the second argument, which TrackSearchLoader mode 1 passes as
				// includeHidden.
				tracks = this.repository.getTracksForUser(userId, false);
				
				if (tracks != null && !tracks.isEmpty())
				{
					for (int i = 0; i < tracks.size(); i++)
					{
						// In this mode activities come from listTrackActivityDistances instead of
						// the syncable list.
						List<TrackActivity> activities = this.repository.listTrackActivityDistances(tracks.get(i).getTrackGuid());
						tracks.get(i).setTrackActivities(activities);
					}
				}
				
				break;
			}

			return tracks;
		}
	}


	/**
	 * Loads the preview tracks of one trip with a single query and no enrichment.
	 */
	public static class TripTrackLoader extends AsyncTaskLoader
	{
		private ContentQueries repository;
		
		private List<Track> tracks;
		
		// query params
		private String tripId;
		
		@Override
		public void deliverResult(Object data) 
		{
			setTracks((List<Track>)data);
		}
		
		@Override
		public Object loadInBackground() 
		{
			return loadTracks();
		}
		
		public TripTrackLoader(Context context, ContentQueries repository, String tripId) 
		{
			super(context);
			
			this.repository = repository;
			this.tripId = tripId;
		}
		
		@Override
        protected void onStartLoading() 
		{
            if (tracks != null) {
                // Deliver any previously loaded data immediately.
                setTracks(tracks);
            }

            if (takeContentChanged() || tracks == null) 
            {
            	// If the data has changed since the last time it was loaded
            	// or is not currently available, start a load.
            	forceLoad();
            }
        }

        public void setTracks(List<Track> tracks) 
        {
            
            this.tracks = tracks; 
            super.deliverResult(tracks);
        }
        

		public List<Track> loadTracks()
		{
			List<Track> tracks = this.repository.listPreviewTracks(tripId);
			return tracks;
		}
	}


	public static class TrackSearchLoader extends AsyncTaskLoader
	{
		private ContentQueries repository;
		
		private List<Track> tracks;
		
		// query params
		private boolean includeHidden;
		private String tripId;
		private String userId;
		private long timestamp;
		// selects the query run by loadTracks
		private int loadMode; 
		
		@Override
		public void deliverResult(Object data) 
		{
			setTracks((List<Track>)data);
		}
		
		@Override
		public Object loadInBackground() 
		{
			return loadTracks();
		}
		
		/**
		 * The overloads differ only in the type of the last parameter: boolean selects mode 1,
		 * String selects mode 2 and long selects mode 3, so the argument type decides the query.
		 */
		public TrackSearchLoader(
			Context context, 
			ContentQueries repository, 
			String userId,
			boolean includeHidden
			) 
		{
			super(context);
			
			this.repository = repository;
			this.userId = userId;
			this.includeHidden = includeHidden;
			this.loadMode = 1;
		}
		
		public TrackSearchLoader(
			Context context, 
			ContentQueries repository, 
			String tripId,
			String userId) 
		{
			super(context);
			
			this.repository = repository;
			this.tripId = tripId;
			this.userId = userId;
			this.loadMode = 2;
		}
		
		public TrackSearchLoader(Context context, 
			ContentQueries repository,
			String userId,
			long timestamp
			) 
		{
			super(context);
			
			this.repository = repository;
			this.userId = userId;
			this.timestamp = timestamp;
			this.loadMode = 3;
		}
		
		@Override
        protected void onStartLoading() 
		{
            if (tracks != null) {
                setTracks(tracks);
            }

            if (takeContentChanged() || tracks == null) 
            {
               	forceLoad();
            }
        }

        public void setTracks(List<Track> tracks) 
        {
            this.tracks = tracks; 
            super.deliverResult(tracks);
        }
        

		public List<Track> loadTracks()
		{
			List<Track> tracks = this.tracks;
			switch (loadMode)
			{
			case 1:
				tracks = this.repository.getTracksForUser(userId, includeHidden);
				break;
				
			case 2:
				tracks = this.repository.listTracksForTrip(tripId, userId);

				if (tracks != null && !tracks.isEmpty())
				{
					for (int i = 0; i < tracks.size(); i++)
					{
						// Tracks without their own media take the last media attached to them.
						if(TextUtils.isEmpty(tracks.get(i).media.getPath()))
						{
							// Media is looked up by userId and track guid.
							List<MediaToTripPerson> media = this.repository.getMediaForTrack(userId, tracks.get(i).getTrackGuid());
							
							if (media != null && !media.isEmpty())
							{
								// The last entry is taken, so with three entries index 2 is used;
								// the track's whole media object is replaced, not just its path.
								tracks.get(i).media = media.get(media.size()-1).media;
							}
						}
					}
				}
						
				break;
				
			case 3:
				tracks = this.repository.listOtherTracks(userId, timestamp);
				break;
			}

			return tracks;
		}
	}


	/**
	 * Loads one preview track by guid and sets its media path from its media guid.
	 */
	public static class SingleTrackLoader extends AsyncTaskLoader
	{
		private ContentQueries repository;
		private Track track;
		
		private String trackGuid;
		
		@Override
		public void deliverResult(Object data) 
		{
			setTrack((Track)data);
		}
		
		@Override
		public Object loadInBackground() 
		{
			return loadTrack();
		}
		
		public SingleTrackLoader(Context context, ContentQueries repository, String trackGuid) 
		{
			super(context);
			
			this.repository = repository;
			this.trackGuid = trackGuid;
		}
		
		@Override
        protected void onStartLoading() 
		{
            if (track != null) {
                setTrack(track);
            }

            if (takeContentChanged() || track == null) 
            {
               	forceLoad();
            }
        }

        public void setTrack(Track track) 
        {
            this.track = track; 
            super.deliverResult(track);
        }

        public Track loadTrack()
		{
			Track track = this.repository.getPreviewTrack(trackGuid);

			if (track != null)
			{
				// Without a media guid, the track is returned with its path untouched.
				if (!TextUtils.isEmpty(track.getTrackMediaGuid()))
				{
					Media media = this.repository.getPreviewMedia(track.getTrackMediaGuid());
					if (media != null)
					{
						track.setTrackMediaPath("file://" + media.getPath());
					}
				}
			}
			
			return track;
		}
	}


	/**
	 * Loads a track by row id, and again when the tracks change. tripId is used only for the media
	 * fallback.
	 */
	public static class TrackByIdLoader extends AsyncTaskLoader
	{
		private ContentQueries repository;
		private Track track;
		/**
		 * Final so the observer registered in the constructor is the same instance unregistered in
		 * onReset; its onChange marks the content changed, which forces a load while the loader is
		 * started or sets the flag that takeContentChanged reads on the next start.
		 */
		private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
		
		private String tripId;
		private long trackId;
		
		@Override
		public void deliverResult(Object data) 
		{
			setTrack((Track)data);
		}
		
		@Override
		public Object loadInBackground() 
		{
			return loadTrack();
		}
		
		public TrackByIdLoader(Context context, ContentQueries repository, String tripId, long _id) 
		{
			super(context);
			
			this.repository = repository;
			this.tripId = tripId;
			this.trackId = _id;
			// Registered at construction with notifyForDescendants set to true, so changes under
			// any URI below the tracks URI also trigger a reload.
			context.getContentResolver().registerContentObserver(TracksColumns.contentUri, true, observer);
		}

		@Override
		protected void onReset()
		{
			// Unregisters the same observer, so changes after reset no longer reach this loader.
			getContext().getContentResolver().unregisterContentObserver(observer);
		}
		
		@Override
        protected void onStartLoading() 
		{
            if (track != null) {
                setTrack(track);
            }

            if (takeContentChanged() || track == null) 
            {
               	forceLoad();
            }
        }

        public void setTrack(Track track) 
        {
            this.track = track; 
            super.deliverResult(track);
        }

        public Track loadTrack()
		{
			// The track is looked up by row id, not by guid.
			Track track = this.repository.findTrackById(trackId);

			if (track != null)
			{
				// Fall back to the last media attached to the track.
				if (TextUtils.isEmpty(track.getTrackMediaGuid()))
				{
					List<MediaToTripPerson> media = this.repository.getMediaForTrack(tripId, track.getTrackGuid());
					
					if (media != null && !media.isEmpty())
					{
						track.setTrackMediaGuid(media.get(media.size()-1).media.getMediaGuid());
					}
				}
				
				// Runs after the fallback, so a guid filled in just above is resolved to a path in
				// the same load.
				if (!TextUtils.isEmpty(track.getTrackMediaGuid()))
				{
					// Uses getMedia with false, where SingleTrackLoader uses getPreviewMedia.
					Media media = this.repository.getMedia(track.getTrackMediaGuid(), false);
					if (media != null)
					{
						track.setTrackMediaPath("file://" + media.getPath());
					}
				}
			}
			
			
			return track;
		}
	}





}
