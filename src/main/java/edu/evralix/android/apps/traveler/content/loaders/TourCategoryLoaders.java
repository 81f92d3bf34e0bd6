package edu.evralix.android.apps.traveler.content.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.TourCategoryService;
import edu.evralix.android.apps.traveler.objects.TourCategory;
import edu.evralix.android.apps.traveler.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Provides loader classes for tour categories.
 */
public class TourCategoryLoaders {
	/**
     * List loader for tour categories of a tour.
     */
    public static class TourCategoryListLoader extends AsyncTaskLoader<List<TourCategory>> {
        /** Cache of the categories */
        private List<TourCategory> mCategories;

        /** Keys for primary and secondary project data */
        private String primaryKey;
        private String secondaryKey;
        
        /** Reference to the context */
        private WeakReference<Context> contextRef ;

        /**
         * Performs initializations.
         *
         * @param context Context for this loader.
         * @param primaryKey Primary information about the project.
         * @param secondaryKey Secondary information about the project.
         */
        public TourCategoryListLoader(Context context, String primaryKey, String secondaryKey) {
            // The base loader keeps its own context; this class reaches the context only through
            // the weak reference below, for cache file access.
            super(context);

            // Record the reference to the context
            contextRef = new WeakReference<Context>(context);
            
            // Both keys become part of the cache file name, so each key pair reads and writes its
            // own file.
            this.primaryKey = primaryKey;
            this.secondaryKey = secondaryKey;
        }
        
        /*
        * onStartLoading() initiates the loading process for this Loader.
        */
        @Override protected void onStartLoading() {
            // Deliver any previously loaded data immediately
            if (mCategories != null) {
                // Hands the held list to the listener again when loading restarts; setCategories
                // stores the same list back, which changes nothing.
                setCategories(mCategories);
            }

            // Reload if the content changed or nothing is cached yet
            if (takeContentChanged() || mCategories == null) {
                // takeContentChanged clears the changed flag, so one content change causes one
                // reload, and forceLoad runs loadInBackground on a worker thread.
                forceLoad();
            }
        }

        /*
         * On a worker thread, load the categories.
         */
        @Override public List<TourCategory> loadInBackground() {
            // loadCategories works on a local copy; mCategories is set only when the framework
            // calls deliverResult on the main thread.
            List<TourCategory> categories = loadCategories();
            return categories;
        }
        
        /** Updates the local cache, and services requests for the loader. */
        @Override public void deliverResult(List<TourCategory> categories) {
            // Routed through setCategories so a framework delivery and a direct call update the
            // held list the same way.
            setCategories(categories);
        }
        
        /** Sets and caches the categories for this loader. */
        public void setCategories(List<TourCategory> categories) {
            // Cache the categories in the loader
            mCategories = categories;

            // Deliver the result to the registered listener
            super.deliverResult(categories);
        }

        /** Loads all categories for this loader */
        public List<TourCategory> loadCategories() {
            List<TourCategory> mCategories = this.mCategories;
            try {
            	// Try to load categories from the device cache
            	File cacheFile = null;
            	Object object = null;
            	if(contextRef != null && contextRef.get() == null) {
            		contextRef = new WeakReference<Context>(getContext());
            	}
            	if(contextRef != null) {
            		// Keys "a" and "b" give "tourcategory_a_b.txt" in the app cache directory; a
            		// null key appears as "null" in the name.
            		cacheFile = new File(contextRef.get().getCacheDir(), "tourcategory_"+primaryKey+"_"+secondaryKey+".txt");
                	// The same resource id goes to the matching save call below; a load and its
                	// save must use the same id.
                	object = (Object) ObjectFileCache.loadObject(contextRef.get(), R.string.cache_tour_category_tour_list, cacheFile);
            	}
            	
            	// Check results from device
            	if(object!=null && object instanceof List) {
            		mCategories = (List<TourCategory>) object;
            		Logger.debug("***> TourCategoryLoader", "from cache");
            	}
            	else {
            		// Cleared so a list held from an earlier load never stands in for a cache
            		// miss.
            		mCategories = null;
            	}
            	
            	// Get categories from API if no data was available on device
            	if(mCategories==null) {
            		// Get categories from API
                	Logger.debug("***> TourCategoryLoader", "from API");
                	// Reached only on a cache miss; a cached list is never refreshed from the API
                	// here.
                	mCategories = TourCategoryService.listTourCategoriesForTour(primaryKey, secondaryKey);
                	
                	// Save categories to device
                	if(cacheFile!=null && contextRef!=null) {
                		// The API result is saved exactly as returned, with no null or empty
                		// check.
                		ObjectFileCache.saveObject(contextRef.get(), cacheFile, mCategories, R.string.cache_tour_category_tour_list);
                	}
            	}
            } catch (Exception e) {
                // Any exception ends the load, and the method returns whatever mCategories holds
                // at that moment, which may be null.
                e.printStackTrace();
            }
            // May be null when neither the cache nor the API produced a list.
            return mCategories;
        }
    }
    
