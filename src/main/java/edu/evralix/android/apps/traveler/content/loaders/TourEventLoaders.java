package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.TourEventService;
import edu.evralix.android.apps.traveler.objects.TourEvent;
import edu.evralix.android.apps.traveler.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * <code>TourEventLoaders</code> manages loaders for tour events for the associated API.
 */
public class TourEventLoaders {
	/**
     * Custom loader for tour event data.
     */
    public static class TourEventLoader extends AsyncTaskLoader<List<TourEvent>> {
    	/**
    	 * <code>loadMode</code> indicates which type of <code>List<TourEvent></code> information will be loaded
    	 * (1 = general list, 2 = list filtered by category).
    	 */
    	private int loadMode;
    	
        /** Cache of the list of tour events */
        private List<TourEvent> mUsers;
        
        /** Keys for primary and secondary tour data */
        private String primaryKey, secondaryKey;
        
        /** Identifier for the category search term (<code>String</code>) */
        private String categoryKey;
        
        /** Reference to the context */
        private WeakReference<Context> contextRef ;

        /**
         * Performs initializations.
         *
         * @param context Context for this loader.
         * @param primaryKey Primary key for the tour events.
         * @param secondaryKey Secondary key for the tour events.
         */
        public TourEventLoader(Context context, String primaryKey, String secondaryKey) {
            super(context);

            // Record the reference to the context
            contextRef = new WeakReference<Context>(context.getApplicationContext());
            
            this.primaryKey = primaryKey;
            // categoryKey stays null in this mode and is never read by it.
            this.secondaryKey = secondaryKey;

            // Sets the load mode to indicate this loader will load a general list of tour events
            loadMode = 1;
        }

        /**
         * Constructor for <code>TourEventLoader</code>.
         * 
         * @param context <code>Context</code> for this <code>AsyncLoader</code>.
         * @param primaryKey Key for the primary object that is parent to this type of object.
         * @param secondaryKey Key for the secondary object that is parent to this type of object.
         * @param categoryKey Identifier for tour category search term
         */
        public TourEventLoader(Context context, String primaryKey, String secondaryKey, String categoryKey) {
            super(context);

            // Record the reference to the context
            contextRef = new WeakReference<Context>(context.getApplicationContext());
            
            this.primaryKey = primaryKey;
            this.secondaryKey = secondaryKey;
            
            // In mode 2 the category key becomes part of both the cache file name and the API
            // call.
            this.categoryKey = categoryKey;

            // Sets the load mode to indicate this loader will load a list of tour events based off a search term
            loadMode = 2;
        }
        
        /*
        * onStartLoading() initiates the loading process for this Loader.
        */
        @Override protected void onStartLoading() {
            // Deliver any previously loaded data immediately
            if (mUsers != null) {
                setEvents(mUsers);
            }

            // Reload if the content changed or nothing is cached yet
            if (takeContentChanged() || mUsers == null) {
                forceLoad();
            }
        }

        /*
         * On a worker thread, load the tour events.
         */
        @Override @SuppressWarnings("unchecked") public List<TourEvent> loadInBackground() {
            List<TourEvent> users = loadEvents();
            return users;
        }
        
        /** Updates the local cache, and services requests for the loader. */
        @Override public void deliverResult(List<TourEvent> users) {
            setEvents(users);
        }
        
        /** Sets and caches the list of tour events for this loader. */
        public void setEvents(List<TourEvent> users) {
            // Cache the list of tour events for the loader
            mUsers = users;

            // Deliver the result to the registered listener
            super.deliverResult(users);
        }

        /**
         * Loads the list of tour events associated with this loader. 
         */
        public List<TourEvent> loadEvents() {
        	List<TourEvent> events = mUsers;
        	// The constructors set loadMode to 1 or 2; any other value matches no case and returns
        	// mUsers unchanged.
        	switch(loadMode) {
        	// Get general list of tour events
        	case 1:
        		try {
                	// Try to load tour events from device
                	File cacheFile = null;
                	Object object = null;
                	if(contextRef != null) {
                		// Keys "a" and "b" give "tourevent_a_b.txt"; mode 2 adds the category, as
                		// in "tourevent_a_b_c.txt".
                		cacheFile = new File(contextRef.get().getCacheDir(), "tourevent_"+primaryKey+"_"+secondaryKey+".txt");
                    	// Each mode has its own resource id; the save in the same case must pass
                    	// the same one.
                    	object = (Object) ObjectFileCache.loadObject(contextRef.get(), R.string.cache_tour_event_list, cacheFile);
                	}
                	
                	// Check results from device
                	if(object!=null && object instanceof List) {
                		events = (List<TourEvent>) object;
                		Logger.debug("***> TourEventLoader", "from cache");
                	}
                	else {
                		// Cleared so a list held from an earlier load never stands in for a cache
                		// miss.
                		events = null;
                	}
                	
                	// Get tour events list from API if no data was available on device
                	if(events==null) {
                		// Get tour events from API
                    	Logger.debug("***> TourEventLoader", "from API");
                    	// Reached only on a cache miss; a cached list is never refreshed from the
                    	// API.
                    	events = TourEventService.listTourEventsForOrganization(primaryKey, secondaryKey);
                    	
                    	// Save tour events to device
                    	if(cacheFile!=null && contextRef!=null) {
                    		ObjectFileCache.saveObject(contextRef.get(), cacheFile, events, R.string.cache_tour_event_list);
                    	}
                	}
                } catch (Exception e) {
                    // Any exception ends this case, and the switch returns whatever events holds,
                    // possibly null.
                    e.printStackTrace();
                }
        		break;
        	// Get list of tour events associated with a category
        	case 2:
        		try {
                	// Try to load tour events from device
                	File cacheFile = null;
                	Object object = null;
                	if(contextRef != null) {
                		// Keys "a", "b" and category "c" give "tourevent_a_b_c.txt", separate from
                		// the mode 1 file.
                		cacheFile = new File(contextRef.get().getCacheDir(), "tourevent_"+primaryKey+"_"+secondaryKey+"_"+categoryKey+".txt");
                    	object = (Object) ObjectFileCache.loadObject(contextRef.get(), R.string.cache_tour_event_category_list, cacheFile);
                	}
                	
                	// Check results from device
                	if(object!=null && object instanceof List) {
                		events = (List<TourEvent>) object;
                		Logger.debug("***> TourEventLoader", "from cache");
                	}
                	else {
                		events = null;
                	}
                	
                	// Get tour events list from API if no data was available on device
                	if(events==null) {
                		// Get tour events from API
                    	Logger.debug("***> TourEventLoader", "from API");
                    	// The API result is saved below exactly as returned, with no null check.
                    	events = TourEventService.listTourEventsForCategory(primaryKey, secondaryKey, categoryKey);
                    	
                    	// Save tour events to device
                    	if(cacheFile!=null && contextRef!=null) {
                    		ObjectFileCache.saveObject(contextRef.get(), cacheFile, events, R.string.cache_tour_event_category_list);
                    	}
                	}
                } catch (Exception e) {
                    e.printStackTrace();
                }
        		break;
        	}
        	
            // May be null when neither the cache nor the API produced a list.
            return events;
        }
    }
}
