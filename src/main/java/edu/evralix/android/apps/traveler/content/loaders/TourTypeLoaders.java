/*
 * A single Android loader fetches a list of TourType objects off the main thread. It reads a
 * serialized copy from the cache directory first, calls TourTypeApi only when no List is found
 * there, and then saves that answer to the file. Results pass through deliverResult into setTypes,
 * which keeps the list so a restart can redeliver it without a new load.
 */
package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.TourTypeApi;
import edu.evralix.android.apps.traveler.objects.TourType;
import edu.evralix.android.apps.traveler.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class TourTypeLoaders {

	public static class TourTypeLoader extends AsyncTaskLoader
	{

		private WeakReference<Context> contextRef;
		private List<TourType> types;
		
		// query params
		private String regionId, typeId, subId;
		
		@Override
		public void deliverResult(Object data) 
		{
			setTypes((List<TourType>)data);
		}
		
		@Override
		public Object loadInBackground() 
		{
			return loadTypes();
		}
		
		public TourTypeLoader(Context context, String regionId, String typeId, String filterKey) 
		{
			super(context);
			
			this.contextRef = new WeakReference<Context>(context.getApplicationContext());
			this.regionId = regionId;
			this.typeId = typeId;
			this.subId = filterKey;
		}		
		
		@Override
        protected void onStartLoading() 
		{
            // Only a non-empty held list is redelivered, while a reload is forced only when the
            // list is null or content changed; so on a plain restart a held empty list is neither
            // redelivered nor reloaded.
            if (types != null && !types.isEmpty()) {
                // Deliver any previously loaded data immediately.
                setTypes(types);
            }

            boolean configChange = takeContentChanged();

            if (configChange || types == null) {
                // If the data has changed since the last time it was loaded
                // or is not currently available, start a load.
                forceLoad();
            }
        }

        public void setTypes(List<TourType> types) 
        {
            
            this.types = types; 
            super.deliverResult(this.types);
        }
        

		// Reads the cached list first and falls back to the API, caching its result.
		public List<TourType> loadTypes()
		{
			List<TourType> types = this.types;
			try
			{
				Object o = null;
				File f = null;
				
				if (contextRef != null)
				{
					// regionId is not part of the file name, so regions that share type and filter
					// key read the same file; for example type 3 and key x give type_3_x.txt.
					f = new File(contextRef.get().getCacheDir(), "type_" + typeId + "_" + subId + ".txt");
					o = ObjectFileCache.loadObject(contextRef.get(), R.string.cache_tour_type_list, f);
				}
				
				if (o != null && o instanceof List<?>) 
				{
					types = (List<TourType>)o;
					Logger.debug("***> TourTypeLoader", "from cache");
				}
				else
					types = null;
					
				if (types == null)
				{
					Logger.debug("***> TourTypeLoader", "from API");
					
					types = TourTypeApi.getTourTypes(regionId, typeId, subId);
					
					if (f != null && contextRef != null) 
						ObjectFileCache.saveObject(contextRef.get(), f, types, R.string.cache_tour_type_list);
					
				}
			}
			catch(Exception ex)
			{
				// Exceptions are printed and swallowed: a failure while reading the cache returns
				// the held list, and a failure in the API call returns null.
				ex.printStackTrace();
			}
			
			return types;
		}
	}


}
