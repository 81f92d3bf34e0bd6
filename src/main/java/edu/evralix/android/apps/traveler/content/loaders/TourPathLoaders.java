package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.TourPathApi;
import edu.evralix.android.apps.traveler.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * <code>TourPathLoaders</code> manages loaders for tour paths for the associated API.
 */
public class TourPathLoaders {
	/**
     * Custom loader for tour path data.
     */
    public static class TourPathLoader extends AsyncTaskLoader<JSONObject> {
        /** Cache of the tour path */
        private JSONObject tourPath ;
        
        /** Keys for the tour path data */
        private String primaryKey, secondaryKey, tourKey;
        
        /** Reference to the context */
        private WeakReference<Context> contextRef ;

        /**
         * Performs initializations.
         *
         * @param context Context for this loader.
         * @param primaryKey Primary key for the tour path.
         * @param secondaryKey Secondary key for the tour path, also used for the cache file name.
         * @param tourKey Tour key.
         */
        public TourPathLoader(Context context, String primaryKey, String secondaryKey, String tourKey) {
            super(context);

            // Record the reference to the context
            contextRef = new WeakReference<Context>(context.getApplicationContext());
            
            this.primaryKey = primaryKey;
            this.secondaryKey = secondaryKey;
            // All three keys go to the API call; only secondaryKey names the cache file.
            this.tourKey = tourKey;
        }
        
        /*
        * onStartLoading() initiates the loading process for this Loader.
        */
        @Override protected void onStartLoading() {
            // Deliver any previously loaded data immediately
            if (tourPath != null) {
                setTourPath(tourPath);
            }

            // Reload if the content changed or nothing is cached yet
            if (takeContentChanged() || tourPath == null) {
                forceLoad();
            }
        }

        /*
         * On a worker thread, load the tour path.
         */
        @Override public JSONObject loadInBackground() {
        	JSONObject tourPath = loadTourPath();
            return tourPath;
        }
        
        /** Updates the local cache, and services requests for the loader. */
        @Override public void deliverResult(JSONObject tourPath) {
            setTourPath(tourPath);
        }
        
        /** Sets and caches the tour path for this loader. */
        public void setTourPath(JSONObject tourPath) {
            // Cache the tour path for the loader
            this.tourPath = tourPath;

            // Deliver the result to the registered listener
            super.deliverResult(tourPath);
        }

        /**
         * Loads the tour path associated with this loader. 
         */
        public JSONObject loadTourPath() {
        	JSONObject tourPath = null;
    		try {
            	// Try to load the tour path from device
            	File cacheFile = null;
            	Object object = null;
            	if(contextRef != null) {
            		// Key "b" gives "geo_b.json"; requests that differ only in primaryKey or
            		// tourKey share this file.
            		cacheFile = new File(contextRef.get().getCacheDir(), "geo_"+secondaryKey+".json");
                	// The save below must pass this same resource id.
                	object = (Object) ObjectFileCache.loadObject(contextRef.get(), R.string.cache_tour_path_object, cacheFile);
            	}
            	
            	// Check results from device
            	if(object!=null && object instanceof JSONObject) {
            		tourPath = (JSONObject) object;
            		Logger.debug("***> TourPathLoader", "from cache");
            	}
            	else {
            		// Cleared so a path held from an earlier load never stands in for a cache
            		// miss.
            		tourPath = null;
            	}
            	
            	// Get the tour path from API if no data was available on device
            	if(tourPath==null) {
            		// Get the tour path from API
                	Logger.debug("***> TourPathLoader", "from API");
                	// Reached only on a cache miss; the result is saved below as returned, with no
                	// null check.
                	tourPath = TourPathApi.getPathGeoJson(primaryKey, secondaryKey, tourKey);
                	
                	// Save the tour path to device
                	if(cacheFile!=null && contextRef!=null) {
                		ObjectFileCache.saveObject(contextRef.get(), cacheFile, tourPath, R.string.cache_tour_path_object);
                	}
            	}
            } catch (Exception e) {
                // Any exception ends the load, and the current tourPath, possibly null, is
                // returned.
                e.printStackTrace();
            }
            return tourPath;
        }
    }
}
