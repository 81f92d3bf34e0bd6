package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.TourOrganizationItemApi;
import edu.evralix.android.apps.traveler.objects.TourOrganizationToItem;
import edu.evralix.android.apps.traveler.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Provides loader classes for tour organization items.
 */
public class TourOrganizationToItemLoaders {
	/**
     * List loader for tour organization items.
     */
    public static class TourOrganizationToItemLoader extends AsyncTaskLoader<List<TourOrganizationToItem>> {
        /** Cache of the organization to item data */
        private List<TourOrganizationToItem> organizationItems;

        /** Keys for primary and secondary project data */
        private String primaryKey;
        private String secondaryKey;
        
        /** Tour organization key */
        private String organizationKey;
        
        /** Reference to the context */
        private WeakReference<Context> contextRef ;

        /**
         * Performs initializations.
         *
         * @param context Context for this loader.
         * @param primaryKey Primary information about the project.
         * @param secondaryKey Secondary information about the project.
         * @param organizationKey Identifier for the associated organization.
         */
        public TourOrganizationToItemLoader(Context context, String primaryKey, String secondaryKey, String organizationKey) {
            super(context);

            // Record the reference to the context
            contextRef = new WeakReference<Context>(context.getApplicationContext());
            
            this.primaryKey = primaryKey;
            this.secondaryKey = secondaryKey;
            
            // The organization key is used in the cache file name and the API call.
            this.organizationKey = organizationKey;
        }
        
        /*
        * onStartLoading() initiates the loading process for this Loader.
        */
        @Override protected void onStartLoading() {
            // Deliver any previously loaded data immediately
            if (organizationItems != null) {
                // Hands the held list to the listener again on restart; the method stores the same
                // list back.
                setOrganizationItems(organizationItems);
            }

            // Reload if the content changed or nothing is cached yet
            if (takeContentChanged() || organizationItems == null) {
                // takeContentChanged clears the changed flag, so one content change causes one
                // reload.
                forceLoad();
            }
        }

        /*
         * On a worker thread, load the tour organization items.
         */
        @Override public List<TourOrganizationToItem> loadInBackground() {
            // loadOrganizationItems builds its result locally on this worker thread.
            List<TourOrganizationToItem> categories = loadOrganizationItems();
            return categories;
        }
        
        /** Updates the local cache, and services requests for the loader. */
        @Override public void deliverResult(List<TourOrganizationToItem> categories) {
            setOrganizationItems(categories);
        }
        
        /** Sets and caches the tour organization to item data for this loader. */
        public void setOrganizationItems(List<TourOrganizationToItem> categories) {
            // Cache the tour organization to item data in the loader
            organizationItems = categories;

            // Deliver the result to the registered listener
            super.deliverResult(categories);
        }

        /** Loads all tour organization to item data for this loader */
        public List<TourOrganizationToItem> loadOrganizationItems() {
            List<TourOrganizationToItem> items = null;
            try {
            	// Try to load tour organization items from device
            	File cacheFile = null;
            	Object object = null;
            	if(contextRef != null) {
            		// Keys "a", "b" and "o" give "tourorgitem_a_b_o.txt" in the app cache
            		// directory.
            		cacheFile = new File(contextRef.get().getCacheDir(), "tourorgitem_"+primaryKey+"_"+secondaryKey+"_"+organizationKey+".txt");
                	// The save below must pass this same resource id.
                	object = (Object) ObjectFileCache.loadObject(contextRef.get(), R.string.cache_tour_organization_item_list, cacheFile);
            	}
            	
            	// Check results from device
            	if(object!=null && object instanceof List) {
            		items = (List<TourOrganizationToItem>) object;
            		Logger.debug("***> TourOrganizationToItemLoader", "from cache");
            	}
            	else {
            		// Cleared so a list held from an earlier load never stands in for a cache
            		// miss.
            		items = null;
            	}
            	
            	// Get tour organizations items from API if no data was available on device
            	if(items==null) {
            		// Get tour organization items from API
                	Logger.debug("***> TourOrganizationToItemLoader", "from API");
                	// Reached only on a cache miss; the result is saved below as returned, with no
                	// null check.
                	items = TourOrganizationItemApi.getOrganizationItems(primaryKey, secondaryKey, organizationKey);
                	
                	// Save tour organization items to device
                	if(cacheFile!=null && contextRef!=null) {
                		ObjectFileCache.saveObject(contextRef.get(), cacheFile, items, R.string.cache_tour_organization_item_list);
                	}
            	}
            } catch (Exception e) {
                // Any exception ends the load, and the list built so far, possibly null,
                // is returned.
                e.printStackTrace();
            }
            return items;
        }
    }
}