    /**
     * List loader for tour categories of an organization.
     */
    public static class TourCategoryOrganizationLoader extends AsyncTaskLoader<List<TourCategory>> {
        /** Cache of the categories */
        private List<TourCategory> mCategories;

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
        public TourCategoryOrganizationLoader(Context context, String primaryKey, String secondaryKey, String organizationKey) {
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
            if (mCategories != null) {
                setCategories(mCategories);
            }

            // Reload if the content changed or nothing is cached yet
            if (takeContentChanged() || mCategories == null) {
                forceLoad();
            }
        }

        /*
         * On a worker thread, load the categories.
         */
        @Override public List<TourCategory> loadInBackground() {
            List<TourCategory> categories = loadCategories();
            return categories;
        }
        
        /** Updates the local cache, and services requests for the loader. */
        @Override public void deliverResult(List<TourCategory> categories) {
            setCategories(categories);
        }
        
        /** Sets and caches the categories for this loader. */
        public void setCategories(List<TourCategory> categories) {
            // Cache the categories in the loader
            mCategories = categories;

            // Deliver the result to the registered listener
            super.deliverResult(categories);
        }

        /** Loads all categories for this loader */
        public List<TourCategory> loadCategories() {
            List<TourCategory> mCategories = this.mCategories;
            try {
            	// Try to load categories from the device cache
            	File cacheFile = null;
            	Object object = null;
            	if(contextRef != null) {
            		// Keys "a", "b" and "c" give "tourcategory_a_b_c.txt", a separate file from
            		// the tour list loader's two-key name.
            		cacheFile = new File(contextRef.get().getCacheDir(), "tourcategory_"+primaryKey+"_"+secondaryKey+"_"+organizationKey+".txt");
                	// Uses a different resource id from the tour list loader; the save below must
                	// pass this same id.
                	object = (Object) ObjectFileCache.loadObject(contextRef.get(), R.string.cache_tour_category_organization_list, cacheFile);
            	}
            	
            	// Check results from device
            	if(object!=null && object instanceof List) {
            		// Only a List passes; the element type is not checked.
            		mCategories = (List<TourCategory>) object;
            		Logger.debug("***> TourCategoryLoader", "from cache");
            	}
            	else {
            		mCategories = null;
            	}
            	
            	// Get categories from API if no data was available on device
            	if(mCategories==null) {
            		// Get categories from API
                	Logger.debug("***> TourCategoryLoader", "from API");
                	// Reached only on a cache miss, so a cached list is never refreshed here.
                	mCategories = TourCategoryService.listTourCategoriesForOrganizationType(primaryKey, secondaryKey, organizationKey);
                	
                	// Save categories to device
                	if(cacheFile!=null && contextRef!=null) {
                		ObjectFileCache.saveObject(contextRef.get(), cacheFile, mCategories, R.string.cache_tour_category_organization_list);
                	}
            	}
            } catch (Exception e) {
                // Any exception ends the load; the current mCategories, possibly null, is
                // returned.
                e.printStackTrace();
            }
            return mCategories;
        }
    }
}
