package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.TourApi;
import edu.evralix.android.apps.traveler.objects.Tour;
import edu.evralix.android.apps.traveler.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Provides loader classes for tours.
 */
public class TourLoaders {
	/**
     * List loader for tours.
     */
    public static class TourLoader extends AsyncTaskLoader<List<Tour>> {
    	/**
    	 * <code>loadMode</code> indicates which type of <code>List<Tour></code> information will be loaded
    	 * (1 = general list, 2 = list filtered by tour type).
    	 */
    	private int loadMode;
    	
        /** Cache of the tours */
        private List<Tour> mTours;

        /** Keys for primary and secondary project data */
        private String primaryKey;
        private String secondaryKey;
        
        /** Identifier for the tour type search term (<code>String</code>) */
        private String tourTypeKey;
        
        /** Reference to the context */
        private WeakReference<Context> contextRef ;

        /**
         * Performs initializations.
         *
         * @param context Context for this loader.
         * @param primaryKey Primary information about the project.
         * @param secondaryKey Secondary information about the project.
         */
        public TourLoader(Context context, String primaryKey, String secondaryKey) {
            super(context);

            // Record the reference to the context
            contextRef = new WeakReference<Context>(context.getApplicationContext());
            
            this.primaryKey = primaryKey;
            // tourTypeKey stays null in this mode and is never read by it.
            this.secondaryKey = secondaryKey;
            
            // Sets the load mode to indicate this loader will load a general list of tours
            this.loadMode = 1;
        }
        
        /**
         * Constructor for <code>TourLoader</code>.
         * 
         * @param context <code>Context</code> for this <code>AsyncLoader</code>.
         * @param primaryKey Key for the primary object that is parent to this type of object.
         * @param secondaryKey Key for the secondary object that is parent to this type of object.
         * @param tourTypeKey Identifier for tour type search term (<code>String</code>)
         */
        public TourLoader(Context context, String primaryKey, String secondaryKey, String tourTypeKey) {
            super(context);

            // Record the reference to the context
            contextRef = new WeakReference<Context>(context.getApplicationContext());
            
            this.primaryKey = primaryKey;
            this.secondaryKey = secondaryKey;
            
            // In mode 2 the tour type key becomes part of both the cache file name and the API
            // call.
            this.tourTypeKey = tourTypeKey;
            
            // Sets the load mode to indicate this loader will load a list of tours based off a search term
            this.loadMode = 2;
        }
        
        /*
        * onStartLoading() initiates the loading process for this Loader.
        */
        @Override protected void onStartLoading() {
            // Deliver any previously loaded data immediately
            if (mTours != null) {
                setTours(mTours);
            }

            // Reload if the content changed or nothing is cached yet
            if (takeContentChanged() || mTours == null) {
                forceLoad();
            }
        }

        /*
         * On a worker thread, load the tours.
         */
        @Override public List<Tour> loadInBackground() {
            List<Tour> users = loadTours();
            return users;
        }
        
        /** Updates the local cache, and services requests for the loader. */
        @Override public void deliverResult(List<Tour> tours) {
            setTours(tours);
        }
        
        /** Sets and caches the tours for this loader. */
        public void setTours(List<Tour> tours) {
            // Cache the tours in the loader
            mTours = tours;

            // Deliver the result to the registered listener
            super.deliverResult(tours);
        }

        /** Loads all tours for this loader */
        public List<Tour> loadTours() {
        	List<Tour> mTours = this.mTours;
        	// The constructors set loadMode to 1 or 2; any other value matches no case and returns
        	// mTours unchanged.
        	switch(loadMode) {
        	// Get an unfiltered list of tours
        	case 1:
        		try {
                	// Try to load tours from device
                	File cacheFile = null;
                	Object object = null;
                	if(contextRef != null) {
                		// Keys "a" and "b" give "tour_a_b.txt"; mode 2 adds the tour type, as in
                		// "tour_a_b_t.txt".
                		cacheFile = new File(contextRef.get().getCacheDir(), "tour_"+primaryKey+"_"+secondaryKey+".txt");
                    	// Each mode has its own resource id; the save in the same case must pass
                    	// the same one.
                    	object = (Object) ObjectFileCache.loadObject(contextRef.get(), R.string.cache_tour_list, cacheFile);
                	}
                	
                	// Check results from device
                	if(object!=null && object instanceof List) {
                		mTours = (List<Tour>) object;
                		Logger.debug("***> TourLoader", "from cache");
                	}
                	else {
                		// Cleared so a list held from an earlier load never stands in for a cache
                		// miss.
                		mTours = null;
                	}
                	
                	// Get tours from API if no data was available on device
                	if(mTours==null) {
                		// Get tours list from API
                    	Logger.debug("***> TourLoader", "from API");
                    	// Reached only on a cache miss; the result is saved below exactly as
                    	// returned, with no null check.
                    	mTours = TourApi.getTours(primaryKey, secondaryKey);
                    	
                    	// Save tours to device
                    	if(cacheFile!=null && contextRef!=null) {
                    		ObjectFileCache.saveObject(contextRef.get(), cacheFile, mTours, R.string.cache_tour_list);
                    	}
                	}
                } catch (Exception e) {
                    // Any exception ends this case, and the switch returns whatever mTours holds,
                    // possibly null.
                    e.printStackTrace();
                }
        		break;
        	// Get a filtered list of tours based on a search term (tour type)
        	case 2:
        		try {
                	// Try to load tours from device
                	File cacheFile = null;
                	Object object = null;
                	if(contextRef != null) {
                		// Keys "a", "b" and tour type "t" give "tour_a_b_t.txt", separate from the
                		// mode 1 file.
                		cacheFile = new File(contextRef.get().getCacheDir(), "tour_"+primaryKey+"_"+secondaryKey+"_"+tourTypeKey+".txt");
                    	object = (Object) ObjectFileCache.loadObject(contextRef.get(), R.string.cache_tour_tour_type_list, cacheFile);
                	}
                	
                	// Check results from device
                	if(object!=null && object instanceof List) {
                		mTours = (List<Tour>) object;
                		Logger.debug("***> TourLoader", "from cache");
                	}
                	else {
                		mTours = null;
                	}
                	
                	// Get tours from API if no data was available on device
                	if(mTours==null) {
                		// Get tours list from API
                    	Logger.debug("***> TourLoader", "from API");
                    	// Reached only on a cache miss, so a cached filtered list is never
                    	// refreshed here.
                    	mTours = TourApi.getToursByType(primaryKey, secondaryKey, tourTypeKey);
                    	
                    	// Save tours to device
                    	if(cacheFile!=null && contextRef!=null) {
                    		ObjectFileCache.saveObject(contextRef.get(), cacheFile, mTours, R.string.cache_tour_tour_type_list);
                    	}
                	}
                } catch (Exception e) {
                    e.printStackTrace();
                }
        		break;
        	}
        	
            return mTours;
        }
    }
}
