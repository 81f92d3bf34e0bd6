/*
 * Four Android loaders fetch lists of TourPlace objects on a background thread for a tour,
 * selected by type, filter key, category or location. Each load first tries to read a serialized
 * list from a file in the cache directory whose name is built from the query parameters. Only when
 * that yields no List does it call TourPlaceApi, and it then writes the answer back to the same
 * file. Results from loadInBackground pass through deliverResult into setPlaces, which keeps them
 * in the places field so onStartLoading can hand them back at once on restart instead of
 * reloading. Loaders with several constructors store an int loadMode that picks which query
 * loadPlaces runs.
 */
package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.TourPlaceApi;
import edu.evralix.android.apps.traveler.objects.TourPlace;
import edu.evralix.android.apps.traveler.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class TourPlaceLoaders {

	/**
	 * Loads places for one tour, type and filter key, with a separate cache file for each
	 * combination of the three.
	 */
	public static class TourPlaceTypeLoader extends AsyncTaskLoader
	{
		
		/**
		 * Held weakly so the loader does not keep the caller's Context alive. The reference object
		 * is never null after construction, but get() returns null once the Context is collected.
		 * loadPlaces therefore uses the loader's own application Context from getContext().
		 */
		private WeakReference<Context> contextRef;
		/**
		 * Last delivered list; it stays null until the first load is delivered, and that null is
		 * what makes onStartLoading call forceLoad.
		 */
		private List<TourPlace> places;
		
		// query params
		private String tourId, typeId, subId;
		
		/**
		 * Every result, whether from a background load or a redelivery, goes through setPlaces, so
		 * the field always matches what the client last received; the cast is unchecked because
		 * the loader extends the raw AsyncTaskLoader.
		 */
		@Override
		public void deliverResult(Object data) 
		{
			setPlaces((List<TourPlace>)data);
		}
		
		/**
		 * Runs on the loader's worker thread, so the cache file read, the network call and the
		 * cache write all happen off the main thread.
		 */
		@Override
		public Object loadInBackground() 
		{
			return loadPlaces();
		}
		
		/**
		 * filterKey is stored as subId and becomes both the third part of the cache file name and
		 * the third API argument; unlike the other loaders here, the given Context is wrapped as
		 * is rather than its application Context.
		 */
		public TourPlaceTypeLoader(Context context, String tourId, String typeId, String filterKey) 
		{
			super(context);
			
			this.contextRef = new WeakReference<Context>(context);
			this.tourId = tourId;
			this.typeId = typeId;
			this.subId = filterKey;
		}		
		
		@Override
        protected void onStartLoading() 
		{
            // A restart while data is already held redelivers that data without touching disk or
            // network.
            if (places != null) {
                // Deliver any previously loaded data immediately.
                setPlaces(places);
            }

            // takeContentChanged returns whether onContentChanged was called while the loader was
            // stopped and clears that flag, so one pending change causes one reload.
            boolean configChange = takeContentChanged();

            if (configChange || places == null) {
                // If the data has changed since the last time it was loaded
                // or is not currently available, start a load.
                forceLoad();
            }
        }

        /**
         * Stores the list before delivering it, so a later onStartLoading redelivers the same list
         * the client got.
         */
        public void setPlaces(List<TourPlace> places) 
        {
            
            this.places = places; 
            super.deliverResult(places);
        }
        

		// Reads the cached list first and falls back to the API, caching its result.
		public List<TourPlace> loadPlaces()
		{
			// The local starts as the held list only for the exception path: if loadObject throws,
			// the previous list is returned, whereas a failure in the API call happens after
			// places was set to null and yields null.
			List<TourPlace> places = this.places;
			try
			{
				Object o = null;
				File f = null;
				
				if (contextRef != null) {
					// The name joins the three query values with underscores, and string
					// concatenation turns null into the text null; for example tourId 7, typeId 2
					// and a null filter give tourplacetype_7_2_null.txt.
					f = new File(getContext().getCacheDir(), "tourplacetype_" + tourId + "_" + typeId + "_" + subId + ".txt");
					o = ObjectFileCache.loadObject(getContext(), R.string.cache_tour_place_type_list, f);
				}
				
				// The instanceof test also rejects null, so a missing file and a non-List object
				// are both treated as a miss; the element type is not checked.
				if (o != null && o instanceof List<?>) 
				{
					places = (List<TourPlace>)o;
					Logger.debug("***> TourPlaceLoader", "from cache");
				}
				else
					places = null;
				
				if (places == null)
				{
					Logger.debug("***> TourPlaceLoader", "from API");
					
					// Whatever the API returns, including an empty list, is handed to saveObject
					// for this loader's file.
					places = TourPlaceApi.getPlacesByType(tourId, typeId, subId);
					
					if (f != null && contextRef != null) 
						ObjectFileCache.saveObject(getContext(), f, places, R.string.cache_tour_place_type_list);
				}
			}
			catch(Exception ex)
			{
				// Any exception from the cache or the API is printed and swallowed, so the client
				// receives a list or null rather than an error.
				ex.printStackTrace();
			}
			
			return places;
		}
	}



	/**
	 * Loads event places for a tour and type with the same cache-then-API flow as the type loader,
	 * but without a filter key.
	 */
	public static class TourPlaceEventLoader extends AsyncTaskLoader
	{
		
		private WeakReference<Context> contextRef;
		private List<TourPlace> places;
		
		// query params
		private String tourId, typeId;
		
		@Override
		public void deliverResult(Object data) 
		{
			setPlaces((List<TourPlace>)data);
		}
		
		@Override
		public Object loadInBackground() 
		{
			return loadPlaces();
		}
		
		public TourPlaceEventLoader(Context context, String tourId, String typeId) 
		{
			super(context);
			
			// The application Context is wrapped rather than the caller's, so the reference does
			// not point at a short-lived Context; loadPlaces reads it back through
			// contextRef.get().
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.tourId = tourId;
			this.typeId = typeId;
		}		
		
		@Override
        protected void onStartLoading() 
		{
            if (places != null) {
                // Deliver any previously loaded data immediately.
                setPlaces(places);
            }

            boolean configChange = takeContentChanged();

            if (configChange || places == null) {
                // If the data has changed since the last time it was loaded
                // or is not currently available, start a load.
                forceLoad();
            }
        }

        public void setPlaces(List<TourPlace> places) 
        {
            
            this.places = places; 
            super.deliverResult(places);
        }
        

		public List<TourPlace> loadPlaces()
		{
			List<TourPlace> places = this.places;
			try
			{
				Object o = null;
				File f = null;
				
				if (contextRef != null) {
					// The cache file is tourplaceevent_<tourId>_<typeId>.txt; for example tour 7
					// and type 2 give tourplaceevent_7_2.txt.
					f = new File(contextRef.get().getCacheDir(), "tourplaceevent_" + tourId + "_" + typeId + ".txt");
					o = ObjectFileCache.loadObject(contextRef.get(), R.string.cache_tour_place_event_list, f);
				}
				
				if (o != null && o instanceof List<?>) 
				{
					places = (List<TourPlace>)o;
					Logger.debug("***> TourPlaceLoader", "from cache");
				}
				else
					places = null;
				
				if (places == null)
				{
					Logger.debug("***> TourPlaceLoader", "from API");
					
					// The result is saved under the same resource id that is used for loading, so
					// reads and writes for this loader agree.
					places = TourPlaceApi.getEventPlaces(tourId, typeId);
					
					if (f != null && contextRef != null) 
						ObjectFileCache.saveObject(contextRef.get(), f, places, R.string.cache_tour_place_event_list);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			return places;
		}
	}




	
	/***
	 * Loads the places of a tour, either all of them or those near a location.
	 */
	public static class TourPlaceTourLoader extends AsyncTaskLoader
	{
		
		private WeakReference<Context> contextRef;
		private List<TourPlace> places;
		
		// query params
		private String tourId, typeId, subId;
		/**
		 * Centre and spans are used only in mode 2 and stay 0.0 in mode 1.
		 */
		private double latitude;
		private double longitude;
		private double latitudeSpan;
		private double longitudeSpan;
		/**
		 * 1 for the whole tour, 2 for the nearby query; only the constructors set it, and a value
		 * matching no case makes loadPlaces return the held list unchanged.
		 */
		private int loadMode;
		
		@Override
		public void deliverResult(Object data) 
		{
			setPlaces((List<TourPlace>)data);
		}
		
		@Override
		public Object loadInBackground() 
		{
			return loadPlaces();
		}
		
		/**
		 * Mode 1: every place of the tour for the type; subId stays null.
		 */
		public TourPlaceTourLoader(
			Context context, 
			String tourId, 
			String typeId
			) 
		{
			super(context);
			
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.tourId = tourId;
			this.typeId = typeId;
			this.loadMode = 1;
		}		
		
		/**
		 * Mode 2: places of the tour within the box given by centre and spans, filtered by
		 * nearbyTypeKey, which is stored as subId.
		 */
		public TourPlaceTourLoader(
				Context context, 
				String tourId, 
				String typeId,
				double latitude,
				double longitude,
				double latitudeSpan,
				double longitudeSpan,
				String nearbyTypeKey
				) 
		{
			super(context);
			
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.tourId = tourId;
			this.typeId = typeId;
			this.subId = nearbyTypeKey;
			this.latitude = latitude;
			this.longitude = longitude;
			this.latitudeSpan = latitudeSpan;
			this.longitudeSpan = longitudeSpan;
			this.loadMode = 2;
		}		
		
		@Override
        protected void onStartLoading() 
		{
            if (places != null) {
                // Deliver any previously loaded data immediately.
                setPlaces(places);
            }

            boolean configChange = takeContentChanged();

            if (configChange || places == null) {
                // If the data has changed since the last time it was loaded
                // or is not currently available, start a load.
                forceLoad();
            }
        }

        public void setPlaces(List<TourPlace> places) 
        {
            
            this.places = places; 
            super.deliverResult(places);
        }
        

		public List<TourPlace> loadPlaces()
		{
			List<TourPlace> places = this.places;
			// Each case repeats the cache-then-API steps with its own file prefix, resource id and
			// API call, and the break after each keeps the cases from falling through.
			switch (this.loadMode)
			{
				case 1:
					try
					{
						Object o = null;
						File f = null;
						
						if (contextRef != null) {
							f = new File(contextRef.get().getCacheDir(), "tourplace_" + tourId + "_" + typeId + ".txt");
							o = ObjectFileCache.loadObject(contextRef.get(), R.string.cache_tour_place_tour_list, f);
						}
						
						if (o != null && o instanceof List<?>) 
						{
							places = (List<TourPlace>)o;
							Logger.debug("***> TourPlaceLoader", "from cache");
						}
						else
							places = null;
						
						if (places == null)
						{
							Logger.debug("***> TourPlaceLoader", "from API");
							
							places = TourPlaceApi.getPlacesByTour(tourId, typeId);
							
							if (f != null && contextRef != null) 
								ObjectFileCache.saveObject(contextRef.get(), f, places, R.string.cache_tour_place_tour_list);
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				
					break;
					
				case 2:
					try
					{
						Object o = null;
						File f = null;
						
						if (contextRef != null) {
							// The name holds tour, type and key but not the coordinates or spans,
							// so a cached list for the same three values is returned for any
							// position.
							f = new File(contextRef.get().getCacheDir(), "tourplacenearby_" + tourId + "_" + typeId + "_" + subId + ".txt");
							o = ObjectFileCache.loadObject(contextRef.get(), R.string.cache_tour_place_tour_nearby_list, f);
						}
						
						if (o != null && o instanceof List<?>) 
						{
							places = (List<TourPlace>)o;
							Logger.debug("***> TourPlaceLoader", "from cache");
						}
						else
							places = null;
						
						if (places == null)
						{
							Logger.debug("***> TourPlaceLoader", "from API");
							
							places = TourPlaceApi.getNearbyPlacesInTour(
								tourId, 
								typeId, 
								latitude, 
								longitude, 
								latitudeSpan, 
								longitudeSpan, 
								subId);
							
							if (f != null && contextRef != null) 
								ObjectFileCache.saveObject(contextRef.get(), f, places, R.string.cache_tour_place_tour_nearby_list);
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				
					break;
			}
			
			return places;
		}
	}

	
	/**
	 * Loads places through getPlacesByOrganization (mode 1), by filter and category (mode 2), or
	 * near a point with range and altitude (mode 3).
	 */
	public static class TourPlaceListLoader extends AsyncTaskLoader
	{
		
		private WeakReference<Context> contextRef;
		private List<TourPlace> places;
		
		// query params
		private String tourId, typeId, subId, categoryId;
		/**
		 * Set to 1, 2 or 3 by the constructor; fields that the chosen mode does not use keep their
		 * default values.
		 */
		private int loadMode;
		private double latitude;
		private double longitude;
		private double range;
		private double altitude;
		private String nearbyKey;
		
		@Override
		public void deliverResult(Object data) 
		{
			setPlaces((List<TourPlace>)data);
		}
		
		@Override
		public Object loadInBackground() 
		{
			return loadPlaces();
		}
		
		public TourPlaceListLoader(Context context, String tourId, String typeId) 
		{
			super(context);
			
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.tourId = tourId;
			this.typeId = typeId;
			this.loadMode = 1;
		}		
		
		/**
		 * filterKey is stored as subId, and both it and categoryId go into the cache file name in
		 * that order.
		 */
		public TourPlaceListLoader(
				Context context, 
				String tourId, 
				String typeId, 
				String filterKey, 
				String categoryId) 
		{
			super(context);
			
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.tourId = tourId;
			this.typeId = typeId;
			this.subId = filterKey;
			this.categoryId = categoryId;
			this.loadMode = 2;
		}		
		
		/**
		 * nearbyKey is kept in its own field here rather than in subId, unlike the nearby
		 * constructor of the tour loader.
		 */
		public TourPlaceListLoader(
				Context context, 
				String tourId, 
				String typeId, 
				double latitude, 
				double longitude, 
				double range,
				double altitude,
				String nearbyKey) 
		{
			super(context);
			
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.tourId = tourId;
			this.typeId = typeId;
			this.nearbyKey = nearbyKey;
			this.latitude = latitude;
			this.longitude = longitude;
			this.range = range;
			this.altitude = altitude;
			this.loadMode = 3;
		}		
		
		@Override
        protected void onStartLoading() 
		{
            if (places != null) {
                // Deliver any previously loaded data immediately.
                setPlaces(places);
            }

            boolean configChange = takeContentChanged();

            if (configChange || places == null) {
                // If the data has changed since the last time it was loaded
                // or is not currently available, start a load.
                forceLoad();
            }
        }

        public void setPlaces(List<TourPlace> places) 
        {
            
            this.places = places; 
            super.deliverResult(places);
        }
        

		public List<TourPlace> loadPlaces()
		{
			List<TourPlace> places = this.places;
			switch (this.loadMode)
			{
				case 1:
					try
					{
						Object o = null;
						File f = null;
						
						if (contextRef != null) {
							f = new File(contextRef.get().getCacheDir(), "tourplace_" + tourId + "_" + typeId + ".txt");
							o = ObjectFileCache.loadObject(contextRef.get(), R.string.cache_tour_place_list, f);
						}
						
						if (o != null && o instanceof List<?>) 
						{
							places = (List<TourPlace>)o;
							Logger.debug("***> TourPlaceLoader", "from cache");
						}
						else
							places = null;
						
						if (places == null)
						{
							Logger.debug("***> TourPlaceLoader", "from API");
							
							places = TourPlaceApi.getPlacesByOrganization(tourId, typeId);
							
							if (f != null && contextRef != null) 
								ObjectFileCache.saveObject(contextRef.get(), f, places, R.string.cache_tour_place_list);
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				
					break;
					
				case 2:
					try
					{
						Object o = null;
						File f = null;
						
						if (contextRef != null) {
							// For example tour 7, type 2, filter a and category 5 give
							// tourplace_7_2_a_5.txt.
							f = new File(contextRef.get().getCacheDir(), "tourplace_" + tourId + "_" + typeId + "_" + subId + "_" + categoryId + ".txt");
							o = ObjectFileCache.loadObject(contextRef.get(), R.string.cache_tour_place_category_list, f);
						}
						
						if (o != null && o instanceof List<?>) 
						{
							places = (List<TourPlace>)o;
							Logger.debug("***> TourPlaceLoader", "from cache");
						}
						else
							places = null;
						
						if (places == null)
						{
							Logger.debug("***> TourPlaceLoader", "from API");
							
							places = TourPlaceApi.getPlacesByCategoryType(tourId, typeId, subId, categoryId);
							
							if (f != null && contextRef != null) 
								ObjectFileCache.saveObject(contextRef.get(), f, places, R.string.cache_tour_place_category_list);
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				
					break;
					
				case 3:
					try
					{
						Object o = null;
						File f = null;
						
						if (contextRef != null) {
							// Latitude, longitude, range and altitude are not part of the name, so
							// this cache is keyed by tour, type and nearbyKey alone.
							f = new File(contextRef.get().getCacheDir(), "tourplace_" + tourId + "_" + typeId + "_" + nearbyKey + ".txt");
							o = ObjectFileCache.loadObject(contextRef.get(), R.string.cache_tour_place_nearby_list, f);
						}
						
						if (o != null && o instanceof List<?>) 
						{
							places = (List<TourPlace>)o;
							Logger.debug("***> TourPlaceLoader", "from cache");
						}
						else
							places = null;
						
						if (places == null)
						{
							Logger.debug("***> TourPlaceLoader", "from API");
							
							places = TourPlaceApi.getNearbyPlaces(tourId, typeId, latitude, longitude, range, altitude, nearbyKey);
							
							if (f != null && contextRef != null) 
								ObjectFileCache.saveObject(contextRef.get(), f, places, R.string.cache_tour_place_nearby_list);
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				
					break;
			}
			
			return places;
		}
	}


	

}
